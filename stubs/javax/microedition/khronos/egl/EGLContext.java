package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

// Stands in for the native EGL/GL renderer under Robolectric: android-all's EGLContext loads the
// native EGLImpl. Its EGL hands out plain objects; their GL draws nothing and only numbers textures.
public abstract class EGLContext {
	private static int textures = 0;

	private static final GL10 GL_INSTANCE = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
		if (method.getName().equals("glGenTextures")) {
			int[] ids = (int[])args[1];
			synchronized (EGLContext.class) {
				// Texture ids count up from 1 across every context this EGL creates.
				for (int i = 0; i < (Integer)args[0]; i++) ids[(Integer)args[2] + i] = ++textures;
			}
			return null;
		}
		Class<?> r = method.getReturnType();
		// Every other call returns false, 0 or null, including glGetError, which therefore always
		// reports no error, unlike real GL.
		if (r == boolean.class) return false;
		if (r == int.class) return 0;
		return null;
	});

	private static final EGL EGL_INSTANCE = new EGL10() {
		public EGLDisplay eglGetDisplay(Object native_display) { return new EGLDisplay() {}; }
		public boolean eglInitialize(EGLDisplay display, int[] major_minor) { major_minor[0] = 1; major_minor[1] = 0; return true; }
		// Ignores attrib_list and config_size and always offers a single config, whereas Android's
		// EGL filters configs by the attributes.
		public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
			configs[0] = new EGLConfig() {};
			num_config[0] = 1;
			return true;
		}
		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
			return new EGLContext() {
				public GL getGL() { return GL_INSTANCE; }
			};
		}
		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) { return new EGLSurface() {}; }
		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }
		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
		public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
		public boolean eglTerminate(EGLDisplay display) { return true; }
	};

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
