/*
 * Runs the settings screen, where each option row read from the option table has OFF and ON
 * buttons that write 0 or 1 to the system flag the row names. onOpen loads two slices and the
 * table into a DataFrame, onTap updates mIdx and the flags, and onDraw renders from the same flags
 * and mIdx. onClose releases the frame.
 */
package com.pelreren.app;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;
import com.pelreren.fw.Util;

public class PhaseConfig extends PhaseBase {

	private final int WIN_POSX_WIN = 164;
	private final int WIN_POSY_WIN = 264;
	private final int WIN_WIDTH_WIN = 302;
	private final int WIN_HEIGHT_WIN = 260;

	private final int OPT_POSX_TITLE = 32;
	private final int OPT_POSY_TITLE = 80;
	private final int OPT_POSX_ITEM = 148;
	private final int OPT_POSY_ITEM = 72;
	private final int OPT_WIDTH_ITEM = 148;
	private final int OPT_HEIGHT_ITEM = 40;

	private final int MSG_POSX_MSG = 32;
	private final int MSG_POSY_MSG = 380;
	private final int MSG_WIDTH_MSG = AppConfig.SCREEN_WIDTH-24-40;				//256
	private final int MSG_HEIGHT_MSG = 60;

	//データフレーム：リソース配置テーブル
	private final int DF_IMG_START = 0;
	private final int DF_IMG_BG = DF_IMG_START+1;
	private final int DF_IMG_IF = DF_IMG_BG+1;

	private final int DF_DB_OPTION = DF_IMG_IF+1;

	/**
	 * START 0, BG 1, IF 2, DB_OPTION 3, so the frame is sized for 4 slots, with slot 0 not loaded
	 * here.
	 */
	private final int DF_MAX_NUM = DF_DB_OPTION+1;
	private DataFrame mDf = null;

	/**
	 * This is the row whose help text is drawn; any tap inside a row sets it, and it is reset to 0
	 * on each open.
	 */
	private int mIdx;

	//
	protected void onOpen() {
		Log.i(String.format("[PhaseConfig.onOpen]"));
		mDf = new DataFrame(core,core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);

		// Each pack is selected before the loads that take entries from it.
		core.usePackFile("option.dcz");
		mDf.loadData(DF_IMG_BG, DataCache.TYPE_SLICE,"option_00");
		mDf.loadData(DF_IMG_IF, DataCache.TYPE_SLICE,"option_01");

		core.usePackFile("db.dcz");
		mDf.loadData(DF_DB_OPTION, DataCache.TYPE_DB, "db_option");

		mIdx = 0;

		core.getApp().addViewOptionNum();		//Option オプション閲覧回数カウント

		//戻るボタン有効化
		core.getApp().visibleBackButton(true);
	}

	//
	protected void onClose() {
		Log.i(String.format("[PhaseConfig.onClose]"));

		if ( mDf != null )
		{ mDf.release(); mDf = null; }
	}

	//
	protected void onProc(int pc) {
	}

	//
	protected boolean onEvent(int eventId, int wParam, int lParam) {
		return true;
	}

	//
	protected boolean onTap(int x, int y) {
		if ( !isAcceptableUserInput() ) { return false; }

    	// A back tap does not return, so the row loop below still runs on the same coordinates.
    	if ( core.getApp().checkBackButtonRange(x, y) ) {	//戻るボタンスライス範囲
	        core.playSe( 3 );
	        doBackButtonAction();
    	}

	    //オプション切替
		for ( int i=0; i<=DbH.DB_OPTION_MAX_PAGE; i++ ) {
		    // Row i covers y from 72 + 40i to 112 + 40i and x from 32 to 296; a tap at y 130
		    // selects row 1 even outside the buttons.
		    if ( Util.isHit(x, y, OPT_POSX_TITLE, OPT_POSY_ITEM+i*OPT_HEIGHT_ITEM, AppConfig.SCREEN_WIDTH-24, OPT_POSY_ITEM+i*OPT_HEIGHT_ITEM+OPT_HEIGHT_ITEM) )
		    {

				mIdx = i;
				int flg = core.getApp().getDataCache().getDb(mDf.getId(DF_DB_OPTION)).getInt(mIdx, DbH.DB_OPTION_FLG);
				// The OFF half spans x from 148 to 222 and the ON half from 222 to 296; the flag
				// is written and sound 2 plays only when the value changes.
				if ( Util.isHit(x, y, OPT_POSX_ITEM, OPT_POSY_ITEM+i*OPT_HEIGHT_ITEM, 222, OPT_POSY_ITEM+i*OPT_HEIGHT_ITEM+OPT_HEIGHT_ITEM) )
				{
					if ( core.getApp().getSystemFlg(flg) != 0 ) {	//OFF
						core.getApp().setSystemFlg(flg, 0);
						core.playSe( 2 );
					}
				}
				else if ( Util.isHit(x, y, 222, OPT_POSY_ITEM+i*OPT_HEIGHT_ITEM, AppConfig.SCREEN_WIDTH-24, OPT_POSY_ITEM+i*OPT_HEIGHT_ITEM+OPT_HEIGHT_ITEM) )
				{
					if ( core.getApp().getSystemFlg(flg) != 1 ) {	//ON
						core.getApp().setSystemFlg(flg, 1);
						core.playSe( 2 );
					}
				}
		    }
		}

		return true;
	}

	//
	protected boolean onKeyDown(int key) {
		switch ( key ) {
		case 1:
			if ( isAcceptableUserInput() ) {
		        core.playSe( 3 );
		        doBackButtonAction();
			}
			break;

		default:
			break;
		}
		return false;
	}

	//
	protected boolean isAcceptableUserInput() { return true; }

	//
	protected void doBackButtonAction() {
		// The transition is set only when the screen was reached through the settings menu.
		if ( core.getApp().gSelectMenu == AppMain.MENU_SETTING ) {
			core.setTransition(0, 20);
		}
		changePhase(PhaseFactory.PHASE_ROOT);
	}

	//
	protected void onDraw(Graphics g, int pc) {

		DataCache dc = core.getApp().getDataCache();

		//背景
		dc.getSlice(mDf.getId(DF_IMG_BG)).drawAnime(g, 0,0, 0, 0,0);

		//ウインドウ表示
		dc.getSlice(mDf.getId(DF_IMG_IF)).drawAnime(g, 22,WIN_POSX_WIN,WIN_POSY_WIN, 0,0);
		g.setColor(0);

		//オプション文字列（タイトル）表示
		g.setColor(0);

		for ( int i=0; i<=DbH.DB_OPTION_MAX_PAGE; i++ ) {
			g.setColor(0);
			core.drawString(g, dc.getDb(mDf.getId(DF_DB_OPTION)).getStr(i, DbH.DB_OPTION_TITLE), OPT_POSX_TITLE, OPT_POSY_TITLE+i*OPT_HEIGHT_ITEM, 17);

			// A nonzero flag draws frames 14 and 15, and a zero flag draws frames 13 and 16, so
			// each button shifts by one frame as the flag flips.
			int flg = core.getApp().getDataCache().getDb(mDf.getId(DF_DB_OPTION)).getInt(i, DbH.DB_OPTION_FLG);

			//ボタンOFF
			dc.getSlice(mDf.getId(DF_IMG_IF)).drawAnime(g,((core.getApp().getSystemFlg(flg) != 0)? 1:0)+13, OPT_POSX_ITEM, OPT_POSY_ITEM+i*OPT_HEIGHT_ITEM, 0,0);
			//ボタンON
			dc.getSlice(mDf.getId(DF_IMG_IF)).drawAnime(g, ((core.getApp().getSystemFlg(flg) == 0)? 1:0)+15, 222, OPT_POSY_ITEM+i*OPT_HEIGHT_ITEM, 0,0);
		}

		//メッセージ表示
		g.setColor( 0 );
		// Wraps the selected row's text into the 256 by 60 box at 32, 380, breaking at newline
		// characters.
		core.drawWrapString(g, core.getApp().getDataCache().getDb(mDf.getId(DF_DB_OPTION)).getStr(mIdx, DbH.DB_OPTION_TEXT), MSG_POSX_MSG,MSG_POSY_MSG, MSG_WIDTH_MSG,MSG_HEIGHT_MSG, 17, 4, '\n');
	}

	//
	protected void onDrawOverlay(Graphics g, int pc) {
	}
}
