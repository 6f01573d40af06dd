/*
 * Runs a render loop for a fixed 640x960 logical screen on a SurfaceView, driving the shared Core
 * singleton from a background thread. Surface callbacks start and stop that thread: run() sets up
 * EGL, initialises or resumes Core, then ticks every m_delta ms, reapplying the letterbox
 * projection after a size change and calling Core's onProc/onDraw before swapping buffers. On exit
 * it either releases or suspends Core, depending on whether finish() was requested while the
 * thread ran, and then tears down EGL. Touch, gesture and key input is mapped to logical
 * coordinates, packed as two 16-bit halves per int, and passed to Core.onEvent while holding the
 * Core instance's lock, which the render loop also holds while drawing. init() must register the
 * surface callbacks before anything starts.
 */
package com.pelreren.fw;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends SurfaceView implements Runnable, SurfaceHolder.Callback, View.OnTouchListener, View.OnKeyListener, GestureDetector.OnGestureListener {
	/**
	 * Logical canvas size that changeView fits into the surface, an aspect of 2:3.
	 */
	static final private int GLVIEW_WIDTH = 640;
	static final private int GLVIEW_HEIGHT = 960;
	/**
	 * Frame interval in ms while paused; drawView skips all work when m_delta equals this, so it
	 * doubles as the paused flag.
	 */
	static final private int SLEEP_DELTA = 1000;

	private EGLDisplay	m_eglDisplay 	= EGL10.EGL_NO_DISPLAY;
	private EGLConfig	m_eglConfig		= null;
	private EGLSurface	m_eglSurface	= EGL10.EGL_NO_SURFACE;
	private EGLContext	m_eglContext	= EGL10.EGL_NO_CONTEXT;
	
	/**
	 * Volatile because stop() sets it on another thread and the loop in run() must see it.
	 */
	private volatile boolean	m_exit;
	private Thread		m_mainThread;
	/**
	 * Written by surfaceChanged on the UI thread and consumed by the render thread, which
	 * recomputes the projection once per change.
	 */
	private boolean		m_isChangeSurface;
	
	/**
	 * Logical extent after letterboxing; once changeView has run, one axis is exactly 640 or 960
	 * and the other is at least that.
	 */
	private int			m_width;
	private int			m_height;
	private int			m_surfaceWidth;
	private int			m_surfaceHeight;
	/**
	 * Offsets centre the 640x960 area inside the logical extent; ratios are logical units per
	 * surface pixel.
	 */
	private int			m_offsetX;
	private int			m_offsetY;
	private float		m_ratioX;
	private float		m_ratioY;
	/**
	 * Logical point where the current pan began, set in onScroll and used on ACTION_UP to report
	 * the total pan.
	 */
	private int 		m_panStartX;
	private int 		m_panStartY;
	/**
	 * Last gesture action seen; onScroll uses ACTION_DOWN to tell pan start from pan continuation,
	 * and onTouch uses ACTION_MOVE to tell pan end from a plain release.
	 */
	private int 		m_prevAction;
	private String		m_url;
	private String 		m_userAgent;
	private EditText	m_editView;

	/**
	 * Milliseconds per frame: 33 while running, SLEEP_DELTA while paused.
	 */
	private int			m_delta;
	/**
	 * Set when finish() arrives while the thread is alive; run() then releases Core instead of
	 * suspending it.
	 */
	private boolean		m_isFinishing;
	private GestureDetector m_qestureDetector;
	
	/**
	 * Focus and listener setup lets the view receive key events and raw touches; long press is
	 * disabled so held touches are not diverted to onLongPress.
	 */
	public GLView(Activity context) {
		super(context);
		Log.v("[GLView::GLView]");
		
		m_eglDisplay 		= EGL10.EGL_NO_DISPLAY;
		m_eglConfig			= null;
		m_eglSurface		= EGL10.EGL_NO_SURFACE;
		m_eglContext		= EGL10.EGL_NO_CONTEXT;
		
		m_mainThread		= null;
		m_width				= 0;
		m_height			= 0;
		m_exit				= false;
		m_surfaceWidth		= 0;
		m_surfaceHeight		= 0;
		m_isChangeSurface	= false;
		
		m_ratioX			= 1.0f;
		m_ratioY			= 1.0f;
		
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(this);
        setClickable(true);
        setOnTouchListener(this);
        m_qestureDetector = new GestureDetector(this);
        m_qestureDetector.setIsLongpressEnabled(false);
        
        m_isFinishing		= false;
        m_delta				= 33;
		m_editView = null;
	}

	public GL10 getGL() {
		return (GL10)m_eglContext.getGL();
	}
	
	/**
	 * Only records the size under the lock; GL calls happen on the render thread, which picks up
	 * m_isChangeSurface on its next tick.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.v("[GLView::surfaceChanged]  width:" + width + " / height:" + height);
		
        synchronized (this) {
        	m_surfaceWidth 		= width;
        	m_surfaceHeight	 	= height;
        	m_isChangeSurface 	= true;
        }
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("[GLView::surfaceCreated]");
		
		start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("[GLView::surfaceDestroyed]");
		
		stop();
	}

	/**
	 * The width and height stored here are overwritten by changeView on the first surface change.
	 * Must run before the surface exists so that surfaceCreated reaches start().
	 */
	public boolean init(final int width, final int height) {
		m_width		= width;
		m_height	= height;
		
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
		getHolder().addCallback(this);

		return true;
	}
	
	/**
	 * With the thread running, or a finish already pending, it only sets the flag and leaves the
	 * release to run(); otherwise it releases Core here.
	 */
	public synchronized void finish() {
		if (m_isFinishing || m_mainThread != null) {
			m_isFinishing = true;
			return;
		}
		
		Log.v("[GLView::finish] Coreを解放します。");
		Core.getInstance().release();
		System.gc();
	}
	
	/**
	 * Both flags are cleared before spawning so an earlier stop or finish does not end or release
	 * the new thread.
	 */
	public synchronized void start() {
		Log.v("[GLView::start]");
		
		if (null == m_mainThread) {
			Log.v("[GLView::start] スレッドを開始します。");
			m_exit = false;
			m_isFinishing = false;
			m_mainThread = new Thread(this);
			m_mainThread.start();
		} else {
			Log.v("[GLView::start] スレッドは既に起動しています。");
		}
	}
	
	/**
	 * Blocks until run() has released or suspended Core and torn down EGL, so the surface stays
	 * valid throughout. The monitor is held during join, so start() and finish() from other
	 * threads wait for the thread to end. If interrupted, m_mainThread is kept and the interrupt
	 * status restored.
	 */
	public void stop() {
        synchronized(this) {
        	if (null != m_mainThread) {
				synchronized(this) {
					m_exit =true;
				}
        		
        		try	{
        			m_mainThread.join();
        			m_mainThread = null;
        		} catch (InterruptedException ex) {
        			Thread.currentThread().interrupt();
        		}
        	}
        }
	}

	public void run() {
		Log.v("[GLView::run] スレッド開始");

		if (initOpenGL()) {
			Log.v("[GLView::run] OpenGLの初期化に成功しました。");
		} else {
			Log.e("[GLView::run] OpenGLの初期化に失敗しました。");
		}
		
        // The first run initialises Core with this view; later runs, after the surface was
        // destroyed and recreated, resume it.
        if (Core.getInstance().isInit() == false) {
			Log.v("[GLView::run] Coreを初期化します。");
			Core.getInstance().init((Activity)getContext(), this);
        } else {
			Log.v("[GLView::run] Coreをリジュームします。");
            Core.getInstance().onResume();
        }
        
        // Fixed-rate pacing: each frame waits until m_delta ms have passed since the previous
        // frame began, e.g. with 33 ms and a 10 ms frame it sleeps about 23 ms. An interrupted
        // sleep just retries.
        long tick = System.currentTimeMillis();
		while (m_exit == false) {
			while ((System.currentTimeMillis() - tick) < m_delta) {
				try {
					long duration = m_delta - (System.currentTimeMillis() - tick);
					if (duration >= 0) {
						Thread.sleep(duration);
					}
				}
				catch (InterruptedException e) {
				}
			}
			tick = System.currentTimeMillis();
			
			// The projection is recomputed here because only this thread has the GL context
			// current.
			if (m_isChangeSurface == true) {
	            changeView();
	            m_isChangeSurface = false;
			}

			drawView();
		}
		
		// Core calls are made before releaseOpenGL so Core still has a current context while it
		// releases or suspends.
		if (m_isFinishing) {
			Log.v("[GLView::run] Coreを解放します。");
			Core.getInstance().release();
		} else {
			// サスペンド
			synchronized (Core.getInstance()) {
				Log.v("[GLView::run] Coreをサスペンドします。");
				Core.getInstance().onSuspend();
			}
		}
        releaseOpenGL();

        Log.v("[GLView::run] スレッド終了");
	}
	
	/**
	 * Restoring 33 ms also re-enables drawing, since drawView keys off m_delta.
	 */
	public void resume() {
		Log.v("[GLView::resume]");
		m_delta = 33;
		Core.getInstance().onRestart();
	}
	
	/**
	 * The thread keeps running but slows to one tick per second, and drawView neither processes
	 * nor swaps while m_delta is SLEEP_DELTA.
	 */
	public void pause() {
		Log.v("[GLView::suspend]");
		m_delta = SLEEP_DELTA;
		synchronized (Core.getInstance()) {
			Core.getInstance().onPause();
		}
	}
	
	/**
	 * Callable from any thread; the view intent is started from the main looper, reading the URL
	 * from m_url when the post runs.
	 */
	public void webTo(String url) {
		m_url = url;
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				Uri uri = Uri.parse(m_url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				getContext().startActivity(intent);
			}
		});
	}
	
	/**
	 * Maps a logical rectangle to surface pixels by adding the centring offset, dividing by the
	 * ratio and rounding. Example on a 1080x1920 surface (ratios about 0.5926, offsetY 89):
	 * logical (0,0,640,960) becomes x 0, y 150, 1080x1620. Must run on the render thread with the
	 * context current.
	 */
	public void setScreenClip(int x, int y, int width, int height) {
        GL10 gl10 = (GL10)m_eglContext.getGL();
        int x_ = (int)((m_offsetX+x) / m_ratioX +0.5f);
        int y_ = (int)((m_offsetY+y) / m_ratioY +0.5f);
        int width_ = (int)(width / m_ratioX +0.5f);
        int height_ = (int)(height / m_ratioY +0.5f);
		gl10.glEnable(GL10.GL_SCISSOR_TEST);
		// glScissor measures y from the bottom, so the top edge is flipped: 1920-(150+1620) gives
		// 150.
		gl10.glScissor(x_, m_surfaceHeight-(y_+height_), width_, height_);
	}
	
	/**
	 * Display, context and surface are each created only if still unset, and makeCurrent runs only
	 * when the surface is new. Some failures return at once while others only clear isSuccess and
	 * continue.
	 */
	private boolean initOpenGL() {
		boolean isSuccess = true;
		
		ActivityManager m = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = m.getDeviceConfigurationInfo();
		Log.v("[GLView::initOpenGL] OpenGLのバージョンは" + Integer.toHexString(info.reqGlEsVersion) + "です。"); 

		EGL10 egl = (EGL10)EGLContext.getEGL();
		if (null == egl) {
			Log.e("[GLView::initOpenGL] 操作モジュール取得失敗");
			isSuccess = false;
		} else {
			if (m_eglDisplay == EGL10.EGL_NO_DISPLAY) {
				m_eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				if (m_eglDisplay == EGL10.EGL_NO_DISPLAY) {
					Log.e("[GLView::initOpenGL] ディスプレイコネクション作成失敗");
					return false;
				}

				int[] verson = new int[2];
				if (!egl.eglInitialize(m_eglDisplay, verson)) {
					Log.e("[GLView::initOpenGL] ディスプレイコネクション初期化失敗");
					return false;
				}
			}
			
			int[] configAttribs =
	        {
	            EGL10.EGL_SURFACE_TYPE,		EGL10.EGL_WINDOW_BIT,
				EGL10.EGL_NONE
	        };
			int[] num_configs = new int[1];
			EGLConfig[] eglConfigs = new EGLConfig[1];
			// Only one config is requested and any window-capable one is taken, with no colour or
			// depth constraints.
			if (!egl.eglChooseConfig(m_eglDisplay, configAttribs, eglConfigs, 1, num_configs)) {
				Log.e("[GLView::initOpenGL] コンフィグ設定失敗");
				isSuccess = false;
			} else {
				m_eglConfig = eglConfigs[0];

				if (m_eglContext == EGL10.EGL_NO_CONTEXT) {
					m_eglContext = egl.eglCreateContext(m_eglDisplay, m_eglConfig, EGL10.EGL_NO_CONTEXT, null);
					if (m_eglContext == EGL10.EGL_NO_CONTEXT) {
						Log.e("[GLView::initOpenGL] レンダリングコンテキスト作成失敗");
						return false;
					}
				}
				
				if (m_eglSurface == EGL10.EGL_NO_SURFACE) {
					SurfaceHolder holder = getHolder();
					if (holder != null) {
						m_eglSurface = egl.eglCreateWindowSurface(m_eglDisplay, m_eglConfig, holder, null);
					}
					if (m_eglSurface == EGL10.EGL_NO_SURFACE) {
						Log.e("[GLView::initOpenGL] サーフェイス作成失敗");
						return false;
					}
					
					if (!egl.eglMakeCurrent(m_eglDisplay, m_eglSurface, m_eglSurface, m_eglContext)) {
						Log.e("[GLView::initOpenGL] レンダリングコンテキストとの結びつけ失敗");
						return false;
					}
				}
				
		        GL10 gl10 = (GL10)m_eglContext.getGL();
		        gl10.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			}
		}

		return isSuccess;
	}

	/**
	 * Unbinds before destroying the surface and context, then terminates the display; every handle
	 * is reset so the next initOpenGL builds all of them again.
	 */
	private void releaseOpenGL() {
		EGL10 egl = (EGL10)EGLContext.getEGL();
		
		if (m_eglSurface != EGL10.EGL_NO_SURFACE) {
	        egl.eglMakeCurrent(m_eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	        egl.eglDestroySurface(m_eglDisplay, m_eglSurface);
	        m_eglSurface = EGL10.EGL_NO_SURFACE;
		}
		
		if (m_eglContext != EGL10.EGL_NO_CONTEXT) {
	        egl.eglDestroyContext(m_eglDisplay, m_eglContext);
	        m_eglContext = EGL10.EGL_NO_CONTEXT;
		}
		
		if (m_eglDisplay != EGL10.EGL_NO_DISPLAY) {
	        egl.eglTerminate(m_eglDisplay);
	        m_eglDisplay = EGL10.EGL_NO_DISPLAY;
		}
		
        m_eglConfig = null;
	}
	
	/**
	 * onProc and onDraw run under the Core lock so events from the UI thread cannot interleave
	 * with a frame.
	 */
	private void drawView() {
		if (m_delta != SLEEP_DELTA) {
			synchronized (Core.getInstance()) {
				Core.getInstance().onProc();
				Core.getInstance().onDraw();
			}
			
	        EGL10 egl = (EGL10)EGLContext.getEGL();
	        egl.eglSwapBuffers(m_eglDisplay, m_eglSurface);
		}
	}

	/**
	 * Keeps one axis at 640 or 960 and stretches the other to the surface aspect. Example
	 * 1536x2048 (0.75 > 0.667): width = round(1536*960/2048) = 720, offsetX = 40, height 960,
	 * ratioX = 0.46875.
	 */
	private void changeView() {
		Log.v("[GLView::changeView]");
        GL10 gl10 = (GL10)m_eglContext.getGL();
        float displayRatio = (float)m_surfaceWidth / m_surfaceHeight;
        float screenRatio = (float)GLVIEW_WIDTH / GLVIEW_HEIGHT;
        
        m_offsetX = 0;
        m_offsetY = 0;
        if (displayRatio > screenRatio) {
        	m_width = (int)Math.round(m_surfaceWidth * (double)GLVIEW_HEIGHT / m_surfaceHeight);
        	m_offsetX = (m_width - GLVIEW_WIDTH) /2;
        	m_height = GLVIEW_HEIGHT;
        } else {
        	m_width = GLVIEW_WIDTH;
        	m_height = (int)Math.round(m_surfaceHeight * (double)GLVIEW_WIDTH / m_surfaceWidth);
        	m_offsetY = (m_height - GLVIEW_HEIGHT) /2;
        }
        
        Log.v("[GLView::changeView] m_surfaceWidth = " + m_surfaceWidth + " / m_surfaceHeight = " + m_surfaceHeight);
        Log.v("[GLView::changeView] m_width        = " + m_width + " / m_height = " + m_height);
        Log.v("[GLView::changeView] mOffsetX       = " + m_offsetX + " / mOffsetY = " + m_offsetY);
        Log.v("[GLView::changeView] displayRatio   = " + displayRatio + " / screenRatio = " + screenRatio);
        
		gl10.glViewport(0, 0, m_surfaceWidth, m_surfaceHeight);
        gl10.glMatrixMode(GL10.GL_PROJECTION);
        gl10.glLoadIdentity();
        // Bottom and top are swapped so y grows downward like touch coordinates, and the offsets
        // put logical 0 at the edge of the centred area, e.g. -40..680 horizontally in the example
        // above.
        gl10.glOrthof(0-m_offsetX, (float)m_width-m_offsetX, (float)m_height-m_offsetY, 0-m_offsetY, -1.0f, 1.0f);
        // Used by every input handler and by setScreenClip, so they change only after a surface
        // change.
        m_ratioX = m_width / (float)m_surfaceWidth;
        m_ratioY = m_height / (float)m_surfaceHeight;
	}
	
	/**
	 * Built on the main looper. Every way of closing sends one Core event, with 1 for OK and 0
	 * otherwise; the buttons clear the dismiss listener first so the dismissal after a click does
	 * not send a second event.
	 */
	public void showTextInputDialog(final String defaultText) {
		final Context _context = this.getContext();
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				m_editView = new EditText(_context);
				m_editView.setText(defaultText);

		        final AlertDialog alert = new AlertDialog.Builder(_context)
		            .setIcon(android.R.drawable.ic_dialog_info)
		            .setTitle("つぶやく")
		            .setView(m_editView)
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    ((AlertDialog) dialog).setOnDismissListener(null);
		                    synchronized (Core.getInstance()) {
		                        Core.getInstance().onEvent(-2147483616, 1, 0, this);
		                    }
		                }
		            })
		            .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    ((AlertDialog) dialog).setOnDismissListener(null);
		                    synchronized (Core.getInstance()) {
		                        Core.getInstance().onEvent(-2147483616, 0, 0, this);
		                        
		                    }
		                }
		            })
		            .setCancelable(false)
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                @Override
		                public void onCancel(DialogInterface dialog) {
		                    synchronized (Core.getInstance()) {
		                        Core.getInstance().onEvent(-2147483616, 0, 0, this);
		                    }
		                }
		            })
		            .create();
		        alert.setCanceledOnTouchOutside(false);
		        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
		                @Override
		                public void onDismiss(DialogInterface dialog) {
		                    synchronized (Core.getInstance()) {
		                        Core.getInstance().onEvent(-2147483616, 0, 0, this);
		                    }
		                }
		            });
		        alert.show();
			}
		});
	}
	
	/**
	 * Reads the field from the most recent dialog; it stays null until a showTextInputDialog post
	 * has run.
	 */
	public String getTextInput() {
		return m_editView.getText().toString();
	}
	
	/**
	 * Every key event goes to Core with its action, and Core's return decides whether it is
	 * consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.v("[GLView::onKey] " + keyCode + " / " + event.toString());
		
		synchronized (Core.getInstance()) {
			return Core.getInstance().onEvent(-2147483632, keyCode, event.getAction(), this);
		}
	}
	
	/**
	 * The gesture detector sees each event first. Otherwise only ACTION_UP acts: after a pan it
	 * sends start point and total pan, else a release point. Either path sleeps 50 ms on the UI
	 * thread, throttling input.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		
		if (m_qestureDetector.onTouchEvent(event)) {
			result = true;
            try {
               Thread.sleep(50);
            } catch (InterruptedException e) {
            }
		} else {
			int x = (int)event.getX();
			int y = (int)event.getY();
			// Surface pixels to logical units: multiply by the ratio, then subtract the offset. In
			// the 1536-wide example, x 768 gives 360-40 = 320, the centre.
			x = (int)(x * m_ratioX) - m_offsetX;
			y = (int)(y * m_ratioY) - m_offsetY;

			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					Log.v("[GLView::TouchEvent] ACTION_UP X:" + x + ",Y:" + y);
					if (m_prevAction == MotionEvent.ACTION_MOVE) {
						// パン終了
						short panX = (short)(x - m_panStartX);
						short panY = (short)(y - m_panStartY);
						synchronized (Core.getInstance()) {
							// x goes in the low 16 bits, y in the high 16; e.g. (320,480) packs to
							// 0x01E00140. A negative x keeps its 16-bit two's-complement form, and
							// the short casts cut deltas to 16 bits.
							Core.getInstance().onEvent(-2147483642, ((m_panStartX & 0xFFFF) | (m_panStartY << 16)), ((panX & 0xFFFF) | (panY << 16)), this);
						}
					} else {
						synchronized (Core.getInstance()) {
							Core.getInstance().onEvent(-2147483647, (x & 0xFFFF) | (y << 16), 0, this);
						}
					}
					m_prevAction = event.getAction();
					break;
				default:
					break;
			}
            try {
                Thread.sleep(50);
             } catch (InterruptedException e) {
             }
		}
		return result;
	}
	
	/**
	 * Records ACTION_DOWN so the next onScroll is reported as a pan start.
	 */
	public boolean onDown(MotionEvent e) {
		// タッチ開始
		int x = (int)(e.getX() * m_ratioX) - m_offsetX;
		int y = (int)(e.getY() * m_ratioY) - m_offsetY;
		Log.v("[GLView::onDown] " + x + " / " + y);
		synchronized (Core.getInstance()) {
			Core.getInstance().onEvent(Integer.MIN_VALUE, (x & 0xFFFF) | (y << 16), 0, this);
		}
		m_prevAction = e.getAction();
		return true;
	}
	
	/**
	 * Movement of at most 20 logical units on both axes counts as a tap. Otherwise it sends the
	 * total pan, then a velocity event.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// フリック
		int x1 = (int)(e1.getX() * m_ratioX) - m_offsetX;
		int y1 = (int)(e1.getY() * m_ratioY) - m_offsetY;
		int x2 = (int)(e2.getX() * m_ratioX) - m_offsetX;
		int y2 = (int)(e2.getY() * m_ratioY) - m_offsetY;
		short dx = (short)(x2 - x1);
		short dy = (short)(y2 - y1);
		// Velocity in px/s is scaled to logical units and divided by 30; e.g. 3000 px/s at ratio
		// 0.5 gives 50.
		short vx = (short)((velocityX * m_ratioX) / 30);
		short vy = (short)((velocityY * m_ratioY) / 30);
		Log.v("[GLView::onFling] " + x1 + " / " + y1+ " : " + vx + " / " + vy);

		synchronized (Core.getInstance()) {
			if (Math.abs(dx) <= 20 && Math.abs(dy) <= 20) {
				Core.getInstance().onEvent(-2147483646, (x1 & 0xFFFF) | (y1 << 16), 0, this);
			} else {
				Core.getInstance().onEvent(-2147483642, ((x1 & 0xFFFF) | (y1 << 16)), ((dx & 0xFFFF) | (dy << 16)), this);
				Core.getInstance().onEvent(-2147483639, ((x1 & 0xFFFF) | (y1 << 16)), ((vx & 0xFFFF) | (vy << 16)), this);
			}
		}
		m_prevAction = e1.getAction();
		return true;
	}

	/**
	 * Not reached, since long press is disabled in the constructor.
	 */
	public void onLongPress(MotionEvent e) {
		// ロングプレス
	}

	/**
	 * OnGestureListenerのイベントリスナー
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// パン
		int oldX = (int)(e1.getX() * m_ratioX) - m_offsetX;
		// e1 is the gesture's down event, so dx and dy are the total movement since touch-down,
		// not since the previous scroll.
		int oldY = (int)(e1.getY() * m_ratioY) - m_offsetY;
		int newX = (int)(e2.getX() * m_ratioX) - m_offsetX;
		int newY = (int)(e2.getY() * m_ratioY) - m_offsetY;
		short dx = (short)(newX - oldX);
		short dy = (short)(newY - oldY);
		// Only the first scroll after onDown sees ACTION_DOWN. Afterwards m_prevAction holds e2's
		// move action, so later calls continue the pan and onTouch treats the release as pan end.
		if (m_prevAction == MotionEvent.ACTION_DOWN) {
			Log.v("[GLView::onScroll] EVENT_PAN_START " + oldX + " / " + oldY + " : " + dx + " / " + dy);
			// パン開始
			m_panStartX = oldX;
			m_panStartY = oldY;
			synchronized (Core.getInstance()) {
				Core.getInstance().onEvent(-2147483644, ((oldX & 0xFFFF) | (oldY << 16)), ((dx & 0xFFFF) | (dy << 16)), this);
			}
		} else {
			Log.v("[GLView::onScroll] EVENT_PAN " + oldX + " / " + oldY + " : " + dx + " / " + dy);
			// パン中
			synchronized (Core.getInstance()) {
				Core.getInstance().onEvent(-2147483643, ((oldX & 0xFFFF) | (oldY << 16)), ((dx & 0xFFFF) | (dy << 16)), this);
			}
		}
		m_prevAction = e2.getAction();
		return true;
	}

	public void onShowPress(MotionEvent e) {
		// タッチダウン
	}

	/**
	 * Sends the same event as a short fling and records the up action, so the release is not taken
	 * as a pan end.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		// タップアップ
		int x = (int)(e.getX() * m_ratioX) - m_offsetX;
		int y = (int)(e.getY() * m_ratioY) - m_offsetY;
		m_prevAction = e.getAction();
		Log.v("[GLView::onSingleTapUp] " + x + " / " + y);
		synchronized (Core.getInstance()) {
			// タップ
			Core.getInstance().onEvent(-2147483646, (x & 0xFFFF) | (y << 16), 0, this);
		}
		return true;
	}
	
	/**
	 * Only stored here and returned by getUserAgent.
	 */
	public void setUserAgent(String userAgentString) {
		m_userAgent = userAgentString;
	}
	public String getUserAgent() {
		return m_userAgent;
	}
}
