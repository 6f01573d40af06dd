/*
 * Runs the title screen as a state machine that first loops through PC_INIT into PC_PROC, where it
 * waits for input. onOpen loads the title slice, starts the looping BGM, adds the start and
 * more-games buttons (plus a login button in trial mode) and a dialog. onEvent turns a button
 * event into a pending state only while in PC_PROC, and the next onProc call acts on it: switch to
 * the menu phase, or start the subscription or more-games activity and finish the current one. The
 * back key or the on-screen back area shows the dialog; yes goes to the root phase and no returns
 * to PC_PROC. Every onProc call also advances the flower particles and bounces alpha.
 */
package com.pelreren.app;

import android.app.Activity;
import android.content.Intent;

import com.pelreren.app.component.Button;
import com.pelreren.app.component.Dialog;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.fw.AnalyticsManager;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;

import jp.co.calvotor.hanahuda.google.monthly.GoogleSubscriptions;
import jp.co.calvotor.hanahuda.google.monthly.MoreGames;

/**
 * タイトルフェーズ
 * 
 */
public class PhaseTitle extends PhaseBase {
	/** イベントID：ダイアログ */
	private final static int EVID_DIALOG	= 0;
	/** イベントID：スタートボタン */
	public  final int EVID_BTN_START		= 1;
	/** イベントID：ログインボタン */
	public  final int EVID_BTN_LOGIN		= 2;
	/** イベントID：そのたボタン（他のゲームに遷移） */
	public  final int EVID_BTN_MORE_GAMES	= 3;

	/** 状態：初期化 */
	private final int PC_INIT			= 0;
	/** 状態：処理中 */
	private final int PC_PROC			= PC_INIT + 1;
	/** 状態：メニューフェーズに遷移 */
	private final int PC_TO_MENU		= PC_PROC + 1;
	/** 状態：ログイン/購入画面に遷移 */
	private final int PC_TO_LOGIN		= PC_TO_MENU + 1;
	/** 状態：他のゲームに遷移 */
	private final int PC_TO_GAMEMORE	= PC_TO_LOGIN + 1;
	/** 状態：ダイアログ表示要求 */
	private final int PC_DIALOG_OPEN	= PC_TO_GAMEMORE + 1;
	/** 状態：終了 */
	private final int PC_END			= 255;

	/** データフレームのインデックス：画像データ */
	private final static int DF_IMG_START		= 0;
	/** データフレームのインデックス：画像データ0 */
	private final static int DF_IMG_00			= DF_IMG_START;
	/** データフレームのインデックス：最大数 */
	private final static int DF_MAX				= DF_IMG_START + 2;

	/**
	 * Sized for DF_MAX (2) slots, but only DF_IMG_00 is loaded; every button and draw call takes
	 * its pattern indices from that one slice.
	 */
	private DataFrame mDf = null;
	/**
	 * alpha moves by alphaPow on each onProc call and reverses direction at 0 and 255.
	 */
	private int alpha = 0;
	private int alphaPow = 0;

	private Dialog dialog = null;
	private Button btnToStart = null;
	private Button btnToLogin = null;
	private Button btnToMoreGames = null;

	@Override
	protected void onOpen() {
		mDf = new DataFrame(core, core.getApp().getDataCache());
		mDf.init(DF_MAX);
		
		// 情報メッセージの文字情報を再読み込み
		core.getApp().changeInfoChar();
		// パックファイルを指定
		core.usePackFile("title.dcz");
		mDf.loadData(DF_IMG_00, DataCache.TYPE_SLICE, "title_00");
		core.openSound(AppMain.SND_BGM, "title.ogg");
		core.playSound(AppMain.SND_BGM, 0, true);

		alpha = 255;
		alphaPow = -10;
		core.getApp().initFlowerParticl();
		// タイトル画面のボタン類を生成
		// スタートボタン
		btnToStart = new Button();
		btnToStart.setEventId(EVID_BTN_START);
		btnToStart.setPos(160, 340, 192, 40, 66);
		// Start uses patterns 0/1 of the shared slice, login uses 2/3 and more-games uses 4/4.
		btnToStart.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_00)), 0, 1);
		add(btnToStart);

		// Outside trial mode btnToLogin stays null and is never added.
		if (core.isTrial()) {
			// ログインボタン
			btnToLogin = new Button();
			btnToLogin.setEventId(EVID_BTN_LOGIN);
			btnToLogin.setPos(160, 390, 192, 40, 66);
			btnToLogin.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_00)), 2, 3);
			add(btnToLogin);
		}
		// その他ボタン
		btnToMoreGames = new Button();
		btnToMoreGames.setEventId(EVID_BTN_MORE_GAMES);
		btnToMoreGames.setPos(68, 60, 136, 56, 66);
		btnToMoreGames.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_00)), 4, 4);
		add(btnToMoreGames);

		// ダイアログ
		dialog = new Dialog();
		add(dialog);
		dialog.setEventId(EVID_DIALOG);
		// Events from the dialog arrive with EVID_DIALOG, so onEvent handles them before the
		// button switch.
		dialog.setDialog(EVID_DIALOG);

		// お試しの場合
		if (core.isTrial()) {
			// メニュー選択を1に設定
			core.getApp().gSelectMenu = AppMain.MENU_FREE;
		}

		// 戻るボタンの表示OFF
		core.getApp().visibleBackButton(false);

		// 状態
		joinPc(PC_INIT);
	}

	/**
	 * Releases the data frame and drops the component references; the null checks make a repeated
	 * close harmless.
	 */
	@Override
	protected void onClose() {
		// データの解放
		if (mDf != null) {
			mDf.release();
			mDf = null;
		}

		if (dialog != null) {
			dialog = null;
		}
		if (btnToStart != null) {
			btnToStart = null;
		}
		if (btnToLogin != null) {
			btnToLogin = null;
		}
		if (btnToMoreGames != null) {
			btnToMoreGames = null;
		}
	}

	/**
	 * 処理
	 */
	@Override
	protected void onProc(int pc) {
		// The switch handles only the current state; the particle and alpha updates after it run
		// on every call, whatever the state.
		switch (pc) {
		case PC_INIT:
			gotoPc(PC_PROC);
			break;
		case PC_PROC:
			// 【処理なし】ボタンイベント待ち							
			break;
			// どなたかボタンが押下されたときに処理（状態遷移）
		case PC_TO_MENU:
			// 【スタート】ボタン押下
			core.playSe(1);
			// The phase change is requested once and the state moves to PC_END, so the next frame
			// does not request it again.
			core.setTransition(0, 20);
			changePhase(PhaseFactory.PHASE_MENU);
			gotoPc(PC_END);
			break;
		case PC_TO_LOGIN:
		{
			// 【ログイン】ボタン押下
			// 購入画面へ遷移
			Log.v("[PhaseTitle::onEvent] sendEvent \u3010\u30ed\u30b0\u30a4\u30f3/\u5b8c\u5168\u7248\u3078\u3011\u62bc\u4e0b");
			AnalyticsManager.getInstance().trackEvent("021_title_purchase");

			// The view's context is cast to Activity; the current activity is finished right after
			// the new one starts, and PC_END stops any repeat.
			Activity activity = (Activity) core.getView().getContext();
			Intent intent = new Intent(activity,GoogleSubscriptions.class);
			intent.putExtra("PURCHASE", true);
			activity.startActivity(intent);
			activity.finish();
			
			joinPc(PC_END);
		}
			break;
		case PC_TO_GAMEMORE:
			// 他のゲーム紹介画面へ遷移
			Activity activity = (Activity) core.getView().getContext();
			Intent intent = new Intent(activity,MoreGames.class);
			// MEMBER is true when not in trial mode.
			intent.putExtra("MEMBER", !core.isTrial());
			intent.putExtra("START_KEY", "START");
			activity.startActivity(intent);
			activity.finish();
			joinPc(PC_END);
			break;
		case PC_END:
			// 【終了】ステート
			break;
		}// end switch
		
		// フラワーアニメーションのプロセス
		core.getApp().procFlowerParticl();
		
		// Example: starting at 255 with -10, the 26th call gives -5, which is clamped to 0 and
		// flips the step to +10; climbing past 255 later clamps it and flips the step back to -10.
		alpha += alphaPow;
		if (alpha > 255) {
			alpha = 255;
			alphaPow = -alphaPow;
		}
		if (alpha < 0) {
			alpha = 0;
			alphaPow = -alphaPow;
		}
	}

	/**
	 * イベント情報の処理
	 */
	@Override
	protected boolean onEvent(int eid, int main, int sub) {
		// Any dialog event is consumed here and returns true, including results other than yes or
		// no.
		if (eid == EVID_DIALOG) {
			// ダイアログ
			switch (main) {
			case Dialog.EVENT_BUTTON_YES:
				// はい（終了にする）
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_ROOT);
				// PC_END means later button events fail the PC_PROC check and are ignored.
				joinPc(PC_END);
				dialog.hidden();
				break;
			case Dialog.EVENT_BUTTON_NO:
				// いいえ
				joinPc(PC_PROC);
				dialog.hidden();
				break;
			}
			return true;
		}
		// どなたかのボタンがタップされた場合
		switch (eid) {
		case EVID_BTN_START:
			// Only PC_PROC accepts a button, so a second tap after one is queued, or while the
			// dialog is open, is dropped.
			if (getPc() == PC_PROC) {
				joinPc(PC_TO_MENU);
			}
			break;
		case EVID_BTN_LOGIN:
			if (getPc() == PC_PROC) {
				joinPc(PC_TO_LOGIN);
			}
			break;
		case EVID_BTN_MORE_GAMES:
			if (getPc() == PC_PROC) {
				joinPc(PC_TO_GAMEMORE);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected boolean onTap(int px, int py) {
		// Returns false while the dialog is shown or when the back area is hit; any other tap
		// returns true.
		if (isAcceptableUserInput()) {
			if (core.getApp().checkBackButtonRange(px, py)) {
				// 仮想バックキー用のアクション実行（ダイアログポップアップ）
				doBackButtonAction();
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * ユーザー入力を現在受け取ることができるかを調べる
	 * @return true:現在ユーザー入力を受け付けることが可能, false:不可
	 */
	protected boolean isAcceptableUserInput() {
		// 現時点では、ダイアログ表示中の場合に、ユーザー入力を許可しない
		return !(dialog.isShow());
	}
	/**
	 * 仮想バックキーに対応するアクションを実行する
	 */
	protected void doBackButtonAction() {
		dialog.show();
		// onProc has no case for PC_DIALOG_OPEN, so nothing advances until the dialog reports yes
		// or no.
		joinPc(PC_DIALOG_OPEN);
	}

	@Override
	protected boolean onKeyDown(int keyCode) {
		switch (keyCode) {
		// Key code 1 plays sound effect 3 and then takes the same back action as the on-screen
		// area.
		case 1:
			// ダイアログ表示時を除いてOK！
			if (isAcceptableUserInput()) {
				core.playSe(3);
				// 仮想バックキー用のアクション実行（ダイアログポップアップ）
				doBackButtonAction();
			}
			break;
		}
		return false;
	}

	/**
	 * 描画
	 */
	@Override
	protected void onDraw(Graphics g, int pc) {
		DataCache cache = core.getApp().getDataCache();
		// Pattern 0 is drawn at the origin first, then the particles over it, then pattern 1 at
		// (100, 210) in trial mode only.
		cache.getSlice(mDf.getId(DF_IMG_00)).drawPattern(g, 0, 0, 0, 0);

		// フラワーアニメーションの描画
		core.getApp().drawFlowerParticl(g);
		
		if (core.isTrial()) {
			cache.getSlice(mDf.getId(DF_IMG_00)).drawPattern(g, 1, 100, 210, 0);
		}
	}
	@Override
	protected void onDrawOverlay(Graphics g, int pc) {
	}

	/**
	 * BGM stops here and onResume reopens and replays title.ogg in loop mode, the same calls
	 * onOpen makes.
	 */
	@Override
	protected void onSuspend() {
		// 他のフェーズに移行するときBGM止める
		core.stopBgm();
	}

	@Override
	protected void onResume() {
		core.openSound(AppMain.SND_BGM, "title.ogg");
		core.playSound(AppMain.SND_BGM, 0, true);
	}
}
