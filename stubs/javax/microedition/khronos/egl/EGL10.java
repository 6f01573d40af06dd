/*
 * Declares only part of Android's EGL10, so calls such as eglGetError or eglGetConfigAttrib, and
 * most of its constants, are not available here.
 */
package javax.microedition.khronos.egl;

// Stands in for the native EGL/GL renderer under Robolectric: android-all's EGL10 builds its
// constants from native classes. Only what GLView uses.
public interface EGL10 extends EGL {
	Object EGL_DEFAULT_DISPLAY = null;
	EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() {};
	EGLContext EGL_NO_CONTEXT = new EGLContext() {
		public javax.microedition.khronos.opengles.GL getGL() { return null; }
	};
	EGLSurface EGL_NO_SURFACE = new EGLSurface() {};
	int EGL_SURFACE_TYPE = 0x3033;
	int EGL_WINDOW_BIT = 0x0004;
	int EGL_NONE = 0x3038;

	EGLDisplay eglGetDisplay(Object native_display);
	boolean eglInitialize(EGLDisplay display, int[] major_minor);
	boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config);
	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list);
	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list);
	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
	boolean eglDestroyContext(EGLDisplay display, EGLContext context);
	boolean eglTerminate(EGLDisplay display);
}
