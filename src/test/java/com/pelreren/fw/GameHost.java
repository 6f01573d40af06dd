package com.pelreren.fw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import jp.co.calvotor.hanahuda.google.monthly.GoogleSubscriptions;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test host: launches the game as Android does (GoogleSubscriptions, then the game activity it starts),
 * gives GLView a 1080x1920 surface and runs frames the way GLView.run does, on the test thread.
 */
public class GameHost {
	public final ActivityController<MainActivityForGoogleSega> controller;
	public final MainActivityForGoogleSega activity;
	public final GLView view;
	public final Core core = Core.getInstance();

	/** Starts the launcher, follows it to the game activity and builds that activity. */
	public GameHost(Intent launch) {
		// ShadowMediaPlayer needs media info for every data source; this gives each source 1000
		// ms, so the BGM can load and play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GoogleSubscriptions launcher = Robolectric.buildActivity(GoogleSubscriptions.class, launch).setup().get();
		// The launcher's start of the game activity is only recorded, so that activity is built
		// here from the recorded intent.
		Intent game = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivityForGoogleSega.class, game).setup();
		activity = controller.get();
		view = activity.mGlView;
		// Sets the 1080x1920 size whose ratios and offsets event() later reads.
		view.surfaceChanged(view.getHolder(), 0, 1080, 1920);
	}

	public GameHost() {
		this(new Intent());
	}

	/** What GLView.run does before its loop, on this thread: EGL, the surface size, Core.init. */
	public GameHost start() {
		// Runs GLView's private setup by reflection, in its order: EGL first, then the view size,
		// then Core.init.
		call("initOpenGL");
		call("changeView");
		core.init(activity, view);
		return frames(1);
	}

	/** Runs n frames as GLView.drawView does, idling the main looper after each. */
	public GameHost frames(int n) {
		for (int i = 0; i < n; i++) {
			call("drawView");
			// Work posted to the main looper during a frame runs before the next frame.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return this;
	}

	/** Runs frames until the condition holds; fails after max frames. */
	public GameHost until(BooleanSupplier done, int max) {
		for (int i = 0; i < max && !done.getAsBoolean(); i++) frames(1);
		// The condition is checked once more after the loop, so a condition met on the last
		// allowed frame still passes.
		if (!done.getAsBoolean()) throw new AssertionError("condition not reached in " + max + " frames; phase " + phase());
		return this;
	}

	public GameHost until(Class<?> phaseClass) {
		// 600 frames allows for phase transitions and fades.
		return until(() -> phaseClass.isInstance(phase()), 600);
	}

	/** The deepest phase under AppMain. */
	public PhaseBase phase() {
		PhaseBase p = core.getApp();
		// Follows "child" links down to the innermost phase; with no AppMain yet it returns null.
		for (PhaseBase c = p; c != null; c = (PhaseBase) get(PhaseBase.class, c, "child")) p = c;
		return p;
	}

	/** A tap at logical (x,y) in 320x480, through GLView's own gesture handlers. */
	public GameHost tap(int x, int y) {
		MotionEvent e = event(MotionEvent.ACTION_DOWN, x, y);
		view.onDown(e);
		e = event(MotionEvent.ACTION_UP, x, y);
		view.onSingleTapUp(e);
		// The two frames let the phase handle the down and the up.
		return frames(2);
	}

	public MotionEvent event(int action, int x, int y) {
		float rx = (Float) get(GLView.class, view, "m_ratioX"), ry = (Float) get(GLView.class, view, "m_ratioY");
		int ox = (Integer) get(GLView.class, view, "m_offsetX"), oy = (Integer) get(GLView.class, view, "m_offsetY");
		// Screen coordinates come from GLView's own ratio and offset fields, so they track the
		// surface size set in the constructor.
		return MotionEvent.obtain(0, 0, action, (2 * x + ox + 0.5f) / rx, (2 * y + oy + 0.5f) / ry, 0);
	}

	/** A key press and release through GLView.onKey. */
	public GameHost key(int keyCode) {
		view.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		return frames(2);
	}

	public GameHost back() {
		return key(KeyEvent.KEYCODE_BACK);
	}

	/** Whether the BGM track's player is playing. */
	public boolean bgmPlaying() {
		MediaPlayer[] players = (MediaPlayer[]) get(SoundManager.class, get(Core.class, core, "soundManager"), "mMediaPlayers");
		return players[0].isPlaying();
	}

	/** Ends the activity as the system does; Core is released through GLView.finish. */
	public void close() {
		// The test may have finished the activity already, so finish is called only if it has not;
		// the lifecycle then runs pause, stop and destroy in that order.
		if (!activity.isFinishing()) activity.finish();
		controller.pause().stop().destroy();
	}

	private Object call(String name) {
		try {
			Method m = GLView.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(view);
		} catch (ReflectiveOperationException e) {
			// Unwraps the invocation wrapper so a failure shows GLView's own exception.
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		}
	}

	public static Object get(Class<?> c, Object o, String field) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
