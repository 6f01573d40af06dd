package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.app.component.Dialog;
import com.pelreren.fw.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Story mode for a member. A loss offers retry or menu (dialog 6); each win clears the
 * stage, unlocks the next one and achievement 5+stage and brings the next opponent; after stage 9
 * come the result screen and the rate-the-app dialog, whose yes opens the store page. Each match is
 * brought to its last round with the scores set through KoikoiManager, then played out by tapping;
 * stages 1..8 are cleared through AppMain.clearStage.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
	/**
	 * The subscription flag is static test state, so it is reset to keep later tests starting as a
	 * trial.
	 */
	@After
	public void tearDown() {
		SubscriptionBilling.setSubscribedForTest(false);
	}

	/** Plays the current game's last round from the given scores until its end dialog or phase change. */
	private static PhaseGame play(GameHost host, int cpu, int player) {
		// The opponent is read before play, so a win that has already moved to the next opponent
		// also ends the wait.
		MatchPlayer p = new MatchPlayer(host);
		PhaseGame game = p.game();
		AppMain app = host.core.getApp();
		int opponent = app.getSelectedCharId();
		p.setUp = new int[] { cpu, player, 11 };
		// Play stops when the phase is replaced, when MatchPlayer.pc reports 0xf0, or when the
		// selected opponent changes, whichever comes first.
		p.playUntil(() -> host.phase() != game || MatchPlayer.pc(game) == 0xf0 || app.getSelectedCharId() != opponent, 20000);
		// Callers pass player > cpu for a win, so this checks that the jingle matches the side
		// that should have won.
		assertEquals(player > cpu ? 9 : 10, p.jingle);
		return game;
	}

	private static Dialog dialog(GameHost host, PhaseGame game) {
		Dialog d = (Dialog) GameHost.get(PhaseGame.class, game, "dialog");
		assertTrue(d.isShow());
		assertEquals(6, GameHost.get(Dialog.class, d, "mDialogId"));
		host.frames(15); // fade-in
		return d;
	}

	@Test
	public void storyRunsToTheEnd() {
		SubscriptionBilling.setSubscribedForTest(true);
		GameHost host = new GameHost().start();
		AppMain app = host.core.getApp();
		host.until(PhaseTitle.class).frames(5).tap(160, 320).until(PhaseMenu.class);
		// Same menu entry as the first entry, reached again after every return to the menu.
		host.frames(25).tap(160, 33).until(PhaseGame.class); // 勝ち抜き戦
		// a loss: dialog 6, "no" goes back to the menu
		PhaseGame game = play(host, 39, 1);
		dialog(host, game);
		// "No" sits at the centre of the dialog's no box, (171+285)/2 = 228 and (296+344)/2 = 320.
		host.tap(228, 320).until(PhaseMenu.class);
		host.frames(25).tap(160, 33).until(PhaseGame.class);
		// a loss: "yes" plays the same opponent again
		PhaseGame lost = play(host, 39, 1);
		dialog(host, lost);
		// A retry builds a new PhaseGame, so identity with the lost one tells the old game from
		// the new one.
		host.tap(96, 320).until(() -> host.phase() instanceof PhaseGame && host.phase() != lost, 100);
		assertEquals(0, app.getSelectedCharId());
		assertEquals(AppMain.STAGE_STATE_ENABLE, app.getStageState(0));
		// a win at stage 0 clears it, opens stage 1 with achievement 5, and the next opponent is 1
		assertEquals(0, GameHost.get(PhaseGame.class, host.phase(), "chId"));
		assertEquals(0, app.getGameRedord(5));
		assertEquals(AppMain.STAGE_STATE_DISABLE, app.getStageState(1));
		PhaseGame won = play(host, 1, 39);
		assertEquals(AppMain.STAGE_STATE_CLEAR, app.getStageState(0));
		assertEquals(AppMain.STAGE_STATE_ENABLE, app.getStageState(1));
		// Achievement index is 5 + stage, so clearing stage 0 sets record 5.
		assertEquals(1, app.getGameRedord(5));
		assertEquals(1, app.getSelectedCharId());
		// stages 1..8 taken as cleared through AppMain, so the next opponent is the last one
		for (int stage = 1; stage <= 8; stage++) app.clearStage(stage);
		// With stages 1..8 cleared, opponent 9 is chosen for the game built after the win.
		app.setSelectedCharId(9);
		// The game created after the win is a different instance from won, which is why the wait
		// compares identity.
		host.until(() -> host.phase() instanceof PhaseGame && host.phase() != won, 100);
		assertEquals(9, GameHost.get(PhaseGame.class, host.phase(), "chId"));
		// For stage 9 the achievement index is 5 + 9 = 14.
		assertEquals(0, app.getGameRedord(14));
		play(host, 1, 39);
		assertEquals(AppMain.STAGE_STATE_CLEAR, app.getStageState(9));
		assertEquals(1, app.getGameRedord(14));
		// the result screen; a tap brings the rate-the-app dialog, whose "yes" opens the store page
		host.until(PhaseResult.class).frames(5).tap(160, 240);
		Dialog rate = (Dialog) GameHost.get(PhaseResult.class, host.phase(), "mEvaluateDialog");
		assertTrue(rate.isShow());
		assertEquals(0, app.getSystemFlg(10));
		host.frames(15).tap(96, 320).until(PhaseStageSelect.class);
		assertEquals(1, app.getSystemFlg(10));
		// The store intent is only recorded, not started; getNextStartedActivity takes it from the
		// shadow.
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + host.activity.getPackageName(), store.getDataString());
		host.close();
	}
}
