/*
 * Shows the end-of-game result screen; which layout loads depends on the game mode stored in the
 * app. In story mode, only the background is drawn. A tap then opens a one-time review dialog or
 * returns to the menu. In ranking mode, the score is drawn and the player can send the best unsent
 * score, post the score as a message, or go back to the menu. onProc steps through the pc states,
 * and tap and button events jump into them. onConnectEnded parses the server reply, stores the
 * ranking figures and opens a completion or failure dialog. onEvent handles the dialogs' answers.
 */
package com.pelreren.app;

import com.pelreren.app.component.Button;
import com.pelreren.app.component.Dialog;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.client.sega.SegaColConnectClient;
import com.pelreren.fw.AnalyticsManager;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.MainActivityForGoogleSega;
import com.pelreren.fw.PhaseBase;
import com.pelreren.fw.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import jp.co.calvotor.hanahuda.google.monthly.R;

public class PhaseResult extends PhaseBase implements SegaColConnectClient.SegaColConnectListener {

	private static final int RESULT_CODE_OK = 0;
	private static final int RESULT_CODE_SERVER_ERROR = 9999;

	/**
	 * Program-counter states driven by onProc; each *_INI state runs its setup once and then joins
	 * the idle state after it.
	 */
	private final int PC_START_INI = 0;
	private final int PC_START = 1;
	private final int PC_MAIN_INI = 2;
	private final int PC_MAIN = 3;
	private final int PC_TWEET_INPUT_INI = 5;
	private final int PC_TWEET_INPUT = 6;
	private final int PC_SEND_SCORE_INI = 7;
	private final int PC_SEND_SCORE = 8;
	private final int PC_ERROR_INI = 16;
	private final int PC_ERROR = 17;
	private final int PC_END_INI = 32;
	private final int PC_END = 33;
	public final int PC_EVALUATE_DIALOG_OPEN = 48;

	/**
	 * Hit rectangle for the message-post icon, which spans (250,410) to (320,480); onDraw draws
	 * frame 4 at the same corner so the icon and the tap area line up.
	 */
	private final int BTN_WIDTH_TWITTER = 70;
	private final int BTN_HEIGHT_TWITTER = 70;
	private final int BTN_POSX_TWITTER = 250;
	private final int BTN_POSY_TWITTER = 410;

	// For Data Frame
	private final int DF_IMG_START = 0;
	/**
	 * Data-frame slot layout: slot 0 holds the background slice, and DF_MAX_NUM (3) sizes the
	 * frame in onOpen.
	 */
	private final int DF_IMG_IF_00 = DF_IMG_START + 0; // 背景
	private final int DF_IMG_END = DF_IMG_START + 1;
	private final int DF_DB_START = DF_IMG_END;
	private final int DF_DB_STRING = DF_DB_START + 0;
	private final int DF_DB_STAGE = DF_DB_START + 1;
	private final int DF_MAX_NUM = DF_DB_START + 2;

	private DataFrame mDf = null;
	private Button mBtnModeSelect = null;
	private Button mBtnScoreSend = null;

	/**
	 * Ranking connection client; it is created only in ranking mode, so the send-score states must
	 * not run in story mode.
	 */
	private SegaColConnectClient mSegaColConnectClient;

	private Dialog mDialog = null;
	private static final int EVID_DIALOG = 856790;

	/** 評価ダイアログイベントID */
	public final int EVID_EVALUATE_DIALOG = 1;
	/** ダイアログの選択肢 : はい */
	private final int EVENT_DIALOG_RET_SELECTION_YES = 0;
	/** ダイアログの選択肢 : いいえ*/
	private final int EVENT_DIALOG_RET_SELECTION_NO = 1;

	/** 評価ダイアログ */
	private Dialog mEvaluateDialog = null;

	/**
	 * Set once in onOpen from the app's game mode; onTap and onDraw branch on it.
	 */
	private int mMode;
	private final int MODE_STORY = 0;
	private final int MODE_RANKING = 1;

	private static final int EVID_BTN_SCORE_SEND = 206180;
	private static final int EVID_BTN_MODE_SELECT = 992387;

	@Override
	protected void onOpen() {
		Log.i(String.format("[PhaseResult.onOpen]"));
		// The data frame must be created and sized before any loadData call, and onClose releases
		// it.
		mDf = new DataFrame(core, core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);
		core.usePackFile("result.dcz");
		if (core.getApp().gGameMode == AppMain.GAME_MODE_STORY) {
			mMode = MODE_STORY;
			/* Load Image */
			mDf.loadData(DF_IMG_IF_00, DataCache.TYPE_SLICE, "result_00");
		} else {
			mMode = MODE_RANKING;
			/* Load Image */
			mDf.loadData(DF_IMG_IF_00, DataCache.TYPE_SLICE, "tournament_00");
			{
				mBtnScoreSend = new Button();
				mBtnScoreSend.setEventId(EVID_BTN_SCORE_SEND);
				// Both ranking buttons take their frames (5/6 and 7/8) from the background slice
				// in slot 0, so that slice must already be loaded.
				mBtnScoreSend.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_START)), 5, 6);
				mBtnScoreSend.setPos(0, 390, 240, 40, 0x11);
				add(mBtnScoreSend);
			}
			{
				mBtnModeSelect = new Button();
				mBtnModeSelect.setEventId(EVID_BTN_MODE_SELECT);
				mBtnModeSelect.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_START)), 7, 8);
				mBtnModeSelect.setPos(0, 440, 240, 40, 0x11);
				add(mBtnModeSelect);
			}
			{
				mDialog = new Dialog();
				add(mDialog);
				mDialog.setEventId(EVID_DIALOG);
			}
			mSegaColConnectClient = SegaColConnectClient.createSegaColConnectClient(
					this,
					core.getView().getContext(),
					core.getView().getUserAgent());
			mSegaColConnectClient.setAppId(core.getView().getContext().getString(R.string.gid));
			mSegaColConnectClient.setDefaultProgressDialog();
			// Keeps the larger of this game's score and the score still waiting to be sent. For
			// example, a stored unsent 50 and a new 30 leaves 50 to send. A successful send resets
			// the stored value to -1.
			int sendScore = core.getApp().gRankingScore;
			if (sendScore > core.getApp().getUnsentScore()) {
				core.getApp().setUnsentScore(sendScore);
			}
		}
		
		// 評価ダイアログの生成
		mEvaluateDialog = new Dialog();
		// Created in both modes, but onTap only shows it in story mode.
		add(mEvaluateDialog);
		// イベントハンドラＩＤを設定
		mEvaluateDialog.setEventId(EVID_EVALUATE_DIALOG);
		// 評価ダイアログを設定
		mEvaluateDialog.setDialog(11);
		
		// BGMの設定
		core.openSound(AppMain.SND_BGM, "result.ogg");
		core.playBgm(AppMain.SND_BGM);
		core.getApp().visibleBackButton(false);
	}

	@Override
	protected void onClose() {
		Log.i(String.format("[PhaseResult.onClose]"));
		if (mEvaluateDialog != null) {
			mEvaluateDialog = null;
		}
		if (mDf != null) {
			mDf.release();
			mDf = null;
		}
	}

	@Override
	protected void onProc(int pc) {
		// Start states fall straight through to PC_MAIN, which idles until a tap or event moves
		// the counter. PC_END loops back to PC_START_INI, so after a failed send the screen
		// returns to PC_MAIN and the player can send again.
		switch (pc) {
		case PC_START_INI:
			joinPc(PC_START);
			break;
		case PC_START:
			joinPc(PC_MAIN_INI);
			break;
		case PC_MAIN_INI:
			joinPc(PC_MAIN);
			break;
		case PC_MAIN:
			break;
		case PC_TWEET_INPUT_INI: {
			// The post text is built from the current ranking score and opened in a text box; its
			// result arrives in onEvent as event 0x80000020.
			String str = String.format("Androidぷよセガ【花札遊び こいこいしましょ】 全国大会モードで、%d", core.getApp().gRankingScore);
			str += "文獲得！！ http://sp.example/gglapp/koikoi/";
			core.openTextBox(str); // TextBox作成
			joinPc(PC_TWEET_INPUT);
		}
			break;
		case PC_TWEET_INPUT:
			break;
		case PC_SEND_SCORE_INI:
			// Sends the stored unsent score, not gRankingScore, so a higher score left from an
			// earlier failed send goes out first.
			mSegaColConnectClient.connectRanking(core.getApp().getUnsentScore());
			joinPc(PC_SEND_SCORE);
			break;
		case PC_SEND_SCORE:
			break;
		case PC_ERROR_INI:
			// 通信失敗ダイアログ
			mDialog.setEventId(856798);
			mDialog.setDialog(8);
			mDialog.show();
			joinPc(PC_ERROR);
			break;
		case PC_ERROR:
			break;
		case PC_END_INI:
			joinPc(PC_END);
			break;
		case PC_END:
			joinPc(PC_START_INI);
			break;
		}
	}

	
	@Override
	public void onConnectEnded(int connectId) {
		// Any transport error code skips parsing and goes straight to the failure dialog.
		if (mSegaColConnectClient.getErrorCode() != 0) {
			joinPc(PC_ERROR_INI);
		} else {
			switch (connectId) {
			case 2: {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				// Stays 9999 unless the reply carries a code, so a reply without one is treated as
				// a failure.
				int code = 9999;
				try {
					// The reply is a Shift_JIS query string such as "code=0&ts=120&tr=3". Only
					// pieces that split into exactly a key and a value are kept, so "key=" or
					// "a=b=c" are dropped.
					String body = new String(mSegaColConnectClient.getResponseData(), "Shift_jis");
					String[] aryReceive = body.split("&"); // (&)で分割
	
					for(int i=0; i<aryReceive.length; i++) {
						String[] tmp = aryReceive[i].split("=", 0);
						if (tmp.length == 2) {
							hashMap.put(tmp[0], tmp[1]);
						}
					}
				} catch (UnsupportedEncodingException e) {
					Log.e(e.toString());
					joinPc(PC_ERROR_INI);
					break;
				}
				if (hashMap.containsKey("code")) {
					code = Integer.parseInt(hashMap.get("code"));
				}
				if (code != RESULT_CODE_OK) {
					joinPc(PC_ERROR_INI);
					break;
				}
				// サーバーより取得したデータを復元する
				int [] data;
				try {
					// Integer.parseInt throws NumberFormatException for a null value too, so a
					// missing key lands in the catch below just like an empty or non-numeric one.
					data = new int[] {   Integer.parseInt(hashMap.get("ts"))  // トータルベストスコア
									, Integer.parseInt(hashMap.get("tr"))  // トータル順位
									, Integer.parseInt(hashMap.get("tn"))  // トータル参加数
									, Integer.parseInt(hashMap.get("ms"))  // マンスリーベストスコア
									, Integer.parseInt(hashMap.get("mr"))  // マンスリー順位
									, Integer.parseInt(hashMap.get("mn"))  // マンスリー参加数
									, Integer.parseInt(hashMap.get("ds"))  // デイリーベストスコア
									, Integer.parseInt(hashMap.get("dr"))  // デイリー順位
									, Integer.parseInt(hashMap.get("dn"))  // デイリー参加数
					};
				} catch (NumberFormatException e) {
					// 欠けた項目や空の項目は通信失敗として扱う
					Log.e(e.toString());
					joinPc(PC_ERROR_INI);
					break;
				}
				// Runs only after all nine figures parsed. It stores them, counts a ranking play
				// and marks the score as sent with -1.
				core.getApp().setRankingData(data);
				core.getApp().addRankingModePlayNum();
				core.getApp().setUnsentScore(-1);
				// 通信完了ダイアログ
				mDialog.setEventId(856797);
				mDialog.setDialog(7);
				mDialog.show();
				
			}	
				break;
			}
		}
	}	
			
	@Override
	protected boolean onEvent(int evId, int wParam, int lParam) {
		boolean ret = true;
		switch (evId) {
		case 0x80000020: // テキストボックスの入力結果
			// A wParam of 1 means the text box was confirmed; in either case the screen goes back
			// to PC_MAIN_INI.
			if (wParam == 1) {
				MainActivityForGoogleSega activity = (MainActivityForGoogleSega) core.getView().getContext();
				activity.tweet(core.getTextBoxString());
			}
			gotoPc(PC_MAIN_INI);
			break;
		case 856798: // 通信失敗ダイアログ
			if (wParam == 2) {
				joinPc(PC_END_INI);
			}
			break;
		case 856797: // 通信完了ダイアログ
			if (wParam == 2) {
			// 画面遷移
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_RANKING);
			}
			break;
		case EVID_BTN_SCORE_SEND:
			if (wParam == 1) {
				// Sending starts only from the idle main state, so a second press while a send or
				// dialog is in progress does nothing.
				if (getPc() == PC_MAIN) {
					joinPc(PC_SEND_SCORE_INI);
				}
			}
			break;
		case EVID_BTN_MODE_SELECT:
			if (wParam == 1) {
				// 画面遷移
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_MENU);
			}
			break;
		case EVID_EVALUATE_DIALOG:
			switch (wParam) {
			case EVENT_DIALOG_RET_SELECTION_YES:
				Log.v("trackEvent ［評価する］押下");
				AnalyticsManager.getInstance().trackEvent("013_eview_yes");
				// Both answers set system flag 10 to 1, so onTap never shows the review dialog
				// again and goes straight to the menu instead.
				core.getApp().setSystemFlg(10, 1);
				core.webTo("market://details?id=" + core.getView().getContext().getPackageName());
	            core.setTransition(0,20);
	            changePhase( PhaseFactory.PHASE_STAGE_SELECT );
	            break;
			case EVENT_DIALOG_RET_SELECTION_NO:
				Log.v("trackEvent ［評価しない］押下");
				AnalyticsManager.getInstance().trackEvent("013_eview_no");
				core.getApp().setSystemFlg(10, 1);
	            core.setTransition(0,20);
	            changePhase( PhaseFactory.PHASE_STAGE_SELECT );
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	protected boolean onTap(int x, int y) {
		boolean ret = true;
		
		// Outside the icon rectangle, ranking-mode taps are still reported as handled; in story
		// mode, taps outside PC_MAIN return false.
		if ((getPc() == PC_MAIN) && (mMode == MODE_RANKING)) {
			// ツイッターのテスト
			if (Util.isHit(x, y, BTN_POSX_TWITTER, BTN_POSY_TWITTER, BTN_POSX_TWITTER + BTN_WIDTH_TWITTER,
					BTN_POSY_TWITTER + BTN_HEIGHT_TWITTER)) {
				MainActivityForGoogleSega activity = (MainActivityForGoogleSega) core.getView().getContext();
				activity.doTwitterOauth();
				// 文字入力開始
				Log.d(String.format("[PhaseResult.onTap] ツイッターのテスト　認証されている"));
				core.playSe(1);
				joinPc(PC_TWEET_INPUT_INI);
			}
		} else if ( mMode == MODE_STORY ) {
			if ( getPc() == PC_MAIN ) {
	            // フラグチェック用
	            if( core.getApp().getSystemFlg(10) == 0 ){
	                Log.v("trackView 評価ダイアログ表示");
	                AnalyticsManager.getInstance().trackView("013_eview");
	                mEvaluateDialog.show();
	                // PC_EVALUATE_DIALOG_OPEN has no case in onProc, so the screen idles there
	                // until the dialog answer in onEvent changes the phase.
	                gotoPc( PC_EVALUATE_DIALOG_OPEN );
	            }
	            else{
	                // フラグが入っている時は表示しない
	                core.setTransition(0,20);
	                changePhase( PhaseFactory.PHASE_MENU );
	            }
			} else {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	protected void onDraw(Graphics g, int pc) {
		DataCache dc = core.getApp().getDataCache();
		switch (mMode) {
		case MODE_STORY:
			// Story mode draws only frame 0 of the background; ranking mode adds frames 1, 2 and
			// 4, and uses frame 3 as the digit strip for the score.
			dc.getSlice(mDf.getId(DF_IMG_IF_00)).drawAnime(g, 0, 0, 0, core.gCounter, 0);
			break;
		case MODE_RANKING:
			dc.getSlice(mDf.getId(DF_IMG_IF_00)).drawAnime(g, 0, 0, 0, core.gCounter, 0);
			core.getApp().drawInfoChar(g, AppMain.PHASE_RESULT);
			dc.getSlice(mDf.getId(DF_IMG_IF_00)).drawAnime(g, 1, 160, 40, core.gCounter, 0);

			dc.getSlice(mDf.getId(DF_IMG_IF_00)).drawAnime(g, 2, 160, 80, core.gCounter, 0);

			{
				core.getApp().drawImageNum(g, dc.getSlice(mDf.getId(DF_IMG_IF_00)), 3, core.getApp().gRankingScore,
						115, 80, 8, 20, false);
			}
			dc.getSlice(mDf.getId(DF_IMG_IF_00)).drawAnime(g, 4, BTN_POSX_TWITTER, BTN_POSY_TWITTER, core.gCounter, 0);
			break;
		}
	}

	@Override
	protected void onDrawOverlay(Graphics g, int pc) {
	}

	@Override
	protected void onSuspend() {
		// The BGM is stopped on suspend and reopened on resume, the same way onOpen starts it.
		core.stopBgm();
	}

	@Override
	protected void onResume() {
		// BGMの設定
		core.openSound(AppMain.SND_BGM, "result.ogg");
		core.playBgm(AppMain.SND_BGM);
	}
	
}
