/*
 * Lets the player pick an opponent from ten icons laid out 100 pixels apart on a horizontal
 * scroller. The first tap on an icon selects it. A second tap on the same icon confirms it if that
 * stage is unlocked and the trial limit allows it. Confirming moves through PC_END_INI to PC_END,
 * which stores the index as the selected character and changes to the game phase. The back button
 * and key 1 both lead to the menu.
 */
package com.pelreren.app;

import com.pelreren.app.component.Scroller;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;
import com.pelreren.fw.Util;

public class PhaseStageSelect extends PhaseBase {
	/** 体験では1つ目のみ選択できるようにする */
	private static final int TRIAL_VS_COM_MAX = 0;

    /** 表示メッセージ */
	private String mWindowMsg;
	
	/** スクローラ */
	private Scroller mScroller;

	/** 選択中のメニュー */
	private int mIdx;

	// For Phase
	public final int PC_MAIN_INI = 0;
	public final int PC_MAIN = 1;
	public final int PC_END_INI = 2;
	public final int PC_END = 3;

	// For Data Frame
	private final int DF_START = 0;
	// For image
	private final int DF_IMG_START = DF_START + 0;
	/**
	 * Slot layout: 0 holds common_00, 1 holds select_00, and 2 to 11 hold the ten character
	 * slices. The string DB sits at 12, and DF_MAX_NUM (14) sizes the frame.
	 */
	private final int DF_IMG_COMMON_00 = DF_IMG_START + 0;
	private final int DF_IMG_SELECT_00 = DF_IMG_COMMON_00 + 0 +1;
	private final int DF_IMG_END = DF_IMG_SELECT_00 + 1;
	private final int DF_IMG_CH_SELE_START = DF_IMG_END+0;
	private final int DF_IMG_CH_SELE_END = DF_IMG_CH_SELE_START + 9;
	private final int DF_DB_START = DF_IMG_CH_SELE_END + 1;
	// For DB
	private final int DF_DB_STRING = DF_DB_START + 0;

	private final int DF_MAX_NUM = DF_DB_STRING + 2;

	private DataFrame mDf = null;

	private final int ICON_STAGE_OX = 80;
	private final int ICON_STAGE_POSY = 0;
	private final int ICON_STAGE_HEIGHT = 256;
	private final int ICON_STAGE_X_SPACE = 100;

	/**
	* コンストラクタ
	*/
	public PhaseStageSelect(){

	}

	@Override
	protected void onOpen() {
		Log.i( String.format( "[PhaseStageSelect.onOpen]" ) );

        //-- DataFrame の初期化
		mDf = new DataFrame(core, core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);
		{
            //-- DB の読込み
    		core.usePackFile("db.dcz");
			// Each pack file is selected with usePackFile before the loads that read from it: the
			// DB from db.dcz, and the images from select.dcz.
			mDf.loadData(DF_DB_STRING, DataCache.TYPE_DB, "db_string");
            //-- Imageの読込み
			core.usePackFile("select.dcz");
			// 共通画像
			mDf.loadData(DF_IMG_COMMON_00, DataCache.TYPE_SLICE, "common_00");
			// 選択画面
			mDf.loadData(DF_IMG_SELECT_00, DataCache.TYPE_SLICE, "select_00");

			// キャラクタ選択画像の読込
			for ( int i = 0; i <= 9; ++i ) {
				// Column 2 of the character DB rows 0 to 9 gives each icon's slice name, loaded
				// into slots 2 to 11.
				final String fileName = core.getApp().getCharacterDb().getStr( i, 2 );
				mDf.loadData( DF_IMG_CH_SELE_START + i , DataCache.TYPE_SLICE, fileName );
			}
		}


		core.openSound( AppMain.SND_BGM, "select.ogg" );
		core.playBgm( AppMain.SND_BGM );

		// ウインドウメッセージの設定
		mWindowMsg = core.getApp().getCharacterDb().getStr(core.getApp().getInfoCharId(), 8);

		mScroller = new Scroller();
		add( mScroller );
		mScroller.enable(true);
		mScroller.visible(true);
		mScroller.setPos(0, 0, 320, 480);
		// The content width of 1175 is what lets the row of ten icons scroll past the
		// 320-pixel-wide view.
		mScroller.setContentsSize(1175, mScroller.getHeight());
		mScroller.visibleScrollBar(false, false);

		// 戻るボタン表示
		core.getApp().visibleBackButton(true);

		gotoPc(PC_MAIN_INI);
	}

	@Override
	protected void onClose() {
		Log.i( String.format( "[PhaseStageSelect.onClose]" ) );
		if( mScroller != null ){
			mScroller = null;
		}

		if( mDf != null ){
			mDf.release();
			mDf = null;
		}
	}

	@Override
	protected void onProc(int pc) {
		switch ( pc ) {
			case PC_MAIN_INI:
				joinPc( PC_MAIN );
				break;
			case PC_MAIN:
				break;
			case PC_END_INI:
				joinPc(PC_END);
				break;
			case PC_END:
			{
				// mIdx holds the last selected icon; onTap only reaches PC_END_INI after checking
				// it is unlocked.
				core.getApp().setSelectedCharId(mIdx);
				// 画面遷移
				core.setTransition(0,20);
				changePhase( PhaseFactory.PHASE_GAME );
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected boolean onEvent(int evId, int wParam, int lParam) {
		boolean ret = true;

		return ret;
	}
       
    /**
     *  操作を受け付け可能かどうかをチェック
     *  @return true:受け付け可能 , false:受け付け不可
     */
    protected boolean isAcceptableUserInput(){
    	return true;
    }
    
    /**
     * 戻るボタン押下時の処理。デフォルトで「ゲームモード選択画面」に戻る
     */
    protected void doBackButtonAction(){
		// 画面遷移
		core.setTransition(0,20);
		changePhase( PhaseFactory.PHASE_MENU );
    }
	
	@Override
	protected boolean onTap( int x, int y ) {
		if( isAcceptableUserInput() == false ){
			return false;
		}
		
        if( core.getApp().checkBackButtonRange(x, y) ){
        	core.playSe(3);
        	doBackButtonAction();
            return true;
        }

		// キャラクタ選択
		if (Util.isHit(x, y, 0, 0, 320, ICON_STAGE_HEIGHT)) {
			// getScrollX is added when drawing and subtracted here, so both share icon 0's origin
			// at 80 plus the scroll. For example, with scroll 0 and x=235, x_tp is 155 and idx is
			// 1. The x_tp>=0 check is needed because integer division truncates toward zero: x=30
			// gives x_tp -50 and idx 0, which would otherwise hit icon 0.
			int x_tp = -mScroller.getScrollX() + x - ICON_STAGE_OX;
			int idx = x_tp  / ICON_STAGE_X_SPACE;
			Log.v(String.format("------------ %d  %d",x_tp,idx));
			if ( (x_tp ) >= 0 && idx >=0 && idx < 10) {
				if (mIdx == idx) {
					// 確定
					// 体験版時の処理
					if (core.isTrial() && idx > TRIAL_VS_COM_MAX) {
						// 選択時の音すらもなしにしたい為、この時点で処理を返す
						return true;
					}
					if (core.getApp().getStageState(mIdx) != 0) {
						core.playSe(1);
						joinPc(PC_END_INI);
					} else {
						core.playSe(3);
					}
				} else {
					// 選択
					joinPc(PC_MAIN_INI);
					core.playSe(2);
					mIdx = idx;
					// 体験版時の処理
					if (core.isTrial()) {
						if (idx != TRIAL_VS_COM_MAX) {
							mWindowMsg = core.getApp().getCharacterDb().getStr(core.getApp().getInfoCharId(), 19);
						} else {
							mWindowMsg = core.getApp().getCharacterDb().getStr(core.getApp().getInfoCharId(), 8);
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	protected boolean onKeyDown(int key) {
		switch (key) {
		case 1:
            if( isAcceptableUserInput() ){
            	core.playSe(3);
            	doBackButtonAction();
            }
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onDraw(Graphics g, int pc) {
		DataCache dc = core.getApp().getDataCache();

		// 背景描画
		dc.getSlice(mDf.getId(DF_IMG_SELECT_00)).drawAnime(g, 0, 0, 0, core.gCounter, 0);

		int x = ICON_STAGE_OX + mScroller.getScrollX();
		for( int i = 0; i < 10; i++ ){
			if (core.getApp().getStageState(i) == 0) {
				// The selected icon is drawn 10 pixels lower than the others (y 0 instead of -10);
				// unlocked icons also switch to frame 1.
				dc.getSlice(mDf.getId(DF_IMG_SELECT_00)).drawAnime(g, 4, x, 0 - ((mIdx == i) ? 0 : 10), 0, 0);
			} else {
				dc.getSlice(mDf.getId(DF_IMG_CH_SELE_START + i)).drawAnime(g, 0 + ((mIdx == i) ? 1 : 0), x,0 - ((mIdx == i) ? 0 : 10), 0, 0);
			}
			x += ICON_STAGE_X_SPACE;
		}

		// スクロールボタン表示
		if( mScroller.isScrollLeft() ){
			dc.getSlice(mDf.getId(DF_IMG_SELECT_00)).drawAnime(g, 1, 30, 140, core.gCounter, 0);
		}
		if( mScroller.isScrollRight() ){
			dc.getSlice(mDf.getId(DF_IMG_SELECT_00)).drawAnime(g, 2, 290, 140, core.gCounter, 0);
		}
		// キャラクタ表示
        core.getApp().drawInfoChar( g ,AppMain.PHASE_STAGESELECT);

		// 画面下部に表示する画像の描画
		dc.getSlice(mDf.getId(DF_IMG_COMMON_00)).drawAnime(g, 4, 0, 325, core.gCounter, 0);
		// コメントウインドウの枠表示
        core.getApp().drawCommonMessageWindow( g,mWindowMsg);

	}

	@Override
	protected void onDrawOverlay(Graphics g, int pc) {
	}

	@Override
	protected void onSuspend() {
		core.stopBgm();
	}
	
	@Override
	protected void onResume() {
		core.openSound( AppMain.SND_BGM, "select.ogg" );
		core.playBgm( AppMain.SND_BGM );
	}

}
