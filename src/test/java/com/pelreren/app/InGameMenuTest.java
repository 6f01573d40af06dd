package com.pelreren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.app.component.Button;
import com.pelreren.app.component.Dialog;
import com.pelreren.app.component.KoikoiMenu;
import com.pelreren.app.component.KoikoiSystem;
import com.pelreren.app.component.KoikoiUI;
import com.pelreren.app.tools.DataOutputStreamEx;
import com.pelreren.fw.GameHost;
import com.pelreren.fw.PhaseBase;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-game menu (MENU button at (0,417)): back, options, save and quit (dialog 2, record
 * cf.inf), the menu's continue dialog (1) resuming exactly that game and deleting the record, give up (dialog 5).
 */
@RunWith(RobolectricTestRunner.class)
public class InGameMenuTest {
	/**
	 * Static because the helper methods below are static.
	 */
	static GameHost host;

	/** Title START, menu item 1 (free; a trial's title puts the cursor there), stage 0: the player's turn in a free game. */
	static PhaseGame freeGame() {
		host.until(PhaseTitle.class).frames(3).tap(160, 320).until(PhaseMenu.class).frames(2);
		host.tap(160, 95).until(PhaseStageSelect.class).frames(2).tap(130, 100).until(PhaseGame.class);
		return myTurn();
	}

	static PhaseGame myTurn() {
		PhaseGame game = (PhaseGame) host.phase();
		Button menu = (Button) GameHost.get(KoikoiUI.class, GameHost.get(KoikoiSystem.class, system(game), "ui"), "menuButton");
		// Up to 3000 frames for the deal and the CPU's turn. The start effect waits at state 0x12
		// until a tap.
		for (int i = 0; i < 3000 && !menu.isEnable(); i++) {
			host.frames(1);
			if ((Integer) GameHost.get(PhaseBase.class, game, "pc") == 0x12) host.tap(160, 240); // ends the start effect
		}
		assertTrue(menu.isEnable());
		host.frames(1); // the button takes taps from its first frame on
		return game;
	}

	static KoikoiSystem system(PhaseGame game) {
		return (KoikoiSystem) GameHost.get(PhaseGame.class, game, "mSystem");
	}

	static KoikoiMenu menu(PhaseGame game) {
		return (KoikoiMenu) GameHost.get(KoikoiSystem.class, system(game), "menu");
	}

	static byte[] state(PhaseGame game) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// serialize writes the whole game state. Comparing these bytes checks the save and resume
		// round trip.
		assertTrue(game.serialize(new DataOutputStreamEx(bos)));
		return bos.toByteArray();
	}

	@Test
	public void menuSavesResumesAndGivesUp() {
		host = new GameHost().start();
		PhaseGame game = freeGame();
		KoikoiMenu menu = menu(game);

		// (32,433) lies inside the MENU button at (0,417).
		host.tap(32, 433).frames(8);
		assertTrue(menu.isVisible());
		host.tap(230, 335).frames(8); // back
		assertFalse(menu.isVisible());

		host.tap(32, 433).frames(8).tap(80, 185).frames(8); // option: PhaseOption over the game
		assertTrue(host.phase() instanceof PhaseOption);
		// Over a game, the options show 3 buttons.
		assertEquals(3, ((Object[]) GameHost.get(PhaseOption.class, host.phase(), "mButtons")).length);
		host.back().frames(2);
		// Back closes PhaseOption and returns to the same game object.
		assertTrue(host.phase() == game);

		byte[] before = state(game);
		host.tap(32, 433).frames(8).tap(230, 185).frames(30); // save: dialog 2
		Dialog dialog = (Dialog) GameHost.get(KoikoiMenu.class, menu, "dialog");
		assertEquals(2, GameHost.get(Dialog.class, dialog, "mDialogId"));
		host.tap(96, 320).until(PhaseMenu.class);
		byte[] saved = host.core.loadRecord("cf.inf");
		// The record is exactly the serialized state, 2585 bytes.
		assertEquals(2585, saved.length);
		assertArrayEquals(before, saved);

		host.frames(5).tap(160, 95).frames(30); // free again: dialog 1, yes
		assertEquals(1, GameHost.get(Dialog.class, GameHost.get(PhaseMenu.class, host.phase(), "mDialog"), "mDialogId"));
		host.tap(96, 320).until(PhaseGame.class).frames(2);
		game = (PhaseGame) host.phase();
		assertArrayEquals(saved, state(game));
		// Resuming deletes the record, so a save can be resumed only once.
		assertFalse(host.core.fileExists("cf.inf"));

		myTurn();
		// Give up asks through dialog 5 in free mode. Yes then goes to stage select.
		host.tap(32, 433).frames(8).tap(80, 335).frames(30); // give up: dialog 5 in free mode
		assertEquals(5, GameHost.get(Dialog.class, GameHost.get(KoikoiMenu.class, menu(game), "dialog"), "mDialogId"));
		host.tap(96, 320).until(PhaseStageSelect.class);
		host.close();
	}
}
