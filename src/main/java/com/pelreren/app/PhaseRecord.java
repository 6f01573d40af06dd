/*
 * Shows the game records, indices 0 to 49, as a scrolling list and as a detail page for one
 * record, and uses the phase counter to switch between the two views. onOpen loads the images and
 * the record table, builds the text area, the scroller and two arrow buttons, and counts records
 * whose state is GAME_RECORD_HIDDEN. onProc runs each INI state once and then rests in PC_LIST or
 * PC_DETAIL. onTap, the arrow events and the back action move between the views. Records 31 to 36
 * never appear in the list and are skipped by the arrows, so list rows and page numbers after them
 * are shifted by six.
 */
package com.pelreren.app;

import com.pelreren.app.component.Button;
import com.pelreren.app.component.Scroller;
import com.pelreren.app.component.TextArea;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;
import com.pelreren.fw.Util;

//
//	 ゲーム記録一覧のフェイズ
//
public class PhaseRecord extends PhaseBase {
    public static final  int		EVENT_TAP = 0;

    public final		int 		PC_START_INI = 0;
    public final		int 		PC_START = 1;
    public final		int 		PC_LIST_INI = 2;
    public final		int 		PC_LIST = 3;
    public final		int 		PC_DETAIL_INI = 4;
    public final		int 		PC_DETAIL = 5;

	public	final	int EVID_BUTTON_ARROW_LEFT	= 16;
	public	final	int	EVID_BUTTON_ARROW_RIGHT	= 17;

    public final		int			GAME_RECORD_NORMAL = 0;
    public final		int			GAME_RECORD_HIDDEN = 1;

    /**
     * Indices 31 up to but not including 37 form the ranking block; the list therefore draws 44 of
     * the 50 records.
     */
    private	static	final		int RECORD_RANKING_START  = 31;
    private	static	final		int RECORD_RANKING_NUM    = 6;
    private	static	final		int RECORD_RANKING_END    = RECORD_RANKING_START + RECORD_RANKING_NUM;
    
    private final	       int			WIN_POSX_WIN			= 164;
    private final	       int			WIN_POSY_WIN			= 264;
    private final	       int			WIN_WIDTH_WIN			= 302;
    private final	       int			WIN_HEIGHT_WIN			= 260;
	private final	       int			LIST_POSX_TITLE		= 160;
	private final	       int			LIST_POSY_TITLE		= 74;
	private final	       int			LIST_NUMMAX_SCRL		= 5;
	private final	       int			LIST_POSX_SCRL			= 0;
	private final	       int			LIST_POSY_SCRL			= 98;
	private final	       int			LIST_WIDTH_SCRL		= 320;
	private final	       int			LIST_HEIGHT_SCRL		= 353;
	private final	       int			LIST_POSX_LABEL		= 22;
	private final	       int			LIST_POSY_LABEL		= LIST_POSY_SCRL;
	private final	       int			LIST_WIDTH_LABEL		= 256;
	private final	       int			LIST_HEIGHT_LABEL		= 54;
	private final	       int			LIST_HEIGHT_SPACE_LABEL= 9;
	private final	       int			LIST_POSX_MSG			= LIST_WIDTH_SCRL/2;
	private final	       int			LIST_POSY_MSG			= 128;
	private final	       int			LIST_POSY_OFFSET		= 10;
	private final	       int			LIST_WIDTH_MSG		= 256;
	private final	       int			LIST_HEIGHT_MSG		= 54;
	private final	       int			LIST_HEIGHT_SPACE_MSG=9;
	private final	       int			LIST_POSX_STAR			= 50;
	private final	       int			LIST_POSY_STAR			= 128;
	/**
	 * Row pitch of the list is 54 + 9 = 63 pixels; the tap mapping in onTap and the row placement
	 * in onDraw both rely on it.
	 */
	private final	       int			LIST_HEIGHT_SCRL_IN	= (LIST_HEIGHT_MSG+LIST_HEIGHT_SPACE_MSG);
	private final	       int			DETAIL_POSX_TEXT		= 32;
	private final	       int			DETAIL_POSY_TEXT		= 200;
	private final	       int			DETAIL_WIDTH_TEXT		= 264;
	private final	       int			DETAIL_HEIGHT_TEXT	= 236;
	private final	       int			DETAIL_POSX_PAGE		= 160;
	private final	       int			DETAIL_POSY_PAGE		= 440;

 // リソースファイルのリソースインデックス
    private final		int			DF_IMG_START	= 0;
    private final		int			DF_IMG_BG	    = DF_IMG_START+0;
    private final		int			DF_IMG_IF	 	= DF_IMG_START+1;
    private final		int			DF_IMG_END	    = DF_IMG_START+2;
    private final		int			DF_DB_START	   = DF_IMG_END;
    private final		int			DF_DB_GAME_RECORD= DF_DB_START+0;
    private final		int			DF_MAX_NUM	    = DF_DB_START+1;
    private		   DataFrame	mDf = null;
    private		   TextArea		mTextArea = null;
    private		   Scroller		mScroller = null;
	private		   int			mIdx = 0;
	private		   Button	mBtnArrowLeft	= null;
	private		   Button	mBtnArrowRight	= null;
	/**
	 * Count of records whose state equals GAME_RECORD_HIDDEN, computed once in onOpen and drawn in
	 * the header every frame.
	 */
	private		   int	mOpenRcdNum	; 

	protected void onOpen() {
		Log.i( String.format( "[PhaseRecord.onOpen]" ) );

   // リソースファイルの読み込み
		mDf = new DataFrame( core, core.getApp().getDataCache() );
		mDf.init(DF_MAX_NUM);
		core.usePackFile( "option.dcz" );
		mDf.loadData( DF_IMG_BG,   DataCache.TYPE_SLICE, "option_00" );
		mDf.loadData( DF_IMG_IF,   DataCache.TYPE_SLICE, "option_01" );
	 // テキストエリアのセットアップ
		mTextArea = new TextArea();
		add( mTextArea );
		mTextArea.setPos(DETAIL_POSX_TEXT, DETAIL_POSY_TEXT, DETAIL_WIDTH_TEXT, DETAIL_HEIGHT_TEXT);

	 // スクローラーのセットアップ
		mScroller = new Scroller();
		add( mScroller );
		mScroller.enable( true );
		mScroller.visible( true );
		mScroller.setPos( LIST_POSX_SCRL, LIST_POSY_SCRL, LIST_WIDTH_SCRL, LIST_HEIGHT_SCRL );
		mScroller.setContentsSize( mScroller.getWidth(), 2782 );
		mScroller.visibleScrollBar( false, true );
 		mScroller.setScrollBarOffset( 0, -20 );

        mBtnArrowLeft		   = new Button();
		mBtnArrowLeft.setEventId( EVID_BUTTON_ARROW_LEFT );
		mBtnArrowLeft.setImage( core.getApp().getDataCache().getSlice(  mDf.getId( DF_IMG_IF ) ), 23, 24 );
		mBtnArrowLeft.setPos  ( 37,  LIST_POSY_TITLE + 16,  45, 45, 68 );
		add( mBtnArrowLeft );
		// Both arrows start disabled and hidden; onTap reveals them when the detail view opens,
		// and doBackButtonAction hides them again.
		mBtnArrowLeft.enable( false );
		mBtnArrowLeft.visible( false );
        mBtnArrowRight = new Button();
		mBtnArrowRight.setEventId( EVID_BUTTON_ARROW_RIGHT );
		mBtnArrowRight.setImage( core.getApp().getDataCache().getSlice(  mDf.getId( DF_IMG_IF ) ), 25, 26 );
		mBtnArrowRight.setPos  ( 285, LIST_POSY_TITLE + 16,  45, 45, 68 );
		add( mBtnArrowRight );
		mBtnArrowRight.enable( false );
		mBtnArrowRight.visible( false );

		core.usePackFile( "db.dcz" );
		mDf.loadData( DF_DB_GAME_RECORD, DataCache.TYPE_DB, "db_game_record" );

		core.getApp().addViewRecordNum();
        core.getApp().debugPrintGameRecord();
        
        mOpenRcdNum = 0;
        // Loop bound 49 is inclusive, so all 50 records are checked, including the ranking block.
        for(int i=0;i<=49;i++) {
        	if(core.getApp().getGameRedord(i) == GAME_RECORD_HIDDEN) {
        		++mOpenRcdNum;
        	}
        }
        
		core.getApp().visibleBackButton(true);
		gotoPc( PC_START_INI );
	}

	protected void onClose() {
		Log.i( String.format( "[PhaseRecord.onClose]" ) );
		
		if( mBtnArrowRight != null ) {
			mBtnArrowRight = null;
		}
		if( mBtnArrowRight != null ) {
			mBtnArrowRight = null;
		}
		if( mScroller != null ) {
			mScroller = null;
		}
		if( mTextArea != null ) {
			mTextArea = null;
		}
		
		if( mDf != null ) {
			mDf.release();
			mDf = null;
		}
	}

	/**
	 * The list view hides the text area and the detail view shows it; the view switches happen
	 * when onTap or doBackButtonAction jumps to the matching INI state.
	 */
	protected void onProc( int pc ) {
		switch( pc ) {
		case PC_START_INI:
			joinPc( PC_START );
			break;

		case PC_START:
			joinPc( PC_LIST_INI );
			break;

		case PC_LIST_INI:
			mTextArea.hidden();
			joinPc( PC_LIST );
			break;

		case PC_DETAIL_INI:
			mTextArea.show();
			joinPc( PC_DETAIL );
			break;

		case PC_LIST:
		case PC_DETAIL:
			break;
		}
	}

	/**
	 * Only the detail view reacts to events, and only when wParam is 1; every event is reported as
	 * handled.
	 */
	protected boolean onEvent( int eventId, int wParam, int lParam ) {
		switch( getPc() ) {
		case PC_LIST:
			break;

		case PC_DETAIL:
			switch (eventId) {
			case EVID_BUTTON_ARROW_LEFT:
				if(wParam == 1) {
					// ランキング記録の範囲は飛ばす
					if( ( mIdx-1 < RECORD_RANKING_START ) || ( mIdx-1 >= RECORD_RANKING_END ) ) {
						changePage( mIdx-1 );
					} else {
						changePage( RECORD_RANKING_START-1 );
					}
				}
				break;
			case EVID_BUTTON_ARROW_RIGHT:
				if(wParam == 1) {
					if( ( mIdx+1 < RECORD_RANKING_START ) || ( mIdx+1 >= RECORD_RANKING_END ) ) {
						changePage( mIdx+1 );
					} else {
						changePage( RECORD_RANKING_END );
					}
				}
				break;
			}
			break;
		}

        return true;
    }
	/**
	 * Sets mIdx and fills the detail text with the page number and the record body; out-of-range
	 * indices wrap, so -1 becomes 49 and 50 becomes 0.
	 */
	private void changePage(int aIdx) {
		String text;
		mIdx = aIdx;
		
		// 範囲外は反対側へ回り込む
		if(mIdx<0) {
			mIdx = 49;
		} else if(mIdx>49) {
			mIdx = 0;
		}
		if( mIdx < RECORD_RANKING_START ) {
			text = String.format( "No.%d\n", mIdx + 1 );
		} else {
			// Records after the ranking block are numbered six lower, so index 37 is shown as
			// No.32, matching its list position.
			text = String.format( "No.%d\n", mIdx + 1 - RECORD_RANKING_NUM );
		}
		// Column 2 of the table is a type flag; a record with a nonzero flag and a state other
		// than GAME_RECORD_HIDDEN gets a mask in place of its column 1 body text.
		if( ( core.getApp().getDataCache().getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getInt( mIdx, 2 ) != 0 ) &&
			( core.getApp().getGameRedord(mIdx) != GAME_RECORD_HIDDEN ) ) {
			text += "？？？？？？？？？？？？？？";
		} else {
			text += core.getApp().getDataCache().getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getStr( mIdx, 1 );
		}
		mTextArea.setText(text);
	}
    
	protected boolean onTap( int x, int y ) {
		String text;

		// Taps arriving during an INI state are rejected before any view logic runs.
		if ( isAcceptableUserInput() == false ) {
			return false;
		}
		
		switch( getPc() ) {
		case PC_LIST:
			 // Backボタン
			if( core.getApp().checkBackButtonRange( x, y ) == true ) {
				core.playSe( 3 );
				doBackButtonAction();
				return true;
			}

    	 	// Taps outside the scroller area do nothing in the list view but are still reported as
    	 	// handled.
    	 	if( Util.isHit( x, y, LIST_POSX_SCRL, LIST_POSY_SCRL, LIST_POSX_SCRL + LIST_WIDTH_SCRL, LIST_POSY_SCRL + LIST_HEIGHT_SCRL ) == false ) {
    	 		break;
    	 	}
    	 	core.playSe( 1 );
    	 	// タップ位置とスクロール量から項目番号を求める
    	 	mIdx = -mScroller.getScrollY() / LIST_HEIGHT_SCRL_IN + ( y - LIST_POSY_SCRL - LIST_POSY_OFFSET + -mScroller.getScrollY() % LIST_HEIGHT_SCRL_IN ) / LIST_HEIGHT_SCRL_IN;
    	 	if( ( mIdx >= 0 ) && ( mIdx <= 49 ) ) {
    	 		// 一覧に表示しないランキング記録の分をずらす
    	 		if( mIdx >= RECORD_RANKING_START ) {
    	 			mIdx += RECORD_RANKING_NUM;
    	 		}
    	 	}

    	 	if( mIdx < RECORD_RANKING_START ) {
    	 		text = String.format( "No.%d\n", mIdx + 1 );
    	 	} else {
    	 		text = String.format( "No.%d\n", mIdx + 1 - RECORD_RANKING_NUM );
    	 	}
			if( ( core.getApp().getDataCache().getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getInt( mIdx, 2 ) != 0 ) &&
					( core.getApp().getGameRedord(mIdx) != GAME_RECORD_HIDDEN ) ) {
				text += "？？？？？？？？？？？？？？";
			} else {
				text += core.getApp().getDataCache().getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getStr( mIdx, 1 );
			}
	 		mTextArea.setText(text);
	 		// Switches the controls to the detail layout; the text area itself becomes visible
	 		// when PC_DETAIL_INI runs on the next onProc.
	 		mScroller.enable( false );
	 		mScroller.visible( false );
	 		mBtnArrowLeft.enable( true );
	 		mBtnArrowLeft.visible( true );
	 		mBtnArrowRight.enable( true );
	 		mBtnArrowRight.visible( true );
			joinPc( PC_DETAIL_INI );
			return true;

		case PC_DETAIL:
			 // Backボタン
			if( core.getApp().checkBackButtonRange( x, y ) == true ) {
				core.playSe( 3 );
				doBackButtonAction();
				return true;
			}
			break;
		}
		
		return true;
	}
	/**
	 * Only the two resting states take input, which keeps taps, keys and back actions from firing
	 * while a view is still being set up.
	 */
	protected boolean isAcceptableUserInput() {

		switch( getPc() ) {
		case PC_LIST:
		case PC_DETAIL:
			return true;
		}

		return false;
	}

	 /* Backボタンの処理
	 */
	protected void doBackButtonAction() {
		switch( getPc() ) {
		case PC_LIST:
			// A transition is requested only when the phase was entered from the settings menu;
			// the root phase is entered either way.
			if(core.getApp().gSelectMenu == AppMain.MENU_SETTING) {
				core.setTransition(0, 20);
			}
			changePhase(PhaseFactory.PHASE_ROOT);
			break;
		case PC_DETAIL:
			// Restores the list controls; mIdx is kept, so the list highlights the last record
			// viewed.
			mScroller.enable( true );
			mScroller.visible( true );
	 		mBtnArrowLeft.enable( false );
	 		mBtnArrowLeft.visible( false );
	 		mBtnArrowRight.enable( false );
	 		mBtnArrowRight.visible( false );
			joinPc( PC_LIST_INI );
			break;
		}
	}

	protected boolean onKeyDown( int keyCode ) {
		switch( keyCode ) {
		// Key code 1 performs the same back action as the on-screen button; the method returns
		// false for every key.
		case 1:
			if ( isAcceptableUserInput() == true ) {
				core.playSe( 3 );
				doBackButtonAction();
			}
			break;
		}

		return false;
	}

	protected void onDraw( Graphics g, int pc ) {
		int		oy;
		String text;
		int type;
		int state;
		int		drawIndex;
		DataCache dc = core.getApp().getDataCache();

		// Background, frame and unlock counter are drawn in both views before the view-specific
		// part.
		dc.getSlice( mDf.getId( DF_IMG_BG ) ).drawAnime( g, 0,   0, 0, 0, 0 );
		dc.getSlice( mDf.getId( DF_IMG_IF ) ).drawAnime( g, 21, 164, 264, 0, 0 );
		
		g.setColor( 0x000000 );
		text = String.format( "解除数 %d / %d", mOpenRcdNum, 44 );
		core.drawString( g, text, LIST_POSX_TITLE, LIST_POSY_TITLE, 65 );

		switch( pc ) {
		case PC_LIST:
			g.setColor( 0xFFFFFF );
			// Rows are offset by the scroll position and clipped to the scroller rectangle so rows
			// scrolled out of view are cut at its edges.
			oy = mScroller.getScrollY() + LIST_POSY_OFFSET;
		   	core.setClip( LIST_POSX_SCRL, LIST_POSY_SCRL, LIST_WIDTH_SCRL, LIST_HEIGHT_SCRL );
		   	// ランキング記録は一覧に並べないので表示行 j を進めない
		   	for( int i = 0, j = 0; i <= 49; ++i, ++j ) {
		   		if( ( i < RECORD_RANKING_START ) || ( i >= RECORD_RANKING_END ) ) {
			   		type = core.getApp().getDataCache().getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getInt( i, 2 );
			   		state = core.getApp().getGameRedord( i );

			   		// Frame 9 marks the row whose index equals mIdx, the others use frame 8.
			   		dc.getSlice( mDf.getId( DF_IMG_IF ) ).drawAnime( g, 8 + ( ( mIdx == i ) ? 1 : 0 ), LIST_POSX_LABEL, oy + LIST_POSY_LABEL + ( LIST_HEIGHT_SCRL_IN * j ) , 0, 0 );
					if(( type != 0 ) &&
					   ( state != GAME_RECORD_HIDDEN )) {
						text = "？？？";
					} else {
						text = dc.getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getStr( i, 0 );
					}
			   		core.drawString( g, text, LIST_POSX_MSG, oy + LIST_POSY_MSG + ( LIST_HEIGHT_SCRL_IN * j ), 68 );
					// The frame 18 image is drawn beside every record whose state is
					// GAME_RECORD_HIDDEN, whether or not its title is masked.
					if(state == GAME_RECORD_HIDDEN) {
						dc.getSlice( mDf.getId( DF_IMG_IF ) ).drawAnime( g, 18, LIST_POSX_STAR, oy + LIST_POSY_STAR + ( LIST_HEIGHT_SCRL_IN * j ), 0, 0 );
					}
		   		}
		   		else {
		   			--j;
		   		}
		   	}
		   	core.clearClip();
		   	break;

		case PC_DETAIL:

			drawIndex = mIdx;
			if( drawIndex >= RECORD_RANKING_START ) {
				drawIndex -= RECORD_RANKING_NUM;
			}
			text = core.getApp().getDataCache().getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getStr( mIdx, 0 );
			type = core.getApp().getDataCache().getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getInt( mIdx, 2 );
			state = core.getApp().getGameRedord( mIdx );

			// The detail view draws a single unscrolled label above the text area, masked under
			// the same type and state rule as the list.
			dc.getSlice( mDf.getId( DF_IMG_IF ) ).drawAnime( g, 8, LIST_POSX_LABEL, LIST_POSY_TITLE+34 , 0, 0 );
			g.setColor( 0xFFFFFF );
			if(( type != 0 ) &&
			   ( state != GAME_RECORD_HIDDEN )) {
				text = "？？？";
			} else {
				text = dc.getDb( mDf.getId( DF_DB_GAME_RECORD ) ).getStr( mIdx, 0 );
			}
			core.drawString( g, text, LIST_POSX_MSG, LIST_POSY_TITLE+64, 68 );
			if(state == GAME_RECORD_HIDDEN) {
				dc.getSlice( mDf.getId( DF_IMG_IF ) ).drawAnime( g, 18, LIST_POSX_STAR, LIST_POSY_TITLE+64, 0, 0 );
			}
			break;
		}
	}

	protected void onDrawOverlay( Graphics g, int pc ) {
	}

	private void drawMsgWin( Graphics g, int aPc, int ax, int ay ) {
	}
}
