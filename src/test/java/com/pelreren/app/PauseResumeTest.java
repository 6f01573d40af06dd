package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.pelreren.fw.GameHost;
import com.pelreren.fw.Image;
import com.pelreren.fw.PhaseBase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Leaving the app pauses the activity and destroys the surface (GLView's render thread ends);
 * coming back resumes the activity and a new render thread with a new GL context (Core.onResume).
 */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
	@Test
	public void bgmStopsWithActivityAndScreenResumes() throws Exception {
		GameHost host = new GameHost().start().until(PhaseTitle.class).tap(160, 320).until(PhaseMenu.class);
		PhaseBase menu = host.phase();
		// The surface callbacks are called by hand, in the order the system would send them.
		host.view.surfaceCreated(host.view.getHolder());
		runThread(host);

		// The activity pauses before the surface goes, as when leaving the app.
		host.controller.pause();
		host.view.surfaceDestroyed(host.view.getHolder());
		assertFalse(host.bgmPlaying());

		host.controller.resume();
		host.view.surfaceCreated(host.view.getHolder());
		runThread(host);
		assertTrue(host.bgmPlaying());
		// Read under the core's lock, since the render thread runs alongside.
		synchronized (host.core) {
			assertSame(menu, host.phase());
		}
		// The surface is destroyed before close so the render thread ends.
		host.view.surfaceDestroyed(host.view.getHolder());
		host.close();
	}

	/** Only the surface goes and comes back (Core.onSuspend, then Core.onResume): the title's BGM plays again. */
	@Test
	public void bgmRestartsWhenTheSurfaceComesBack() throws Exception {
		GameHost host = new GameHost().start().until(PhaseTitle.class);
		host.view.surfaceCreated(host.view.getHolder());
		runThread(host);
		assertTrue(host.bgmPlaying());

		host.view.surfaceDestroyed(host.view.getHolder());
		assertFalse(host.bgmPlaying());
		host.view.surfaceCreated(host.view.getHolder());
		runThread(host);
		assertTrue(host.bgmPlaying());
		host.view.surfaceDestroyed(host.view.getHolder());
		host.close();
	}

	/** Images rebuilt in a new GL context as Core.onResume does: setGl, then resume. */
	@Test
	public void imagesComeBackInANewContext() {
		// The images first make their textures through this GL; fresh passes every call to it and
		// records each id given to glDeleteTextures.
		GL10 standIn = (GL10) ((EGL10) EGLContext.getEGL()).eglCreateContext(null, null, null, null).getGL();
		List<Integer> deleted = new ArrayList<Integer>();
		GL10 fresh = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			// glDeleteTextures takes the id array as a[1] and the offset into it as a[2].
			if (m.getName().equals("glDeleteTextures")) deleted.add(((int[]) a[1])[(Integer) a[2]]);
			return m.invoke(standIn, a);
		});
		Image page = new Image(), picture = new Image();
		page.setGl(standIn);
		picture.setGl(standIn);
		assertTrue(page.initWithSize(64, 32));
		assertTrue(picture.initWithBitmap(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)));
		int[] old = { page.getTexture(), picture.getTexture() };

		for (Image image : new Image[] { page, picture }) {
			image.setGl(fresh);
			image.resume();
		}
		assertEquals(new ArrayList<Integer>(), deleted); // ids of the lost context may belong to new textures
		// New ids above all the old ones show both textures were made again rather than kept.
		assertTrue(page.getTexture() > old[1] && picture.getTexture() > page.getTexture());
		assertEquals(16, picture.getWidth());
		assertEquals(8, picture.getHeight());
	}

	/** Lets GLView's own render thread run 10 frames; fails if it stops drawing. */
	private static void runThread(GameHost host) throws InterruptedException {
		// gCounter is advanced by the render thread; this waits at most 300 × 20 ms = 6 s, idling
		// the main looper so posted work also runs.
		int end = host.core.gCounter + 10;
		for (int i = 0; i < 300 && host.core.gCounter < end; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(host.core.gCounter >= end);
	}
}
