/*
 * Shows the ranking screen: onOpen loads one interface slice from ranking.dcz, adds a mode-select
 * button and starts the result BGM, and onDraw paints the background and three ranking panels from
 * the app's ranking getters. onProc only chains the start steps into PC_MAIN, which has no case
 * and so stays put. The phase is left for the menu through the button event or key 1, each with
 * the same transition, and suspend and resume stop and restart the BGM.
 */
package com.pelreren.app;

import com.pelreren.app.component.Button;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;

public class PhaseRanking extends PhaseBase{
	//--------------- Program Counter -----------------------------------------
	private final int PC_START_INI     = 0x00;
	private final int PC_START         = 0x01;
	private final int PC_MAIN_INI      = 0x02;
	private final int PC_MAIN          = 0x03;
	private final int PC_END_INI       = 0x07;
	private final int PC_END           = 0x08;

	//--------------- DataFrame -----------------------------------------------
	private final int DF_IMG_START     = 0;
	private final int DF_IMG_IF_00     = DF_IMG_START + 0;
	private final int DF_IMG_END       = DF_IMG_START + 1;

	/**
	 * Database slots follow the single image slot, giving three slots in all; only the image slot
	 * is loaded in this file.
	 */
	private final int DF_DB_START      = DF_IMG_END;
	private final int DF_DB_STRING     = DF_DB_START + 0;
	private final int DF_DB_STAGE      = DF_DB_START + 1;
	private final int DF_MAX_NUM       = DF_DB_STAGE + 1;

	//--------------- EventId -------------------------------------------------
	private static final int EVID_BTN_MODE_SELECT = 0x0384568;

	//--------------- その他変数群 --------------------------------------------
	private DataFrame mDf              = null;
	private Button mBtnModeSelect      = null;

	/* (非 Javadoc)
	 * @see com.pelreren.fw.PhaseBase#onOpen()
	 */
	@Override
	protected void onOpen(){
		Log.i(String.format("[PhaseRanking.onOpen]"));

		// 画像読み込み
		mDf = new DataFrame(
				core,
				core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);
		core.usePackFile("ranking.dcz");
		mDf.loadData( DF_IMG_IF_00, DataCache.TYPE_SLICE, "ranking_00");

		// ボタン宣言
		mBtnModeSelect = new Button();
		mBtnModeSelect.setEventId(EVID_BTN_MODE_SELECT);
		mBtnModeSelect.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF_00)), 1, 2);
		mBtnModeSelect.setPos(160, 480-50, 240, 40, 65);
		add(mBtnModeSelect);

		core.openSound(AppMain.SND_BGM, "result.ogg");
		core.playBgm(AppMain.SND_BGM);

		core.getApp().visibleBackButton(false);
	}

	@Override
	protected void onClose(){
		Log.i(String.format("[PhaseRanking.onClose]"));

		if(mBtnModeSelect != null){
			mBtnModeSelect = null;
		}

		if(mDf != null){
			mDf.release();
			mDf = null;
		}
	}

	@Override
	protected void onProc(int pc){
		switch(pc){
		case PC_START_INI:
			joinPc(PC_START);
			break;
		case PC_START:
			joinPc(PC_MAIN_INI);
			break;
		case PC_MAIN_INI:
			joinPc(PC_MAIN);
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
	protected boolean onEvent(int eventId, int wParam, int lParam){
		switch(eventId){
		case EVID_BTN_MODE_SELECT:
			// Only wParam 1 changes phase; other values are ignored but still reported as handled.
			if(wParam == 1){
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_MENU);
			}
			break;
		default:
			// Unknown events return false so they are not reported as handled.
			return false;
		}
		return true;
	}

	@Override
	protected boolean onTap(int x, int y){
		return true;
	}

	@Override
	protected boolean onKeyDown(int key){
		switch(key){
		case 1:
			// Key 1 leaves for the menu, yet the method returns false for every key.
			core.setTransition(0, 20);
			changePhase(PhaseFactory.PHASE_MENU);
			break;
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelreren.fw.PhaseBase#onDraw(com.pelreren.fw.Graphics, int)
	 */
	@Override
	protected void onDraw(Graphics g, int pc){
		// 背景
		DataCache dc = core.getApp().getDataCache();
		Slice slice = dc.getSlice(mDf.getId(DF_IMG_IF_00));
		slice.drawAnime(g, 0, 0, 0, core.gCounter, 0);

		for(int i = 0; i < 3; i++){
			int xpos = 12;
			// Panels stack 115 pixels apart at y 80, 195 and 310.
			int ypos = 80 + (115*i);

			// A panel with players shows frame 3 with high score, player count and rank numbers at
			// fixed offsets; otherwise frame 4 is drawn.
			if(core.getApp().getRankingPlayers(i) > 0){
				slice.drawAnime(g, 3, xpos, ypos, core.gCounter, 0);

				core.getApp()
					.drawImageNum(g, slice, 5, core.getApp().getRankingHiscore(i), 152, ypos +38, 8, 15, false);

				core.getApp()
					.drawImageNum(g, slice, 5, core.getApp().getRankingPlayers(i), 22, ypos +75, 7, 15, false);

				core.getApp().drawImageNum(g, slice, 5, core.getApp().getRankingRank(i), 167, ypos +75, 7, 15, false);
			}else{
				// JOIN
				slice.drawAnime(g, 4, xpos, ypos, core.gCounter, 0);
			}
		}
	}

	/* (非 Javadoc)
	 * @see com.pelreren.fw.PhaseBase#onDrawOverlay(com.pelreren.fw.Graphics, int)
	 */
	@Override
	protected void onDrawOverlay(Graphics g, int pc){
		;
	}

	@Override
	protected void onSuspend(){
		// BGMを止める
		core.stopBgm();
	}

	@Override
	protected void onResume(){
		// The sound is opened again before playing because onSuspend stopped it.
		core.openSound(AppMain.SND_BGM, "result.ogg");
		core.playBgm(AppMain.SND_BGM);
	}
}
