/*
 * Holds the state of one koikoi game, the 48 cards, the draw pile, both players' hands and
 * captured piles, the field, scores, dealer, koi player and round, and draws card images from one
 * sprite sheet. init must run first: it loads the image and builds cards[n] as month n/4, card
 * n%4, and every later step relies on that index. shuffleYama refills and shuffles the pile, and
 * getCardFromYama pops cards from its top end. serialize and deserialize write and read the same
 * fields in one fixed order, with pile cards stored as card indices. checkYaku scores a held set
 * of cards against one yaku.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.DataInputStreamEx;
import com.pelreren.app.tools.DataOutputStreamEx;
import com.pelreren.fw.Core;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.Util;

import java.io.IOException;

/**
 * こいこいゲーム本体に関する情報の保持(シリアライズ対象)と
 * 処理に必要な定義などをまとめる。
 */
public class KoikoiManager {

	/*===== 定数 =====*/

	/* 大きなカードの幅・高さ */
	public static final int CARD_LARGE_WIDTH = 40;
	public static final int CARD_LARGE_HEIGHT = 66;
	// 大きなカードの中の絵の高さ・幅
	private static final int CARD_LARGE_SLICE_WIDTH = 40;
	/**
	 * The large slice is 6 pixels taller than CARD_LARGE_HEIGHT; drawCard moves through the sheet
	 * by the slice sizes, not the card sizes.
	 */
	private static final int CARD_LARGE_SLICE_HEIGHT = 72;


	/* 普通の大きさのカードの幅・高さ */
	public static final int CARD_MEDIUM_WIDTH = 32;
	public static final int CARD_MEDIUM_HEIGHT = 56;
	// 普通の大きなカードの中の絵の高さ・幅
	private static final int CARD_MEDIUM_SLICE_WIDTH = 32;
	private static final int CARD_MEDIUM_SLICE_HEIGHT = 56;

	/* 小さいカードの幅・高さ */
	public static final int CARD_SMALL_WIDTH = 32;
	public static final int CARD_SMALL_HEIGHT = 48;
	// 小さいカードの中の絵の高さ・幅
	private static final int CARD_SMALL_SLICE_WIDTH = 32;
	private static final int CARD_SMALL_SLICE_HEIGHT = 48;


	/* 場の幅・高さ */
	public static final int BA_WIDTH = 48;
	public static final int BA_HEIGHT = 68;

	/* 手札の幅 */
	public static final int TE_WIDTH = 40;

	/* 山の位置 */
	public static final int YAMA_POS_X = 139;
	public static final int YAMA_POS_Y = 188;

	/* カードサイズ */
	public static final int CARD_SIZE_LARGE = 1;
	/**
	 * drawCard handles only these two values; any other size draws nothing.
	 */
	public static final int CARD_SIZE_SMALL = 3;


	/* 場の座標(左上) */
	public static final int[][] BA_CARD_POS = {
			{ 71, 4 }, // 0
			{ 138, 4 }, // 1
			{ 205, 4 }, // 2
			{ 230, 82 }, // 3
			{ 51, 82 }, // 4
			{ 71, 156 }, // 5
			{ 138, 156 }, // 6
			{ 205, 156 }, // 7

			{ 4, 4 }, // 8
			{ 272, 4 }, // 9
			{ 4, 156 }, // 10
			{ 272, 156 }, // 11

			{ 94, 82 }, // 12
			{ 182, 82 }, // 13

			{ 4, 82 }, // 14
			{ 276, 82 }, // 15
	};

	/* 月ごとの各札の点数 */
	public static final int[][] CARD_SCORE_INIT_DATA = {
			{ 20, 5, 1, 1 }, // 松
			{ 10, 5, 1, 1 }, // 梅
			{ 20, 5, 1, 1 }, // 桜
			{ 10, 5, 1, 1 }, // 藤
			{ 10, 5, 1, 1 }, // 菖蒲
			{ 10, 5, 1, 1 }, // 牡丹
			{ 10, 5, 1, 1 }, // 萩
			{ 20, 10, 1, 1 }, // 芒
			{ 10, 5, 1, 1 }, // 菊
			{ 10, 5, 1, 1 }, // 紅葉
			{ 20, 10, 5, 1 }, // 柳
			{ 20, 1, 1, 1 }, // 桐
	};

	/* 月ごとの各札の種類フラグ */
	public final static int[][] CARD_KIND_INIT_DATA = {
			{ 1, 4, 0, 0 }, // 松
			{ 0, 4, 0, 0 }, // 梅
			{ 33, 4, 0, 0 }, // 桜
			{ 0, 0, 0, 0 }, // 藤
			{ 0, 0, 0, 0 }, // 菖蒲
			{ 16, 8, 0, 0 }, // 牡丹
			{ 16, 0, 0, 0 }, // 萩
			{ 65, 0, 0, 0 }, // 芒
			{ 224, 8, 0, 0 }, // 菊
			{ 16, 8, 0, 0 }, // 紅葉
			{ 2, 0, 0, 0 }, // 柳
			{ 1, 0, 0, 0 }, // 桐
	};


	/* 役定義 */
	public final static int YAKU_GOKOU = 0; // 五光
	public final static int YAKU_SIKOU = 1; // 四光
	public final static int YAKU_AMESIKOU = 2; // 雨四光
	public final static int YAKU_SANNKOU = 3; // 三光
	public final static int YAKU_INOSIKATYOU = 4; // 猪鹿蝶
	public final static int YAKU_AKATAN = 5; // 赤短
	public final static int YAKU_AOTAN = 6; // 青短
	public final static int YAKU_HANAMI = 7; // 花見で一杯
	public final static int YAKU_TUKIMI = 8; // 月見で一杯
	public final static int YAKU_TANE = 9; // タネ
	public final static int YAKU_TAN = 10; // タン
	public final static int YAKU_KASU = 11; // カス
	/**
	 * One past the last yaku id, equal to the length of YAKU_SCORE.
	 */
	public final static int YAKU_MAX = 12;

	/**
	 * Indexed by the YAKU_* ids, so entry 5 (YAKU_AKATAN) is 6; checkYaku returns these entries as
	 * the base points of a completed yaku.
	 */
	public final int[] YAKU_SCORE = { 15, 10, 8, 6, 5, 6, 6, 3, 3, 1, 1, 1, };



	/*===== 主要なクラスへの参照 =====*/
	private Core core;
	private DataFrame mDf;

	/*===== 手札・場・山札の管理 =====*/
	private KoikoiCard[] cards;
	private KoikoiTefuda[] tefuda;
	private KoikoiTorifuda[] torifuda;
	private KoikoiBa ba;
	private KoikoiCard[] yama;
	/**
	 * Number of undrawn cards in yama; slots 0..yamaResult-1 are still in the pile and the top is
	 * at yamaResult-1.
	 */
	private int yamaResult;

	/* 点数の保持 */
	private int[] score;

	/* 勝負の状態 */
	private int oyaId;
	/**
	 * Player id given to setKoiId; -1 after construction and after init.
	 */
	private int koiId;
	private int kyoku;

	/* ヒント、オプション */
	private boolean bTefudaHint = true;
	private boolean bYakuHint = true;


	/* リソース */
	public final int DF_IMG_START = 0;
	public final int DF_IMG_CARD = 0;

	public final int DF_MAX_NUM = 2;

	/**
	 * No arrays are allocated here, so any method that touches cards, yama, tefuda, torifuda or
	 * score needs init to run first.
	 */
	public KoikoiManager() {
		core = null;
		mDf = null;
		ba = null;
		koiId = -1;
		oyaId = -1;
		kyoku = 0;
		bTefudaHint = true;
		bYakuHint = true;
	}

	/**
	 * KoikoiManagerの初期化 DataFrameとリソースを読み込む。
	 *
	 * @param core
	 *            Mainのcoreへの参照
	 */
	public void init(Core core) {
		/* 各種参照の設定 */
		this.core = core;

		/* DataFrameの生成 */
		mDf = new DataFrame(core, core.getApp().getDataCache());
		// Reserves DF_MAX_NUM slots, of which only DF_IMG_CARD is loaded below.
		mDf.init(DF_MAX_NUM);

		/* カードのdcz読み込み */
		core.usePackFile("game.dcz");
		// game.dcz is selected just before this load, which reads the "huda" image from it.
		mDf.loadData(DF_IMG_CARD, DataCache.TYPE_IMAGE, "huda");

		/* 各種変数の初期化 */
		cards = new KoikoiCard[48];
		yama = new KoikoiCard[cards.length];
		// n = i*4 + j, so cards[n] is card j of month i. serialize, deserialize and drawCard all
		// rebuild this index from getMonth and getIdx.
		int n = 0;
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 4; j++) {

				cards[n] = new KoikoiCard();

				cards[n].init(i, CARD_SCORE_INIT_DATA[i][j],
						CARD_KIND_INIT_DATA[i][j], j);

				// The pile starts in deck order and full; shuffleYama reorders it.
				yama[n] = cards[n];

				n++;
			}
		}
		yamaResult = yama.length;

		tefuda = new KoikoiTefuda[2];
		torifuda = new KoikoiTorifuda[2];

		for (int i = 0; i < tefuda.length; i++) {
			// Hands and captured piles stay null until setTefuda and setTorifuda. serialize and
			// deserialize call methods on them, so both must be set before saving or loading.
			tefuda[i] = null;
			torifuda[i] = null;
		}

		score = new int[2];

		score[0] = 0;
		score[1] = 0;
		koiId = -1;
		oyaId = -1;

	}

	/**
	 * Walks the same 12×4 layout as init, nulling each card after release so a second call skips
	 * it.
	 */
	public void release() {
		int n = 0;
		for (int i = 0; i < 12; i++) {

			for (int j = 0; j < 4; j++) {
				if (cards[n] != null) {
					cards[n].release();
					cards[n] = null;
				}
				n++;

			}
		}

		if (mDf != null) {
			mDf.release();
			mDf = null;
		}

	}

	/**
	 * Writes the counters, then all 48 cards, the pile, both hands, both captured piles, the field
	 * and the scores. Returns false as soon as any write throws.
	 */
	public boolean serialize(DataOutputStreamEx ds) {

		try {

			ds.writeInt(yamaResult);
			ds.writeInt(oyaId);
			ds.writeInt(koiId);
			ds.writeInt(kyoku);

			for (int i = 0; i < cards.length; i++) {
				cards[i].serialize(ds);
			}

			for (int i = 0; i < yama.length; i++) {
				if (yama[i] != null) {
					// Stores the card's deck index; for example, card 1 of month 2 is written as
					// 9.
					ds.writeInt(yama[i].getMonth() * 4 + yama[i].getIdx());
				} else {
					// -1 marks an empty pile slot, and deserialize reads it back as null.
					ds.writeInt(-1);
				}
			}

			for (int i = 0; i < tefuda.length; i++) {
				tefuda[i].serialize(ds);
			}

			for (int i = 0; i < torifuda.length; i++) {
				torifuda[i].serialize(ds);
			}

			// ba must be set by setBa before saving.
			ba.serialize(ds);

			for (int i = 0; i < score.length; i++) {
				ds.writeInt(score[i]);
			}

		} catch (IOException e) {
			Log.e("例外発生: KoikoiManager.java serialize");
			return false;
		}

		return true;

	}

	/**
	 * Reads in exactly the order serialize writes. Cards are restored in place, and the pile,
	 * hands, piles and field are rebuilt from indices into the existing cards array, so init must
	 * have run.
	 */
	public boolean deserialize(DataInputStreamEx ds) {

		try {

			yamaResult = ds.readInt();
			oyaId = ds.readInt();
			koiId = ds.readInt();
			kyoku = ds.readInt();

			for (int i = 0; i < cards.length; i++) {
				cards[i].deserialize(ds);
			}

			for (int i = 0; i < yama.length; i++) {

				int idx = ds.readInt();
				if (idx != -1) {
					// The stored value indexes cards directly, which holds only because init
					// placed month i, card j at i*4+j.
					yama[i] = cards[idx];
				} else {
					yama[i] = null;
				}
			}

			for (int i = 0; i < tefuda.length; i++) {
				tefuda[i].deserialize(ds, cards);
			}

			for (int i = 0; i < torifuda.length; i++) {
				torifuda[i].deserialize(ds, cards);
			}

			ba.deserialize(ds, cards);

			for (int i = 0; i < score.length; i++) {
				score[i] = ds.readInt();
			}

		} catch (IOException e) {
			// A failed read returns false with the state partly overwritten.
			Log.e("例外発生: KoikoiManager.java deserialize");
			return false;
		}

		return true;

	}

	public void setTefudaHint(boolean b) {
		bTefudaHint = b;
	}

	public boolean isTefudaHint() {
		return bTefudaHint;
	}


	public void setYakuHint(boolean b) {
		bYakuHint = b;
	}

	public boolean isYakuHint() {
		return bYakuHint;
	}



	public KoikoiCard getCard(int n) {
		return cards[n];
	}

	public int getYamaResult() {
		return yamaResult;
	}

	/**
	 * 手札の設定.
	 *
	 * @param idx
	 *            プレイヤーを表すID
	 * @param tefuda_
	 *            設定する手札
	 */
	public void setTefuda(int idx, KoikoiTefuda tefuda_) {
		tefuda[idx] = tefuda_;
	}

	/**
	 * 手札の取得.
	 */
	public KoikoiTefuda getTefuda(int idx) {
		return tefuda[idx];
	}

	/**
	 * 取り札の設定.
	 */
	public void setTorifuda(int idx, KoikoiTorifuda torifuda_) {
		torifuda[idx] = torifuda_;
	}

	/**
	 * 取り札を返す.
	 * 
	 * @param idx
	 *            プレイヤーを表すID
	 * @return torifuda[idx]
	 */
	public KoikoiTorifuda getTorifuda(int idx) {
		return torifuda[idx];
	}

	/**
	 * 場を設定する.
	 *
	 * @param ba_
	 *            設定する場
	 */
	public void setBa(KoikoiBa ba_) {
		ba = ba_;
	}

	/**
	 * 場を返す.
	 *
	 * @return 現在の場
	 */
	public KoikoiBa getBa() {
		return ba;
	}

	/**
	 * 親の設定.
	 *
	 * @param i
	 *            親の番号(0 or 1)
	 */
	public void setOyaId(int i) {
		oyaId = i;

	}

	public int getOyaId() {
		return oyaId;
	}

	public int getKoId() {
		// Opposite player of the dealer: dealer 0 gives 1 and dealer 1 gives 0. While oyaId is
		// still -1 this returns 2.
		return 1 - oyaId;
	}


	/**
	 * koiIdを設定
	 *
	 * @param i
	 *            プレイヤーを表すID
	 */
	public void setKoiId(int i) {
		koiId = i;
	}

	/**
	 * koiIdを返す
	 *
	 * @return koiId
	 */
	public int getKoiId() {
		return koiId;
	}

	/*
	 * 局をセット
	 */
	public void setKyoku(int t_kyoku) {
		kyoku = t_kyoku;
	}

	public int getKyoku() {
		return kyoku;
	}

	/**
	 * スコアの直接書き込み.
	 *
	 * @param idx
	 *            プレイヤーを表すID
	 * @param score_
	 *            点数
	 */
	public void setScore(int idx, int score_) {
		score[idx] = score_;

	}

	/**
	 * スコアの加算.
	 *
	 * @param idx
	 *            プレイヤーを表すID
	 * @param score_
	 *            点数
	 */
	public void addScore(int idx, int score_) {
		// Adds to the current total, whereas setScore replaces it.
		score[idx] += score_;

	}

	/**
	 * スコアの取得.
	 *
	 * @param idx
	 *            プレイヤーID
	 * @return プレイヤーのスコア
	 */
	public int getScore(int idx) {
		return score[idx];
	}


	/**
	 * 全カードの位置と表示状態を初期化する.
	 */
	public void reset() {

		for (int i = 0; i < cards.length; i++) {
			// Every card is moved to (0, 0) and then has hidden() and open() called on it, in that
			// order.
			cards[i].getMover().setPos(0, 0);
			cards[i].hidden();
			cards[i].open();
		}
	}


	/**
	 * カードの移動.
	 */
	public boolean moveCard() {
		boolean result = false;
		for (int i = 0; i < cards.length; i++) {
			// |= does not short-circuit, so every card's mover updates on every call; the result
			// is true if any mover reported true.
			result |= cards[i].getMover().update();
		}
		return result;
	}

	/**
	 * 山札をシャッフルする.
	 */
	public void shuffleYama() {
		// Resets the count to the full 48 so a reshuffle also returns drawn cards to the pile.
		yamaResult = yama.length;

		for (int i = 0; i < yama.length; i++) {
			// Refilling from cards first replaces the previous order and any null slots left by
			// deserialize.
			yama[i] = cards[i];
		}

		// Each slot swaps with a position picked from i onward, so every order is equally likely.
		for (int i = 0; i < yama.length; i++) {
			int n = Util.getRand(i, yama.length - 1);

			KoikoiCard tmp = yama[i];
			yama[i] = yama[n];
			yama[n] = tmp;
		}

		for (int i = 0; i < yama.length; i++) {
			// Every card in the pile starts at the pile position (139, 188).
			yama[i].getMover().setPos(YAMA_POS_X, YAMA_POS_Y);
		}


	}

	/**
	 * 山札からカードを取得する.
	 */
	KoikoiCard getCardFromYama() {
		KoikoiCard ret;

		// Takes from the top and shrinks the count. With 48 left it returns yama[47] and leaves
		// 47; at 0 it returns null and the count stays 0.
		if (yamaResult <= 0) {
			ret = null;
		} else {
			ret = yama[yamaResult - 1];
			yamaResult--;
		}

		return ret;
	}

	/**
	 * 役の成立を確認する.
	 *
	 * @return 成立していればその点数, 成立の見込みがあれば残り枚数の負数, それ以外は0
	 */
	public int checkYaku(int yaku, KoikoiCardHolder cards, KoikoiCardHolder exclude) {

		// A positive value is the yaku's points, a negative value is minus the cards still needed,
		// and 0 means it can no longer be made. Each case compares the cards still needed with the
		// pool total minus the cards held and the cards in exclude.
		int result = 0;

		switch (yaku) {
			case KoikoiManager.YAKU_GOKOU:
				int hikari_num = cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_HIKARI);
				if (hikari_num == 5) {
					return YAKU_SCORE[yaku];
				}

				// For example, 3 brights held and 1 in exclude: 2 are needed but 5-(1+3)=1 are
				// left, so the result is 0. With none in exclude it is -2.
				result = 5 - hikari_num;
				if (5 - (exclude.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_HIKARI) + hikari_num) < result) {
					result = 0;
				} else {
					result = -result;
				}
				break;

			case KoikoiManager.YAKU_SIKOU:
				hikari_num = cards.countCardOfKind(KoikoiCard.CARD_KIND_HIKARI);
				// With five or more bright-score cards held, this case yields 0.
				if (cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_HIKARI) >= 5) {
					break;
				}
				if (hikari_num == 4) {
					return YAKU_SCORE[yaku];
				}
				if (cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_HIKARI) >= 4) {
					break;
				}

				result = 4 - hikari_num;
				if (4 - (exclude.countCardOfKind(KoikoiCard.CARD_KIND_HIKARI) + hikari_num) < result) {
					result = 0;
				} else {
					result = -result;
				}
				break;
			case KoikoiManager.YAKU_AMESIKOU:
				hikari_num = cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_HIKARI);
				int ame = cards.countCardOfKind(KoikoiCard.CARD_KIND_AME);

				if (hikari_num == 4 && ame == 1) {
					return YAKU_SCORE[yaku];
				}
				if (hikari_num >= 4) {
					break;
				}

				result = 4 - hikari_num;
				// Any rain card in exclude makes this yaku impossible, so it yields 0.
				if (exclude.countCardOfKind(KoikoiCard.CARD_KIND_AME) > 0) {
					result = 0;
				} else if (5 - (exclude.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_HIKARI) + hikari_num) < result) {
					result = 0;
				} else {
					result = -result;
				}
				break;
			case KoikoiManager.YAKU_SANNKOU:

				hikari_num = cards.countCardOfKind(KoikoiCard.CARD_KIND_HIKARI);
				if (cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_HIKARI) >= 4) {
					break;
				}

				if (hikari_num == 3) {

					return YAKU_SCORE[yaku];
				}
				if (cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_HIKARI) >= 3) {
					break;
				}

				result = 3 - hikari_num;
				if (4 - (exclude.countCardOfKind(KoikoiCard.CARD_KIND_HIKARI) + hikari_num) < result) {
					result = 0;
				} else {
					result = -result;
				}
				break;
			case KoikoiManager.YAKU_INOSIKATYOU:

				// The three-card sets (inosikatyou, akatan, aotan) and the two-card sets (hanami,
				// tukimi) share one pattern. The pool equals the set size, so any matching card in
				// exclude gives 0.
				int inosikatyou = cards.countCardOfKind(KoikoiCard.CARD_KIND_INOSIKATYOU);

				if (inosikatyou == 3) {
					return YAKU_SCORE[yaku];
				}

				result = 3 - inosikatyou;
				if (3 - (exclude.countCardOfKind(KoikoiCard.CARD_KIND_INOSIKATYOU) + inosikatyou) < result) {
					result = 0;
				} else {
					result = -result;
				}

				break;
			case KoikoiManager.YAKU_AKATAN:

				int akatan = cards.countCardOfKind(KoikoiCard.CARD_KIND_AKATAN);

				if (akatan == 3) {
					return YAKU_SCORE[yaku];
				}

				result = 3 - akatan;
				// For example, 1 held and 1 in exclude: 2 are needed but only 3-(1+1)=1 is left,
				// so the result is 0.
				if (3 - (exclude.countCardOfKind(KoikoiCard.CARD_KIND_AKATAN) + akatan) < result) {
					result = 0;
				} else {
					result = -result;
				}

				break;
			case KoikoiManager.YAKU_AOTAN:

				int aotan = cards.countCardOfKind(KoikoiCard.CARD_KIND_AOTAN);

				if (aotan == 3) {

					return YAKU_SCORE[yaku];
				}

				result = 3 - aotan;
				if (3 - (exclude.countCardOfKind(KoikoiCard.CARD_KIND_AOTAN) + aotan) < result) {
					result = 0;
				} else {
					result = -result;
				}

				break;
			case KoikoiManager.YAKU_HANAMI:

				int hanami = cards.countCardOfKind(KoikoiCard.CARD_KIND_HANAMI);

				if (hanami == 2) {
					return YAKU_SCORE[yaku];
				}

				result = 2 - hanami;
				if (2 - (exclude.countCardOfKind(KoikoiCard.CARD_KIND_HANAMI) + hanami) < result) {
					result = 0;
				} else {
					result = -result;
				}

				break;
			case KoikoiManager.YAKU_TUKIMI:

				int tukimi = cards.countCardOfKind(KoikoiCard.CARD_KIND_TUKIMI);

				if (tukimi == 2) {

					return YAKU_SCORE[yaku];
				}
				result = 2 - tukimi;
				if (2 - (exclude.countCardOfKind(KoikoiCard.CARD_KIND_TUKIMI) + tukimi) < result) {
					result = 0;
				} else {
					result = -result;
				}

				break;
			case KoikoiManager.YAKU_TANE:

				int tane_num = cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_TANE);

				if (tane_num >= 5) {
					// Each card over five adds a point: 7 tane cards give (7-5)+1 = 3.
					return (tane_num - 5) + YAKU_SCORE[yaku];
				}

				result = 5 - tane_num;
				if (9 - (exclude.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_TANE) + tane_num) < result) {
					result = 0;
				} else {
					result = -result;
				}

				break;
			case KoikoiManager.YAKU_TAN:

				int tanzaku_num = cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_TANZAKU);

				if (tanzaku_num >= 5) {
					return (tanzaku_num - 5) + YAKU_SCORE[yaku];
				}

				result = 5 - tanzaku_num;
				// 10 is used as the total of tanzaku-score cards, so 10 minus those held and
				// excluded is the number still obtainable.
				if (10 - (exclude.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_TANZAKU) + tanzaku_num) < result) {
					result = 0;
				} else {
					result = -result;
				}

				break;
			case KoikoiManager.YAKU_KASU:

				int kasu_num = cards.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_KASU);

				if (kasu_num >= 10) {
					// 12 kasu cards give (12-10)+1 = 3; the 24 below is the kasu total used for
					// the reachability check.
					return (kasu_num - 10) + YAKU_SCORE[yaku];
				}

				result = 10 - kasu_num;
				if (24 - (exclude.countCardOfScore(KoikoiCard.CARD_SCORE_TYPE_KASU) + kasu_num) < result) {
					result = 0;
				} else {
					result = -result;
				}

				break;
			default:
		}

		return result;
	}


	public void drawCard(Graphics g, int cx, int cy, int FudaSize, KoikoiCard card) {

		DataCache dc = core.getApp().getDataCache();

		// The image index matches the deck index; a closed card uses index 48 instead.
		int n = card.getMonth() * 4 + card.getIdx();
		if (!card.isOpen()) {
			n = 48;
		}


		switch (FudaSize) {
			case CARD_SIZE_LARGE:
				// The large sheet has 12 slices per row: n=13 gives tx=40, ty=72, and a closed
				// card (48) gives tx=0, ty=288.
				int tx = (n % 12) * CARD_LARGE_SLICE_WIDTH;
				int ty = (n / 12) * CARD_LARGE_SLICE_HEIGHT;


				core.drawImage(g, dc.getImage(mDf.getId(DF_IMG_CARD)), cx, cy, tx, ty, CARD_LARGE_SLICE_WIDTH, CARD_LARGE_SLICE_HEIGHT);

				break;
			case CARD_SIZE_SMALL:

				tx = (n % 16) * CARD_SMALL_SLICE_WIDTH;
				// The small slices have 16 per row, starting 360 pixels down the sheet: n=13 gives
				// tx=416, ty=360, and 48 gives tx=0, ty=504.
				ty = (n / 16) * CARD_SMALL_SLICE_HEIGHT + 360;

				core.drawImage(g, dc.getImage(mDf.getId(DF_IMG_CARD)), cx, cy, tx, ty, CARD_SMALL_SLICE_WIDTH - 4, CARD_SMALL_SLICE_HEIGHT);

				break;
			default:
		}


		return;
	}



}
