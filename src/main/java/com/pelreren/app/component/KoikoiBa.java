/*
 * Holds the cards laid out on the field in fixed slots and lets the player pick one card of a
 * highlighted month. bEmpty marks which slots are free: addCard fills the first slot that is both
 * free and null, and sort rebuilds the marks from the cards array. selectable(true, month) enables
 * picking; onTap or performSelect then stores selectedIdx and sends EVENT_SELECTED. serialize and
 * deserialize append the selection state and slot marks after the holder's own data, in the same
 * order. onOpen must run first because it sizes bEmpty to the cards array.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataInputStreamEx;
import com.pelreren.app.tools.DataOutputStreamEx;
import com.pelreren.app.tools.Mover;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

import java.io.IOException;

public class KoikoiBa extends KoikoiCardHolder{
	// イベント一覧
	public static final int EVENT_SELECTED = 80;

	/**
	 * One flag per card slot; true means the slot may receive a card.
	 */
	private boolean[] bEmpty;
	private boolean isSelectable = false;
	private int selectedIdx = -1;
	private int highlightMonth = -1;

	/**
	 * (オーバーライド)オープン処理
	 */
	protected void onOpen(){
		super.onOpen();
		bEmpty = new boolean[cards.length];
		for(int i = 0; i < bEmpty.length; i++){
			bEmpty[i] = true;
		}
	}

	/**
	 * (オーバーライド)クローズ処理
	 */
	protected void onClose(){
		super.onClose();
	}

	/**
	 * (オーバーライド)プロセス処理
	 * @param pc プロセス
	 */
	protected void onProc(int pc){
	}

	/**
	 * (オーバーライド)イベントの入力処理
	 * @param eventId イベント
	 * @param wParam 第1引数
	 * @param lParam 第2引数
	 * @return 受け取れば true を返す
	 */
	protected boolean onEvent(int eventId, int wParam, int lParam){
		return false;
	}

	/**
	 * (オーバーライド)バイナリ化処理
	 * @param ds DataOutputStream
	 * @return 成功なら true を返す
	 */
	public boolean serialize(DataOutputStreamEx ds){
		// The parent's data comes first, so a failure there stops before any field of this class
		// is written.
		if(super.serialize(ds) == false){
			return false;
		}
		try{
			ds.writeInt(selectedIdx);
			ds.writeByte((isSelectable)? 1: 0);
			ds.writeInt(highlightMonth);
			// One byte is written per slot, so the reader must have a bEmpty of the same length.
			for(int i = 0; i < bEmpty.length; i++){
				ds.writeByte((bEmpty[i])? 1: 0);
			}
		}catch(IOException e){
			Log.e("例外発生: KoikoiBa.java serialize");
			return false;
		}
		return true;
	}
	
	/**
	 * (オーバーライド)バイナリ復元処理
	 * @param ds DataInputStream
	 * @param cardInstance カードのインスタンス
	 * @return 成功なら true を返す
	 */
	public boolean deserialize(DataInputStreamEx ds, KoikoiCard[] cardInstance){
		if(super.deserialize(ds, cardInstance) == false){
			return false;
		}
		try{
			selectedIdx = ds.readInt();
			isSelectable = (ds.readByte() == 1);
			highlightMonth = ds.readInt();
			// Reads back in the order serialize wrote: int, byte, int, then the slot bytes.
			for(int i = 0; i < bEmpty.length; i++){
				bEmpty[i] = (ds.readByte() == 1);
			}
		}catch(IOException e){
			Log.e("例外発生: KoikoiBa.java deserialize");
			return false;
		}
		return true;
	}

	/**
	 * 選択処理
	 * @param idx インデックス
	 */
	public void performSelect(int idx){
		// Ignored unless selection is enabled; idx is stored as given.
		if(isSelectable){
			selectedIdx = idx;
			sendEvent(EVENT_SELECTED);
		}
	}

	/**
	 * カード追加処理
	 * @param card カード
	 */
	public void addCard(KoikoiCard card){
		for(int i = 0; i < cards.length; i++){
			// A slot freed in cards but still marked not-empty is skipped until sort runs.
			if(bEmpty[i] && cards[i] == null){
				cards[i] = card;
				cardNum++;

				Mover mv = card.getMover();
				// The card's absolute position becomes relative to this holder, e.g. a card at
				// (300, 200) on a holder at (100, 150) becomes (200, 50).
				mv.setPos(mv.getX() - getX(), mv.getY() - getY());

				bEmpty[i] = false;
				break;
			}
		}
	}

	/**
	 * ソート処理
	 */
	public void sort(){
		for(int i = 0; i < cards.length; i++){
			// Marks every null slot free again after cards were removed.
			bEmpty[i] = (cards[i] == null);
		}
	}

	/**
	 * 空いているインデックス取得処理
	 * @return インデックス
	 */
	public int getEmptyIdx(){
		// Returns the first free slot, or -1 when every slot is taken.
		for(int i = 0; i < cards.length; i++){
			if(bEmpty[i]){
				return i;
			}
		}
		return -1;
	}

	/**
	 * (オーバーライド)タッチされた時の処理
	 * @param x 座標x
	 * @param y 座標y
	 * @return 受け取れば true を返す
	 */
	protected boolean onTap(int x, int y){
		if(isSelectable){
			int n = 0;
			for(int i = 0; i < cards.length; i++){
				if(cards[i] != null && cards[i].getMonth() == highlightMonth){
					n++;
				}
			}

			// With no card of the highlighted month, any tap reports a selection of -1.
			if(n == 0){
				selectedIdx = -1;
				sendEvent(EVENT_SELECTED);
				return true;
			}

			for(int i = 0; i < cards.length; i++){
				if(cards[i] != null){
					Mover mv = cards[i].getMover();
					// Hit test against each card's large-size rectangle at its mover position; the
					// first hit decides.
					if(mv.getX() <= x && x <= (mv.getX()+KoikoiManager.CARD_LARGE_WIDTH) && mv.getY() <= y && y <= (mv.getY()+KoikoiManager.CARD_LARGE_HEIGHT)){
						// カードに触った
						if(cards[i].getMonth() == highlightMonth){
							selectedIdx = i;
							sendEvent(EVENT_SELECTED);
						}
						// A tap on a card of another month is consumed without selecting.
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * (オーバーライド)描画処理
	 * @param g 描画イメージ
	 * @param pc プロセス
	 * @param ox 描画基準点x
	 * @param oy 描画基準点y
	 */
	protected void onDraw(Graphics g, int pc, int ox, int oy){
		boolean highlight = true;
		// Darkening applies only while selectable, with a month set and the manager's hint option
		// on.
		if(isSelectable && highlightMonth != -1 && manager.isTefudaHint()){
			highlight = true;
		}else{
			highlight = false;
		}
		
		for(int i = 0; i < cards.length; i++){
			KoikoiCard card = cards[i];
			if(card != null){
				int xpos = ox + card.getMover().getX();
				int ypos = oy + card.getMover().getY();
				manager.drawCard(g, xpos, ypos, KoikoiManager.CARD_SIZE_LARGE, card);
				if(highlight){
					// Cards outside the highlighted month get a black overlay at alpha 96.
					if(card.getMonth() != highlightMonth){
						g.setColor(0x000000);
						g.setAlpha(96);
						g.fillRect(xpos, ypos, KoikoiManager.CARD_LARGE_WIDTH, KoikoiManager.CARD_LARGE_HEIGHT);
						g.setAlpha(255);
					}
				}
			}
		}
	}

	/**
	 * (オーバーライド)リセット処理
	 */
	public void reset(){
		super.reset();
		selectedIdx = -1;
		isSelectable = false;
		// Every slot becomes free, so addCard starts filling from slot 0 again.
		for(int i = 0; i < bEmpty.length; i++){
			bEmpty[i] = true;
		}
	}

	/**
	 * 選択可能設定処理
	 * @param b 設定値
	 * @param month ハイライトする月
	 */
	public void selectable(boolean b, int month){
		selectedIdx = -1;
		isSelectable = b;
		// Disabling also clears the highlight month to -1.
		if(isSelectable){
			highlightMonth = month;
		}else{
			highlightMonth = -1;
		}
	}

	/**
	 * 選択されたインデックス取得処理
	 * @return 選択されたインデックス
	 */
	public int getSelectedIdx(){
		return selectedIdx;
	}
}
