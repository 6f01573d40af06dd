package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.fw.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stage select, reached by the menu's free match row (y 66..123). Stage icons sit 100 apart
 * from x 80 in 0..256 (PhaseStageSelect.onTap); a first tap selects, a second confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class StageSelectTest {
	/**
	 * The subscription flag is set through a static call, so it is cleared for the tests that
	 * follow.
	 */
	@After
	public void unsubscribe() {
		SubscriptionBilling.setSubscribedForTest(false);
	}

	@Test
	public void picksEnabledStageTrialOnlyFirst() {
		// trial, with stage 1 opened by clearing stage 0: stage 1 is refused, stage 0 starts the match
		GameHost trial = new GameHost().start().until(PhaseTitle.class);
		// Cleared before stage select is reached, so stage 1 is open when it is entered.
		trial.core.getApp().clearStage(0);
		trial.tap(160, 320).until(PhaseMenu.class).tap(160, 94).until(PhaseStageSelect.class);
		// Icons start at x 80 and sit 100 apart, so x 130, 230 and 300 fall on stages 0, 1 and 2.
		// The 30 frames give a refused start time to show it stays here.
		trial.tap(230, 128).tap(230, 128).frames(30);
		assertTrue(trial.phase() instanceof PhaseStageSelect);
		trial.tap(130, 128).tap(130, 128).until(PhaseGame.class);
		assertEquals(0, trial.core.getApp().getSelectedCharId());
		trial.close();

		// member: back returns to the menu; a locked stage (2) is refused, the opened stage 1 is played
		SubscriptionBilling.setSubscribedForTest(true);
		GameHost host = new GameHost().start().until(PhaseTitle.class).tap(160, 320).until(PhaseMenu.class);
		host.tap(160, 94).tap(160, 94).until(PhaseStageSelect.class).back().until(PhaseMenu.class);
		host.tap(160, 94).until(PhaseStageSelect.class);
		host.tap(300, 128).tap(300, 128).frames(30);
		assertTrue(host.phase() instanceof PhaseStageSelect);
		host.tap(230, 128).tap(230, 128).until(PhaseGame.class);
		assertEquals(1, host.core.getApp().getSelectedCharId());
		host.close();
	}
}
