/*
 * Shows a popup with a title, wrapped body text and either one OK button or a YES/NO pair, and
 * reports which button closed it. onOpen loads the dialog slice and table and builds all three
 * buttons; setDialog then decides which of them are attached as children. onProc steps through
 * START_INI, START (fade in), MAIN_INI (buttons enabled), MAIN (waiting), ENTER_INI, ENTER (fade
 * out) and END, which sends the result event, resets the buttons and hides the dialog. mEffect is
 * shared between onProc and onDraw as the drawing alpha. onOpen must run before setDialog, because
 * setDialog uses mDf and mButtons.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

public class Dialog extends Component{
	// イベント一覧
	public static final int EVENT_BUTTON_YES = 0;
	public static final int EVENT_BUTTON_NO = 1;
	public static final int EVENT_BUTTON_OK = 2;

	// ボタン一覧
	public static final int BUTTON_YES = 0;
	public static final int BUTTON_NO = 1;
	public static final int BUTTON_OK = 2;

	// プロセス一覧
	public final int PC_START_INI = 0;
	public final int PC_START = 1;
	public final int PC_MAIN_INI = 2;
	public final int PC_MAIN = 3;
	public final int PC_ENTER_INI = 4;
	public final int PC_ENTER = 5;
	public final int PC_END = 6;

	// モード一覧
	public final int MODE_ALERT = 0;
	public final int MODE_YESNO = 1;

	// ボタンイベント
	public final int EVID_BUTTON_YES = 0;
	public final int EVID_BUTTON_NO = 1;
	public final int EVID_BUTTON_OK = 2;

	// データフレーム
	private DataFrame mDf;

	// データフレーム定義
	private final int DF_IMG_START = 0;
	private final int DF_DB_DIALOG = 0;

	private final int DF_IMG_IF_DIALOG = 1;

	/**
	 * init reserves two slots: DF_DB_DIALOG (0) for the table and DF_IMG_IF_DIALOG (1) for the
	 * slice.
	 */
	private final int DF_MAX_NUM = 2;

	// コンポーネントサイズ
	private final int COMPONENT_WIDTH = 273;
	private final int COMPONENT_HEIGHT = 247;

	// タイトルテキスト
	private final int TITLE_POSX = 136;
	private final int TITLE_POSY = 30;

	// テキスト
	private final int TEXT_POSX = 16;
	private final int TEXT_POSY = 68;
	private final int TEXT_WIDTH = 250;
	private final int TEXT_HEIGHT = 160;

	// ボタンOK
	private final int BTN_POSX_OK = 136;
	private final int BTN_POSY_OK = 227;
	private final int BTN_WIDTH_OK = 114;
	private final int BTN_HEIGHT_OK = 48;

	// ボタンYES
	private final int BTN_POSX_YES = 72;
	private final int BTN_POSY_YES = 227;
	private final int BTN_WIDTH_YES = 114;
	private final int BTN_HEIGHT_YES = 48;

	// ボタンNO
	private final int BTN_POSX_NO = 204;
	private final int BTN_POSY_NO = 227;
	private final int BTN_WIDTH_NO = 114;
	private final int BTN_HEIGHT_NO = 48;

	// ボタンID(表示順)
	private final int BTN_ID_YES = 0;
	private final int BTN_ID_NO = 1;
	private final int BTN_ID_OK = 2;

	// ボタンMAX
	private final int BTN_MAX = 3;

	// ボタン
	private Button[] mButtons;

	// 表示データ
	private int mDialogId;
	private int mMode;
	private String mTitle;
	private String mText;
	/**
	 * Set in onEvent to 0 for YES, 1 for NO and 2 for OK; PC_END reads it only in YES/NO mode.
	 */
	private int mIdx;
	/**
	 * Alpha from 0 to 255, written by the fade states of onProc and applied by onDraw.
	 */
	private int mEffect;
	/**
	 * When true, onEvent consumes unhandled events during PC_MAIN.
	 */
	private boolean mModal;

	/**
	 * コンストラクタ
	 */
	public Dialog(){
		mDf = null;
		mDialogId = 0;
		mMode = MODE_ALERT;
		mTitle = "";
		mText = "";
		mIdx = 0;
		mEffect = 0;
		mModal = true;
	}

	/**
	 * (オーバーライド)オープン処理
	 */
	protected void onOpen(){
		Log.i(String.format("[Dialog.onOpen]"));

		// A new DataFrame is made on each open; onClose releases it.
		mDf = new DataFrame(core, core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);
		mDf.loadData(DF_IMG_IF_DIALOG, DataCache.TYPE_SLICE, "common_00");
		// The pack file is selected just before db_dialog is loaded; common_00 is loaded before
		// the switch.
		core.usePackFile("db.dcz");
		mDf.loadData(DF_DB_DIALOG, DataCache.TYPE_DB, "db_dialog");

		mButtons = new Button[BTN_MAX];
		for(int i = 0; i < mButtons.length; i++){
			mButtons[i] = new Button();
		}

			mButtons[BTN_ID_OK].setEventId(EVID_BUTTON_OK);
			// Align 66 is 0x40|2, so Button.setPos centres horizontally and anchors at the bottom:
			// left 136-57=79, top 227-48=179.
			mButtons[BTN_ID_OK].setPos(BTN_POSX_OK, BTN_POSY_OK, BTN_WIDTH_OK, BTN_HEIGHT_OK, 66);
			// Each button takes a normal and a pushed anime id from the common_00 slice (OK 11/12,
			// YES 7/8, NO 9/10).
			mButtons[BTN_ID_OK].setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF_DIALOG)), 11, 12);

			mButtons[BTN_ID_YES].setEventId(EVID_BUTTON_YES);
			mButtons[BTN_ID_YES].setPos(BTN_POSX_YES, BTN_POSY_YES, BTN_WIDTH_YES, BTN_HEIGHT_YES, 66);
			mButtons[BTN_ID_YES].setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF_DIALOG)), 7, 8);

			mButtons[BTN_ID_NO].setEventId(EVID_BUTTON_NO);
			mButtons[BTN_ID_NO].setPos(BTN_POSX_NO, BTN_POSY_NO, BTN_WIDTH_NO, BTN_HEIGHT_NO, 66);
			mButtons[BTN_ID_NO].setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF_DIALOG)), 9, 10);

		super.setPos(24, 117, COMPONENT_WIDTH, COMPONENT_HEIGHT);
		mModal = true;
		// Starts the fade-in from zero alpha.
		gotoPc(PC_START_INI);
	}

	/**
	 * (オーバーライド)クローズ処理
	 */
	protected void onClose(){
		Log.i(String.format("[Dialog.onClose]"));
		// Only drops the references; mDf is released separately below.
		for(int i = 0; i < mButtons.length; i++){
			if(mButtons[i] != null){
				mButtons[i] = null;
			}
		}
		if(mDf != null){
			mDf.release();
			mDf = null;
		}
	}

	/**
	 * モーダル設定処理
	 * @param b 設定値
	 */
	public void setModal(boolean b){
		mModal = b;
	}

	/**
	 * 表示中処理
	 * @return 表示中なら true を返す
	 */
	public boolean isShow(){
		return (isVisible() && isEnable());
	}

	/**
	 * 表示開始処理
	 */
	public void show(){
		enable(true);
		visible(true);
		joinPc(PC_START_INI);
	}

	/**
	 * 非表示処理
	 */
	public void hidden(){
		enable(false);
		visible(false);
	}

	/**
	 * 表示データセット処理
	 * @param dialogId 表示データID
	 */
	public void setDialog(int dialogId){
		mDialogId = dialogId;
		// Table columns are 0 title, 1 text, 2 mode and 3 start index; mDf must already be loaded
		// by onOpen.
		int mode = core.getApp().getDataCache().getDb(mDf.getId(DF_DB_DIALOG)).getInt(dialogId, 2);
		setDialog(core.getApp().getDataCache().getDb(mDf.getId(DF_DB_DIALOG)).getStr(dialogId, 0), core.getApp().getDataCache().getDb(mDf.getId(DF_DB_DIALOG)).getStr(dialogId, 1), mode, core.getApp().getDataCache().getDb(mDf.getId(DF_DB_DIALOG)).getInt(dialogId, 3));
	}

	/**
	 * 表示データセット処理
	 * @param title タイトル
	 * @param text 本文
	 * @param mode モード
	 */
	public void setDialog(String title, String text, int mode){
		// 一旦リセット
		for(int i = 0; i < mButtons.length; i++){
			// Every button is removed first so a mode change leaves no stale button; a mode other
			// than ALERT or YESNO leaves none attached.
			remove(mButtons[i]);
		}
		mTitle = title;
		mText = text;
		mMode = mode;
		mIdx = 0;

		// ボタンをセット
		switch(mMode){
			case MODE_ALERT:
				add(mButtons[BTN_ID_OK]);
				break;
			case MODE_YESNO:
				add(mButtons[BTN_ID_YES]);
				add(mButtons[BTN_ID_NO]);
				break;
		}
	}

	/**
	 * 表示データセット処理
	 * @param title タイトル
	 * @param text 本文
	 * @param mode モード
	 * @param startIdx YES,NO ボタン選択時のカーソル初期位置
	 */
	public void setDialog(String title, String text, int mode, int startIdx){
		setDialog(title, text, mode);
	}

	/**
	 * (オーバーライド)プロセス処理
	 * @param pc プロセス
	 */
	protected void onProc(int pc){
		switch(pc){
		case PC_START_INI:
			mEffect = 0;
			joinPc(PC_START);
			break;
		case PC_START:
			if(mEffect < 240){
				// Eases toward 255 in steps of a fifth of the remaining gap plus one: 0, 52, 93,
				// 126, 152, 173, 190, 204, 215, 224, 231, 236, 240, then clamped to 255.
				mEffect += (255 - mEffect) / 5 + 1;
			}else{
				mEffect = 255;
				gotoPc(PC_MAIN_INI);
			}
			break;
		case PC_MAIN_INI:
			for(int i = 0; i < mButtons.length; i++){
				if(mButtons[i] != null){
					// Buttons accept input only once the fade-in has finished.
					mButtons[i].enable(true);
				}
			}
			joinPc(PC_MAIN);
			break;
		case PC_ENTER_INI:
			for(int i = 0; i < mButtons.length; i++){
				if(mButtons[i] != null){
					// Disabling first stops further presses while the dialog fades out.
					mButtons[i].enable(false);
				}
			}
			mEffect = 255;
			joinPc(PC_ENTER);
			break;
		case PC_ENTER:
			if(mEffect > 16){
				// Shrinks by a fifth plus one: 255, 203, 162, 129, 103, 82, 65, 51, 40, 31, 24,
				// 19, 15, then snaps to 0.
				mEffect -= (0 + mEffect) / 5 + 1;
			}else{
				mEffect = 0;
				gotoPc(PC_END);
			}
			break;
		case PC_END:
			// ALERT always reports OK regardless of mIdx; otherwise mIdx 0 gives YES and any other
			// value gives NO.
			if(mMode == MODE_ALERT){
				sendEvent(EVENT_BUTTON_OK);
			}else{
				if(mIdx == 0){
					sendEvent(EVENT_BUTTON_YES);
				}else{
					sendEvent(EVENT_BUTTON_NO);
				}
			}
			for(int i = 0; i < mButtons.length; i++){
				// Returns each button to its normal process so the next show starts unpressed.
				mButtons[i].reset();
			}
			hidden();
			break;
		}
	}

	/**
	 * (オーバーライド)イベントの入力処理
	 * @param eventId イベント
	 * @param wParam 第1引数
	 * @param lParam 第2引数
	 * @return 受け取れば true を返す
	 */
	protected boolean onEvent(int eventId, int wParam, int lParam){
		// During the fade-in every event is swallowed.
		if(getPc() == PC_START){
			return true;
		}else if(getPc() == PC_MAIN){
			switch(eventId){
			case EVENT_BUTTON_YES:
				// A button press arrives with its event id and Button.EVENT_PUSHED in wParam; any
				// other wParam falls through.
				if(wParam == Button.EVENT_PUSHED){
					mIdx = 0;
					joinPc(PC_ENTER_INI);
					return true;
				}
				break;
			case EVENT_BUTTON_NO:
				if(wParam == Button.EVENT_PUSHED){
					mIdx = 1;
					joinPc(PC_ENTER_INI);
					return true;
				}
				break;
			case EVENT_BUTTON_OK:
				if(wParam == Button.EVENT_PUSHED){
					mIdx = 2;
					joinPc(PC_ENTER_INI);
					return true;
				}
				break;
			}
			if(mModal){
				return true;
			}
		}
		return false;
	}

	/**
	 * (オーバーライド)タッチされた時の処理
	 * @param x 座標x
	 * @param y 座標y
	 * @return 受け取れば true を返す
	 */
	protected boolean onTap(int x, int y){
		// Consumes every tap on the dialog area, so taps never pass through it.
		return true;
	}

	/**
	 * (オーバーライド)描画処理
	 * @param g 描画イメージ
	 * @param pc プロセス
	 * @param ox 描画基準点x
	 * @param oy 描画基準点y
	 */
	protected void onDraw(Graphics g, int pc, int ox, int oy){
		int w = getWidth();
		int h = getHeight();

		// 本体
		g.setAlpha(mEffect);
		// The alpha is not reset here, so the title and text are also drawn at the fade alpha.
		core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF_DIALOG)).drawAnime(g, 6, ox, oy, 0, 0);

		// title
		g.setColor(0xffffff);
		core.drawString(g, mTitle, ox + TITLE_POSX, oy + TITLE_POSY, 68);

		// 文字
		g.setColor(0x000000);
		// The clip keeps wrapped text inside the dialog rectangle.
		core.setClip(ox, oy, w, h);
		core.drawWrapString(g, mText, ox + TEXT_POSX, oy + TEXT_POSY
				, TEXT_WIDTH, TEXT_HEIGHT
				, 17, 10, '\n');
		core.clearClip();
	}

	/**
	 * (オーバーライド)前面描画処理
	 * @param g 描画イメージ
	 * @param pc プロセス
	 * @param ox 描画基準点x
	 * @param oy 描画基準点y
	 */
	protected void onDrawOverlay(Graphics g, int pc, int ox, int oy){
		// Restores full alpha after the fade alpha was left set in onDraw.
		g.setAlpha(255);
	}
}
