package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.app.component.Button;
import com.pelreren.app.component.Dialog;
import com.pelreren.app.component.KoikoiSystem;
import com.pelreren.app.component.KoikoiUI;
import com.pelreren.fw.GameHost;
import com.pelreren.fw.PhaseBase;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The menu's rows (PhaseMenu.onTap: story y 5..62, free 66..123, options 127..184; a first
 * tap moves the cursor, a second selects), back to the title, and the continue dialog after the
 * game was saved through the in-game menu (menu button 0..64 x 417..449, save 165..295 x 120..250,
 * dialog yes at 96,320).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@After
	public void unsubscribe() {
		// Reset so later tests start as trial.
		SubscriptionBilling.setSubscribedForTest(false);
	}

	@Test
	public void menuRowsBackAndContinue() {
		// trial: story only shows the character's trial message; back goes to the title; options opens
		GameHost trial = new GameHost().start().until(PhaseTitle.class).tap(160, 320).until(PhaseMenu.class);
		// y 33 lies in the story row (5..62): the first tap moves the cursor, the second selects.
		// A trial stays in the menu.
		trial.tap(160, 33).tap(160, 33).frames(20);
		assertTrue(trial.phase() instanceof PhaseMenu);
		AppMain app = trial.core.getApp();
		// Column 18 of the character table holds the trial message shown.
		assertEquals(app.getCharacterDb().getStr(app.getInfoCharId(), 18), GameHost.get(PhaseMenu.class, trial.phase(), "mWindowMsg"));
		trial.back().until(PhaseTitle.class).tap(160, 320).until(PhaseMenu.class);
		trial.tap(160, 155).tap(160, 155).until(PhaseOption.class);
		trial.close();

		// member: story starts the match; saving from the in-game menu returns to the menu
		SubscriptionBilling.setSubscribedForTest(true);
		GameHost host = new GameHost().start().until(PhaseTitle.class).tap(160, 320).until(PhaseMenu.class);
		// One tap is enough here, since a member's cursor already rests on story.
		host.tap(160, 33).until(PhaseGame.class).frames(40).tap(160, 240);
		// Wait up to 900 frames for the player's turn. Then open the menu, tap save at (230,185)
		// and answer yes.
		host.until(() -> menuButton(host).isEnable(), 900).frames(2).tap(32, 433).frames(5).tap(230, 185).frames(20).tap(96, 320);
		host.until(PhaseMenu.class);
		assertTrue(host.core.fileExists(AppMain.CONTINUE_STORY + ".inf"));

		// story again offers the continue dialog; yes resumes the saved match and uses up the record
		host.tap(160, 33).frames(20);
		assertTrue(((Dialog) GameHost.get(PhaseMenu.class, host.phase(), "mDialog")).isShow());
		host.tap(96, 320).until(PhaseGame.class).until(() -> menuButton(host).isEnable(), 30);
		assertFalse(host.core.fileExists(AppMain.CONTINUE_STORY + ".inf"));

		// a continue file cut short is dropped and a new round starts with the start effect
		host.frames(2).tap(32, 433).frames(5).tap(230, 185).frames(20).tap(96, 320).until(PhaseMenu.class);
		byte[] saved = host.core.loadRecord(AppMain.CONTINUE_STORY + ".inf");
		// Cut to 40 bytes, the record cannot be read back as a game. A fresh round starts and the
		// record is still removed.
		host.core.saveRecord(AppMain.CONTINUE_STORY + ".inf", Arrays.copyOf(saved, 40));
		host.tap(160, 33).frames(20).tap(96, 320).until(PhaseGame.class);
		host.until(() -> (Integer) GameHost.get(PhaseBase.class, host.phase(), "pc") == 0x12, 100); // PC_START_EFFECT_WAIT
		assertFalse(host.core.fileExists(AppMain.CONTINUE_STORY + ".inf"));
		host.close();
	}

	private static Button menuButton(GameHost host) {
		Object system = GameHost.get(PhaseGame.class, host.phase(), "mSystem");
		return (Button) GameHost.get(KoikoiUI.class, GameHost.get(KoikoiSystem.class, system, "ui"), "menuButton");
	}
}
