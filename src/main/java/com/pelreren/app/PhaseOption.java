/*
 * Runs the option screen: onOpen loads the background, interface and common slices, builds a
 * column of buttons and starts the program counter at the option main step, and onProc then
 * advances that counter each tick. A button event stores its id in mIdx and passes through the end
 * steps, which either enter the help, record or config phase or switch to a character pager. In
 * the pager, pan and flick handlers set mNextInfoPage, the move step clamps it and starts a slide,
 * and the proc step adopts the new page once the slide is done. loadChar keeps neighbouring
 * character images in three slots that onDraw reads.
 */
package com.pelreren.app;

import com.pelreren.app.component.Button;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Mover;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;

public class PhaseOption extends PhaseBase{
	//--------------- Program Counter -----------------------------------------
	// || C1 | C2 | C3 ||
	// || C1--ｵﾌﾟｼｮﾝﾒｲﾝ
	// ||      C2--ｷｬﾗｸﾀｰ詳細
	private final int PC_OPTION_MAIN           = 0x0100;	// オプションメイン
	/**
	 * The upper bits name a mode group and the low bits a step inside it; handlers mask with
	 * 0xFFFFFF00 to get the group, and each group's INIT equals the group value, so
	 * gotoPc(PC_OPTION_MAIN) lands on its init step.
	 */
	private final int PC_OPTION_MAIN_INIT      = PC_OPTION_MAIN;
	private final int PC_OPTION_MAIN_PROC      = PC_OPTION_MAIN |1;
	private final int PC_OPTION_END_INIT       = PC_OPTION_MAIN |2;
	private final int PC_OPTION_END_PROC       = PC_OPTION_MAIN |3;

	private final int PC_CHARA_INFO            = 0x0200;	// ｷｬﾗｸﾀｰ詳細
	private final int PC_CHARA_INFO_INIT       = PC_CHARA_INFO;
	private final int PC_CHARA_INFO_PROC       = PC_CHARA_INFO |1;
	private final int PC_CHARA_INFO_MOVE       = PC_CHARA_INFO |2;

	//--------------- DataFrame -----------------------------------------------
	private final int DF_IMG_START             = 0;
	private final int DF_IMG_BG                = DF_IMG_START + 1; // 背景
	private final int DF_IMG_IF                = DF_IMG_START + 2; // Interface
	private final int DF_IMG_CH_1              = DF_IMG_START + 3; // キャラ1
	private final int DF_IMG_CH_2              = DF_IMG_START + 4; // キャラ2
	private final int DF_IMG_CH_3              = DF_IMG_START + 5; // キャラ3
	private final int DF_IMG_CMN_00            = DF_IMG_START + 6; // 共通
	/**
	 * Seven slots cover indexes 0 to 6; slot 0 is never loaded here.
	 */
	private final int DF_MAX_NUM               = 7;

	//--------------- 位置、サイズ -----------------------------------------------
	private final int WIN_POSX_WIN             = 160;        // ルールなどの白いウィンドウ
	private final int WIN_POSY_WIN             = 240;
	private final int WIN_WIDTH_WIN            = 302;
	private final int WIN_HEIGHT_WIN           = 260;

	private final int OPT_POSX_ITEM            = 40;         // オプションボタン
	private final int OPT_POSY_ITEM            = 150;
	private final int OPT_WIDTH_ITEM           = 240;
	private final int OPT_HEIGHT_ITEM          = 48;

	//--------------- EventId -------------------------------------------------
	private final int EVID_BUTTON              = 0x0100;     // ボタン系
	/**
	 * Button i receives EVID_BUTTON + i in onOpen, so this order matches the button order top to
	 * bottom; with three buttons the character info id is never produced.
	 */
	private final int EVID_BUTTON_HELP         = EVID_BUTTON |0x0000;
	private final int EVID_BUTTON_RECORD       = EVID_BUTTON |0x0001;
	private final int EVID_BUTTON_CONFIG       = EVID_BUTTON |0x0002;
	private final int EVID_BUTTON_CHARA_INFO   = EVID_BUTTON |0x0003;

	//--------------- その他変数群 --------------------------------------------
	private DataFrame mDf              = null;
	private Button []mButtons;
	private boolean mWindowMode        = false;
	private int mIdx;
	private int mInfoPage;
	private int mNextInfoPage;
	private int mMoveX;
	private int mMoveY;
	private Mover mMvPagePos;
	private String mWindowMsg;
	private int []mImgTable;
	private boolean mPreLoad;

	/* (非 Javadoc)
	 * @see com.pelreren.fw.PhaseBase#onOpen()
	 */
	@Override
	protected void onOpen(){
		Log.i(String.format("[PhaseOption.onOpen]"));

		// Any menu other than settings opens this screen as a window: three buttons, no transition
		// on leaving, and back returns to the root phase.
		if(core.getApp().gSelectMenu != AppMain.MENU_SETTING){
			mWindowMode = true;
		}

		mDf = new DataFrame(
				core,
				core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);
		mDf.loadData(DF_IMG_CMN_00,   DataCache.TYPE_SLICE, "common_00");

		core.usePackFile("option.dcz");
		mDf.loadData(DF_IMG_BG,       DataCache.TYPE_SLICE, "option_00");
		mDf.loadData(DF_IMG_IF,       DataCache.TYPE_SLICE, "option_01");


		mIdx = core.getApp().gSelectOption;

		// ボタン設定
		if(mWindowMode){
			mButtons = new Button[3];
		}else{
			mButtons = new Button[4];
		}
		Slice sliceIf = core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF));
		for(int i = 0; i < mButtons.length; i++){
			mButtons[i] = new Button();
			mButtons[i].setEventId(EVID_BUTTON +i);
			// Each button takes two consecutive frames of the interface slice, e.g. button 2 uses
			// frames 4 and 5, and sits 48 pixels below the previous one, so button 3 is at y 294.
			mButtons[i].setImage(sliceIf, (i *2) +0, (i *2) +1);
			mButtons[i].setPos(OPT_POSX_ITEM, OPT_POSY_ITEM + (OPT_HEIGHT_ITEM *i), OPT_WIDTH_ITEM, OPT_HEIGHT_ITEM, 17);
			add(mButtons[i]);
		}

		mMvPagePos = new Mover();
		mMvPagePos.setPos(0,0);

		// Maps slot i%3 to the character index currently loaded there, with -1 meaning empty.
		mImgTable = new int[3];
		for(int i = 0; i < mImgTable.length; i++){
			mImgTable[i] = -1;
		}

		gotoPc(PC_OPTION_MAIN);


		core.getApp().visibleBackButton(true);
	}

	@Override
	protected void onClose(){
		Log.i(String.format("[PhaseOption.onClose]"));

		// 戻るボタン非表示
		core.getApp().visibleBackButton(false);

		// ボタン
		for(int i = 0; i < mButtons.length; i++){
			if(mButtons[i] != null){
				mButtons[i] = null;
			}
		}

		if(mMvPagePos != null){
			mMvPagePos.release();
			mMvPagePos = null;
		}

		if(mDf != null){
			mDf.release();
			mDf = null;
		}
	}

	@Override
	protected void onProc(int pc){
		switch(pc){
		case PC_OPTION_MAIN_INIT:
			// Clearing mIdx means a later pass through the end step matches no case unless a new
			// button event set it.
			mIdx = -1;
			for(int i = 0; i < mButtons.length; i++){
				mButtons[i].visible(true);
				mButtons[i].enable(true);
			}
			gotoPc(PC_OPTION_MAIN_PROC);
			break;

		case PC_OPTION_END_INIT:
			if(!mWindowMode){
				core.setTransition(0, 20);
			}
			gotoPc(PC_OPTION_END_PROC);
			break;

		case PC_OPTION_END_PROC:
			// The main init step is set first so the help, record and config cases return here,
			// while character info replaces it via joinPc.
			gotoPc(PC_OPTION_MAIN_INIT);
			switch(mIdx){
			case EVID_BUTTON_HELP:
				entry(PhaseFactory.PHASE_HELP);
				break;
			case EVID_BUTTON_RECORD:
				entry(PhaseFactory.PHASE_RECORD);
				break;
			case EVID_BUTTON_CONFIG:
				entry(PhaseFactory.PHASE_CONFIG);
				break;
			case EVID_BUTTON_CHARA_INFO:
				joinPc(PC_CHARA_INFO);
				break;
			}
			break;

		case PC_CHARA_INFO:
			mInfoPage = 0;
			mNextInfoPage = 0;
			mMoveX = 0;
			mMoveY = 0;
			mMvPagePos.setEasing(-1);
			mMvPagePos.setPos(0,0);

			for(int i = 0; i < mButtons.length; i++){
				mButtons[i].visible(false);
				mButtons[i].enable(false);
			}
			// For page 0 this loads characters 0 and 1, since index -1 is skipped.
			loadChar(0);
			joinPc(PC_CHARA_INFO_MOVE);
			break;

		case PC_CHARA_INFO_PROC:
			// Swaps pages once update() returns false, or earlier if a drag started during the
			// slide set mPreLoad.
			if(!mMvPagePos.update() || mPreLoad){
				if(mInfoPage != mNextInfoPage){
					mInfoPage = mNextInfoPage;
					loadChar(mInfoPage);
					mPreLoad = false;
				}
			}
			break;

		case PC_CHARA_INFO_MOVE:
			// Keeps the page in 0..9, e.g. flicking forward on page 9 gives 10, clamped to 9.
			if(mNextInfoPage < 0){
				mNextInfoPage = 0;
			}else if(mNextInfoPage > 9){
				mNextInfoPage = 9;
			}
			// State 2 shows column 9 of the character database, state 1 a not-yet-won notice, any
			// other state placeholder marks.
			int state = core.getApp().getStageState(mNextInfoPage);
			if(state == 2){
				mWindowMsg = core.getApp().getCharacterDb().getStr(mNextInfoPage, 9);
			}else if(state == 1){
				mWindowMsg = "このキャラにはまだ勝ち抜き戦で勝利していません。";
			}else{
				mWindowMsg = "？？？";
			}
			// Page n sits at x = -320n, e.g. page 3 slides to -960, with 30 as the move duration
			// argument.
			mMvPagePos.moveLinear((-320 * mNextInfoPage), mMvPagePos.getY(), 30);
			gotoPc(PC_CHARA_INFO_PROC);
			break;
		}
	}

	@Override
	protected boolean onEvent(int eventId, int wParam, int lParam){
		switch(eventId){
		case EVID_BUTTON_HELP:
		case EVID_BUTTON_RECORD:
		case EVID_BUTTON_CONFIG:
		case EVID_BUTTON_CHARA_INFO:
			mIdx = eventId;
			gotoPc(PC_OPTION_END_INIT);
			break;
		}
		return true;
	}

	@Override
	protected boolean onTap(int x, int y){
		if(!isAcceptableUserInput()){
			return false;
		}

		if(core.getApp().checkBackButtonRange(x, y)){
			core.playSe(3);
			doBackButtonAction();
			return true;
		}else{
			switch(getPc() &0xFFFFFF00){
			}
		}

		return true;
	}

	@Override
	protected boolean onPan(int state, int x, int y, int moveX, int moveY){
		switch(getPc() &0xFFFFFF00){
		case PC_CHARA_INFO:
			switch(state){
			case 0x80000004:
				// 移動中にドラッグが始まったら、ロードしてから切り替え
				if(mInfoPage != mNextInfoPage){
					mPreLoad = true;
				}
				break;
			case 0x80000005:
				// Live drag offset, added to every character's x in onDraw until the drag ends.
				mMoveX = moveX;
				break;
			case 0x80000006:
				mMoveX = 0;
				mMvPagePos.setX(mMvPagePos.getX() +moveX);
				// Offset of the dropped position from the current page origin; e.g. on page 2
				// (origin -640) a mover x of -540 gives 100, above 80, so the previous page is
				// chosen, while anything within ±80 snaps back.
				int localX = mMvPagePos.getX() - (mInfoPage*-320);
				if(localX > 80){
					mNextInfoPage = mInfoPage -1;
				}else if(localX < -80){
					mNextInfoPage = mInfoPage +1;
				}else{
					mNextInfoPage = mInfoPage;
				}
				joinPc(PC_CHARA_INFO_MOVE);
				break;

			}
			break;
		}
		return true;
	}
	
	@Override
	protected boolean onFrick(int dx, int dy){
		switch(getPc() &0xFFFFFF00){
		case PC_CHARA_INFO:
			// A horizontal flick beyond 10 in either direction turns one page: positive dx goes
			// back, negative forward.
			if(dx > 10){
				mNextInfoPage = mInfoPage -1;
				joinPc(PC_CHARA_INFO_MOVE);
			}else if(dx < -10){
				mNextInfoPage = mInfoPage +1;
				joinPc(PC_CHARA_INFO_MOVE);
			}
			break;
		}
		return true;
	}

	/**
	 * Loads chId and its two neighbours within 0..9 into slot i%3; three consecutive indexes
	 * always hit three different slots, e.g. chId 4 puts 3, 4, 5 into slots 0, 1, 2, and a slot
	 * already holding i is not reloaded.
	 */
	private void loadChar(int chId){
		core.usePackFile("chara.dcz");

		// 指定のキャラとその前後をロード
		for(int i = chId -1; i <= chId +1; i++){
			if(i >= 0 && i <= 9 && mImgTable[i % 3] != i){
				// Column 1 of the character database holds the image name.
				String fileName = core.getApp().getCharacterDb().getStr(i, 1);
				mDf.loadData(DF_IMG_CH_1 + (i %3), DataCache.TYPE_SLICE, fileName);
				mImgTable[i %3] = i;
			}
		}

	}

	protected boolean isAcceptableUserInput(){
		return true;
	}

	protected void doBackButtonAction(){
		// Only the main step leaves the phase; any other step, such as the pager, goes back to the
		// option main step.
		if(getPc() == PC_OPTION_MAIN_PROC){
			if(mWindowMode){
				changePhase(PhaseFactory.PHASE_ROOT);
			}else{
				core.setTransition(0, 20);
				changePhase(PhaseFactory.PHASE_MENU);
			}
		}else{
			core.setTransition(0, 20);
			joinPc(PC_OPTION_MAIN_INIT);
		}
	}

	@Override
	protected boolean onKeyDown(int key){
		switch(key){
		// Key 1 acts like the on-screen back button, sound included.
		case 1:
			if(isAcceptableUserInput()){
				core.playSe(3);
				doBackButtonAction();
			}
			break;
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see com.pelreren.fw.PhaseBase#onDraw(com.pelreren.fw.Graphics, int)
	 */
	@Override
	protected void onDraw(Graphics g, int pc){
		DataCache dc = core.getApp().getDataCache();

		// 背景
		Slice sliceBg = dc.getSlice(mDf.getId(DF_IMG_BG));
		sliceBg.drawAnime(g, 0, 0, 0, 0, 0);

		switch(pc &0xFFFFFF00){
		case PC_OPTION_MAIN:
			Slice sliceIf = dc.getSlice(mDf.getId(DF_IMG_IF));
			sliceIf.drawAnime(g, 19, 160, 480/2, 0, 0);

			// 表示
			g.setAlpha(128);
			g.setColor(0x00000000);
			core.drawString(g, "Ver.1.0.0", 310, 480, 34);
			g.setAlpha(255);
			break;

		case PC_CHARA_INFO:
			for(int i = 0; i <= 9; i++){
				if(mImgTable[i %3] != -1
				   && core.getApp().getStageState(i) != 0){
					Slice sliceCh = dc.getSlice(mDf.getId(DF_IMG_CH_1 +(i %3)));
					// Character i sits at i*320 + 175 plus the mover x, e.g. character 1 on page 1
					// (mover -320) lands at 175; characters with stage state 0 are not drawn.
					int slotX = (i *320) +160;
					slotX += 15;
					slotX += mMvPagePos.getX();
					int slotY = 480/2;
					sliceCh.drawAnime(g, 0, mMoveX +slotX, slotY + mMvPagePos.getY(), core.gCounter, 0);
				}
			}

			// ウィンドウ枠の敷き紙
			dc.getSlice(mDf.getId(DF_IMG_CMN_00)).drawAnime(g, 3, 0, 320+5, mNextInfoPage, 0);

			g.setAlpha(192);
			core.getApp().drawCommonMessageWindow(g, mWindowMsg);
			g.setAlpha(255);
			break;
		}
	}

	/* (非 Javadoc)
	 * @see com.pelreren.fw.PhaseBase#onDrawOverlay(com.pelreren.fw.Graphics, int)
	 */
	@Override
	protected void onDrawOverlay(Graphics g, int pc){
	}
}
