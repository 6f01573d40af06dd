/*
 * Runs one koi-koi match screen as a frame-driven state machine: onProc advances the current pc
 * value on each call, while onEvent and onTap move pc between sequences. onEvent handles events
 * from the KoikoiSystem component and the Dialog, and onTap handles screen taps. A match either
 * starts fresh with a fading character intro or resumes from a saved .inf continue file. That file
 * restores the selected character, the ranking score and the game state. Koikoi and agari events
 * mid-game, and the final win or loss, each play a fade-in, hold and fade-out overlay that shares
 * the alpha, anime, msg and mover fields with onDrawOverlay. After the end effect, the outcome and
 * the game mode decide the next phase.
 */
package com.pelreren.app;

import com.pelreren.app.component.Dialog;
import com.pelreren.app.component.KoikoiSystem;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.DataInputStreamEx;
import com.pelreren.app.tools.DataOutputStreamEx;
import com.pelreren.app.tools.Mover;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PhaseGame extends PhaseBase {

	// 処理定義
	private final int PC_INIT = 0x00;
	// スタートイベントシーケンス
	private final int PC_START_EFFECT = 0x10;
	/**
	 * Each sequence's first step shares the group base value (0x10 here), so moving to
	 * PC_START_EFFECT runs its init case; onDrawOverlay finds the group by clearing the low four
	 * bits.
	 */
	private final int PC_START_EFFECT_INI = 0x10;
	private final int PC_START_EFFECT_00 = 0x11;
	/**
	 * Only keeps the movers updating; the sequence waits here until onTap moves on to
	 * PC_START_EFFECT_10.
	 */
	private final int PC_START_EFFECT_WAIT = 0x12;
	private final int PC_START_EFFECT_10 = 0x13;
	// ゲーム進行シーケンス
	private final int PC_GAME_INI = 0x50;
	private final int PC_GAME_CONTINUE_INI = 0x51;
	/**
	 * onProc has no case for PC_GAME; play runs inside mSystem, and its events in onEvent move pc
	 * out of this state.
	 */
	private final int PC_GAME = 0x52;
	// ゲーム途中イベントシーケンス
	private final int PC_GAME_EFFECT = 0x60;
	private final int PC_GAME_EFFECT_KOIKOI_INI = 0x60;
	private final int PC_GAME_EFFECT_AGARI_INI = 0x61;
	private final int PC_GAME_EFFECT_00 = 0x62;
	/**
	 * A timed hold: counts timer down instead of waiting for a tap.
	 */
	private final int PC_GAME_EFFECT_WAIT = 0x63;
	private final int PC_GAME_EFFECT_10 = 0x64;
	// エンドイベントシーケンス
	private final int PC_END_EFFECT = 0x80;
	private final int PC_END_EFFECT_INI = 0x80;
	private final int PC_END_EFFECT_00 = 0x81;
	/**
	 * No onProc case handles this value; it stays here until onTap.
	 */
	private final int PC_END_EFFECT_WAIT = 0x82;
	private final int PC_END_EFFECT_10 = 0x83;
	private final int PC_END_EFFECT_11 = 0x84;
	// 中断選択処理
	private final int PC_CONTINUE = 0xe0;
	private final int PC_CONTINUE_INI = 0xe0;
	private final int PC_CONTINUE_END_INI = 0xe1;
	private final int PC_CONTINUE_END = 0xe2;
	// イベント中待機シーケンス
	private final int PC_EVENT_WAIT = 0xf0;

	/**
	 * These ids are given to mSystem and dialog in onOpen, and onEvent dispatches on them.
	 */
	private final int EVID_GAME_SYSTEM = 0xff01;
	private final int EVID_DIALOG = 0xff02;

	// 画像定義
	private final int DF_IMG_START = 0;
	/**
	 * Slot indices into mDf; DF_MAX_NUM is the slot count passed to mDf.init.
	 */
	private final int DF_IMG_CMN_00 = 0;
	private final int DF_IMG_IF_00 = 1;
	private final int DF_IMG_CHAR = 2;
	private final int DF_MAX_NUM = 5;

	/**
	 * Resting positions of the caption and the character; the start effect slides both into them,
	 * and the other effects place them there directly.
	 */
	private final int CAPTION_POS_X = 0;
	private final int CAPTION_POS_Y = 325;

	private final int CHARACTOR_POS_X = 200;
	private final int CHARACTOR_POS_Y = 280;

	// データフレーム
	private DataFrame mDf;
	private KoikoiSystem mSystem;

	private Mover mvAnime;
	private Mover mvCaption;
	private String msg;
	/**
	 * Overlay opacity from 0 to 255, stepped by 10 per onProc call during fades.
	 */
	private int alpha;
	/**
	 * Opponent id, read after any continue data is loaded; it indexes character strings and
	 * images.
	 */
	private int chId;
	/**
	 * Character animation index drawn in the overlay; stays -1 until an effect sets it.
	 */
	private int anime;
	/**
	 * Set by the win or lose event before the end effect reads it.
	 */
	private boolean bWin;
	private int timer;
	private Dialog dialog;

	public PhaseGame() {
		mDf = null;
		mSystem = null;
		chId = 0;
		anime = -1;
	}

	@Override
	protected void onOpen() {

		// データキャッシュの作成
		mDf = new DataFrame(core, core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);

		// システムの作成
		mSystem = new KoikoiSystem();
		mSystem.setEventId(EVID_GAME_SYSTEM);
		mSystem.enable(true);
		mSystem.visible(true);
		// Covers the full 320x480 area that onDraw fills.
		mSystem.setPos(0, 0, 320, 480);
		add(mSystem);

		mvAnime = new Mover();
		mvAnime.init();

		mvCaption = new Mover();
		mvCaption.init();

		dialog = new Dialog();
		add(dialog);
		dialog.setEventId(EVID_DIALOG);

		core.getApp().visibleBackButton(false);

		joinPc(PC_INIT);

	}

	@Override
	protected void onClose() {

		// The jingles were opened in PC_INIT; the movers and the data frame are released, while
		// the dialog and the system are only dropped.
		core.closeSound(AppMain.SND_JNG_WIN);
		core.closeSound(AppMain.SND_JNG_LOSE);

		if (mvAnime != null) {
			mvAnime.release();
			mvAnime = null;
		}

		if (mvCaption != null) {
			mvCaption.release();
			mvCaption = null;
		}

		if (dialog != null) {
			dialog = null;
		}

		if (mSystem != null) {
			mSystem = null;
		}

		if (mDf != null) {
			mDf.release();
			mDf = null;
		}
	}

	/**
	 * Serializes the match to memory first, so a record is written only when serialize succeeds;
	 * on failure nothing is saved and false is returned.
	 */
	private boolean saveContinueData(String fileName) {
		boolean res = true;
		Log.d(String.format("中断データをセーブします"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStreamEx ds = new DataOutputStreamEx(bos);
		if (serialize(ds)) {
			core.saveRecord(fileName + ".inf", bos.toByteArray());
			Log.d("セーブ成功 " + fileName + ".inf");
			Log.d(String.format("中断データの保存サイズは %d", ds.size()));
		} else {
			Log.d("セーブ失敗 " + fileName + ".inf");
			Log.d("中断データ保存失敗");
			res = false;
		}
		return res;
	}

	/**
	 * Returns true only if the file exists and deserializes; the file is removed only on success.
	 */
	private boolean loadContinueData(String fileName) {
		boolean res = false;
		Log.d(String.format("中断データをロードします"));
		if (core.fileExists(fileName + ".inf")) {
			Log.d("中断データがありました。ロードします");
			byte[] data = core.getFile(fileName + ".inf");
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStreamEx ds = new DataInputStreamEx(bis);
			if (deserialize(ds)) {
				core.deleteRecord(fileName + ".inf");
				res = true;
			}
		}
		return res;
	}

	/**
	 * Writes the character id, then the ranking score, then mSystem's state; deserialize must read
	 * the same fields in the same order. An IOException is printed and yields false.
	 */
	public boolean serialize(DataOutputStreamEx ds) {
		boolean res = false;
		try {
			ds.writeInt(core.getApp().getSelectedCharId());
			ds.writeInt(core.getApp().gRankingScore);
			res = mSystem.serialize(ds);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Restores the selected character and the ranking score into the app before mSystem, so these
	 * app values change even if mSystem.deserialize then fails.
	 */
	public boolean deserialize(DataInputStreamEx ds) {
		boolean res = false;
		try {
			core.getApp().setSelectedCharId(ds.readInt());
			core.getApp().gRankingScore = ds.readInt();
			res = mSystem.deserialize(ds);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onProc(int pc) {

		AppMain app = core.getApp();

		switch (pc) {
		case PC_INIT:
			String filename = "";
			// The continue file name depends on the game mode; EVENT_SAVE in onEvent picks it the
			// same way.
			switch (app.gGameMode) {
			case AppMain.GAME_MODE_STORY:
				filename = AppMain.CONTINUE_STORY;
				break;
			case AppMain.GAME_MODE_FREE:
				filename = AppMain.CONTINUE_FREE;
				break;
			case AppMain.GAME_MODE_RANKING:
				filename = AppMain.CONTINUE_RANKING;
				break;
			}

			// The .inf file decides between resuming and a fresh start; loadContinueData deletes
			// it only after a successful deserialize, so a file that fails to load is deleted here
			// and a fresh start follows, as without a file.
			if (core.fileExists(filename + ".inf") && loadContinueData(filename)) {
				joinPc(PC_GAME_CONTINUE_INI);
			} else {
				core.deleteRecord(filename + ".inf");
				gotoPc(PC_START_EFFECT);
			}

			// 相手キャラ画像の読み込み
			chId = core.getApp().getSelectedCharId();
			mDf.loadData(DF_IMG_CMN_00, DataCache.TYPE_SLICE, "common_00");
			// The pack is switched before each group of loads: the character image comes after
			// chara.dcz is selected, the interface after game.dcz.
			core.usePackFile("chara.dcz");
			String fileName = core.getApp().getCharacterDb()
					.getStr(chId, 1);
			mDf.loadData(DF_IMG_CHAR, DataCache.TYPE_SLICE, fileName);

			// 画像の読み込み
			core.usePackFile("game.dcz");
			mDf.loadData(DF_IMG_IF_00, DataCache.TYPE_SLICE, "game_00");
			// mSystem gets the same cached character slice that the overlay draws.
			mSystem.setCharaSlice(core.getApp().getDataCache()
					.getSlice(mDf.getId(DF_IMG_CHAR)));

			core.openSound(AppMain.SND_JNG_WIN, "win.mp3");
			core.openSound(AppMain.SND_JNG_LOSE, "lose.mp3");

			switch (core.getApp().gGameMode) {
			case AppMain.GAME_MODE_STORY:
				core.openSound(AppMain.SND_BGM, "challange.ogg");
				break;
			case AppMain.GAME_MODE_FREE:
				core.openSound(AppMain.SND_BGM, "free.ogg");
				break;
			case AppMain.GAME_MODE_RANKING:
				core.openSound(AppMain.SND_BGM, "vs.ogg");
				break;
			}

			core.playBgm(AppMain.SND_BGM);
			break;
		case PC_START_EFFECT:
			// The caption slides in from x -200 and the character from x 480, each to its rest
			// position over 20 steps, while alpha fades in.
			mvCaption
					.setPos(-200, CAPTION_POS_Y);
			mvCaption.setEasing(-1);
			mvCaption.moveLinear(CAPTION_POS_X, CAPTION_POS_Y, 20);
			mvAnime.setPos(480, CHARACTOR_POS_Y);
			mvAnime.setEasing(-1);
			mvAnime.moveLinear(CHARACTOR_POS_X, CHARACTOR_POS_Y, 20);
			alpha = 0;
			anime = 0;
			// Intro line: the character's string 10 in story mode, 13 otherwise.
			if (app.gGameMode == AppMain.GAME_MODE_STORY)
				msg = app.getCharacterDb().getStr(chId, 10);
			else
				msg = app.getCharacterDb().getStr(chId, 13);
			// Keeps mSystem disabled until PC_GAME_INI enables it again.
			mSystem.enable(false);
			joinPc(PC_START_EFFECT_00);
			break;
		case PC_START_EFFECT_00:
			mvCaption.update();
			mvAnime.update();
			// Fade in: starting from 0, the 26th step gives 260, which is clamped to 255 and ends
			// the fade.
			alpha += 10;
			if (alpha > 255) {
				alpha = 255;
				gotoPc(PC_START_EFFECT_WAIT);
			}
			break;
		case PC_START_EFFECT_WAIT:
			mvCaption.update();
			mvAnime.update();
			break;
		case PC_START_EFFECT_10:
			// Fade out from 255: after 26 steps alpha is -5, which is clamped to 0, and then play
			// starts.
			alpha -= 10;
			if (alpha < 0) {
				alpha = 0;
				gotoPc(PC_GAME_INI);
			}
			break;
		case PC_GAME_INI:
			mSystem.enable(true);
			// Only the fresh path calls gameStart; the continue path keeps the deserialized state.
			mSystem.gameStart();
			joinPc(PC_GAME);
			break;
		case PC_GAME_CONTINUE_INI:
			mSystem.enable(true);
			joinPc(PC_GAME);
			break;
		case PC_GAME_EFFECT_KOIKOI_INI:
		case PC_GAME_EFFECT_AGARI_INI:
			// Koikoi uses anime 0 and string 16; agari uses anime 1 and string 17.
			if (pc == PC_GAME_EFFECT_KOIKOI_INI) {
				anime = 0;
				msg = app.getCharacterDb().getStr(chId, 16);
			} else {
				anime = 1;
				msg = app.getCharacterDb().getStr(chId, 17);
			}
			// No slide here: both are placed at rest at once.
			mvCaption.setPos(CAPTION_POS_X, CAPTION_POS_Y);
			mvAnime.setPos(CHARACTOR_POS_X, CHARACTOR_POS_Y);
			alpha = 0;
			gotoPc(PC_GAME_EFFECT_00);
			break;
		case PC_GAME_EFFECT_00:
			alpha += 10;
			if (alpha > 255) {
				alpha = 255;
				timer = 60;
				gotoPc(PC_GAME_EFFECT_WAIT);
			}
			break;
		case PC_GAME_EFFECT_WAIT:
			// Post-decrement: with timer at 60, the test fails for 60 down to 0 and succeeds on
			// the 62nd call, when timer is -1.
			if (timer-- < 0) {
				joinPc(PC_GAME_EFFECT_10);
			}
			break;
		case PC_GAME_EFFECT_10:
			alpha -= 10;
			if (alpha < 0) {
				alpha = 0;
				// mSystem was disabled by onEvent when the koikoi or agari event arrived.
				mSystem.enable(true);
				gotoPc(PC_GAME);
			}
			break;
		case PC_END_EFFECT_INI:
			mvCaption.setPos(CAPTION_POS_X, CAPTION_POS_Y);
			mvAnime.setPos(CHARACTOR_POS_X, CHARACTOR_POS_Y);
			// A win uses anime 2 and string 12 (story) or 15; a loss uses anime 1 and string 11 or
			// 14. Each plays its own jingle.
			if (bWin) {
				core.playJingle(AppMain.SND_JNG_WIN);
				anime = 2;
				if (app.gGameMode == AppMain.GAME_MODE_STORY)
					msg = app.getCharacterDb().getStr(chId, 12);
				else
					msg = app.getCharacterDb().getStr(chId, 15);
			} else {
				core.playJingle(AppMain.SND_JNG_LOSE);
				anime = 1;
				if (app.gGameMode == AppMain.GAME_MODE_STORY)
					msg = app.getCharacterDb().getStr(chId, 11);
				else
					msg = app.getCharacterDb().getStr(chId, 14);
			}
			alpha = 0;
			mSystem.enable(false);
			joinPc(PC_END_EFFECT_00);
			break;
		case PC_END_EFFECT_00:
			alpha += 10;
			if (alpha > 255) {
				alpha = 255;
				gotoPc(PC_END_EFFECT_WAIT);
			}
			break;
		case PC_END_EFFECT_10:
			alpha -= 10;
			if (alpha < 0) {
				alpha = 0;
				gotoPc(PC_END_EFFECT_11);
			}
			break;
		case PC_END_EFFECT_11:
			switch (app.gGameMode) {
			case AppMain.GAME_MODE_STORY:
				if (bWin) {
					// Story win: mark the stage cleared, then go to the result after character 9,
					// or restart this phase with the next character id; a loss offers to continue.
					core.setTransition(0, 20);
					app.clearStage(chId);
					if (chId == 9)
						changePhase(PhaseFactory.PHASE_RESULT);
					else {
						app.setSelectedCharId(chId + 1);
						changePhase(PhaseFactory.PHASE_GAME);
					}
				} else
					gotoPc(PC_CONTINUE);
				break;
			case AppMain.GAME_MODE_FREE:
				if (bWin) {
					// Free win: count it, and unlock a record for characters 7, 8 and 9.
					app.addFreeModeWinNum();
					switch (core.getApp().getSelectedCharId()) {
					case 7:
						app.unlockGameRecord(42);
						break;
					case 8:
						app.unlockGameRecord(43);
						break;
					case 9:
						app.unlockGameRecord(44);
						break;
					}
				}
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_STAGE_SELECT);
				break;
			case AppMain.GAME_MODE_RANKING:
				// Ranking: add this match's player score, capped at MAX_RANKING_SCORE; a win
				// continues against a random opponent with the score carried in the app, and a
				// loss ends at the result.
				app.gRankingScore += mSystem.getPlayerScore();
				if (app.gRankingScore >= AppMain.MAX_RANKING_SCORE)
					app.gRankingScore = AppMain.MAX_RANKING_SCORE;
				if (bWin) {
					app.setSelectedCharIdRandom();
					core.setTransition(0, 20);
					changePhase(PhaseFactory.PHASE_GAME);
				} else {
					core.setTransition(0, 20);
					changePhase(PhaseFactory.PHASE_RESULT);

				}
				break;
			}
			break;

			// コンティニュー選択
		case PC_CONTINUE_INI:
			// Asks whether to continue; pc then idles in PC_EVENT_WAIT until an EVID_DIALOG event
			// arrives.
			dialog.setDialog(0x6);
			dialog.show();
			gotoPc(PC_EVENT_WAIT);
			break;
		case PC_CONTINUE_END_INI:
			joinPc(PC_CONTINUE_END);
			break;
		case PC_CONTINUE_END:
			// Reopening the game phase keeps the selected character, so the same opponent is
			// played again.
			core.setTransition(0, 20);
			changePhase(PhaseFactory.PHASE_GAME);
			break;
		}
	}

	@Override
	protected boolean onEvent(int eventId, int wParam, int lParam) {

		switch (eventId) {
		case EVID_GAME_SYSTEM:
			switch (wParam) {
			case KoikoiSystem.EVENT_WIN:
				// bWin must be set before pc reaches PC_END_EFFECT_INI, which chooses the jingle,
				// animation and message from it.
				bWin = true;
				gotoPc(PC_END_EFFECT);
				break;
			case KoikoiSystem.EVENT_LOSE:
				bWin = false;
				gotoPc(PC_END_EFFECT);
				break;
			case KoikoiSystem.EVENT_KOIKOI:
				// Disables the board during the effect; PC_GAME_EFFECT_10 enables it again.
				mSystem.enable(false);
				joinPc(PC_GAME_EFFECT_KOIKOI_INI);
				break;
			case KoikoiSystem.EVENT_AGARI:
				mSystem.enable(false);
				joinPc(PC_GAME_EFFECT_AGARI_INI);
				break;
			case KoikoiSystem.EVENT_OPTION:
				entry(PhaseFactory.PHASE_OPTION);
				break;
			case KoikoiSystem.EVENT_SAVE:
				String filename = "";
				switch (core.getApp().gGameMode) {
				case AppMain.GAME_MODE_STORY:
					filename = AppMain.CONTINUE_STORY;
					break;
				case AppMain.GAME_MODE_FREE:
					filename = AppMain.CONTINUE_FREE;
					break;
				case AppMain.GAME_MODE_RANKING:
					filename = AppMain.CONTINUE_RANKING;
					break;
				}
				// Writes the continue file that PC_INIT checks next time this mode starts, then
				// leaves for the menu.
				saveContinueData(filename);
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_MENU);
				break;
			case KoikoiSystem.EVENT_GIVEUP:
				// Giving up writes no continue file; story and ranking modes return to the menu,
				// free mode to stage select.
				core.setTransition(0, 20);
				switch (core.getApp().gGameMode) {
				case AppMain.GAME_MODE_STORY:
					changePhase(PhaseFactory.PHASE_MENU);
					break;
				case AppMain.GAME_MODE_FREE:
					changePhase(PhaseFactory.PHASE_STAGE_SELECT);
					break;
				case AppMain.GAME_MODE_RANKING:
					changePhase(PhaseFactory.PHASE_MENU);
					break;
				}
				break;
			case KoikoiSystem.EVENT_CLOSE_MENU:
				// Hints follow system flags 1 and 2 and are shown when the flag is 0; in ranking
				// mode they are always off.
				if (core.getApp().gGameMode != AppMain.GAME_MODE_RANKING) {
					mSystem.setTefudaHint(core.getApp().getSystemFlg(1) == 0);
					mSystem.setYakuHint(core.getApp().getSystemFlg(2) == 0);
				} else {
					mSystem.setTefudaHint(false);
					mSystem.setYakuHint(false);
				}
				break;
			case KoikoiSystem.EVENT_TRIAL_END:

				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_TRIAL_END);
				break;
			}
			break;
		case EVID_DIALOG:
			switch (wParam) {
			// Yes restarts the match through PC_CONTINUE_END; no goes to the menu.
			case Dialog.EVENT_BUTTON_YES:
				joinPc(PC_CONTINUE_END_INI);
				break;
			case Dialog.EVENT_BUTTON_NO:
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_MENU);
				break;
			}
			break;
		}
		return true;
	}

	@Override
	protected boolean onTap(int x, int y) {
		// Taps act only in the two hold states, and true is returned in every state.
		switch (getPc()) {
		case PC_START_EFFECT_WAIT:
			joinPc(PC_START_EFFECT_10);
			break;
		case PC_END_EFFECT_WAIT:
			// In trial mode, a tap on the match result goes to the trial end phase instead of the
			// next step.
			if (core.isTrial()) {
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_TRIAL_END);
			} else
				joinPc(PC_END_EFFECT_10);
			break;
		}
		return true;
	}

	@Override
	protected void onSuspend() {
		core.stopBgm();
	}

	@Override
	protected void onResume() {
		// The BGM is reopened for the current mode before playing, as in PC_INIT.
		switch (core.getApp().gGameMode) {
		case AppMain.GAME_MODE_STORY:
			core.openSound(AppMain.SND_BGM, "challange.ogg");
			break;
		case AppMain.GAME_MODE_FREE:
			core.openSound(AppMain.SND_BGM, "free.ogg");
			break;
		case AppMain.GAME_MODE_RANKING:
			core.openSound(AppMain.SND_BGM, "vs.ogg");
			break;
		}
		core.playBgm(AppMain.SND_BGM);
	}

	@Override
	protected void onDraw(Graphics g, int pc) {
		// データキャッシュ取得
		DataCache dc = core.getApp().getDataCache();

		// The background tint depends on the game mode; the interface slice is drawn over it,
		// animated by core.gCounter.
		switch (core.getApp().gGameMode) {
		case AppMain.GAME_MODE_STORY:
			g.setColor(0xb6ff8b);
			break;
		case AppMain.GAME_MODE_FREE:
			g.setColor(0xfffc8b);
			break;
		case AppMain.GAME_MODE_RANKING:
			g.setColor(0xc890ff);
			break;
		}
		g.fillRect(0, 0, 320, 480);
		dc.getSlice(mDf.getId(DF_IMG_IF_00)).drawAnime(g, 0, 0, 0,
				core.gCounter, 0);
	}

	@Override
	protected void onDrawOverlay(Graphics g, int pc) {
		// データキャッシュ取得
		DataCache dc = core.getApp().getDataCache();

		// Clearing the low four bits maps each step of a sequence to its group base, e.g.
		// PC_GAME_EFFECT_WAIT 0x63 becomes 0x60, so the overlay shows for the whole effect.
		switch (pc & ~0xf) {
		case PC_START_EFFECT:
		case PC_GAME_EFFECT:
		case PC_END_EFFECT:
			g.setAlpha(alpha);
			dc.getSlice(mDf.getId(DF_IMG_CHAR)).drawAnime(g, anime,
					mvAnime.getX(), mvAnime.getY(), core.gCounter, 0);
			dc.getSlice(mDf.getId(DF_IMG_CMN_00)).drawAnime(g, 3,
					mvCaption.getX(), mvCaption.getY(), chId, 0);
			core.getApp().drawCommonMessageWindow(g, msg);
			// Restores full opacity for later drawing.
			g.setAlpha(255);
			break;
		}
	}
}
