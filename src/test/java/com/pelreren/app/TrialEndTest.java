package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelreren.fw.GameHost;

import jp.co.calvotor.hanahuda.google.monthly.GoogleSubscriptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the trial, a free match stops after its fourth round on the trial-end screen; its
 * title button returns to the title, its login button starts the purchase and finishes the game.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialEndTest {
	/** From the title, a trial free match against the only open opponent, played to the trial end. */
	private static void playTrial(GameHost host) {
		host.until(PhaseTitle.class).frames(5).tap(160, 320).until(PhaseMenu.class);
		// The trial's open entry, reached after the title and menu have loaded.
		host.frames(25).tap(160, 94).until(PhaseStageSelect.class); // 自由対戦 (the trial's cursor)
		host.frames(25).tap(130, 128).until(PhaseGame.class);
		MatchPlayer p = new MatchPlayer(host);
		// A one-element array so the lambda can keep the last round seen.
		int[] kyoku = { 0 };
		p.playUntil(() -> {
			// The game is gone once the trial-end screen has replaced it.
			if (p.game() == null) return true;
			kyoku[0] = p.manager().getKyoku();
			return false;
		}, 20000);
		assertTrue(host.phase() instanceof PhaseTrialEnd);
		// Rounds count from 0, so 3 is the fourth round; an earlier round is accepted only if the
		// match ended and played its jingle.
		assertTrue(kyoku[0] == 3 || kyoku[0] < 3 && p.jingle != -1); // four rounds, unless the match ended first
		host.frames(25);
	}

	@Test
	public void trialEndsOnTrialEndScreen() {
		GameHost host = new GameHost().start();
		assertTrue(host.core.isTrial());
		playTrial(host);
		// (247, 444) is the centre of the title box, (179+315)/2 and (424+464)/2.
		host.tap(247, 444).until(PhaseTitle.class); // タイトルへ (179..315, 424..464)
		playTrial(host);
		// (89, 444) is the centre of the login box, (21+157)/2 and (424+464)/2.
		host.tap(89, 444).until(() -> host.activity.isFinishing(), 30); // ログイン (21..157, 424..464)
		Intent purchase = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(GoogleSubscriptions.class.getName(), purchase.getComponent().getClassName());
		assertTrue(purchase.getBooleanExtra("PURCHASE", false));
		host.close();
	}
}
