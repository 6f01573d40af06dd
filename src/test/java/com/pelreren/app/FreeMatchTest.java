package com.pelreren.app;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.fw.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A free match won against the last opponent counts as a free-mode win (achievement 26)
 * and as a win against opponent 9 (achievement 44), then returns to stage select. Stage 9 is opened
 * through AppMain.clearStage(8); the match is brought to its last round with the scores set through
 * KoikoiManager and played out by tapping.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeMatchTest {
	@After
	public void tearDown() {
		// Subscription state is reset so later tests start as trial.
		SubscriptionBilling.setSubscribedForTest(false);
	}

	@Test
	public void freeWinCountsAndReturnsToStageSelect() {
		SubscriptionBilling.setSubscribedForTest(true);
		GameHost host = new GameHost().start();
		AppMain app = host.core.getApp();
		host.until(PhaseTitle.class).frames(5).tap(160, 320).until(PhaseMenu.class);
		// The first tap moves the cursor to the free row, and the second selects it.
		host.frames(25).tap(160, 94).tap(160, 94).until(PhaseStageSelect.class); // 自由対戦
		// Clearing stage 8 opens stage 9, the last opponent.
		app.clearStage(8);
		// three flings to the left scroll the opponents to the last one, at x 140..240
		for (int i = 0; i < 3; i++) {
			MotionEvent from = host.event(MotionEvent.ACTION_DOWN, 300, 128);
			host.view.onDown(from);
			host.view.onFling(from, host.event(MotionEvent.ACTION_MOVE, 20, 128), 0, 0);
			host.frames(2);
		}
		host.tap(190, 128).tap(190, 128).until(PhaseGame.class); // select, then confirm
		assertEquals(9, app.getSelectedCharId());
		MatchPlayer p = new MatchPlayer(host);
		// CPU score 1, player score 39, kyoku 11: the round played next decides the match.
		p.setUp = new int[] { 1, 39, 11 };
		p.playUntil(() -> p.game() == null, 20000);
		// Sound 9 is the jingle heard after a win.
		assertEquals(9, p.jingle);
		assertEquals(1, app.getFreeModeWinNum());
		assertEquals(1, app.getGameRedord(26)); // first free win
		assertEquals(0, app.getGameRedord(27)); // 30 wins
		assertEquals(1, app.getGameRedord(44)); // opponent 9
		// The achievements for the other opponents stay untouched.
		assertEquals(0, app.getGameRedord(42) + app.getGameRedord(43));
		host.until(PhaseStageSelect.class);
		host.close();
	}
}
