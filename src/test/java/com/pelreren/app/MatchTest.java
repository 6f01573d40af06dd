package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.app.component.KoikoiBa;
import com.pelreren.app.component.KoikoiManager;
import com.pelreren.app.component.KoikoiSystem;
import com.pelreren.app.component.KoikoiTefuda;
import com.pelreren.app.component.KoikoiTorifuda;
import com.pelreren.fw.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A whole free match against the computer, played by tapping: the deal, hand cards onto
 * the field, draws and captures, yaku scored at agari, the player's koikoi and agari answers,
 * rounds until the end, and the win or lose jingle.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
	/**
	 * The subscription flag is set through a static call, so it is cleared after each test and
	 * later tests start unsubscribed.
	 */
	@After
	public void tearDown() {
		SubscriptionBilling.setSubscribedForTest(false);
	}

	@Test
	public void wholeMatchAgainstComputer() {
		SubscriptionBilling.setSubscribedForTest(true);
		GameHost host = new GameHost().start();
		host.until(PhaseTitle.class).frames(5).tap(160, 320).until(PhaseMenu.class);
		host.frames(25).tap(160, 94).tap(160, 94).until(PhaseStageSelect.class); // 自由対戦
		host.frames(25).tap(130, 128).until(PhaseGame.class); // stage 0
		MatchPlayer p = new MatchPlayer(host);
		p.answers = new boolean[] { true, false }; // KOIKOI first, then AGARI
		// deals, CPU captures, player captures, koikoi recorded, player agaris scored
		int[] seen = new int[5];
		int[] end = { -1, -1, -1 }; // win, CPU score, player score
		// -1 while no player agari is pending; otherwise the score the player must have once the
		// agari step ends. One-element array so the lambda can write it.
		int[] expected = { -1 };
		p.playUntil(() -> {
			if (p.game() == null) return true;
			KoikoiSystem sys = p.system();
			KoikoiManager m = p.manager();
			KoikoiTorifuda[] tori = (KoikoiTorifuda[]) p.part("torifuda");
			int pc = MatchPlayer.pc(sys);
			if (MatchPlayer.next(sys) == sys.PC_HAIFU_END) { // dealt
				KoikoiTefuda[] te = (KoikoiTefuda[]) p.part("tefuda");
				assertEquals(8, te[0].getCardNum());
				assertEquals(8, te[1].getCardNum());
				assertEquals(8, ((KoikoiBa) p.part("ba")).getCardNum());
				assertEquals(24, m.getYamaResult());
				// Each deal requires the two scores to add up to 40.
				assertEquals(40, m.getScore(0) + m.getScore(1));
				seen[0]++;
			}
			if (tori[0].getCardNum() > 0) seen[1] = 1;
			if (tori[1].getCardNum() > 0) seen[2] = 1;
			if (m.getKoiId() == 1) seen[3] = 1;
			// Taken once, on the first frame of the player's agari, before the points are added;
			// setting expected makes later agari frames skip this.
			if (pc == sys.PC_AGARI && (Integer) p.part("currentPlayer") == 1 && expected[0] < 0) {
				int total = 0;
				// checkYaku gives -1 for a yaku one card short, so it is clamped to 0 and only
				// scored yaku add up.
				for (int i = 0; i < 12; i++) total += Math.max(0, m.checkYaku(i, tori[1], tori[0]));
				assertTrue(total > 0);
				expected[0] = m.getScore(1) + total;
			} else if (pc != sys.PC_AGARI && expected[0] >= 0) {
				assertEquals(expected[0], m.getScore(1)); // the player's yaku points were added
				expected[0] = -1;
				seen[4]++;
			}
			// Overwritten on every frame in this state, so the values from the last frame are the
			// ones checked.
			if ((MatchPlayer.pc(p.game()) & 0xf0) == 0x80) {
				end[0] = (Boolean) GameHost.get(PhaseGame.class, p.game(), "bWin") ? 1 : 0;
				end[1] = m.getScore(0);
				end[2] = m.getScore(1);
			}
			return false;
		}, 60000);
		System.out.println("match: rounds " + seen[0] + ", koikoi asked " + p.asked + ", player agaris " + seen[4]
				+ ", score " + end[1] + "/" + end[2] + ", jingle " + p.jingle);
		assertTrue(seen[1] == 1 && seen[2] == 1);
		assertTrue(p.asked >= 1);
		assertEquals(1, seen[3]);
		assertTrue(seen[4] >= 1);
		// A match ends when a score reaches 0 or after 12 rounds.
		assertTrue(end[1] == 0 || end[2] == 0 || seen[0] == 12); // someone ran out, or all 12 rounds
		assertEquals(end[2] > end[1] ? 1 : 0, end[0]);
		// Jingle 9 follows a win, 10 a loss.
		assertEquals(end[0] == 1 ? 9 : 10, p.jingle);
		host.until(PhaseStageSelect.class);
		host.close();
	}
}
