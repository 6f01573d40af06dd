package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.pelreren.app.component.Scroller;
import com.pelreren.app.component.TextArea;
import com.pelreren.fw.Core;
import com.pelreren.fw.GameHost;
import com.pelreren.fw.PhaseBase;
import com.pelreren.fw.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Options from the menu's third item: help (9 pages, scrolling text, all read unlocks record 47),
 * achievements (secret ones hidden until unlocked, unlocked count), settings (kept across a restart; sound
 * off silences the game), character info (profiles of cleared stages only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics, so help text is taller than its area
public class OptionsTest {
	/**
	 * A field so the helpers reach the running core; it is replaced by the second host after the
	 * restart.
	 */
	GameHost host;

	String text(PhaseBase rec) {
		return (String) GameHost.get(TextArea.class, GameHost.get(PhaseRecord.class, rec, "mTextArea"), "text");
	}

	boolean silent() {
		return (Boolean) GameHost.get(SoundManager.class, GameHost.get(Core.class, host.core, "soundManager"), "isSilent");
	}

	void flick(int x1, int x2) {
		// A horizontal fling across the middle of the screen; the 40 frames let the page change
		// finish before the message is read.
		host.view.onFling(host.event(MotionEvent.ACTION_DOWN, x1, 240), host.event(MotionEvent.ACTION_UP, x2, 240), (x2 - x1) * 20, 0);
		host.frames(40);
	}

	@Test
	public void helpRecordsSettingsAndCharacters() {
		host = new GameHost().start();
		AppMain app = host.core.getApp();
		host.until(PhaseTitle.class).frames(3).tap(160, 320).until(PhaseMenu.class).frames(2);
		host.tap(160, 155).tap(160, 155).until(PhaseOption.class).frames(2); // item 2: cursor, then select
		assertEquals(4, ((Object[]) GameHost.get(PhaseOption.class, host.phase(), "mButtons")).length);

		host.tap(160, 174).until(PhaseHelp.class).frames(2).tap(160, 128).frames(2); // help, topic 0
		PhaseBase help = host.phase();
		// Eight presses from topic 0 reach the last of the 9 pages; record 47 must stay locked
		// until that last page is shown.
		for (int i = 1; i < 9; i++) {
			assertEquals(0, app.getGameRedord(47));
			host.tap(285, 90).frames(8); // right arrow
		}
		assertEquals(8, GameHost.get(PhaseHelp.class, help, "mIdx"));
		assertEquals(1, app.getGameRedord(47));
		Scroller sc = ((TextArea) GameHost.get(PhaseHelp.class, help, "mTextArea")).getScroller();
		// Zero velocity, so only the drag moves the text; a negative scrollY means it moved up.
		host.view.onFling(host.event(MotionEvent.ACTION_DOWN, 160, 400), host.event(MotionEvent.ACTION_UP, 160, 250), 0, 0); // drag the text up
		host.frames(2);
		assertTrue(sc.getScrollY() < 0);
		host.back().back().until(PhaseOption.class);

		host.tap(160, 222).until(PhaseRecord.class).frames(2);
		PhaseBase rec = host.phase();
		// Only record 47, unlocked by reading all the help, is open so far.
		assertEquals(1, GameHost.get(PhaseRecord.class, rec, "mOpenRcdNum"));
		host.tap(160, 128).frames(2).tap(37, 90).frames(8); // record 0, then left arrow: wraps to 49 (secret)
		assertEquals("No.44\n？？？？？？？？？？？？？？", text(rec));
		app.unlockGameRecord(49);
		// Step away and back so the text is built again with record 49 unlocked.
		host.tap(285, 90).frames(8).tap(37, 90).frames(8);
		assertEquals("No.44\nタネを7枚以上集めてあがった。", text(rec));
		host.back().back().until(PhaseOption.class);

		host.tap(160, 270).until(PhaseConfig.class).frames(2);
		assertTrue(host.bgmPlaying());
		host.tap(259, 92).tap(259, 132).tap(259, 172).tap(185, 172); // right: sound off, both hints off; left: yaku hint on
		assertTrue(silent());
		assertFalse(host.bgmPlaying());
		host.back().until(PhaseOption.class);

		host.tap(160, 318).frames(40); // character info, page 0: stage enabled, not cleared
		PhaseBase opt = host.phase();
		assertEquals("このキャラにはまだ勝ち抜き戦で勝利していません。", GameHost.get(PhaseOption.class, opt, "mWindowMsg"));
		flick(250, 100);
		assertEquals("？？？", GameHost.get(PhaseOption.class, opt, "mWindowMsg"));
		// Stage 0 is cleared while page 1 is shown; flicking back to page 0 must show the profile
		// in place of the not-won message.
		app.clearStage(0);
		flick(100, 250);
		assertEquals(app.getCharacterDb().getStr(0, 9), GameHost.get(PhaseOption.class, opt, "mWindowMsg"));

		host.close();
		// A second start must read back the settings chosen above and start silent, with no BGM.
		host = new GameHost().start().until(PhaseTitle.class).frames(2);
		app = host.core.getApp();
		assertEquals(1, app.getSystemFlg(0));
		assertEquals(1, app.getSystemFlg(1));
		assertEquals(0, app.getSystemFlg(2));
		assertTrue(silent());
		assertFalse(host.bgmPlaying());
		host.close();
	}
}
