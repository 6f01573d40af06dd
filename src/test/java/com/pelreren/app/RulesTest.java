package com.pelreren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.app.component.KoikoiBa;
import com.pelreren.app.component.KoikoiCardHolder;
import com.pelreren.app.component.KoikoiComputer;
import com.pelreren.app.component.KoikoiManager;
import com.pelreren.app.component.KoikoiSystem;
import com.pelreren.app.component.KoikoiTefuda;
import com.pelreren.app.component.KoikoiTorifuda;
import com.pelreren.fw.GameHost;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the matches rest on: yaku and their points (KoikoiManager.checkYaku,
 * KoikoiTorifuda.calcYaku) and the computer's choices (KoikoiComputer with opponent 9's tables).
 * Cards are n = month * 4 + idx (松 0-3, 梅 4-7, 桜 8-11, ... 桐 44-47); the KoikoiSystem is built as
 * PhaseGame builds it, on the running game.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private GameHost host;
	private KoikoiSystem sys;
	private KoikoiManager m;
	private KoikoiTorifuda[] taken;

	@Before
	public void setUp() {
		host = new GameHost().start();
		// Opponent 9 is chosen before init, so the computer plays with its tables.
		host.core.getApp().setSelectedCharId(9);
		sys = new KoikoiSystem();
		sys.init(host.core, host.core.getApp());
		sys.enable(true);
		// The manager and holders are taken from the system, so the cards held here are the ones
		// its rules read.
		m = (KoikoiManager) GameHost.get(KoikoiSystem.class, sys, "manager");
		taken = (KoikoiTorifuda[]) GameHost.get(KoikoiSystem.class, sys, "torifuda");
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void hold(KoikoiCardHolder h, int... cards) {
		// Reset first, so the holder has exactly the given cards.
		h.reset();
		for (int n : cards) h.addCard(m.getCard(n));
	}

	/** checkYaku of each yaku for these taken cards, the opponent holding none. */
	private int[] yaku(int... cards) {
		// taken[1] is the side being scored; taken[0] is its opponent and holds nothing here.
		hold(taken[0]);
		hold(taken[1], cards);
		int[] r = new int[12];
		for (int i = 0; i < 12; i++) r[i] = m.checkYaku(i, taken[1], taken[0]);
		return r;
	}

	@Test
	public void yakuAndPoints() {
		// lights: 五光 15, 四光 10, 雨四光 8, 三光 6; the lesser light yaku give way
		assertArrayEquals(new int[] { 15, 0, 0, 0 }, java.util.Arrays.copyOf(yaku(0, 8, 28, 40, 44), 4));
		// -1 for 五光: one light short.
		assertArrayEquals(new int[] { -1, 10, 0, 0 }, java.util.Arrays.copyOf(yaku(0, 8, 28, 44), 4));
		assertArrayEquals(new int[] { -1, 0, 8, 0 }, java.util.Arrays.copyOf(yaku(0, 8, 28, 40), 4));
		assertEquals(6, yaku(0, 8, 44)[3]);
		assertEquals(0, yaku(0, 8, 40)[3]); // three lights with the rain man are no 三光
		assertEquals(5, yaku(20, 24, 36)[4]); // 猪鹿蝶
		assertEquals(6, yaku(1, 5, 9)[5]); // 赤短
		assertEquals(6, yaku(21, 33, 37)[6]); // 青短
		assertEquals(3, yaku(8, 32)[7]); // 花見: 桜の幕 and the cup
		assertEquals(3, yaku(28, 32)[8]); // 月見: the moon and the cup
		// counts: 5 タネ, 5 タン, 10 カス give 1, each more card 1 more
		assertEquals(1, yaku(4, 12, 16, 20, 24)[9]);
		assertEquals(3, yaku(4, 12, 16, 20, 24, 29, 32)[9]);
		int[] ribbons = yaku(1, 5, 9, 13, 17);
		assertEquals(1, ribbons[10]);
		assertEquals(6, ribbons[5]);
		assertEquals(1, yaku(2, 3, 6, 7, 10, 11, 14, 15, 18, 19)[11]);
		assertEquals(3, yaku(2, 3, 6, 7, 10, 11, 14, 15, 18, 19, 22, 23)[11]);
		// one card short is -1, unless the opponent holds the missing card
		assertEquals(-1, yaku(1, 5)[5]);
		hold(taken[0], 9);
		// The opponent holding 9 makes 赤短 unreachable, so 0 rather than -1.
		assertEquals(0, m.checkYaku(KoikoiManager.YAKU_AKATAN, taken[1], taken[0]));
		// calcYaku reports the yaku new this turn, and a count yaku again when it grows
		hold(taken[0]);
		hold(taken[1], 4, 12, 16, 20);
		assertEquals(0, taken[1].calcYaku(taken[0]));
		taken[1].addCard(m.getCard(24));
		assertEquals(1 << 9, taken[1].calcYaku(taken[0]));
		taken[1].addCard(m.getCard(36));
		assertEquals(1 << 4 | 1 << 9, taken[1].calcYaku(taken[0]));
		// The same cards again report nothing: only new or grown yaku set their bit.
		assertEquals(0, taken[1].calcYaku(taken[0]));
	}

	private static Object call(Object o, String name, Object... args) throws Exception {
		// Takes the first declared method of that name; overloads are not told apart.
		for (Method method : o.getClass().getDeclaredMethods()) {
			if (!method.getName().equals(name)) continue;
			method.setAccessible(true);
			return method.invoke(o, args);
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void computerChoices() throws Exception {
		KoikoiComputer cpu = (KoikoiComputer) GameHost.get(KoikoiSystem.class, sys, "computer");
		KoikoiTefuda hand = ((KoikoiTefuda[]) GameHost.get(KoikoiSystem.class, sys, "tefuda"))[0];
		KoikoiBa field = (KoikoiBa) GameHost.get(KoikoiSystem.class, sys, "ba");
		// opponent 9's card table: 桜の幕 + 桜のカス (164 + 10) beats 松のカス + 松に鶴 (10 + 132)
		hold(hand, 2, 8, 14);
		hold(field, 0, 10, 17);
		hand.selectable(true);
		call(cpu, "onSelectTefuda", 0);
		assertEquals(m.getCard(8), hand.getCards()[hand.getSelectedIdx()]);
		assertEquals(m.getCard(10), field.getCards()[field.getSelectedIdx()]);
		// nothing to take: the lowest card of the table goes to the field
		hold(hand, 44, 14, 24);
		hand.selectable(true);
		call(cpu, "onSelectTefuda", 0);
		assertEquals(m.getCard(14), hand.getCards()[hand.getSelectedIdx()]);
		// No field card selected: the hand card is put on the field.
		assertEquals(-1, field.getSelectedIdx());
		// a drawn 菊 with two 菊 on the field takes the one higher in the table, the cup
		hold(field, 33, 32, 0);
		field.selectable(true, 8);
		call(cpu, "onSelectBafuda", m.getCard(34), 0);
		assertEquals(m.getCard(32), field.getCards()[field.getSelectedIdx()]);

		// koikoi or agari: the table's agari border (7 for opponent 9); its koikoi rate is the random part
		cpu.setKoikoiRate(0);
		hold(hand, 2, 3, 6, 7, 10);
		hold(taken[1]);
		hold(taken[0], 1, 5, 9); // 赤短, 6 points
		assertTrue((Boolean) call(cpu, "onJudgeKoikoi", 0));
		hold(taken[0], 1, 5, 9, 21, 33, 37); // 赤短 + 青短 + タン, 14 points
		assertFalse((Boolean) call(cpu, "onJudgeKoikoi", 0));
		hold(taken[0], 1, 5, 9);
		hold(taken[1], 20, 24); // the opponent is one card from 猪鹿蝶
		assertFalse((Boolean) call(cpu, "onJudgeKoikoi", 0));
		hold(taken[1]);
		hold(hand, 2, 3, 6, 7); // under five cards: koikoi only when one card from another yaku
		assertFalse((Boolean) call(cpu, "onJudgeKoikoi", 0));
		taken[0].addCard(m.getCard(13)); // 4 タン
		assertTrue((Boolean) call(cpu, "onJudgeKoikoi", 0));
		// last round: agari when it puts the computer ahead, or when far behind
		hold(taken[0], 1, 5, 9);
		hold(hand, 2, 3, 6, 7, 10);
		// Round 11 is the last of the 12.
		m.setKyoku(11);
		assertFalse((Boolean) call(cpu, "onJudgeKoikoi", 0));
		m.setScore(0, 15);
		m.setScore(1, 25);
		// 15 + 6 = 21 still trails 25 and is not far behind, so koikoi.
		assertTrue((Boolean) call(cpu, "onJudgeKoikoi", 0));
		m.setScore(0, 5);
		m.setScore(1, 35);
		assertFalse((Boolean) call(cpu, "onJudgeKoikoi", 0));
		// At rate 100 the computer calls koikoi even when far behind.
		cpu.setKoikoiRate(100);
		assertTrue((Boolean) call(cpu, "onJudgeKoikoi", 0));
	}
}
