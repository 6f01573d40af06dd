package com.pelreren.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelreren.fw.GameHost;
import com.pelreren.fw.PhaseBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12: leaving the app pauses the activity and destroys the surface (GLView's render thread ends);
 * coming back resumes the activity and a new render thread with a new GL context (Core.onResume).
 */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
	@Test
	public void bgmStopsWithActivityAndScreenResumes() throws Exception {
		GameHost host = new GameHost().start().until(PhaseTitle.class).tap(160, 320).until(PhaseMenu.class);
		PhaseBase menu = host.phase();
		host.view.surfaceCreated(host.view.getHolder());
		runThread(host);

		host.controller.pause();
		host.view.surfaceDestroyed(host.view.getHolder());
		assertFalse(host.bgmPlaying());

		host.controller.resume();
		host.view.surfaceCreated(host.view.getHolder());
		runThread(host);
		assertTrue(host.bgmPlaying());
		synchronized (host.core) {
			assertSame(menu, host.phase());
		}
		host.view.surfaceDestroyed(host.view.getHolder());
		host.close();
	}

	/** Lets GLView's own render thread run 10 frames; fails if it stops drawing. */
	private static void runThread(GameHost host) throws InterruptedException {
		int end = host.core.gCounter + 10;
		for (int i = 0; i < 300 && host.core.gCounter < end; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(host.core.gCounter >= end);
	}
}
