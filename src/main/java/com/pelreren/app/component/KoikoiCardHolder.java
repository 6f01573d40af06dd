/*
 * A drawable component that keeps up to 48 card references in fixed slots, with cardNum counting
 * the filled ones. addCard and removeCard change a slot and the count together, and addCard also
 * makes the card's Mover position relative to this holder, which onDraw turns back by adding the
 * draw origin. The count helpers scan every slot and skip empty ones. serialize writes each slot
 * as an index into a shared card array, and deserialize restores the slots from an array laid out
 * the same way.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataInputStreamEx;
import com.pelreren.app.tools.DataOutputStreamEx;
import com.pelreren.app.tools.Mover;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

import java.io.IOException;

public class KoikoiCardHolder extends Component {
	protected KoikoiManager manager;
	protected KoikoiCard[] cards; //カード配列
	protected int cardNum; //現在のカード枚数
	
	/* (非 Javadoc)
	 * @see com.pelreren.fw.Component#onOpen()
	 */
	@Override
	protected void onOpen() {
		// Every other method indexes this array, so onOpen must have run first.
		cards = new KoikoiCard[48];
		
		for (int i=0; i<cards.length; i++){
			cards[i] = null;
		}
	}

	/* (非 Javadoc)
	 * @see com.pelreren.fw.Component#onClose()
	 */
	@Override
	protected void onClose() {
	}

	/* (非 Javadoc)
	 * @see com.pelreren.fw.Component#onDraw(com.pelreren.fw.Graphics, int, int, int)
	 */
	@Override
	protected void onDraw(Graphics g, int pc, int ox, int oy) {
		for (int i=0; i<cards.length; i++){
			KoikoiCard card = cards[i];
			if (card != null) {
				int xpos = ox + card.getMover().getX();
				int ypos = oy + card.getMover().getY();
				manager.drawCard(g, xpos, ypos, KoikoiManager.CARD_SIZE_LARGE, card);
			}
		}	
	}

	/**
	 * シリアライズ
	 * @return
	 */
	public boolean serialize(DataOutputStreamEx ds){
		try {
			ds.writeInt(cardNum);
			for (int i=0; i<cards.length; i++) {
				if (cards[i] != null) {
					// A card is encoded as month*4+idx, e.g. month 2, idx 3 gives 11; the
					// cardInstance array passed to deserialize must use the same ordering.
					ds.writeInt(cards[i].getMonth() * 4 + cards[i].getIdx());
				} else {
					ds.writeInt(-1);
				}
			}
			return true;
		} catch (IOException e) {
			Log.e("例外発生: KoikoiCardHolder.java serialize");
			return false;
		}
	}
	/**
	 * デシリアライズ
	 * @return
	 */
	public boolean deserialize(DataInputStreamEx ds, KoikoiCard[] cardInstance){
		try {
			// cardNum is taken as stored, not recounted from the slots.
			cardNum = ds.readInt();
			for (int i=0; i<cards.length; i++) {
				int idx = ds.readInt();
				// -1 marks an empty slot, as written by serialize.
				if (idx != -1) {
					cards[i] = cardInstance[idx];
				} else {
					cards[i] = null;
				}
			}
			return true;
		} catch (IOException e) {
			Log.e("例外発生: KoikoiCardHolder.java deserialize");
			return false;
		}
	}
	
	/**
	 * カードの追加
	 * @param card
	 */
	public void addCard(KoikoiCard card){
		// Takes the first empty slot; with all 48 full the card is not stored and cardNum is
		// unchanged.
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] == null) {
				cards[i] = card;
				cardNum++;
				Mover mv = card.getMover();
				// Converts the position to holder-relative coordinates, e.g. a card at (150,200)
				// in a holder at (100,180) becomes (50,20).
				mv.setPos(mv.getX() - getX(), mv.getY() - getY());
				break;
			}
		}
	}
	/**
	 * カードの削除
	 * @param card
	 */
	public void removeCard(KoikoiCard card){
		for (int i = 0; i < cards.length; i++) {
			// Matches by reference and clears only the first slot holding this exact object; the
			// card's Mover keeps its holder-relative position.
			if (cards[i] == card) {
				cards[i] = null;
				cardNum--;
				break;
			}
		}
	}
	
	/**
	 * マネージャクラスの設定
	 * @param manager
	 */
	public void setManager(KoikoiManager manager) {
		this.manager = manager;
	}
	/**
	 * カードの枚数を取得
	 * @return
	 */
	public int getCardNum() {
		return cardNum;
	}
	/**
	 * カード配列を取得
	 * @return
	 */
	public KoikoiCard[] getCards() {
		return cards;
	}
	/**
	 * 指定月のカード枚数を数える
	 * @param month
	 * @return
	 */
	public int countCardOfMonth(int month) {
		int c = 0;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] != null) {
				if (cards[i].getMonth() == month) {
					c++;
				}
			}
		}
		return c;
	}

	/**
	 * 指定得点のカード枚数を数える
	 * @param score
	 * @return
	 */
	public int countCardOfScore(int score) {
		int c = 0;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] != null) {
				if (cards[i].getScore() == score) {
					c++;
				}
			}
		}
		return c;
	}

	/**
	 * 指定種類のいずれかを持つカード枚数を数える
	 * @param kind
	 * @return
	 */
	public int countCardOfKind(int kind) {
		int c = 0;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] != null) {
				// Counts a card if it shares any bit with kind, so passing HANAMI|TUKIMI counts
				// cards having either flag.
				if ((cards[i].getKind() & kind) != 0) {
					c++;
				}
			}
		}
		return c;
	}

	
	/**
	 * 状態のリセット
	 */
	public void reset(){
		// Only the references are dropped; the cards and their Movers are not released here.
		for (int i=0; i<cards.length; i++){
			cards[i] = null;
		}
		cardNum = 0;
	}
	
	public void debugPrint() {
		for (int i=0; i < cards.length; i++) {
			if (cards[i] != null) {
				Log.d(String.format("[%d] %2d月 %2d : %2d", i, cards[i].getMonth(), cards[i].getKind(), cards[i].getScore()));
			}
		}
	}
}
