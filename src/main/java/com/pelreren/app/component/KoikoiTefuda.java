/*
 * Holds one player's hand and lets them pick a single card by tapping it. onOpen loads the
 * interface slice, and onProc advances every card's mover each frame so that moves started by a
 * tap are animated. Taps and performSelect do nothing until selectable(true) is called, and that
 * call also clears any earlier pick. A tap shifts the chosen card, returns the previous one,
 * stores its index and sends EVENT_CHANGE_SELECTED so the owner can read getSelectedIdx. When
 * hints are on, onDraw adds a glow to cards whose month matches a card on the field.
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

import java.io.IOException;

//-----
// 手札
//-----
public class KoikoiTefuda extends KoikoiCardHolder
{
	// 定数
	public final int DF_IMG_START			= 0;
	/**
	 * Slot 0 of mDf holds the interface slice, and DF_MAX_NUM is the slot count given to mDf.init.
	 */
	public final int DF_IMG_IF_00			= DF_IMG_START + 0;
	public final int DF_MAX_NUM				= DF_IMG_START + 1;
	
	/**
	 * Sent after every change of selection, whether it comes from a tap or from performSelect.
	 */
	public static final int EVENT_CHANGE_SELECTED	= 0x0040;
	
	private final int	CARD_BASE_WIDTH				= 30;
	
	// 変数
	private DataFrame	mDf;
	/**
	 * Gates both onTap and performSelect, so while it is false the selection cannot change.
	 */
	private boolean		isSelectable;
	/**
	 * -1 means no card is chosen; otherwise it is an index into cards.
	 */
	private int			selectedIdx;
	/**
	 * Only written by serialize and read back by deserialize here.
	 */
	private boolean		isOpen;
	
//--------------------------------------------------------
// 初期化
//--------------------------------------------------------
protected void onOpen()
{
	super.onOpen();
	
	// 画像の読み込み
	mDf = new DataFrame(core, core.getApp().getDataCache());
	// init sizes the slots, so it has to run before loadData.
	mDf.init(DF_MAX_NUM);
	// The pack file is chosen first so that loadData finds "game_00" inside it.
	core.usePackFile("game.dcz");
	mDf.loadData(DF_IMG_IF_00, DataCache.TYPE_SLICE, "game_00");
	
	this.isSelectable	= false;
	this.selectedIdx	= -1;
}

//--------------------------------------------------------
// 解放
//--------------------------------------------------------
protected void onClose()
{
	super.onClose();
	
	// The null check lets onClose run safely after a failed or repeated open.
	if (mDf != null)
	{
		mDf.release();
		mDf = null;
	}
}

//--------------------------------------------------------
// 処理
//--------------------------------------------------------
protected void onProc( int pc )
{
	for (int i=0; i < cards.length; i++)
	{
		if (cards[i] == null)
			continue;
		
		// Only this per-frame update makes the moveLinear calls in onTap progress.
		cards[i].getMover().update();
	}
}

//--------------------------------------------------------
// データの保存
//--------------------------------------------------------
public boolean serialize( DataOutputStreamEx ds )
{
	boolean flag = false;
	// The base holder's data is written first, and this class's fields are added only if that
	// succeeded; the field order must match deserialize.
	if (super.serialize(ds))
	{
		try
		{
			ds.writeInt(selectedIdx);
			// Booleans are stored as one byte each, 1 for true and 0 for false.
			ds.writeByte((isSelectable)? 1: 0);
			ds.writeByte((isOpen)? 1: 0);
			flag = true;
		}
		catch (IOException e)
		{
			Log.e("例外発生: KoikoiTefuda.java serialize");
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
			selectedIdx		= ds.readInt();
			// Any byte other than 1 is read as false.
			isSelectable	= (ds.readByte() == 1)? true: false;
			isOpen			= (ds.readByte() == 1)? true: false;
			flag = true;
		}
		catch (IOException e)
		{
			 Log.e("例外発生: KoikoiTefuda.java deserialize");
		}
	}
	return flag;
}

//--------------------------------------------------------
// 選択する
//--------------------------------------------------------
public void performSelect( int idx )
{
	// The index is stored as given, with no range check and no card movement.
	if (isSelectable)
	{
		selectedIdx = idx;
		sendEvent(EVENT_CHANGE_SELECTED);
	}
}

//--------------------------------------------------------
// カードの状態を設定
// <args: bOpen カードを開けるか
//--------------------------------------------------------
private void setCardOpenState( boolean bOpen )
{
	for (int i=0; i < cards.length; i++)
	{
		if (cards[i] != null)
		{
			if (bOpen)
			{
				cards[i].open();
			}
			else
			{
				cards[i].close();
			}
		}
	}
}

//--------------------------------------------------------
// 手札を選択させるか
// <args: b
//--------------------------------------------------------
public void selectable( boolean b )
{
	// Clearing selectedIdx means both enabling and disabling selection start with no card chosen.
	isSelectable = b;
	selectedIdx = -1;
}

//--------------------------------------------------------
// 選択されたカードのインデックスを取得
// <ret: selectedIdx カードのインデックス
//--------------------------------------------------------
public int getSelectedIdx()
{
	return selectedIdx;
}

//--------------------------------------------------------
// カードを開ける
//--------------------------------------------------------
public void setCardOpen()
{
	setCardOpenState(true);
}

//--------------------------------------------------------
// カードを伏せる
//--------------------------------------------------------
public void setCardClose()
{
	setCardOpenState(false);
}

//--------------------------------------------------------
// 自己座標内でのタップ
//--------------------------------------------------------
protected boolean onTap( int x, int y )
{
	if (isSelectable)
	{
		// タップした位置からカードのインデックスを計算
		for (int i=0; i < cards.length; i++)
		{
			if (cards[i] == null)
				continue;
			
			Mover mv = cards[i].getMover();
			// The hit box is the card's large size measured from its mover's top-left corner, with
			// edges included; on overlap the earliest card in the array wins.
			if (mv.getX() <= x &&
				x <= mv.getX() + KoikoiManager.CARD_LARGE_WIDTH &&
				mv.getY() <= y &&
				y <= mv.getY() + KoikoiManager.CARD_LARGE_HEIGHT)
			{
				final int OFS_UP_Y   = -15;
				final int OFS_DOWN_Y = 15;
				
				int ofsY = 0;
				int base = 0; // カードの移動させる位置の基準点になる値
				
				// A hand in the upper half of the screen pushes the picked card 15 px down, and a
				// lower hand pushes it 15 px up with a rest height of 20; for example, a lower
				// card at y 20 moves to 5.
				if (getY() < 240)
				{
					ofsY = OFS_UP_Y;
				}
				else
				{
					ofsY = OFS_DOWN_Y;
					base = 20;
				}
				
				// Tapping the already chosen card sends it back to its rest height and clears the
				// selection.
				if (i == selectedIdx)
				{
					// 2回続けて選択すると選択解除
					mv = cards[selectedIdx].getMover();
					mv.moveLinear(mv.getX(), base, 10);
					
					selectedIdx = -1;
				}
				else
				{
					// カードの選択処理
					mv = cards[i].getMover(); 
					// Subtracting ofsY turns -15 into a downward move and 15 into an upward one,
					// over 10 steps.
					mv.moveLinear(mv.getX(), mv.getY() - ofsY, 10);
					
					// The earlier pick goes back to rest height, so at most one card stays
					// shifted.
					if (selectedIdx != -1)
					{
						// 現在選択中のカードを戻す
						mv = cards[selectedIdx].getMover();
						mv.moveLinear(mv.getX(), base, 10);
					}
					
					selectedIdx = i;
					// The sound plays only on a new pick, not when a pick is cleared.
					core.playSe(5);
				}
				// The event is sent for both picking and clearing, and returning true consumes the
				// tap.
				sendEvent(EVENT_CHANGE_SELECTED);
				return true;
			}
		}
	}
	// Reached when selection is off or the tap hit no card, so other components can handle it.
	return false;
}

//-----------------------------------------------
// イベント処理
//-----------------------------------------------
protected boolean onEvent( int eventId, int wParam, int lParam )
{
	return false;
}

//-----------------------------------------------
// 描画
//-----------------------------------------------
protected void onDraw( Graphics g, int pc, int ox, int oy )
{
	DataCache dc	= core.getApp().getDataCache();
	// The slice is fetched once per frame, not once per card.
	Slice se00		= dc.getSlice(mDf.getId(DF_IMG_IF_00));
	
	for (int i=0; i < cards.length; i++)
	{
		KoikoiCard card = cards[i];
		
		if (card != null)
		{
			// Mover coordinates are relative to this component, so the draw offset is added.
			int xpos = ox + card.getMover().getX();
			int ypos = oy + card.getMover().getY();
			
			manager.drawCard(g, xpos, ypos, KoikoiManager.CARD_SIZE_LARGE, cards[i]);
			
			// 選択可能な場合はボヤ～ッとした発光エフェクト
			if (isSelectable && manager.isTefudaHint())
			{
				// 場に同じ月のカードがあるか
				KoikoiBa ba = manager.getBa();
				
				// A scan of the field cards stops at the first card with the same month; empty
				// slots are skipped.
				boolean bOk = false;
				for (int j=0; j < ba.getCards().length; j++)
				{
					if (ba.getCards()[j] != null)
					{
						if (card.getMonth() == ba.getCards()[j].getMonth())
						{
							bOk = true;
							break;
						}
					}
				}
				
				if (bOk == true)
				{
					// The glow is drawn 30 px right of and 2 px below the card's corner (40 - 10 =
					// 30).
					se00.drawAnime(g, 13, xpos + 40 - 10, ypos + 2, core.gCounter, false);
				}
			}
		}
	}
}

//--------------------------------------------------------
// リセット
//--------------------------------------------------------
public void reset()
{
	super.reset();
	// After the base reset, selection is cleared and switched off, just as in onOpen.
	this.selectedIdx	= -1;
	this.isSelectable	= false;
}

//--------------------------------------------------------
// コンストラクタ
//--------------------------------------------------------
public KoikoiTefuda() 
{
	// Only defaults are set here; images are loaded later, in onOpen.
	mDf					= null;
	isSelectable		= false;
	selectedIdx			= -1;
}
	
}
