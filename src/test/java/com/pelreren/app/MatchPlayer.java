package com.pelreren.app;

import static org.robolectric.Shadows.shadowOf;

import com.pelreren.app.component.KoikoiAgariWindow;
import com.pelreren.app.component.KoikoiBa;
import com.pelreren.app.component.KoikoiCard;
import com.pelreren.app.component.KoikoiConfirm;
import com.pelreren.app.component.KoikoiManager;
import com.pelreren.app.component.KoikoiSystem;
import com.pelreren.app.component.KoikoiTefuda;
import com.pelreren.fw.Component;
import com.pelreren.fw.Core;
import com.pelreren.fw.GameHost;
import com.pelreren.fw.PhaseBase;
import com.pelreren.fw.Sound;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSoundPool;

/**
 * Test helper: plays the player's seat of PhaseGame by tapping where the game's hit boxes are
 * (hand and field cards, the KOIKOI/AGARI buttons, the agari window, the effect waits).
 */
class MatchPlayer {
	final GameHost host;
	/** Answers to the koikoi question in turn, true = KOIKOI; the last one repeats. */
	boolean[] answers = { false };
	/**
	 * asked counts the answers given so far. jingle is the sound id heard at the end, or -1 if
	 * none.
	 */
	int asked, jingle = -1;
	/** CPU score, player score and kyoku set through the manager after the deal, if given. */
	int[] setUp;

	MatchPlayer(GameHost host) {
		this.host = host;
	}

	static int pc(Object o) {
		return (Integer) GameHost.get(o instanceof PhaseBase ? PhaseBase.class : Component.class, o, "pc");
	}

	/** The state the component runs next frame. */
	static int next(Object o) {
		return (Integer) GameHost.get(Component.class, o, "nextPc");
	}

	PhaseGame game() {
		PhaseBase p = host.phase();
		return p instanceof PhaseGame ? (PhaseGame) p : null;
	}

	KoikoiSystem system() {
		return (KoikoiSystem) GameHost.get(PhaseGame.class, game(), "mSystem");
	}

	Object part(String field) {
		return GameHost.get(KoikoiSystem.class, system(), field);
	}

	KoikoiManager manager() {
		return (KoikoiManager) part("manager");
	}

	/** Steps until the condition holds; fails after max steps. */
	MatchPlayer playUntil(BooleanSupplier done, int max) {
		// host.until with one step fails the test if done still does not hold.
		for (int i = 0; i < max && !done.getAsBoolean(); i++) step();
		host.until(done, 1);
		return this;
	}

	/** One frame, or one answer where the game waits for the player. */
	void step() {
		PhaseGame g = game();
		int gpc = g == null ? -1 : pc(g);
		if (gpc == 0x12) { // PC_START_EFFECT_WAIT
			host.tap(160, 240);
			return;
		}
		if (gpc == 0x82) { // PC_END_EFFECT_WAIT, the jingle has started
			Sound[] sounds = (Sound[]) GameHost.get(Core.class, host.core, "sounds");
			// Sounds 9 and 10 are the end jingles. The one the SoundPool shadow has played is
			// recorded.
			for (int id = 9; id <= 10; id++)
				if (sounds[id] != null && !((List<?>) GameHost.get(ShadowSoundPool.class,
						shadowOf(sounds[id].getSoundPool()), "playedSounds")).isEmpty()) jingle = id;
			host.tap(160, 240);
			return;
		}
		KoikoiSystem sys = g == null ? null : system();
		// Between phases, or while the system is disabled, only advance a frame.
		if (sys == null || !sys.isEnable()) {
			host.frames(1);
			return;
		}
		int pc = pc(sys);
		int player = (Integer) part("currentPlayer");
		KoikoiBa ba = (KoikoiBa) part("ba");
		KoikoiTefuda te = ((KoikoiTefuda[]) part("tefuda"))[1];
		KoikoiConfirm confirm = (KoikoiConfirm) part("koikoiConfirm");
		KoikoiAgariWindow window = (KoikoiAgariWindow) part("agariWindow");
		// Scores are set once, just before the deal ends, so the round starts from them.
		if (next(sys) == sys.PC_HAIFU_END && setUp != null) {
			manager().setScore(0, setUp[0]);
			manager().setScore(1, setUp[1]);
			manager().setKyoku(setUp[2]);
			setUp = null;
		}
		if (pc == sys.PC_TE_SELECT_WAIT && player == 1) {
			// the hand card taking the best field card, else the lowest hand card onto the field
			int best = -1, bestBa = -1, bestVal = -1;
			for (int i = 0; i < te.getCards().length; i++) {
				KoikoiCard c = te.getCards()[i];
				if (c == null) continue;
				// Until a match is found, keep the lowest-scoring hand card. Once a match exists,
				// only a better pair replaces it.
				if (best == -1 || bestBa == -1 && c.getScore() < te.getCards()[best].getScore()) best = i;
				for (int j = 0; j < ba.getCards().length; j++) {
					KoikoiCard b = ba.getCards()[j];
					// Example: a 20 field card and a 1 hand card of the same month give 21, which
					// beats a 10+10 pair at 20.
					if (b != null && b.getMonth() == c.getMonth() && b.getScore() + c.getScore() > bestVal) {
						best = i;
						bestBa = j;
						bestVal = b.getScore() + c.getScore();
					}
				}
			}
			// Tap the hand card only if it is not already selected. Then tap the field card, or
			// the field centre (160,224) when there is no match.
			if (te.getSelectedIdx() != best) tapCard(te, te.getCards()[best]);
			if (bestBa == -1) host.tap(160, 224);
			else tapCard(ba, ba.getCards()[bestBa]);
		} else if (pc == sys.PC_YAMA_TO_BA_SELECT && player == 1) {
			KoikoiCard drawn = (KoikoiCard) part("currentCard"), pick = null;
			for (KoikoiCard b : ba.getCards())
				if (b != null && b.getMonth() == drawn.getMonth() && (pick == null || b.getScore() > pick.getScore())) pick = b;
			tapCard(ba, pick);
		} else if (pc == sys.PC_KOIKOI_CONFIRM && confirm.isVisible() && pc(confirm) == 16) { // buttons idle
			// Once the answers run out, the last one repeats.
			boolean koikoi = answers[Math.min(asked++, answers.length - 1)];
			host.tap(koikoi ? 52 : 260, 222); // KOIKOI (0,170,104,104) / AGARI (208,170,104,104)
			host.frames(8);
		} else if (window.isEnable() && pc(window) == 3) { // agari window open: a tap closes it
			host.tap(160, 250);
		} else {
			host.frames(1);
		}
	}

	void tapCard(Component holder, KoikoiCard c) {
		// The offsets from the card's mover position put the tap inside the card, away from its
		// top-left corner.
		host.tap(holder.getX() + c.getMover().getX() + 20, holder.getY() + c.getMover().getY() + 33);
	}
}
