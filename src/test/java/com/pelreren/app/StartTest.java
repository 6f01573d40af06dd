package com.pelreren.app;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import com.pelreren.fw.Core;
import com.pelreren.fw.GameHost;
import com.pelreren.fw.PhaseBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the launcher starts the game, GLView's own render thread
 * runs Core on a 1080x1920 surface, and the title comes up with its BGM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartsGameAndTitleShows() throws Exception {
		// The constructor builds the activity and surface size but does not call start(); here the
		// view's own thread has to bring Core up.
		GameHost host = new GameHost();
		host.view.surfaceCreated(host.view.getHolder());
		PhaseBase phase = null;
		// Polls up to 300 times at 20 ms, about 6 seconds, and stops as soon as the title is
		// reached.
		for (int i = 0; i < 300 && !(phase instanceof PhaseTitle); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (Core.getInstance()) {
				// The phase is read only after isInit holds, and only while holding the Core
				// instance's lock.
				if (Core.getInstance().isInit()) phase = host.phase();
			}
		}
		System.out.println("screen: " + (phase == null ? "none" : phase.getClass().getSimpleName()));
		assertTrue(phase instanceof PhaseTitle);
		assertTrue(host.bgmPlaying());
		host.view.surfaceDestroyed(host.view.getHolder());
		host.close();
	}
}
