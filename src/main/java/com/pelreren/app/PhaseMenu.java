/*
 * Runs a menu of three rows where a second tap on the already selected row starts a mode: row 0
 * starts the story game, row 1 starts free play and row 2 opens the option phase. onOpen loads
 * images and a string table, starts the menu BGM, adds a dialog and restores the cursor mIdx from
 * gSelectMenu. setWindowMessage then picks the character message for the cursor. When a continue
 * file exists for row 0 or 1, the dialog appears and blocks input until answered, and a yes enters
 * the game phase. onProc advances flower particles in PC_MAIN and, in PC_END, launches the game
 * for row 0.
 */
package com.pelreren.app;

import com.pelreren.app.component.Dialog;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.AnalyticsManager;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;

/**
 * ゲーム画面選択画面用フェーズクラス.
 */
public class PhaseMenu
	extends PhaseBase
{
	///////////////////////
	//	定数宣言
	///////////////////////

	// イベントID
	public final int EVID_DIALOG = 15; // ダイアログ

	// フェーズコード.
	public final int PC_MAIN_INI	= 0;
	public final int PC_MAIN		= 1;
	public final int PC_END_INI		= 2;
	public final int PC_END		    = 3;

	// データフレームID.
	private final int	DF_START			= 0;					// 開始ID.
	private final int	DF_IMG_COMMON_00    = (DF_START+0);			// Common.
	private final int	DF_IMG_SELECT_00    = (DF_START+1);			// Select.圧縮無し.
	private final int	DF_IMG_SELECT_01    = (DF_START+2);			// Select.圧縮済み.
	private final int	DF_IMG_END			= (DF_START+3);			// 終了.

	/**
	 * The DB slot reuses id 3, right after the image ids, so DF_MAX_NUM 4 covers slots 0 to 3.
	 */
	private final int	DF_DB_START			= DF_IMG_END;			// 開始.
	private final int	DF_DB_STRING		= (DF_DB_START+0);		// テキストDB.
	
	private final int DF_MAX_NUM = 4;

	// メニュー項目 定数
	private final int   MENU_START_YPOS = 5;
	private final int   MENU_WIDTH = 320;
	private final int   MENU_HEIGHT = 57;
	/**
	 * Row pitch is 57+4 = 61 pixels starting at y 5, which gives tap bands 5-62, 66-123 and
	 * 127-184; these line up with the menu images drawn at y 5, 66 and 127.
	 */
	private final int   MENU_Y_SPACE = 4;

	///////////////////////
	//	変数宣言
	///////////////////////
	//DataFrame インスタンス.
	private DataFrame	mDf;

	// choice position.
	private int	mIdx;
	
	// 選択ダイアログ (続きからダイアログ)
	private Dialog mDialog;

	// ウィンドメッセージ.
	private String mWindowMsg;

	public PhaseMenu() {
		// 変数初期化
		mDf = null;
		// -1 marks no row; onOpen replaces it with gSelectMenu before any input arrives.
		mIdx = -1;
		mDialog = null;
	}

	// フェーズ生成時に呼び出されます.
	@Override 
	protected void onOpen()
	{
		Log.i(String.format("[PhaseMenu.onOpen]"));

		// データフレーム処理のインスタンス生成.
		mDf = new DataFrame(core, core.getApp().getDataCache());
	    mDf.init(DF_MAX_NUM);

	    // 選択画面用データ読み込み.
	    core.usePackFile("select.dcz");
		mDf.loadData(DF_IMG_COMMON_00, DataCache.TYPE_SLICE, "common_00");
		mDf.loadData(DF_IMG_SELECT_00, DataCache.TYPE_SLICE, "select_00");
		mDf.loadData(DF_IMG_SELECT_01, DataCache.TYPE_SLICE, "select_01");

		// メニュー音声を読み込み.
		core.openSound(AppMain.SND_BGM, "menu.ogg");
		// ＢＧＭをループ再生する
		core.playBgm(AppMain.SND_BGM);
    
	    core.usePackFile("db.dcz");
	    // The string table is read from db.dcz, so this pack switch must come before the load.
	    mDf.loadData(DF_DB_STRING, DataCache.TYPE_DB, "db_string");

	    // 戻るボタンを表示.
		core.getApp().visibleBackButton(true);

		mDialog = new Dialog();
		add(mDialog);
		mDialog.setEventId(EVID_DIALOG);

		////////////////////
		// 初期設定
		mIdx = core.getApp().gSelectMenu;
		// The window message depends on mIdx, so it is set after the cursor is restored.
		setWindowMessage();

		core.getApp().updatePlayTime();

		// Particles are initialised here before procFlowerParticl in PC_MAIN and drawFlowerParticl
		// in onDraw use them.
		core.getApp().initFlowerParticl();
		
		///////////
		// フェーズ開始.
		gotoPc(PC_MAIN_INI);
	}

	@Override 
	protected void onClose()
	{
		Log.i(String.format("[PhaseMenu.onClose]"));

		if(mDialog != null){
			mDialog = null;
		}

		if(mDf != null){
			mDf.release();
			mDf = null;
		}
	}

	public void setWindowMessage(){

		// ゲームデータ取り出し
		AppMain app = core.getApp();

		// The column in the character's row follows the cursor: rows 0 and 1 use mIdx+3 (columns 3
		// and 4), while row 2 skips two columns and uses mIdx+5 (column 7).
		if(mIdx >= 2){
			mWindowMsg = app.getCharacterDb().getStr(app.getInfoCharId(), mIdx+2+3); // オマケ含む
	    }else{
			mWindowMsg = app.getCharacterDb().getStr(app.getInfoCharId(), mIdx+3);
	    }

		// お試し版
		if(core.isTrial() && mIdx == 0){
			// On trial builds, row 0 shows column 18 instead, overriding the value set above.
			mWindowMsg = app.getCharacterDb().getStr(app.getInfoCharId(), 18);
		}
	}

	// 常時呼び出されます.
	@Override 
	protected void onProc(int pc)
	{
	    switch (pc) {
	    case PC_MAIN_INI:
	    	// フェーズ移行.
	    	joinPc(PC_MAIN);
	    	break;
	
	    case PC_MAIN:
			// Particles advance only in PC_MAIN, not during PC_END_INI or PC_END.
			core.getApp().procFlowerParticl();
	    	break;
	    case PC_END_INI:
			// フェーズ移行.
			joinPc(PC_END);
			break;
	    	
	    case PC_END: {
				// Only row 0 reaches PC_END in the shown code; it starts the game with character
				// 0, and rows 1 and 2 do nothing here.
				AppMain app = core.getApp();

				// MODE SELECT.
				switch(mIdx){
				default: break; // メインメニュー.
				case 0: // 勝ち抜き戦.
					app.setSelectedCharId(0);
					core.setTransition(0, 20);
					changePhase(PhaseFactory.PHASE_GAME);
					break;
				case 1: // 自由対決.
					break;
				case 2: // TALK.
					break;
				}
			}
			break;
		}
	}

	@Override 
	protected boolean onEvent(int nEventID, int nPrm1, int nPrm2) {
		switch(nEventID){
		case EVID_DIALOG:
			// 選択肢
			switch (nPrm1) {
			// Choice 0 (yes) of the continue dialog goes to the game, which resumes the continue file of
			// gGameMode; other choices only close the dialog.
			case Dialog.EVENT_BUTTON_YES:
				// 最初から開始へ
				AppMain app = core.getApp();
				// A yes enters the game phase with character 0, whether the dialog was opened from
				// row 0 or row 1.
				app.setSelectedCharId(0);
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_GAME);
				break;
			}
			break;
		}
		return true;
	}

	@Override 
	protected boolean onTap(int x, int y)
	{
		boolean	bResult = false;
		
		if(isAcceptableUserInput())
		{
			// ゲームデータ取り出し
			AppMain app = core.getApp();

			// Back is tested first; any other tap is checked against the three row bands.
			if(core.getApp().checkBackButtonRange(x, y)){
				core.playSe(3);
				doBackButtonAction();
				bResult = true;
			}else{

				for(int i = 0; i < 3; i++)
				{
					// bottom holds the upper y of band i: i=1 gives 5+61 = 66, so a tap at y 100
					// falls in band 1 (66 to 123).
					int bottom = MENU_START_YPOS + (MENU_HEIGHT + MENU_Y_SPACE) * i;
					if(bottom <= y && y <= (bottom + MENU_HEIGHT))
					{
						// A tap on an unselected row only moves the cursor and returns; the mode
						// starts on a second tap on the same row.
						if(i != mIdx){
							// カーソル移動.
							joinPc(PC_MAIN_INI);

							// カーソル位置を指定位置へ変更.
							mIdx  = i;
							setWindowMessage();
							return true;
						}

						// MODE SELECT.
						switch(mIdx){

						default: break; // メインメニュー.

						case 0: // 勝ち抜き戦.
							// お試し版
							if(!core.isTrial()){

								// Trial builds ignore row 0 entirely. Menu and mode are stored
								// before either branch, so they are set whether the dialog or
								// PC_END_INI follows.
								app.gSelectMenu = AppMain.MENU_STORY;
								app.gGameMode = AppMain.GAME_MODE_STORY;

								core.playSe(1);
								// 選択ダイアログ
								if (core.fileExists(AppMain.CONTINUE_STORY+".inf")) {
									// Both continue prompts use setDialog(1); while the dialog is
									// shown, isAcceptableUserInput blocks taps and the back key.
									mDialog.setDialog(1);
									mDialog.show();
								} else {
									Log.v("[PhaseTrialEnd::onEvent] sendEvent 【勝ち抜き戦】押下");
									AnalyticsManager.getInstance().trackEvent("100_kachinuki_sen");
									// Row 0 launches through PC_END_INI and PC_END rather than
									// changing phase here.
									joinPc(PC_END_INI);
								}
							}
							break;

						case 1: // 自由対決.
							app.gSelectMenu = AppMain.MENU_FREE;
							app.gGameMode = AppMain.GAME_MODE_FREE;

							core.playSe(1);
							// 選択ダイアログ
							if (core.fileExists(AppMain.CONTINUE_FREE+".inf")) {
								mDialog.setDialog(1);
								mDialog.show();
							} else {
								core.setTransition(0, 20);
								changePhase(PhaseFactory.PHASE_STAGE_SELECT);
							}
							// The analytics event is sent in both branches, including when the
							// dialog opens.
							Log.v("[PhaseTrialEnd::onEvent] sendEvent 【自由対戦】押下");
							AnalyticsManager.getInstance().trackEvent("100_freemode");
							break;

						case 2: // TALK.
							core.playSe(1);
							app.gSelectMenu = AppMain.MENU_SETTING;
							core.setTransition(0, 20);
							changePhase(PhaseFactory.PHASE_OPTION);
							break;
						}

						return true;
					}
				}
				// Taps outside every band still count as handled.
				bResult = true;
			}
		}

		return bResult;
	}

	// 入力操作可能な状態かを返します.
	protected boolean isAcceptableUserInput()
	{
		// Depends on onOpen having created mDialog.
		return !mDialog.isShow();
	}

	// [戻る]ボタンの機能を行います.
	protected void doBackButtonAction()
	{
		core.setTransition(0, 20);
		changePhase(PhaseFactory.PHASE_TITLE);
	}

	// キー入力に対する処理を行います.
	@Override 
	protected boolean onKeyDown(int nKeyCode)
	{
		// Returns false in every case, even after key code 1 runs the back action.
		boolean bResult = false;
		switch(nKeyCode)
		{
			// [戻る]ボタン.
			case 1:
				if(isAcceptableUserInput()){
					core.playSe(3);
					doBackButtonAction();
				}
				break;
		}
		return bResult;
	}

	// 描画を行います.
	@Override 
	protected void onDraw(Graphics g, int pc)
	{
		DataCache dataCache = core.getApp().getDataCache();

		/////////////////////////////////////////////////////////////
		// 背景
		dataCache.getSlice(mDf.getId(DF_IMG_SELECT_00)).drawAnime(g, 0, 0, 0, core.gCounter, 0);

		/////////////////////////////////////////////////////////////
		// 花のパーティクル
		core.getApp().drawFlowerParticl(g);

		/////////////////////////////////////////////////////////////
		// キャラクター
		core.getApp().drawInfoChar(g, AppMain.PHASE_MENU);
		
		/////////////////////////////////////////////////////////////
		// ウィンドウ.
		dataCache.getSlice(mDf.getId(DF_IMG_COMMON_00)).drawAnime(g, 5, 0, 325, core.gCounter, 0);
		// The message chosen by setWindowMessage is drawn over the window frame.
		core.getApp().drawCommonMessageWindow(g, mWindowMsg);

		/////////////////////////////////////////////////////////////
		// メニュー画像.
		Slice slice = dataCache.getSlice(mDf.getId(DF_IMG_SELECT_01));
		// Each row draws its base frame when selected and base+1 otherwise: row 2 uses frames 4/5
		// at y 127, row 1 uses 2/3 at y 66 and row 0 uses 0/1 at y 5.
		slice.drawAnime(g, 4+(mIdx == 2 ? 0 : 1), 0, 127, core.gCounter, 0);
		slice.drawAnime(g, 2+(mIdx == 1 ? 0 : 1), 0, 66, core.gCounter, 0);
		slice.drawAnime(g, 0+(mIdx == 0 ? 0 : 1), 0, 5, core.gCounter, 0);
	}

	// 上に描画を行います.
	@Override 
	protected void onDrawOverlay(Graphics g, int pc)
	{
	}

	// サスペンドされる直前に呼び出されます.
	@Override
	protected void onSuspend()
	{
		// BGM stops on suspend; onResume reopens and restarts it with the same steps as onOpen.
		core.stopBgm();
	}

	// レジュームされた直後に呼び出されます.
	@Override 
	protected void onResume()
	{
		// メニュー音声を読み込み.
		core.openSound(AppMain.SND_BGM, "menu.ogg");
		// ＢＧＭをループ再生する
		core.playBgm(AppMain.SND_BGM);
	}
}
