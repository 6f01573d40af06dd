/*
 * Drives GraphicsEx through one frame of 1001 one-pixel rectangles on the GL that
 * EGLContext.getEGL() hands out, and checks that the vertex counts passed to glDrawArrays add up
 * to all of them, however the quads are split into batches.
 */
package com.pelreren.fw;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Core's GraphicsEx queuing quads into batches and handing them to GL.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
	@Test
	public void moreThanAThousandQuadsInOneFrameAreAllDrawn() {
		GL10 standIn = (GL10) ((EGL10) EGLContext.getEGL()).eglCreateContext(null, null, null, null).getGL();
		int[] vertices = new int[1];
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			// The third argument of glDrawArrays is the vertex count; at six per quad, 1001 quads
			// must total 6006.
			if (m.getName().equals("glDrawArrays")) vertices[0] += (Integer) a[2];
			return m.invoke(standIn, a);
		});
		Graphics g = new GraphicsEx();
		g.init();
		g.update(gl);
		g.beginDraw();
		for (int i = 0; i < 1001; i++) g.fillRect(i % 320, i / 320, 1, 1);
		g.endDraw();
		assertEquals(1001 * 6, vertices[0]);
	}
}
