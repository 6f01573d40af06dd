/*
 * Shows the screen displayed when the trial ends: onOpen records a view event, loads the
 * "trial_end" image into a one-slot data frame and adds login and back-to-title buttons. onEvent
 * sets the pending state directly, and onProc then acts on it once. Login records an event, starts
 * the subscription activity with PURCHASE set, and finishes the current activity. Title records an
 * event, plays a sound effect, and returns to the title phase. Both paths then park in PC_END;
 * taps, keys and the back action do nothing here.
 */
package com.pelreren.app;

import android.app.Activity;
import android.content.Intent;

import com.pelreren.app.component.Button;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.fw.AnalyticsManager;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;

import jp.co.calvotor.hanahuda.google.monthly.GoogleSubscriptions;

/**
 * お試し機能終了時のフェーズ
 * 
 */
public class PhaseTrialEnd extends PhaseBase {
	/** イベントID：ログインボタン */
	public  final int EVID_BTN_LOGIN	= 1;
	/** イベントID：タイトルへボタン */
	public  final int EVID_BTN_TITLE	= 2;

	/** 状態：処理中 */
	private final static int PC_PROC		= 0;
	/** 状態：ログインボタン押下 */
	private final static int PC_PUSH_LOGIN	= 1;
	/** 状態：タイトルフェーズに遷移 */
	private final static int PC_PUSH_TITLE	= 2;
	/** 状態：終了 */
	private final static int PC_END			= 3;

	/** データフレームのインデックス：画像データ */
	private final int DF_IMG_START			= 0;
	/** データフレームのインデックス：画像データ */
	private final int DF_IMG_BG				= DF_IMG_START;
	/** データフレームのインデックス：最大数 */
	private final int DF_MAX				= DF_IMG_START + 1;
	/** データフレームインスタンス */
	private DataFrame df		= null;

	/** ログインボタン */
	private Button btnToLogin	= null;
	/** タイトルへボタン（タイトルへ戻る） */
	private Button btnToTitle	= null;
	
	@Override
	protected void onOpen() {
		Log.v("[PhaseTrialEnd::onOpen] sendView \u8cfc\u5165\u4fc3\u9032\u753b\u97621");
		AnalyticsManager.getInstance().trackView("022_subscription");
		
		df = new DataFrame(core, core.getApp().getDataCache());
		// DF_MAX is 1, so the frame holds only the background slot.
		df.init(DF_MAX);

		df.loadData(DF_IMG_START, DataCache.TYPE_SLICE, "trial_end");
		
		// ログインボタン
		btnToLogin = new Button();
		btnToLogin.setEventId(EVID_BTN_LOGIN);
		btnToLogin.setPos(89, 464, 136, 40, 66);
		// df.getId(0) is the same slot as DF_IMG_BG; login uses patterns 2/3 and title uses 0/1 of
		// that slice.
		btnToLogin.setImage(core.getApp().getDataCache().getSlice(df.getId(0)), 2, 3);
		add(btnToLogin);
		// タイトルへボタン（タイトルへ戻る）
		btnToTitle = new Button();
		btnToTitle.setEventId(EVID_BTN_TITLE);
		btnToTitle.setPos(247, 464, 136, 40, 66);
		btnToTitle.setImage(core.getApp().getDataCache().getSlice(df.getId(0)), 0, 1);
		add(btnToTitle);
	}

	/**
	 * Releases the data frame and drops the button references; the null checks make a repeated
	 * close harmless.
	 */
	@Override
	protected void onClose() {
		if (df != null) {
			df.release();
			df = null;
		}
		if (btnToLogin != null) {
			btnToLogin = null;
		}
		if (btnToTitle != null) {
			btnToTitle = null;
		}
	}

	@Override
	protected void onProc(int pc) {
		switch (pc) {
		case PC_PROC:
			break;
		case PC_PUSH_LOGIN:
			Log.v("[PhaseTrialEnd::onEvent] sendEvent \u3010\u30ed\u30b0\u30a4\u30f3/\u8cfc\u5165\u3059\u308b\u3011\u62bc\u4e0b");
			AnalyticsManager.getInstance().trackEvent("022_subscription_purchase");
		
			// 課金処理を実施
			Activity activity = (Activity) core.getView().getContext();
			Intent intent = new Intent(activity,GoogleSubscriptions.class);
			intent.putExtra("PURCHASE", true);
			activity.startActivity(intent);
			// The current activity finishes right after the purchase screen starts, and PC_END
			// keeps this branch from running again.
			activity.finish();

			joinPc(PC_END);
			break;
		case PC_PUSH_TITLE:
			Log.v("[PhaseTrialEnd::onEvent] sendEvent \u3010\u30bf\u30a4\u30c8\u30eb\u3078\u3011\u62bc\u4e0b");
			AnalyticsManager.getInstance().trackEvent("022_subscription_back");
			
			core.playSe(1);
			core.setTransition(0, 20);
			// The phase change is requested once, then PC_END stops the request from repeating.
			changePhase(PhaseFactory.PHASE_TITLE);
			joinPc(PC_END);
			break;
		case PC_END:
			break;
		}
	}

	@Override
	protected boolean onEvent(int id, int a, int b) {
		switch (id) {
		case EVID_BTN_LOGIN:
			// There is no state check, so each button event sets the state whatever the current
			// one is, PC_END included.
			joinPc(PC_PUSH_LOGIN);
			break;
		case EVID_BTN_TITLE:
			joinPc(PC_PUSH_TITLE);
			break;
		}
		return true;
	}
	@Override
	protected boolean onTap(int px, int py) {
		// Returns false for every tap.
		return false;
	}
	
	/**
	 * ユーザー入力を現在受け取ることができるかを調べる
	 * @return true:現在ユーザー入力を受け付けることが可能, false:不可
	 */
	protected boolean isAcceptableUserInput() {
		return true;
	}
	/**
	 * 仮想バックキーに対応するアクションを実行する
	 */
	protected void doBackButtonAction() {
	}

	@Override
	protected boolean onKeyDown(int keyCode) {
		return false;
	}
	@Override
	protected void onDraw(Graphics g, int pc) {
		// 背景の描画
		DataCache cache = core.getApp().getDataCache();
		// The whole image is drawn at the origin with getImage, while the buttons take patterns
		// from the same slot with getSlice.
		core.drawImage(g, cache.getImage(df.getId(DF_IMG_BG)), 0, 0);
	}
	@Override
	protected void onDrawOverlay(Graphics g, int pc) {
		
	}
}
