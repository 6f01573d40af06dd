/*
 * Shows a win-result panel listing each yaku that has a positive score in two columns, followed by
 * their total. show drops the panel in from 400 pixels above its base position; once it is open, a
 * tap moves it 400 pixels down, and after that it hides and sends EVENT_CLOSE. The process runs
 * WAIT, OPEN_MOVE, OPEN, CLOSE_MOVE and back to WAIT, and the Mover drives the position every
 * frame. setPos must come before show, and onOpen must run before setYaku or clearYaku because it
 * allocates the score array.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Mover;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;

public class KoikoiAgariWindow extends Component{
	// イベント一覧
	public static final int EVENT_CLOSE = 0;

	// プロセス一覧
	private final int PC_WAIT = 0;
	private final int PC_CLOSE = 1;
	private final int PC_OPEN_MOVE = 2;
	private final int PC_OPEN = 3;
	private final int PC_CLOSE_MOVE = 4;

	// データフレーム
	private DataFrame mDf;

	// データフレーム定義
	private final int DF_IMG_START = 0;
	private final int DF_IMG_GAME_01 = 0;

	private final int DF_MAX_NUM = 1;

	// ウィンドウサイズ
	private final int WINDOW_WIDTH = 278;
	private final int WINDOW_HEIGHT = 305;

	// 画像調整
	private final int YAKU_OFFSET_X = 10;
	private final int YAKU_OFFSET_Y = 80;
	private final int YAKU_SPACE_Y = 32;

	private KoikoiManager manager;
	private Mover mover;
	private int baseX;
	/**
	 * Resting position recorded by setPos; show uses it as the slide target.
	 */
	private int baseY;

	private int type;
	/**
	 * Score per yaku id, sized YAKU_MAX; entries of zero or less are not drawn.
	 */
	private int[] yaku;

	/**
	 * コンストラクタ
	 */
	public KoikoiAgariWindow(){
		mDf = null;
		manager = null;
		mover = null;
		type = 0;
	}

	/**
	 * (オーバーライド)オープン処理
	 */
	protected void onOpen(){

		mDf = new DataFrame(core, core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);

		mover = new Mover();
		mover.init();

		// 画像
		core.usePackFile("game.dcz");
		mDf.loadData(DF_IMG_GAME_01, DataCache.TYPE_SLICE, "game_01");

		yaku = new int[KoikoiManager.YAKU_MAX];
		clearYaku(); // 初期化
		joinPc(PC_WAIT); // 待ち
	}

	/**
	 * (オーバーライド)クローズ処理
	 */
	protected void onClose(){
		if(mover != null){
			mover.release();
			mover = null;
		}
		if(mDf != null){
			mDf.release();
			mDf = null;
		}
	}

	/**
	 * マネージャーセット処理
	 * @param m マネージャー
	 */
	public void setManager(KoikoiManager m){
		manager = m;
	}

	/**
	 * 座標設定処理
	 * @param x 座標x
	 * @param y 座標y
	 */
	public void setPos(int x, int y){
		baseX = x;
		baseY = y;
		super.setPos(baseX, baseY, WINDOW_WIDTH, WINDOW_HEIGHT);
	}

	/**
	 * 役セット処理
	 * @param yakuId 役ID
	 * @param score スコア
	 */
	public void setYaku(int yakuId, int score){
		// The id is not range-checked, so it must be below KoikoiManager.YAKU_MAX.
		yaku[yakuId] = score;
	}

	/**
	 * 役リセット処理
	 */
	public void clearYaku(){
		for(int i = 0; i < yaku.length; i++){
			yaku[i] = 0;
		}
	}

	/**
	 * ウィンドウタイプセット処理
	 * @param t タイプ
	 */
	public void setWindowType(int t){
		type = t;
	}

	/**
	 * 表示処理
	 */
	public void show(){
		visible(true);
		enable(true);
		// The panel starts 400 pixels above its base and reaches it over the length given to
		// moveLinear (20).
		mover.setPos(baseX, baseY-400);
		mover.setEasing(-1);
		mover.moveLinear(baseX, baseY, 20);
		super.setPos(mover.getX(), mover.getY(), WINDOW_WIDTH, WINDOW_HEIGHT);
		joinPc(PC_OPEN_MOVE);
	}

	/**
	 * (オーバーライド)プロセス処理
	 * @param pc プロセス
	 */
	protected void onProc(int pc){
		switch(pc){
			case PC_OPEN_MOVE:
				// The final position is still copied below on the frame the move ends.
				if(mover.update() == false){
					joinPc(PC_OPEN);
				}
				super.setPos(mover.getX(), mover.getY(), WINDOW_WIDTH, WINDOW_HEIGHT);
				break;

			case PC_CLOSE_MOVE:
				if(mover.update() == false){
					visible(false);
					enable(false);
					// Hidden and disabled before EVENT_CLOSE is sent, so listeners see it already
					// closed.
					sendEvent(EVENT_CLOSE);
					joinPc(PC_WAIT);
				}
				super.setPos(mover.getX(), mover.getY(), WINDOW_WIDTH, WINDOW_HEIGHT);
				break;
		}
	}

	/**
	 * (オーバーライド)タッチされた時の処理
	 * @param x 座標x
	 * @param y 座標y
	 * @return 受け取れば true を返す
	 */
	protected boolean onTap(int x, int y){
		switch(getPc()){
		case PC_OPEN:
			mover.setEasing(-1);
			// Taps are accepted only while fully open, so repeated taps during a move are ignored.
			mover.moveLinear(getX(), getY()+400, 20);
			mover.setEasing(1);
			joinPc(PC_CLOSE_MOVE);
			return true;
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
		Slice slice = core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_GAME_01));
		slice.drawAnime(g, 12, ox + getWidth()/2, oy, type, 0);

		int y = oy + YAKU_OFFSET_Y;
		int total = 0;
		int n = 0;
		for(int i = 0; i < yaku.length; i++){
			if(yaku[i] > 0){
				// Even-numbered entries go in the left column and odd ones 135 pixels right; y
				// advances 32 after every second entry, so scores at ids 2, 5 and 7 fill left row
				// 0, right row 0 and left row 1.
				slice.drawAnime(g, 11, ox + YAKU_OFFSET_X + (((n % 2) == 0)? 0: 135), y, i, 0);
				core.getApp().drawImageNum(g, slice, 14, yaku[i], ox + 80 + 10 + (((n % 2) == 0)? 0: 135), y, 2, 10, false);
				slice.drawAnime(g, 13, ox + 105 + 10 +  (((n % 2) == 0)? 0: 135), y, 0, 0);
				total += yaku[i];

				n++;
				if((n % 2) == 0){
					y += YAKU_SPACE_Y;
				}
			}
		}

		// 合計
		core.getApp().drawImageNum(g, slice, 14, total, ox + 225, oy + YAKU_OFFSET_Y + 192, 2, 10, false);
		slice.drawAnime(g, 13, ox + 250, oy + YAKU_OFFSET_Y + 192, 0, 0);
	}
}
