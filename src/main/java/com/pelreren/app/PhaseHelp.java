/*
 * Shows a nine-entry list read from the db_help table and, once an entry is tapped, that entry's
 * detail with a text area and left/right arrows that cycle through the entries. onOpen loads
 * images and the table into a DataFrame and builds the components. onProc then walks the phase
 * codes START_INI, START, LIST_INI and LIST; a list tap moves to DETAIL_INI and DETAIL, and back
 * from detail returns to LIST_INI. mIdx is the shared current entry: list taps and arrows set it,
 * addSeeHelpNum marks it as seen, and onDraw reads it to highlight a row or pick the detail's
 * title, page text and image.
 */
package com.pelreren.app;

import com.pelreren.app.component.Button;
import com.pelreren.app.component.Scroller;
import com.pelreren.app.component.TextArea;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;
import com.pelreren.fw.Util;

public class PhaseHelp extends PhaseBase
{
	///////////////////////
	//	定数宣言
	///////////////////////
	// フェーズコード.
	public final int	PC_START_INI  = 0;
	public final int	PC_START      = 1;
	public final int	PC_LIST_INI   = 2;
	public final int	PC_LIST       = 3;
	public final int	PC_DETAIL_INI = 4;
	public final int	PC_DETAIL     = 5;
	
	// イベントID.
	public final int	EVID_BUTTON_ARROW_LEFT		= 16;
	public final int	EVID_BUTTON_ARROW_RIGHT		= 17;

	/** ウィンドウ XY座標 */
	private final int WIN_POSX_WIN = 164;
	private final int WIN_POSY_WIN = 264;
	/** ウィンドウ サイズ */
	private final int WIN_WIDTH_WIN  = 302;
	private final int WIN_HEIGHT_WIN = 260;
	
	/** 一覧 タイトル位置 */
	private final int LIST_POSX_TITLE = 160;
	private final int LIST_POSY_TITLE = 74;
	/** 一覧 定数宣言 */
	private final int	LIST_NUMMAX_SCRL       = 5;
	private final int	LIST_POSX_SCRL         = 0;
	private final int	LIST_POSY_SCRL         = LIST_POSY_TITLE+24;	/* タイトル位置 + タイトル画像の高さ()20+マージン(4) */
	private final int	LIST_WIDTH_SCRL        = 320;
	private final int	LIST_HEIGHT_SCRL       = 353;
	private final int	LIST_POSX_LABEL        = 22;
	private final int	LIST_POSY_LABEL        = LIST_POSY_SCRL;
	private final int	LIST_WIDTH_LABEL       = 256;
	private final int	LIST_HEIGHT_LABEL      = 54;
	private final int	LIST_HEIGHT_SPACE_LABEL= 9;
	private final int	LIST_POSX_MSG          = 160;
	private final int	LIST_POSY_MSG          = LIST_POSY_LABEL + 30;
	/**
	 * Extra downward shift of every row inside the scroller; the tap-to-index formula in onTap
	 * subtracts it, so drawing and tap mapping must change together.
	 */
	private final int	LIST_POSY_OFFSET       = 10;
	private final int	LIST_WIDTH_MSG         = 256;
	private final int	LIST_HEIGHT_MSG        = 54;
	/**
	 * LIST_HEIGHT_MSG plus this spacing gives the 63-pixel row pitch used by drawing, tap mapping
	 * and the content height.
	 */
	private final int	LIST_HEIGHT_SPACE_MSG  = 9;
	private final int	LIST_HEIGHT_SCRL_IN    = LIST_HEIGHT_LABEL + 9;
	
	/** 詳細 タイトル位置 */
	private final int DETAIL_POSX_TITLE = 160;
	private final int DETAIL_POSY_TITLE = 80;
	/** 本文 */
	private final int DETAIL_POSX_TEXT  = 32;
	private final int DETAIL_POSY_TEXT  = 128;
	/** 本文 サイズ */
	private final int DETAIL_WIDTH_TEXT  = 255;
	private final int DETAIL_HEIGHT_TEXT = 300;
	/** ページ数 */
	private final int DETAIL_POSX_PAGE = 160;
	private final int DETAIL_POSY_PAGE = 430;
	
	/** データフレームID */
	private final int	DF_IMG_START	= 0;
	private final int	DF_IMG_BG       = 1;		// 背景.
	private final int	DF_IMG_IF       = 2;		// インターフェース.
	/**
	 * Ids 0 to 3 index the slots created by mDf.init(DF_MAX_NUM), so each id must stay below that
	 * count.
	 */
	private final int	DF_DB_HELP		= 3;		// ヘルプDB.

	/** 最大ID */
	private final int DF_MAX_NUM = 4;
	
	///////////////////////
	//	変数宣言
	///////////////////////
	//DataFrame インスタンス.
	private DataFrame	mDf;
	
	private TextArea mTextArea;
	private Scroller mScroller;
	/**
	 * Row of the current entry in the help table, shared by list taps, arrow paging and drawing.
	 */
	private int mIdx;
	private Button mBtnArrowLeft;
	private Button mBtnArrowRight;
	
	// constructor
	public PhaseHelp() {
		// 変数初期化
		mDf = null;
		mTextArea = null;
		mScroller = null;
		mIdx = 0;
		mBtnArrowLeft = null;
		mBtnArrowRight = null;
	}
	
	@Override 
	protected void onOpen()
	{
		Log.i(String.format("[PhaseHelp.onOpen]"));
		
		// The DataFrame must be initialised with the slot count before any loadData call below.
		mDf = new DataFrame(core, core.getApp().getDataCache());
	    mDf.init(DF_MAX_NUM);

		// 画像データの読み込み.
	    core.usePackFile("option.dcz");
		// Slice loads read from the pack selected just above, so usePackFile must precede them.
		mDf.loadData(DF_IMG_BG, DataCache.TYPE_SLICE, "option_00");
		mDf.loadData(DF_IMG_IF, DataCache.TYPE_SLICE, "option_01");
		
		mTextArea = new TextArea();
		add(mTextArea);
		mTextArea.setPos(DETAIL_POSX_TEXT, DETAIL_POSY_TEXT, DETAIL_WIDTH_TEXT, DETAIL_HEIGHT_TEXT);

		mScroller = new Scroller();
		add(mScroller);
		mScroller.enable(true);
		mScroller.visible(true);
		mScroller.setPos(LIST_POSX_SCRL, LIST_POSY_SCRL, LIST_WIDTH_SCRL, LIST_HEIGHT_SCRL);
		// Content height is (54+9)*(5+4)+10 = 577 pixels, which covers the nine rows 0 to 8 drawn
		// in onDraw plus the top offset, against a 353-pixel visible area.
		mScroller.setContentsSize(mScroller.getWidth(), (LIST_HEIGHT_MSG+LIST_HEIGHT_SPACE_MSG)*(LIST_NUMMAX_SCRL+4)+LIST_POSY_OFFSET);
		mScroller.visibleScrollBar(false, true);
		mScroller.setScrollBarOffset(0, -20);

		mBtnArrowLeft = new Button();
		mBtnArrowLeft.setEventId(EVID_BUTTON_ARROW_LEFT);
		// The button image comes from the DF_IMG_IF slice, so this must follow that slot's
		// loadData above.
		mBtnArrowLeft.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF)), 23, 24);
		mBtnArrowLeft.setPos(37, 90, 45, 45, 68);
		add(mBtnArrowLeft);
		// Arrows start disabled and hidden; a list tap turns them on, and back from detail turns
		// them off again.
		mBtnArrowLeft.enable(false);
		mBtnArrowLeft.visible(false);

		mBtnArrowRight = new Button();
		mBtnArrowRight.setEventId(EVID_BUTTON_ARROW_RIGHT);
		mBtnArrowRight.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF)), 25, 26);
		mBtnArrowRight.setPos(285, 90, 45, 45, 68);
		add(mBtnArrowRight);
		mBtnArrowRight.enable(false);
		mBtnArrowRight.visible(false);

		// ヘルプデータの読み込み.
	    core.usePackFile("db.dcz");
		// Each row of this table is one entry; the code reads column 0 as title, 1 as body text, 2
		// as page string and 3 as an int passed to the detail image draw.
		mDf.loadData(DF_DB_HELP, DataCache.TYPE_DB, "db_help");
		
		// 戻るボタンを表示.
		core.getApp().visibleBackButton(true);

		gotoPc(PC_START_INI);
	}
	@Override 
	protected void onClose()
	{
		Log.i(String.format("[PhaseHelp.onClose]"));

		// Only mDf releases anything here, through release(); the component fields are just
		// cleared.
		if(mBtnArrowLeft != null)
		{
			mBtnArrowLeft = null;
		}
		if(mBtnArrowRight != null)
		{
			mBtnArrowRight = null;
		}
		if(mScroller != null)
		{
			mScroller = null;
		}
		if(mTextArea != null)
		{
			mTextArea = null;
		}
		if(mDf != null)
		{
			mDf.release();
			mDf = null;
		}
	}
	@Override 
	protected void onProc(int pc)
	{
		// PC_LIST and PC_DETAIL have no case, so in those states nothing runs per call and the
		// screen reacts only to taps, events and keys.
		switch(pc)
		{
		case PC_START_INI:
			joinPc(PC_START);
			break;
		case PC_START:
	        // フェーズ移行.
	        joinPc(PC_LIST_INI);
			break;
			
		case PC_LIST_INI: {
				// The text area is hidden each time the list is entered, both at start and on
				// return from detail.
				mTextArea.hidden();

		        // フェーズ移行.
		        joinPc(PC_LIST);
			}
			break;
			
		case PC_DETAIL_INI: {
				// Shown only when detail is entered, pairing with the hide in PC_LIST_INI.
				mTextArea.show();

		        // フェーズ移行.
		        joinPc(PC_DETAIL);
			}
			break;
		}
	}

	@Override 
	protected boolean onEvent(int nEventID, int nPrm1, int nPrm2) {

		// Arrow events act only in PC_DETAIL and only when nPrm1 is 1; every event is reported as
		// handled by returning true.
		if(getPc() == PC_LIST || getPc() == PC_DETAIL)
		{
			switch (getPc()) {
			case PC_DETAIL:
				switch (nEventID) {
				case EVID_BUTTON_ARROW_LEFT:
					if (nPrm1 == 1){
						changePage(mIdx - 1);
					}
					break;
				case EVID_BUTTON_ARROW_RIGHT:
					if (nPrm1 == 1){
						changePage(mIdx + 1);
					}
					break;
				}
				break;
			}
		}
		return true;
	}

	private void changePage(int page) {
		// Out-of-range pages wrap over the nine entries: changePage(-1) shows entry 8 and
		// changePage(9) shows entry 0.
		mIdx = page;
		if (mIdx < 0) mIdx = 8;
		if (mIdx > 8) mIdx = 0;
		String helpText = core.getApp().getDataCache().getDb(mDf.getId(DF_DB_HELP)).getStr(mIdx, 1);
		mTextArea.setText(helpText);
		
		// 解放
		core.getApp().addSeeHelpNum(mIdx); // 見た
	}

	@Override 
	protected boolean onTap(int x, int y) {
		// Stays false only when input is not accepted; in PC_LIST and PC_DETAIL every tap returns
		// true.
		boolean result = false;
		
		if (isAcceptableUserInput()) {
			switch (getPc()) {
			case PC_LIST:
				// The back button range is tested before the scroller area, so a tap inside both
				// counts as back.
				if (core.getApp().checkBackButtonRange(x, y)){
					// [戻る] ボタン.
					core.playSe(3);
					doBackButtonAction();
				}
				else if (Util.isHit(x, y, LIST_POSX_SCRL, LIST_POSY_SCRL, LIST_POSX_SCRL+LIST_WIDTH_SCRL, LIST_POSY_SCRL+LIST_HEIGHT_SCRL)){
					// スクローラー内の項目.
					core.playSe(1);

					// タップ位置とスクロール量から項目番号を求める.
					mIdx = (y - LIST_POSY_SCRL - LIST_POSY_OFFSET + -mScroller.getScrollY()%(LIST_HEIGHT_MSG+LIST_HEIGHT_SPACE_MSG)) / (LIST_HEIGHT_MSG+LIST_HEIGHT_SPACE_MSG) + -mScroller.getScrollY()/(LIST_HEIGHT_MSG+LIST_HEIGHT_SPACE_MSG);

					// 解放
					core.getApp().addSeeHelpNum(mIdx); // 見た
			
					// mIdx above maps the tap to a row with the 63-pixel pitch: with scrollY 0 and
					// y 200 it is (200-98-10)/63 = 1, and with scrollY -63 the second term adds 1
					// to give row 2, matching the row tops 108+scrollY+63*i drawn in onDraw.
					String tipText = core.getApp().getDataCache().getDb(mDf.getId(DF_DB_HELP)).getStr(mIdx, 1);
					mTextArea.setText(tipText);
					
					// スクローラー非表示.
					mScroller.enable(false);
					// Disabling and hiding the scroller keeps it out of the way while detail is
					// shown.
					mScroller.visible(false);

					// 矢印ボタン 表示
					mBtnArrowLeft.enable(true);
					mBtnArrowLeft.visible(true);
					mBtnArrowRight.enable(true);
					mBtnArrowRight.visible(true);
					
					// 詳細へ
			        joinPc(PC_DETAIL_INI);

					return true;
				}
				break;
			case PC_DETAIL:
				if (core.getApp().checkBackButtonRange(x, y)){
					// [戻る] ボタン.
					core.playSe(3);
					doBackButtonAction();
				}
				break;

			}
			result = true;
		}

		return result;
	}
	
	// 入力操作可能な状態かを返します.
	protected boolean isAcceptableUserInput()
	{
		// Taps and the back key act only once the list or detail is active, not during the start
		// or transition codes.
		return (getPc() == PC_LIST || getPc() == PC_DETAIL);
	}

	// [戻る]ボタンの機能を行います.
	protected void doBackButtonAction()
	{
		// From the list, back leaves this phase; from detail, it only returns to the list.
		switch(getPc())
		{
		default: break;
		
			case PC_LIST: {
				// In that menu state a transition is set before changing phase; otherwise the root
				// phase is entered without one.
				if(core.getApp().gSelectMenu == AppMain.MENU_SETTING){ // Talk
					core.setTransition(0, 20);
				}

				// フェーズ移行.
				changePhase(PhaseFactory.PHASE_ROOT);
			}
			break;
	
			case PC_DETAIL: {
				core.playSe(3);
				mScroller.enable(true);
				mScroller.visible(true);

				// 矢印ボタン 非表示
				mBtnArrowLeft.enable(false);
				mBtnArrowLeft.visible(false);
				mBtnArrowRight.enable(false);
				mBtnArrowRight.visible(false);

				// 一覧へ
		        joinPc(PC_LIST_INI);

				}
				break;
		}
	}
	
	// キー入力に対する処理を行います.
	@Override 
	protected boolean onKeyDown(int nKeyCode)
	{
		// Returns false in every case, even after key code 1 runs the back action.
		boolean bResult = false;
		switch(nKeyCode)
		{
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
		Slice slice = null;

		//////////////////////////////
		// 背景
		//////////////////////////////
		slice = dataCache.getSlice(mDf.getId(DF_IMG_BG));
		// Background and window are drawn in every phase code, before the list or detail content.
		slice.drawAnime(g, 0, 0, 0, 0, 0);

		//////////////////////////////
		// ウィンドウ
		//////////////////////////////
		slice = dataCache.getSlice(mDf.getId(DF_IMG_IF));
		slice.drawAnime(g, 20, WIN_POSX_WIN, WIN_POSY_WIN, 0, 0);

		switch(pc)
		{
			case PC_LIST: {
					//////////////////////////////
					// 説明
					//////////////////////////////
					g.setColor(0x000000);
					core.drawString(g, "目次", LIST_POSX_TITLE, LIST_POSY_TITLE, 65);

					//////////////////////////////
					// スクローラー
					//////////////////////////////
					g.setColor(0xFFFFFF);
					// The row offset follows the scroller, plus the same LIST_POSY_OFFSET that tap
					// mapping subtracts.
					int scrlPosY = mScroller.getScrollY() + LIST_POSY_OFFSET;
					// Clipping to the scroller rectangle cuts off rows scrolled outside its
					// 353-pixel visible height.
					core.setClip(LIST_POSX_SCRL, LIST_POSY_SCRL, LIST_WIDTH_SCRL, LIST_HEIGHT_SCRL);
					// Draws nine rows, entries 0 to 8, matching the wrap range in changePage; the
					// selected row uses frame 11 and the others frame 10.
					for (int i = 0; i <= 8; i++) {
				   		slice = dataCache.getSlice(mDf.getId(DF_IMG_IF));
				   		slice.drawAnime(g, mIdx == i ? 11 : 10, LIST_POSX_LABEL, LIST_POSY_SCRL + scrlPosY + i * (LIST_HEIGHT_MSG+LIST_HEIGHT_SPACE_MSG), 0, 0);
				   		
						String helpTitle = dataCache.getDb(mDf.getId(DF_DB_HELP)).getStr(i, 0);
						core.drawString(g, helpTitle, LIST_POSX_MSG, LIST_POSY_MSG + scrlPosY + i * (LIST_HEIGHT_MSG+LIST_HEIGHT_SPACE_MSG), 68);
					}
				}
			break;
			// Detail reads the title, page string and an int from columns 0, 2 and 3 of the
			// current row.
			case PC_DETAIL: {
					String helpTitle = dataCache.getDb(mDf.getId(DF_DB_HELP)).getStr(mIdx, 0);
					String pageStr = dataCache.getDb(mDf.getId(DF_DB_HELP)).getStr(mIdx, 2);
					int imgId = dataCache.getDb(mDf.getId(DF_DB_HELP)).getInt(mIdx, 3);
					
					g.setColor(0x000000);
					core.drawString(g, helpTitle, DETAIL_POSX_TITLE, DETAIL_POSY_TITLE, 65);

					core.drawString(g, pageStr, DETAIL_POSX_PAGE, DETAIL_POSY_PAGE, 65);

					// Clipping to the text area cuts the image off where the text area ends.
					core.setClip(mTextArea.getX(), mTextArea.getY(), mTextArea.getWidth(), mTextArea.getHeight());
					slice = dataCache.getSlice(mDf.getId(DF_IMG_BG));
					// The image y adds the text area scroller's scrollY, so the image moves with
					// the scrolled text; x is half the phase width.
					slice.drawAnime(g, 1, getWidth()/2, mTextArea.getY()  + mTextArea.getScroller().getScrollY(), imgId, 0);
				}
				break;
		}
	}

	// 上に描画を行います.
	@Override 
	protected void onDrawOverlay(Graphics g, int pc)
	{
	}
}
