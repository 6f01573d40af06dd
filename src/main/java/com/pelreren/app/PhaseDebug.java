/*
 * A test screen for the phase framework. onOpen loads pack files, images and sounds, starts an
 * HTTP GET, and writes then reads back a 13-byte record; onClose releases the image, pack and
 * sound slots. Each frame, onProc moves a position x,y by a decaying velocity and reads two keys,
 * while onDraw paints filled and outlined shapes, alpha-blended text and an optional grid. Touch
 * input drives the position: a pan that starts inside a 64-pixel area arms moveState, the pan end
 * adds the drag offset, and a flick hands its delta to dx and dy so that onProc glides. A tap
 * reopens this phase.
 */
package com.pelreren.app;

import com.pelreren.app.tools.Db;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;

public class PhaseDebug extends PhaseBase
{
	/**
	 * STATE_MOVE is set only by a pan start inside the hit area, and is cleared by a flick or by
	 * the next pan start.
	 */
	private final static int STATE_NONE	= 0;
	private final static int STATE_MOVE	= 1;
	
	// --------------------------------------------------------------------------------
	private boolean	bGridDraw;
	
	/**
	 * x and y are the top-left of the 64-by-64 hit area checked in onPan. dx and dy are the
	 * per-frame velocity set by onFrick. mx and my hold the latest pan delta while moving and are
	 * reset to 0 at pan end.
	 */
	private int		moveState	= STATE_NONE;
	private int		x;
	private int		y;
	private int		dx;
	private int		dy;
	private int		mx;
	private int		my;
	
	// --------------------------------------------------------------------------------
	private Db		dbHelp =null;
	
	// --------------------------------------------------------------------------------
	// フェーズの初期処理
	// --------------------------------------------------------------------------------
	@Override
	protected void onOpen()
	{
		Log.i( "[PhaseDebug::onOpen]" );
		
		// 画像の読み込み ---------------------------------------------------
		core.usePackFile( "common.dcz" );
		// Pack slot 1 stays open until onClose. Slot 2 is closed right after images 0, 1, 2 and 4
		// are opened, so image 3 is opened only after slot 2 is gone.
		core.openPackFile( 1, "db.dcz" );
		core.openPackFile( 2, "if.dcz" );
		core.openImage( 0, "icon.png" );
		core.openImage( 1, "ch.png" );
		core.openImage( 2, "ch_skeleton.png" );
		core.openImage( 4, "shop_icon.png" );
		core.closePackFile( 2 );
		core.openImage( 3, "bg_02.png" );
		
		// フラグの初期化 ---------------------------------------------------
		bGridDraw	= true;
		// Start position is (160, 100) with zero velocity, so nothing glides until a flick
		// arrives.
		moveState	= STATE_NONE;
		x			= 160;
		y			= 100;
		mx			= 0;
		my			= 0;
		dx			= 0;
		dy			= 0;		
		
		core.getHttpConnection().requestGET( "http://www.gamestudio.example/img/img_index_main.jpg" );
		
		core.openSound( AppMain.SND_BGM, "bgm_game.mp3" );
		core.openSound( 1, "se_select.mp3" );
		
		// -----------------------------------------------------------------
		byte[] buff = new byte[13];
		// Fills the buffer with 0 to 12 and round-trips it through the record store; buff is then
		// replaced by whatever loadRecord returns.
		for( int i=0; i<buff.length; ++i )
		{
			buff[i] = (byte)i;
		}
		core.saveRecord( "test.dat", buff );
		
		buff = core.loadRecord( "test.dat" );
		for( int i=0; i<buff.length; ++i )
		{
		}
	}

	// --------------------------------------------------------------------------------
	// フェーズの終了処理
	// --------------------------------------------------------------------------------
	@Override
	protected void onClose()
	{
		Log.i( "[PhaseDebug::onClose]" );
		
		// Releases image slots 0 to 4 and pack slot 1; pack slot 2 was already closed in onOpen.
		core.closeImage( 0 );
		core.closeImage( 1 );
		core.closeImage( 2 );
		core.closeImage( 3 );
		core.closeImage( 4 );
		core.closePackFile( 1 );
		
		// dbHelp is released only if set, and it is nulled so that a second onClose skips it.
		if( null != dbHelp )
		{
			dbHelp.release();
			dbHelp = null;
		}

		core.closeSound( 0 );
		core.closeSound( 1 );
	}

	// --------------------------------------------------------------------------------
	// 処理
	// --------------------------------------------------------------------------------
	@Override
	protected void onProc( int phaseCount )
	{
		// Applies the velocity, then decays it by an integer 4/5 that truncates toward zero. A
		// flick with dx 10 moves x by 10, 8, 6, 4, 3, 2 and 1 and then stops, since 1*4/5 is 0;
		// negative values shrink toward zero the same way.
		x += dx;
		y += dy;
		dx = dx * 4 / 5;
		dy = dy * 4 / 5;

		// A count of -1 on key 1 flips the grid. Key 0 is checked only on frames where that did
		// not happen, and a count of 1 leaves for PHASE_ROOT after setTransition(0, 20).
		if( -1 == core.getKeyCount( 1 ) )
		{
			bGridDraw = ( bGridDraw ) ? ( false ) : ( true );
		}
		else if( 1 == core.getKeyCount( 0 ) )
		{
			core.setTransition( 0, 20 );	
			changePhase( PhaseFactory.PHASE_ROOT ) ;
		}
	}

	// --------------------------------------------------------------------------------
	// 描画
	// --------------------------------------------------------------------------------
	@Override
	protected void onDraw( Graphics g, int phaseCount )
	{
		// 背景
		g.setAlpha( 255 );
		// Clears the 320-by-480 area that the shape, text and grid coordinates below are laid out
		// in.
		g.setColor( 0x00FFFFFF );
		g.fillRect( 0, 0, 320, 480 );
		g.setAlpha( 0xFF );
		
		for( int y=0; y<480; y+=44 ) {
			for( int x=0; x<320; x+=44 ) {
			}
		}
		
		// 矩形描画
		g.setAlpha( 0xFF );
		// Three 64-pixel squares side by side at alpha 0xFF, 0x80 and 0x40 show the blending
		// steps. They are followed by an outlined square at x 196 crossed by both of its
		// diagonals.
		g.setColor( 0x0000FFFF );
		g.fillRect( 0, 0, 64, 64 );
		g.setAlpha( 0x80 );
		g.setColor( 0x00FFFF00 );
		g.fillRect( 64, 0, 64, 64 );
		g.setAlpha( 0x40 );
		g.setColor( 0x00FF00FF );
		g.fillRect( 128, 0, 64, 64 );
		
		g.setAlpha( 0xFF );
		g.setColor( 0x00FF00FF );
		g.drawLine( 196, 0, 260, 64 );
		g.drawLine( 260, 0, 196, 64 );
		g.drawRect( 196, 0, 64, 64 );

		// 文字列描画
		g.setAlpha( 0xFF );
		g.setColor( 0x000000FF );
		// The same alpha steps are repeated for text at y 0, 40 and 80; empty strings are also
		// passed to both string calls.
		core.drawString( g, "あいうえお", 0 ,  0, 17 );
		core.drawString( g, "", 0 ,  0, 17 );
		core.drawWrapString( g, "", 0 ,  0, 200, 200, 17, 10, (char)10 );
		
		g.setAlpha( 0x80 );
		g.setColor( 0x000000FF );
		core.drawString( g, "かきくけこ", 0 , 40, 17 );
		g.setAlpha( 0x40 );
		g.setColor( 0x000000FF );
		core.drawString( g, "さしすせそ", 0 , 80, 17 );
		
		g.setAlpha( 0xFF );
		g.setColor( 0x000000FF );
		
		// The first string contains '\n', which is the same character as the (char)10 passed last.
		// The second string starts at x 300, near the right edge of the 320-wide background.
		core.drawWrapString( g, "たち\nつてとなにぬねのはひふへほまみむめもやゆよわをん", 200, 100, 200, 100, 17, 0, (char)10 );
		core.drawWrapString( g, "abcdefghijklmnopqrstuvwxyz", 300, 200, 200, 100, 17, 0, (char)10 );
		
		g.setColor( 0x000099FF );
		g.setAlpha( 0xFF );
		for( int i=0; i<20; ++i )
		{
		}
		
		g.setAlpha( 0xFF );
		// The grid is drawn last so it lies over everything else. At 20-pixel spacing that is 24
		// horizontal and 16 vertical lines; at 100-pixel spacing it is 5 and 4, with the stronger
		// alpha marking the coarse lines.
		if( bGridDraw )
		{
			// ２０ピクセル間隔の格子
			g.setColor( 0x00FF0000 );
			g.setAlpha( 0x40 );
			for( int y=0; y<480; y+=20 )
			{
				g.drawLine( 0, y, 320, y );
			}
			for( int x=0; x<320; x+=20 )
			{
				g.drawLine( x, 0, x, 480 );
			}

			// 100ピクセル間隔の格子
			g.setColor( 0xFF0000 );
			g.setAlpha( 0x80 );
			for( int y=0; y<480; y+=100 )
			{
				g.drawLine( 0, y, 320, y );
			}
			for( int x=0; x<320; x+=100 )
			{
				g.drawLine( x, 0, x, 480 );
			}
		}
	}

	@Override
	protected void onDrawOverlay( Graphics g, int phaseCount )
	{
	}
	
	// --------------------------------------------------------------------------------
	// タップ時
	// --------------------------------------------------------------------------------
	@Override
	protected boolean onTap( int x, int y )
	{
		// タップしたらデバッグフェーズを開き直す
		core.setTransition( 0, 20 );	
		// PHASE_DEBUG maps to a new PhaseDebug in PhaseFactory; returning true reports the tap as
		// handled.
		changePhase( PhaseFactory.PHASE_DEBUG ) ;
		
		return true;
	}
	
	// --------------------------------------------------------------------------------
	// パン時
	// --------------------------------------------------------------------------------
	@Override
	protected boolean onPan( int panState, int x, int y, int xd, int yd )
	{
		switch( panState )
		{
		case 0x80000004:	// パン開始
			core.playSe( 1 );
			core.playSe( 1 );
			core.playSe( 1 );
			// A pan that ended without a flick leaves STATE_MOVE behind, so each pan start decides
			// anew.
			moveState = STATE_NONE;
			if( STATE_NONE == moveState )
			{
				// The hit test uses inclusive bounds, so the area is 65 pixels wide. With this.x
				// at 160, a touch at 160 or 224 arms the move, but one at 225 does not.
				if( this.x <= x && x <= this.x+64 && this.y <= y && y <= this.y+64 )
				{
					moveState = STATE_MOVE;
				}
			}
			break;
		case 0x80000005:	// パン移動中
			if( STATE_MOVE == moveState )
			{
				// Only the latest delta is kept; the position does not change until pan end.
				mx = xd;
				my = yd;
			}
			break;
		case 0x80000006:	// パン終了
			if( STATE_MOVE == moveState )
			{
				// xd and yd are added to the position once, on pan end, and mx and my are reset to
				// 0. moveState stays STATE_MOVE until a flick or the next pan start clears it.
				this.x += xd;
				this.y += yd;
				mx = 0;
				my = 0;
			}
			break;
		}
		
		return true;
	}
	
	// --------------------------------------------------------------------------------
	// フリック時
	// --------------------------------------------------------------------------------
	@Override
	protected boolean onFrick( int xd, int yd )
	{
		// A flick moves anything only after a pan that started inside the area. Its delta becomes
		// the velocity that onProc applies and decays, and moveState is cleared so that later
		// flicks are ignored until the next armed pan.
		if( STATE_MOVE == moveState )
		{
			dx = xd;
			dy = yd;
			moveState = STATE_NONE;
		}
		return true;
	}
}
