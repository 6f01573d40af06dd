package com.pelreren.app.component;

import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

/**
 * ボタンクラス
 */
public class Button extends Component{
	// イベント一覧
	public static final int EVENT_PUSHED = 1;

	// プロセス一覧
	private final int PC_STATE_NORMAL = 1;
	/**
	 * Entered on tap; onProc counts timer down each frame and only then sends EVENT_PUSHED, so the
	 * pushed image is visible before the event fires.
	 */
	private final int PC_STATE_PUSHED = 2;

	// タイマ
	private int timer;

	// 画像データ
	private Slice slice;
	private int animeId;
	private int pushAnimeId;

	/**
	 * コンストラクタ
	 */
	public Button(){
		slice = null;
		animeId = -1;
	}

	/**
	 * (オーバーライド)オープン処理
	 */
	protected void onOpen(){
		Log.i("[Button::onOpen]");
		visible(true);
		enable(true);
		joinPc(PC_STATE_NORMAL);
	}

	/**
	 * (オーバーライド)クローズ処理
	 */
	protected void onClose(){
		Log.i("[Button::onClose]");
	}

	/**
	 * 座標設定処理
	 * @param px 座標x
	 * @param py 座標y
	 * @param w 幅
	 * @param h 高さ
	 * @param align 基準点
	 */
	public void setPos(int px, int py, int w, int h, int align){
		// 横の基準点
		if((align & 0x20) != 0){
			// Bit 0x20 anchors at the right edge and 0x40 at the horizontal centre; e.g. px=136,
			// w=114 with 0x40 gives px=79.
			px -= w;
		}else if((align & 0x40) != 0){
			px -= w/2;
		}

		// 縦の基準点
		if((align & 2) != 0){
			// Bit 2 anchors at the bottom and 4 at the vertical centre; align 66 (0x40|2) in
			// Dialog means centre-bottom.
			py -= h;
		}else if((align & 4) != 0){
			py -= h/2;
		}

		super.setPos(px, py, w, h);
	}

	/**
	 * 画像セット処理
	 * @param sl スライスデータ
	 * @param aniId 画像ID
	 * @param pushAniId 押された時の画像ID
	 */
	public void setImage(Slice sl, int aniId, int pushAniId){
		slice = sl;
		animeId = aniId;
		pushAnimeId = pushAniId;
	}

	/**
	 * リセット処理
	 */
	public void reset(){
		joinPc(PC_STATE_NORMAL);
	}

	/**
	 * (オーバーライド)プロセス処理
	 * @param pc プロセス
	 */
	protected void onProc(int pc){
		switch(pc){
		case PC_STATE_PUSHED:
			// With timer set to 5 the event fires on the sixth frame, when timer first drops below
			// zero.
			timer--;
			if(timer < 0){
				sendEvent(EVENT_PUSHED);
				joinPc(PC_STATE_NORMAL);
			}
			break;
		}
	}

	/**
	 * (オーバーライド)イベントの入力処理
	 * @param id イベント
	 * @param wParam 第1引数
	 * @param lParam 第2引数
	 * @return 受け取れば true を返す
	 */
	protected boolean onEvent(int id,int wParam,int lParam){
		return false;
	}


	/**
	 * (オーバーライド)タッチされた時の処理
	 * @param x 座標x
	 * @param y 座標y
	 * @return 受け取れば true を返す
	 */
	protected boolean onTap(int x,int y){
		// Taps while already pushed are swallowed without restarting the timer, so one press gives
		// one event.
		if(getPc() == PC_STATE_NORMAL){
			core.playSe(1);
			timer = 5;
			joinPc(PC_STATE_PUSHED);
		}
		return true;
	}

	/**
	 * タップさせる
	 */
	public void performTap(){
		onTap(0, 0);
	}

	/**
	 * (オーバーライド)描画処理
	 * @param g 描画イメージ
	 * @param pc プロセス
	 * @param ox 描画基準点x
	 * @param oy 描画基準点y
	 */
	protected void onDraw(Graphics g,int pc,int ox,int oy){
		if(slice != null){
			// The image chosen follows the current process: animeId when normal, pushAnimeId
			// otherwise.
			slice.drawAnime(g, ((pc == PC_STATE_NORMAL)? animeId: pushAnimeId), ox, oy, core.gCounter, false);
		}else{
			if(pc == PC_STATE_NORMAL){
				// 通常時
				g.setColor(0xff0000);
			}else{
				// 選択時
				g.setColor(0xffff00);
			}
			// Without an image a half-transparent rectangle marks the hit area; alpha is restored
			// to 255 for later drawing.
			g.setAlpha(128);
			g.fillRect(ox, oy, getWidth(), getHeight());
			g.setAlpha(255);
		}
	}
}
