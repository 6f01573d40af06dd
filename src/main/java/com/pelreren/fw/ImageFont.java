/*
 * Renders single characters into a small bitmap with a monospace Paint and copies each one into a
 * cell of a set of GL texture pages, so text can later be drawn from cached glyph images. init
 * must run first, with a live GL context: it releases any earlier state, creates the pages and
 * sizes every cell from the font metrics. appendChar then fills cells row by row and page by page,
 * and records each character's location in a map. getFontValue reads that packed location back,
 * while init and appendChar share the cell cursor mCurrentBlock and the page cursor mCurrentPage.
 */
package com.pelreren.fw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * 画像フォント管理クラス
 * 
 *
 */
public class ImageFont {
	
	// キャッシュ用テクスチャ
	private Image mFontCacheImages[] = null;

	private Paint mPaint = null;

	private Paint.FontMetrics mFontMetrics = null;

	private Bitmap mFontBitmap = null;
	private Canvas mFontCanvas = null;

	// キャッシュ上の文字コードと列位置のマップ
	private HashMap<Character, Integer> mFontMap;

	// キャッシュロケーション
	private int mCurrentBlock = 0;
	private int mCurrentPage = 0;

	// 一時キャッシュバイナリ領域
	private ByteBuffer mFontCacheByteBuffer;
	
	/**
	 * Cell size in pixels; every glyph occupies exactly one cell of this size in a texture page.
	 */
	private int mFontWidth;
	private int mFontHeight;
		
	/**
	 * イメージキャッシュの取得
	 * 
	 * @param index
	 * @return
	 */
	public Image getImage(int index) {
		// No bounds check; index must be below getImageLength().
		return mFontCacheImages[index];
	}
	
	public int getImageLength() { 
		return mFontCacheImages.length; 
	 }

	/**
	 * 文字イメージを利用するための初期化を行う。
	 * 
	 * @param gl
	 * @param chacheCanvasNum
	 *            キャッシュ用キャンバス数
	 * @param canvasWidth
	 * @param canvasHeight
	 * @param fontSize
	 * @return 結果 利用可能な場合はtrue
	 */
	public boolean init(GL10 gl, int chacheCanvasNum, int canvasWidth,
			int canvasHeight, int fontSize) {
		boolean result = false;

		// 既に初期化されているときは、一度リリースを行う。
		this.release();

		// ペイントの設定
		this.mPaint = new Paint();

		// キャッシュロケーション
		this.mCurrentBlock = 1;
		// Writing begins at cell 1 of page 0, leaving cell 0 there empty, so the packed value 0
		// that getFontValue returns for an unknown character never matches a registered one.
		this.mCurrentPage = 0;

		// キャッシュキャンバスを作成
		this.mFontCacheImages = new Image[chacheCanvasNum];
		// Pages are created before the font check, so they exist even when init returns false.
		for (int i = 0; i < this.mFontCacheImages.length; i++) {
			this.mFontCacheImages[i] = new Image();
			this.mFontCacheImages[i].setGl(gl);
			this.mFontCacheImages[i].initWithSize(canvasWidth, canvasHeight);
		}

		// フォントチェック
		Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		if (this.mPaint == null || tf == null) {
			// エラー
		} else {
			this.mPaint.setTypeface(Typeface.create(Typeface.MONOSPACE,
					Typeface.NORMAL));
			this.mPaint.setAntiAlias(true);
			this.mPaint.setTextSize(fontSize);
			this.mFontMetrics = this.mPaint.getFontMetrics();

			// 文字の幅・高さを確認する
			this.mFontWidth = Math.round(this.mPaint.measureText("　"));
			// Width is measured from one full-width space so a cell can hold wide characters;
			// height is ascent plus descent, truncated, plus one, e.g. ascent -14.2 and descent
			// 3.5 give 17 + 1 = 18.
			this.mFontHeight = (int) (Math.abs(mFontMetrics.ascent)
					+ mFontMetrics.descent) + 1;

			// フォントビットマップ
			this.mFontBitmap = Bitmap.createBitmap(mFontWidth, mFontHeight,
					Bitmap.Config.ARGB_8888);
			this.mFontCanvas = new Canvas(mFontBitmap);
			this.mFontMap = new HashMap<Character, Integer>();

			// Sized for one cell at four bytes per pixel, matching ARGB_8888 and the GL_RGBA
			// upload.
			this.mFontCacheByteBuffer = ByteBuffer
					.allocateDirect(this.mFontBitmap.getHeight()
							* this.mFontBitmap.getWidth() * 4);

			Log.v("[ImageFont::init] 文字サイズは、" + mFontWidth + "/" + mFontHeight
					+ " です。");
			// Capacity is whole cells per page times page count; e.g. 256x256 pages with 16x18
			// cells hold 16 * 14 = 224 cells each.
			Log.v("[ImageFont::init] 最大文字数は、"
					+ (canvasWidth / mFontWidth) * (canvasHeight / mFontHeight)
					* chacheCanvasNum + " です。");

			result = true;
		}

		return result;
	}

	/**
	 * 画像フォント管理クラス終了
	 * 
	 */
	public void release() {
		// Also runs at the start of init; the cursors and map are not touched here, init resets
		// the cursors and, when the font check passes, replaces the map.
		if (mFontCacheImages != null) {
			for (int i = 0; i < mFontCacheImages.length; i++) {
				if (mFontCacheImages[i] != null) {
					mFontCacheImages[i].release();
					mFontCacheImages[i] = null;
				}
			}
		}

		// フォントイメージクリア
		if (mFontBitmap != null) {
			mFontBitmap.recycle();
			mFontBitmap = null;
		}

		if (mFontCanvas != null) {
			mFontCanvas = null;
		}

		if (mPaint != null) {
			mPaint = null;
		}
	}

	/**
	 * 指定したキャラクタをキャッシュに登録する
	 * 
	 * @param g
	 * @param c
	 * @return
	 */
	public boolean appendChar(Graphics g, char c) {
		boolean result = false;

		// Once the page cursor has passed the last page, every call returns false without drawing.
		if (this.mCurrentPage >= this.mFontCacheImages.length) {
			// 保存可能なキャンバスがない
			result = false;

		} else {

			GL10 gl = g.getGl();

			// すでに登録済みであるかをチェックする。
			if (mFontMap.containsKey(c)) {
				// A registered character keeps its first cell and no new cell is used.
				Log.v("[ImageFont::appendChar] " + c + " すでにその文字は登録されています");
				result = true;

			} else {

				// 1度クリアを行う
				mFontCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

				// 描画文字色の設定
				mPaint.setColor(Color.BLACK);

				// 文字を描画する
				int offsetX = (mFontWidth - Math.round(mPaint.measureText(c
						+ ""))) / 2;

				// The glyph is drawn black, centred horizontally (a 20-pixel cell and a 12-pixel
				// glyph give offset 4), with its baseline at the ascent height so its top meets
				// the cell's top.
				mFontCanvas.drawText("" + c, offsetX,
						Math.abs(mFontMetrics.ascent), mPaint);

				// ビットマップをバッファへコピーする
				mFontCacheByteBuffer.order(ByteOrder.nativeOrder());
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);

				mFontBitmap.copyPixelsToBuffer(mFontCacheByteBuffer);

				// copyPixelsToBuffer advances the buffer position, so it is rewound before the
				// upload reads from it.
				mFontCacheByteBuffer.position(0);

				// テクスチャをバインドする
				// テクスチャを有効に...
				gl.glEnable(GL10.GL_TEXTURE_2D);

				// 1バイトアラインメントにする
				gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);

				// テクスチャをバインド
				gl.glBindTexture(GL10.GL_TEXTURE_2D,
						mFontCacheImages[mCurrentPage].getTexture());

				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_CLAMP_TO_EDGE);
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
						GL10.GL_BLEND);

				// テクスチャに設定する
				int widthBlock = mFontCacheImages[mCurrentPage].getWidth()
						/ mFontWidth;
				// The cell cursor maps row-major to pixels: with 16 cells per row, block 17 is
				// column 1, row 1, so the offsets are one cell width and one cell height.
				offsetX = mCurrentBlock % widthBlock * mFontWidth;
				int offsetY = mCurrentBlock / widthBlock * mFontHeight;
				// After the upload the location is stored packed as page << 16 | column << 8 |
				// row, with column and row in 8 bits each.
				gl.glTexSubImage2D(
						/* target */GL10.GL_TEXTURE_2D,
						/* level */0,
						/* xoffset */offsetX,
						/* yoffset*/offsetY,
						/* width  */mFontWidth,
						/* height */mFontHeight,
						/* format */GL10.GL_RGBA,
						/* type   */GL10.GL_UNSIGNED_BYTE,
						/* pixels */mFontCacheByteBuffer);

				// キャッシュマップに登録する
				mFontMap.put(c, mCurrentPage << 16 | offsetX / mFontWidth << 8
						| offsetY / mFontHeight);

				// インデックスをインクリメント
				mCurrentBlock++;

				// テクスチャ数を計算しインデックスが超えた場合は、リセットを行う。
				if (this.mCurrentBlock >= this.mFontCacheImages[this.mCurrentPage]
						.getWidth()
						/ this.mFontWidth
						* (this.mFontCacheImages[this.mCurrentPage].getHeight() / this.mFontHeight)) {
					
					// A full page moves the cursor to cell 0 of the next page; capacity counts
					// only whole cells, so leftover pixel strips at the right and bottom stay
					// unused.
					this.mCurrentBlock = 0;
					this.mCurrentPage++;

					if (this.mCurrentPage >= this.mFontCacheImages.length) {
						// The character just stored was the last one that fits.
						Log.w("[ImageFont::appendChar] 文字キャッシュが満タンになりました。");
					}
				}

				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns the packed value, or 0 for a character never appended; decode as page v >> 16,
	 * column (v >> 8) & 0xFF, row v & 0xFF.
	 */
	public int getFontValue(char c) {
		int result = 0;

		if (mFontMap.containsKey(c)) {
			result = mFontMap.get(c);
		}

		return result;
	}
	
	public int getFontWidth() { return this.mFontWidth; }
	public int getFontHeight() { return this.mFontHeight; }
}
