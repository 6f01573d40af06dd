/*
 * Holds one card's month, score, kind bit flags and in-month index, plus open and visible flags
 * and a Mover that carries its on-screen position. init creates the Mover, so it must run before
 * serialize, deserialize or getMover, and release drops it again. swapElement exchanges only
 * month, score, kind and idx between two cards, leaving each card's Mover and flags in place.
 * serialize and deserialize write and read the fields in one fixed order.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataInputStreamEx;
import com.pelreren.app.tools.DataOutputStreamEx;
import com.pelreren.app.tools.Mover;
import com.pelreren.fw.Core;
import com.pelreren.fw.Log;

import java.io.IOException;

public class KoikoiCard {
	public static final int CARD_KIND_NONE = 0x00;
	public static final int CARD_KIND_HIKARI = 0x01;
	public static final int CARD_KIND_AME = 0x02;
	public static final int CARD_KIND_AKATAN = 0x04;
	public static final int CARD_KIND_AOTAN = 0x08;
	public static final int CARD_KIND_INOSIKATYOU = 0x10;
	public static final int CARD_KIND_HANAMI = 0x20;
	public static final int CARD_KIND_TUKIMI = 0x40;
	/**
	 * 0xE0 sets the 0x20 and 0x40 bits of HANAMI and TUKIMI plus 0x80, so a bitwise test against
	 * HANAMI or TUKIMI also matches a card whose kind is SAKAZUKI.
	 */
	public static final int CARD_KIND_SAKAZUKI = 0xE0;
	public static final int CARD_SCORE_TYPE_TANZAKU = 5;
	public static final int CARD_SCORE_TYPE_TANE = 10;
	public static final int CARD_SCORE_TYPE_HIKARI = 20;
	public static final int CARD_SCORE_TYPE_KASU = 1;

	private Core core = null;
	private Mover mover = null;
	
	private int month = 0; //月
	private int score = 0; //得点
	private int kind = 0; //種類(CARD_KIND_* のビットフラグ)
	private boolean bOpen = true; //開閉状態
	private boolean bVisible = false; //表示状態
	private int idx = 0; //月内のインデックス
	
	/**
	 * コンストラクタ
	 */
	public KoikoiCard(){

	}
	/**
	 * 初期化処理
	 */
	public void init(int month, int score, int kind, int idx){
		this.month = month;
		this.score = score;
		this.kind = kind;
		this.idx = idx;
		// The Mover exists only from here on, so getMover returns null and serialize or
		// deserialize throw a NullPointerException until init has run, or after release.
		mover = new Mover();
		mover.init();
	}

	/**
	 * 解放処理
	 */
	public void release(){
		if (mover != null) {
			mover.release();
			mover = null;
		}
	}
	
	/**
	 * 要素交換
	 */
	public void swapElement(KoikoiCard o){
		// The other card's values are copied out first because they are overwritten before this
		// card takes them; Mover, bOpen and bVisible are not exchanged, so each card keeps its
		// position and face state.
		int tmonth = o.getMonth();
		int tscore = o.getScore();
		int tkind = o.getKind();
		int tidx = o.getIdx();
		
		o.month = this.month;
		o.score = this.score;
		o.kind = this.kind;
		o.idx = this.idx;

		this.month = tmonth;
		this.score = tscore;
		this.kind = tkind;
		this.idx = tidx;
	}
	/**
	 * カードをシリアライズします
	 * @return
	 */
	public boolean serialize(DataOutputStreamEx ds){
		try {
			// Record layout is month, score, kind, open byte, visible byte, idx, x, y; deserialize
			// must read exactly this order.
			ds.writeInt(this.month);
			ds.writeInt(this.score);
			ds.writeInt(this.kind);
			ds.writeByte(bOpen ? 1 : 0);
			ds.writeByte(bVisible ? 1 : 0);
			ds.writeInt(this.idx);
			ds.writeInt(mover.getX());
			ds.writeInt(mover.getY());
		} catch (IOException e) {
			Log.e("例外発生: KoikoiCard.java deserialize");
			return false;
		}
		return true;
	}
	/**
	 * カードをデシリアライズします
	 * @return
	 */
	public boolean deserialize(DataInputStreamEx ds){
		try {
			this.month = ds.readInt();
			this.score = ds.readInt();
			this.kind = ds.readInt();
			// Any byte other than 1 is read as false.
			bOpen = ds.readByte() == 1;
			bVisible = ds.readByte() == 1;
			this.idx = ds.readInt();
			// Position goes into the existing Mover, so init must have been called on this card
			// first.
			mover.setX(ds.readInt());
			mover.setY(ds.readInt());
			} catch (IOException e) {
			Log.e("例外発生: KoikoiBa.java deserialize");
			return false;
		}
		return true;
	}

	public int getMonth() {
		return month;
	}

	public int getKind() {
		return kind;
	}

	public int getScore() {
		return score;
	}

	public int getIdx() {
		return idx;
	}

	public Mover getMover() {
		return mover;
	}

	/**
	 * 開閉状態を取得します
	 * @return
	 */
	public boolean isOpen() {
		return bOpen;
	}

	/**
	 * デフォルト状態へ戻す
	 */
	public void open() {
		this.bOpen = true;
	}
	/**
	 * 裏返す
	 */
	public void close() {
		this.bOpen = false;
	}
	/**
	 * 表示状態へ
	 */
	public void visible() {
		this.bVisible = true;
		
	}
	/**
	 * 非表示状態へ
	 */
	public void hidden() {
		this.bVisible = false;
		
	}
	/**
	 * 表示状態を取得します
	 * @return
	 */
	public boolean isVisible() {
		return bVisible;
	}
	
}
