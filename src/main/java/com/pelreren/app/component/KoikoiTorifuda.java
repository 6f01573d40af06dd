/*
 * Shows one player's captured cards on a panel that slides in and out behind a button strip, and
 * tracks their scoring combos (yaku). setAlign needs onOpen and a parent first. It parks the panel
 * at the top or the bottom so that only the BUTTON_HEIGHT strip shows. Any tap presses the button;
 * its event starts a VIEW_HEIGHT move and enters PC_MOVE, where onProc follows the mover and flips
 * bOpen when the move ends. calcYaku asks the manager about each yaku and updates the made and
 * reach bit masks and the points of three count-based yaku. It then returns the bits that are new
 * or whose points grew. onDraw puts cards in four rows by type, and onDrawOverlay draws one badge
 * for each made or reach yaku.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.DataInputStreamEx;
import com.pelreren.app.tools.DataOutputStreamEx;
import com.pelreren.app.tools.Mover;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.Util;

import java.io.IOException;

//-----
// 取札
//-----
public class KoikoiTorifuda extends KoikoiCardHolder
{
	// 定数
	public final int EVID_BUTTON			= 0;
	public final int DF_IMG_START			= 0;
	public final int DF_IMG_IF_00			= DF_IMG_START + 0;
	public final int DF_IMG_IF_01			= DF_IMG_START + 1;
	/**
	 * Two image slots are used: interface slice 00 and the panel slice 01.
	 */
	public final int DF_MAX_NUM				= DF_IMG_START + 2;
	/**
	 * Used as process states: resting closed, resting open, and sliding (PC_MOVE).
	 */
	public final int PC_CLOSE				= 16;				// 閉じている時
	public final int PC_OPEN				= 17;				// 開いた時の状態
	public final int PC_MOVE				= 3;
	
	/**
	 * The strip that stays visible while the panel is closed.
	 */
	public static final int BUTTON_HEIGHT	= 32;
	/**
	 * The distance the panel slides between its closed and open positions.
	 */
	public static final int VIEW_HEIGHT		= 200;
	
	public static final int ALIGN_TOP		= 0; // 上
	public static final int ALIGN_BOTTOM	= 1; // 下
	
	private final int CARD_BASE_WIDTH		= 30;
	
	// 変数
	private DataFrame	mDf;
	/**
	 * Added as a child in onOpen; its images change with alignment and open state.
	 */
	private Button		button;
	private Mover		mover;
	/**
	 * Shows the state the panel rested in before the current move; it is flipped only when a slide
	 * ends.
	 */
	private boolean		bOpen;
	private int			align;
	/**
	 * The sum of the points from the latest calcYaku, shown in onDraw.
	 */
	private int			currentScore;
	/**
	 * Bit i is set while yaku i is made.
	 */
	private int			currentYaku;
	
	/**
	 * Bit i is set while the manager reports yaku i as reach (-1).
	 */
	private int			currentReach;	// 詰んでいる役を保持する
	/**
	 * This and the next two hold the last points of the count-based yaku, so calcYaku can tell
	 * when they grow.
	 */
	private int			currentTane;
	private int			currentKasu;
	private int			currentTan;
	
//--------------------------------------------------------
// 初期化
//--------------------------------------------------------
protected void onOpen()
{
	super.onOpen();
	
	// 画像の読み込み
	mDf = new DataFrame(core, core.getApp().getDataCache());
	mDf.init(DF_MAX_NUM);
	core.usePackFile("game.dcz");
	mDf.loadData(DF_IMG_IF_00, DataCache.TYPE_SLICE, "game_00");
	mDf.loadData(DF_IMG_IF_01, DataCache.TYPE_SLICE, "game_01");
	
	// ボタンフレーム類の初期化
	button = new Button();
	button.setEventId(EVID_BUTTON);
	// Bottom-aligned images by default; setAlign replaces them for the top.
	button.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF_01)), 0, 1);
	add(button);
	
	mover = new Mover();
	mover.init();
	mover.setEasing(-1);
	
	// The height is 232, which is VIEW_HEIGHT 200 plus BUTTON_HEIGHT 32.
	super.setPos(0, 0, 320, 232);
	
	currentYaku	= 0;
	currentTane	= 0;
	currentKasu	= 0;
	currentTan	= 0;
	currentScore= 0;
	
	// Starts in the closed resting state.
	joinPc(PC_CLOSE);
}

//--------------------------------------------------------
// 解放
//--------------------------------------------------------
protected void onClose()
{
	super.onClose();
	
	if (mover != null)
	{
		mover.release();
		mover = null;
	}
	if (button != null)
	{
		button = null;
	}
	if (mDf != null)
	{
		mDf.release();
		mDf = null;
	}
}

//--------------------------------------------------------
// データの保存
//--------------------------------------------------------
public boolean serialize( DataOutputStreamEx ds )
{
	boolean flag = false;
	if (super.serialize(ds))
	{
		try
		{
			// The write order must match the read order in deserialize.
			ds.writeInt(align);
			ds.writeInt(currentYaku);
			ds.writeInt(currentTane);
			ds.writeInt(currentKasu);
			ds.writeInt(currentTan);
			ds.writeInt(currentReach);
			flag = true;
		}
		catch (IOException e)
		{
			Log.e("例外発生: KoikoiTorifuda.java serialize");
		}
	}
	return flag;
}

//--------------------------------------------------------
// データの復元
//--------------------------------------------------------
public boolean deserialize( DataInputStreamEx ds, KoikoiCard cardInstance[] )
{
	boolean flag = false;
	if (super.deserialize(ds, cardInstance))
	{
		try
		{
			align			= ds.readInt();
			// A restored panel counts as closed, whatever it showed when saved.
			bOpen			= false;
			currentYaku		= ds.readInt();
			currentTane		= ds.readInt();
			currentKasu		= ds.readInt();
			currentTan		= ds.readInt();
			currentReach	= ds.readInt();
			flag = true;
		}
		catch (IOException e)
		{
			 Log.e(e.toString());
		}
	}
	return flag;
}

//--------------------------------------------------------
// 取札の整列位置の設定
// <args: align 整列位置
//--------------------------------------------------------
public void setAlign( int align )
{
	DataCache dc = core.getApp().getDataCache();
	
	this.align	= align;
	bOpen		= false;
	switch (align)
	{
	case ALIGN_TOP:
		{
			// For the top, y = -232 + 32 = -200, so only the bottom 32 px strip shows; the button
			// sits at y 200 inside the panel.
			mover.setY(-this.getHeight() + BUTTON_HEIGHT);
			super.setPos(getX(), mover.getY(), getWidth(), getHeight());
			// ボタンを配置する
			button.setImage(dc.getSlice(mDf.getId(DF_IMG_IF_01)), 6, 7);
			button.setPos(0,  getHeight() - BUTTON_HEIGHT, 320, BUTTON_HEIGHT, 17);
		}
		break;
	case ALIGN_BOTTOM:
		{
			// For the bottom, the top edge sits BUTTON_HEIGHT above the parent's bottom, and the
			// button fills the strip at the panel's top.
			mover.setY( parent.getHeight() - BUTTON_HEIGHT);
			super.setPos(getX(), mover.getY(), getWidth(), getHeight());
			// ボタンを配置する
			button.setImage(dc.getSlice(mDf.getId(DF_IMG_IF_01)), 0, 1);
			button.setPos(0,  0, 320, BUTTON_HEIGHT, 17);
		}
		break;
	}
}

//--------------------------------------------------------
// 役を判定し、新たに成立した役のビットを返す
//--------------------------------------------------------
public int calcYaku( KoikoiCardHolder exclude )
{
	// Old values are kept so the return value can report only what changed in this call.
	final int yakuOld = currentYaku;
	final int taneOld = currentTane;
	final int kasuOld = currentKasu;
	final int tanOld  = currentTan;
	int result = 0;
	
	// The score is rebuilt from scratch, so it always matches the current set of yaku.
	this.currentScore = 0;
	for (int i = 0; i < KoikoiManager.YAKU_MAX; i++)
	{
		// A positive result is points earned, -1 marks reach, and any other value means neither;
		// the reach case sets only the reach bit.
		result = manager.checkYaku(i, this, exclude);
		
		if (result > 0)
		{
			// 役が成立しちゃったよ！
			this.currentScore += result;
			currentYaku = Util.bitOn(currentYaku, i);
			
			// For the three count-based yaku the points are stored so that growth can be spotted
			// below.
			if (i == KoikoiManager.YAKU_TANE)	currentTane = result; // 種
			else if (i == KoikoiManager.YAKU_KASU)	currentKasu = result; // 滓
			else if (i == KoikoiManager.YAKU_TAN)		currentTan  = result; // 短冊
		}
		else if (result == -1)
		{
			// 詰んでいる役を見つけました
			currentReach = Util.bitOn(currentReach, i);
		}
		else
		{
			// Clears both made and reach, so a lost yaku also stops showing a badge.
			currentYaku  = Util.bitOff(currentYaku, i);
			currentReach = Util.bitOff(currentReach, i);
		}
	}
	
	int yakuNow = 0;
	// Keeps only bits made now and not before; for example, old 0b0100 and now 0b0110 give 0b0010.
	yakuNow = (currentYaku & ~yakuOld);
	// A count-based yaku that was already made is reported again when its points rise, for example
	// tane going from 1 to 2.
	if (currentTane > taneOld) yakuNow = Util.bitOn(yakuNow, KoikoiManager.YAKU_TANE);
	if (currentKasu > kasuOld) yakuNow = Util.bitOn(yakuNow, KoikoiManager.YAKU_KASU);
	if (currentTan  > tanOld)  yakuNow = Util.bitOn(yakuNow, KoikoiManager.YAKU_TAN);
	
	for (int i = 0; i < KoikoiManager.YAKU_MAX; i++)
	{
		if (Util.isBitOn(yakuNow, i))
		{
			Log.d(String.format("[KoikoiTorifuda:calcYaku] 役が揃いました %d", i));
		}
	}
	return yakuNow;
}

//--------------------------------------------------------
// リセット
//--------------------------------------------------------
public void reset()
{
	super.reset();
	this.currentYaku	= 0;
	this.currentReach	= 0;
	this.currentTane	= 0;
	this.currentKasu	= 0;
	this.currentTan		= 0;
	this.currentScore	= 0;
}

//-----------------------------------------------
// 処理
//-----------------------------------------------
protected void onProc( int pc )
{
	DataCache dc = core.getApp().getDataCache();
	
	switch (pc)
	{
	case PC_MOVE:
		// The state flips only after update reports false; until then the panel only follows the
		// mover.
		if (mover.update() == false)
		{
			// bOpen still holds the state before the move, so true means the panel has just
			// closed.
			if (bOpen)
			{
				gotoPc(PC_CLOSE);
				switch (align)
				{
				case ALIGN_TOP:		button.setImage(dc.getSlice(mDf.getId(DF_IMG_IF_01)), 6, 7); break;
				case ALIGN_BOTTOM:	button.setImage(dc.getSlice(mDf.getId(DF_IMG_IF_01)), 0, 1); break;
				}
			}
			else
			{
				gotoPc(PC_OPEN);
				switch (align)
				{
				case ALIGN_TOP:		button.setImage(dc.getSlice(mDf.getId(DF_IMG_IF_01)), 4, 5); break;
				case ALIGN_BOTTOM:	button.setImage(dc.getSlice(mDf.getId(DF_IMG_IF_01)), 2, 3); break;
				}
			}
			bOpen = !bOpen;
			// The button was disabled in onEvent, which blocks a second move from starting
			// mid-slide.
			button.enable(true);
		}
		
		// Runs on every PC_MOVE frame, including the last one, so the panel lands exactly on the
		// mover's target.
		super.setPos(mover.getX(), mover.getY(), getWidth(), getHeight());
		break;
	}
}

//-----------------------------------------------
// イベント処理
//-----------------------------------------------
protected boolean onEvent( int eventId, int wParam, int lParam )
{
	boolean flag = false;
	switch (eventId)
	{
	case EVID_BUTTON:
		{
			// ボタンモードに応じて移動量を変える
			int y = mover.getY();
			switch (align)
			{
			// A top panel opens by moving down 200 px, and a bottom panel opens by moving up; for
			// example, with a parent 480 px high, a bottom panel goes from y 448 to 248.
			case ALIGN_TOP:		if (bOpen) y -= VIEW_HEIGHT; else y += VIEW_HEIGHT; break;
			case ALIGN_BOTTOM:	if (bOpen) y += VIEW_HEIGHT; else y -= VIEW_HEIGHT; break;
			}
			mover.moveLinear(mover.getX(), y, 12);
			// The button stays disabled until onProc sees the move end.
			button.enable(false);
			gotoPc(PC_MOVE);
			flag = true;
		}
		break;
	}
	return flag;
}

//-----------------------------------------------
// 自己座標内でのタップ
//-----------------------------------------------
protected boolean onTap( int x, int y )
{
	// Any tap inside the panel counts as a button press, and the tap is always consumed.
	button.performTap();
	return true;
}

//-----------------------------------------------
// 描画
//-----------------------------------------------
protected void onDraw( Graphics g, int pc, int ox, int oy )
{
	DataCache dc = core.getApp().getDataCache();
	
	// 下地前景を描画する
	if (align == ALIGN_BOTTOM)
		oy += BUTTON_HEIGHT;
	
	// For the bottom alignment the button strip is on top, so the background and cards start below
	// it.
	dc.getSlice(mDf.getId(DF_IMG_IF_01)).drawAnime(g, 8, ox, oy, core.gCounter, false);
	
	// 取札を描画する
	int xpos = 0;
	int ypos = 0;
	int hikariAdd = 0;
	int taneAdd   = 0;
	int tanzakuAdd = 0;
	int kasuAdd = 0;
	for (int i=0; i < cards.length; i++)
	{
		if (cards[i] == null)
			continue;
		
		// Each type has its own row, at y 0, 47, 94 and 141, and each further card of a type
		// shifts 30 px right; kasu cards overlap at 10 px. For example, the third tane card is
		// drawn at x 60 + 2, y 47 + 2.
		switch (cards[i].getScore())
		{
		case KoikoiCard.CARD_SCORE_TYPE_HIKARI: // 光
			hikariAdd++;
			xpos = (hikariAdd - 1) * (CARD_BASE_WIDTH);
			ypos = 0;
			break;
		case KoikoiCard.CARD_SCORE_TYPE_TANE: // 種
			taneAdd++;
			xpos = (taneAdd - 1) * (CARD_BASE_WIDTH);
			ypos = 47;
			break;
		case KoikoiCard.CARD_SCORE_TYPE_TANZAKU: // 短冊
			tanzakuAdd++;
			xpos =(tanzakuAdd - 1) * (CARD_BASE_WIDTH);
			ypos = 94;
			break;
		case KoikoiCard.CARD_SCORE_TYPE_KASU: // 滓
			kasuAdd++;
			xpos = (kasuAdd - 1) * 10;
			ypos = 141;
			break;
		}
		manager.drawCard(g, ox + xpos + 2, oy + ypos + 2, KoikoiManager.CARD_SIZE_SMALL, cards[i]);
	}
	
	// 現在の得点を表示
	Slice se00 = dc.getSlice(mDf.getId(DF_IMG_IF_00));
	// The score number is drawn at x 230 and its label at x 260.
	core.getApp().drawImageNum(g, se00, 7, currentScore, ox + 230, oy + 10, 2, 12, false);
	se00.drawAnime(g, 8, ox + 260, oy + 10, core.gCounter, false);
	
	// Only the bottom panel shows the round number, drawn as getKyoku() + 1 so the first round
	// reads 1.
	if (align == ALIGN_BOTTOM)
	{
		core.getApp().drawImageNum(g, se00, 7, manager.getKyoku() + 1, ox + 270, oy + 10, 2, 12, false);
		se00.drawAnime(g, 9, ox + 300, oy + 10, core.gCounter, false);
	}
}

//--------------------------------------------------------
// オーバーレイ描画
//--------------------------------------------------------
protected void onDrawOverlay( Graphics g, int pc, int ox, int oy )
{
	DataCache dc = core.getApp().getDataCache();
	
	if (align == ALIGN_TOP)
		oy = oy + VIEW_HEIGHT;
	
	// Adding 200 for the top alignment puts the badges on the strip, which is at the panel's
	// bottom there and at its top for the bottom alignment.
	oy += 4;
	
	// 成立している役と詰んでいる役を表示する
	for (int i = 0; i < KoikoiManager.YAKU_MAX; i++)
	{
		// -1 means no badge. A made yaku takes precedence over reach, and reach badges show only
		// while yaku hints are on.
		int ani = -1;
		if (Util.isBitOn(currentYaku, i))
		{
			ani = 9;
		}
		else if (Util.isBitOn(currentReach, i) && manager.isYakuHint())
		{
			// 詰んでいる（アニメーション）
			ani = 10;
		}
		
		if (ani != -1)
		{
			// The frame argument is i, so each yaku shows its own frame of the animation.
			dc.getSlice(mDf.getId(DF_IMG_IF_01)).drawAnime(g, ani, ox, oy, i, false);
			
			switch (i)
			{
			// The cursor moves only after a badge is drawn, so badges pack left with no gaps: 32
			// px for yaku 0–8 and 24 px for yaku 9–11.
			case 0: case 1: case 2: case 3: case 4:	ox += 32; break;
			case 5: case 6:							ox += 32; break;
			case 7: case 8:							ox += 32; break;
			case 9: case 10: case 11:				ox += 24; break;
			}
		}
	}
}

//--------------------------------------------------------
// コンストラクタ
//--------------------------------------------------------
public KoikoiTorifuda() 
{
	// Only defaults are set here; the button, the mover and the images are created in onOpen.
	mDf					= null;
	button				= null;
	mover				= null;
	bOpen				= false;
	currentYaku			= 0;
	currentReach		= 0;
	currentTane			= 0;
	currentKasu			= 0;
	currentTan			= 0;
}
	
}
