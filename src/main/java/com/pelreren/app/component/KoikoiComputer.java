/*
 * Makes the decisions for a computer player. init allocates a 12x4 priority table indexed by card
 * month and in-month index, which setCardScore fills, and three setters tune random and stopping
 * behaviour; setManager and init must both run before any decision method. onSelectTefuda chooses
 * a hand card and a same-month field card through performSelect on the manager's hand and field,
 * and onSelectBafuda picks the best field match for one given card. onJudgeKoikoi returns true to
 * continue with koikoi and false to stop, weighing manager.checkYaku results and the players'
 * scores.
 */
package com.pelreren.app.component;

import com.pelreren.fw.Log;
import com.pelreren.fw.Util;

public class KoikoiComputer {
	protected KoikoiManager manager;
	/**
	 * foolRate and koikoiRate are each compared with Util.getRand(100) once per decision; higher
	 * values make the random branch more likely.
	 */
	private int foolRate = 0;
	private int koikoiRate = 0;
	private int agariBorder = 0;
	private int cardPriorityData[][];
	
	public void setManager(KoikoiManager manager) {
		this.manager = manager;
	}
	
	
	/**
	 * 初期化
	 */
	public boolean init() {
		cardPriorityData = new int[12][];
		for (int i = 0; i < cardPriorityData.length; i++) {
			cardPriorityData[i] = new int[4];
		}
		return true;
	}
	/**
	 * 解放
	 */
	public void release() {

	}
	/**
	 * カードスコアの設定
	 * @param month
	 * @param idx
	 * @param v
	 */
	public void setCardScore(int month, int idx, int v ) {
		// month must be 0-11 and idx 0-3, the bounds allocated in init.
		cardPriorityData[month][idx] = v;
	}
	/**
	 * バカ確率
	 * @param v
	 */
	public void setFoolRate(int v) {
		foolRate = v;
	}
	
	/**
	 * コイコイ確率
	 * @param v
	 */
	public void setKoikoiRate(int v) {
		koikoiRate = v;
	}
	/**
	 * 上がりボーダー
	 * @param v
	 */
	public void setAgariBorder(int v) {
		agariBorder = v;
	}
	
	/**
	 * 手札選択
	 * @return
	 */
	protected boolean onSelectTefuda(int playerIdx) {
		KoikoiTefuda tefuda = manager.getTefuda(playerIdx);
		KoikoiBa bafuda = manager.getBa();
		KoikoiCard card = null;
		
		Log.d(String.format("[KoikoiComputer.onSelectTefuda] -----------------------------------------------"));
		Log.d(String.format("[KoikoiComputer.onSelectTefuda] 捨札思考"));
		
		if (foolRate > Util.getRand(100)){
			//確率的にバカになる
			Log.d(String.format("[KoikoiComputer.onSelectTefuda] ボケました。適当に選びます。"));
			int foolNum = 0;
			int foolIdx = -1;
			
			// Reservoir pick: the n-th non-null card replaces the choice when getRand(n) returns
			// 0, e.g. with three cards the third is kept when getRand(3) gives 0.
			for (int i = 0; i < tefuda.getCards().length; i++) {
				card = tefuda.getCards()[i];
				if (card != null) {
					//現在有効なカードからランダムに選択
					foolNum++;
					int pull = Util.getRand(foolNum);
					if (pull == 0){
						foolIdx = i;
					}
				}
			}
			
			if (foolIdx != -1) {
				card = tefuda.getCards()[foolIdx];
				tefuda.performSelect(foolIdx);
			}
			if (card != null){
				// In the random branch the first same-month field card is taken regardless of
				// priority; -1 tells the field that nothing is taken.
				for (int i = 0; i < bafuda.getCards().length; i++) {
					if (bafuda.getCards()[i] != null){
						if (bafuda.getCards()[i].getMonth() == card.getMonth()) {
							//取れるカードを発見しました。即座に選択します。
							bafuda.performSelect(i);
							return true;
						}
					}
				}
				//取る対象がみつかりませんでした。
				bafuda.performSelect(-1);
				return true;
			} else {
				//手札が無いケース
				return true;
			}
		} else {
			//非バカ思考（点数の高い組み合わせを最優先）
			Log.d(String.format("[KoikoiComputer.onSelectTefuda] 点数の高い札を探します。"));
			int maxScore = -1;
			int maxTefudaIdx = -1;
			int maxBafudaIdx = -1;
			// Tries every same-month hand and field pair and keeps the highest summed priority;
			// the strict < keeps the earliest pair on ties, e.g. two pairs both worth 7 keep the
			// first found.
			for (int teIdx = 0; teIdx < tefuda.getCards().length; teIdx++) {
				KoikoiCard teCard = tefuda.getCards()[teIdx];
				if (teCard != null) {
					for (int ba = 0; ba < bafuda.getCards().length; ba++) {
						KoikoiCard baCard = bafuda.getCards()[ba];
						if (baCard != null) {
							if (baCard.getMonth() == teCard.getMonth()) {
								//手札と場の札が同じ月
								int priority = cardPriorityData[baCard.getMonth()][baCard.getIdx()] + cardPriorityData[teCard.getMonth()][teCard.getIdx()];
								Log.d(String.format("[KoikoiComputer.onSelectTefuda] 手札 %d %d : %d", teCard.getMonth(), teCard.getIdx(), cardPriorityData[teCard.getMonth()][teCard.getIdx()]));
								Log.d(String.format("[KoikoiComputer.onSelectTefuda] 場札 %d %d : %d", baCard.getMonth(), baCard.getIdx(), cardPriorityData[baCard.getMonth()][baCard.getIdx()]));
								if (maxScore < priority) {
									maxScore = priority;
									maxTefudaIdx = teIdx;
									maxBafudaIdx = ba;
								}
							}
						}
					}
				}
			}
			if (maxTefudaIdx != -1 && maxBafudaIdx != -1) {
				//優先順位の高い組合せを発見
				Log.d(String.format("[KoikoiComputer.onSelectTefuda] 確定しました。"));
				Log.d(String.format("[KoikoiComputer.onSelectTefuda] -----------------------------------------------"));
				tefuda.performSelect(maxTefudaIdx);
				bafuda.performSelect(maxBafudaIdx);
			} else {
				//手札から最低点のものを選択して捨てる
				Log.d(String.format("[KoikoiComputer.onSelectTefuda] 点数の低い札を探します。"));
				// Starting at 255 lets any lower priority win; the lowest-priority hand card is
				// played with field selection -1, and a hand whose cards all score 255 or more
				// selects nothing.
				maxScore = 255;
				maxTefudaIdx = -1;
				for (int teIdx = 0; teIdx < tefuda.getCards().length; teIdx++) {
					KoikoiCard teCard = tefuda.getCards()[teIdx];
					if (teCard != null) {
						int score = cardPriorityData[teCard.getMonth()][teCard.getIdx()];
						Log.d(String.format("[KoikoiComputer.onSelectTefuda] 手札 %d %d : %d", teCard.getMonth(), teCard.getIdx(), cardPriorityData[teCard.getMonth()][teCard.getIdx()]));
						if (maxScore > score) {
							maxScore = score;
							maxTefudaIdx = teIdx;
						}
					}
				}
				if (maxTefudaIdx != -1) {
					Log.d(String.format("[KoikoiComputer.onSelectTefuda] 確定しました。"));
					Log.d(String.format("[KoikoiComputer.onSelectTefuda] -----------------------------------------------"));
					tefuda.performSelect(maxTefudaIdx);
					bafuda.performSelect(-1);
					return true;
				} else {
					Log.d(String.format("[KoikoiComputer.onSelectTefuda] ここには到達しないはずです。"));
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 台札選択
	 * @param card
	 * @return
	 */
	protected boolean onSelectBafuda(KoikoiCard card, int playerIdx) {
		KoikoiBa bafuda = manager.getBa();
		
		if (card != null) {
			int maxScore = -1;
			int maxBafudaIdx = -1;
			// Picks the same-month field card with the highest priority; with a null card or no
			// match, nothing is selected.
			for (int ba = 0; ba < bafuda.getCards().length; ba++) {
				KoikoiCard baCard = bafuda.getCards()[ba];
				if (baCard != null) {
					if (baCard.getMonth() == card.getMonth()){
						int score = cardPriorityData[baCard.getMonth()][baCard.getIdx()];
						if (score > maxScore) {
							maxScore = score;
							maxBafudaIdx = ba;
						}
					}
				}
			}
			if(maxBafudaIdx != -1){
				bafuda.performSelect(maxBafudaIdx);
			}
			return true;
		}
		
		return true;
	}

	/**
	 * コイコイ判定
	 * @return
	 */
	protected boolean onJudgeKoikoi(int playerIdx) {
		KoikoiTefuda tefuda = manager.getTefuda(playerIdx);
		
		// Random koikoi comes first; otherwise the positive checkYaku results for this player's
		// captures are summed.
		if (koikoiRate > Util.getRand(100)) {
			//確率的にコイコイする
			return true;
		} else {
			//現在の自分の役の得点を集計
			int myScore = 0;
			for (int i=0; i<KoikoiManager.YAKU_MAX; i++) {
				int r = manager.checkYaku(i, manager.getTorifuda(playerIdx), manager.getTorifuda(1 - playerIdx));
				if (r > 0) {
					myScore += r;
				}
			}
			int dist = manager.getScore(playerIdx) - manager.getScore(1 - playerIdx);
			// In kyoku 11, stop if this round's points would put the player ahead, e.g. trailing
			// by 5 with 7 points gives 2 > 0; also stop when trailing by more than 10, otherwise
			// continue.
			if (manager.getKyoku() == 11){
				//最終局は得点を確定させられるとき上がり
				if ((dist + myScore) > 0){
					return false;
				} else {
					if (dist < -10){
						return false;
					} else {
						return true;
					}
				}
			}
			if(myScore >= agariBorder) {
				//ボーダー以上なのであがる
				return false;
			}
			//相手の役が成立しているか成立しそうな場合は上がり
			for (int i=0; i<KoikoiManager.YAKU_MAX; i++) {
				int r = manager.checkYaku(i, manager.getTorifuda(1 - playerIdx), manager.getTorifuda(playerIdx));
				if (r == -1 || r > 0){
					//出来上がっている相手の役と衝突する可能性も考慮
					return false;
				}
			}
			
			// With fewer than 5 hand cards, continue only when some own yaku check returns -1;
			// with 5 or more, continue.
			if (tefuda.getCardNum() < 5){
				//自分が累積を使える条件になっているか又は使える条件まで近い場合
				int cnt = 0;
				for (int i=0; i<KoikoiManager.YAKU_MAX; i++) {
					int r = manager.checkYaku(i, manager.getTorifuda(playerIdx), manager.getTorifuda(1 - playerIdx));
					if (r == -1){
						cnt++;
					}
				}
				if (cnt > 0){
					return true;
				} else {
					return false;
				}
			}
			
			return true;
		}
	}

	public void debugPrint() {

	}
}
