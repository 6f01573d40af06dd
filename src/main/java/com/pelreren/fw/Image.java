/*
 * Wraps one OpenGL ES 2D texture made from a blank bitmap of a given size, a drawable resource,
 * encoded image bytes or a Bitmap, and keeps that source so resume() can build the texture again
 * after the GL context is lost. setGl must be called before uploading or releasing. Each init
 * releases any current texture, records the source kind and its data, and uploads through
 * loadTextureEx, which uses GLUtils above API 7 and a manual pixel copy otherwise. Width, height
 * and texture id are kept for the drawing code.
 */
package com.pelreren.fw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

// ----------------------------------------------------------------------
// イメージクラス(テクスチャ画像クラス)
// ----------------------------------------------------------------------
public class Image {
	// 初期化種別
	private static final int		INIT_TYPE_NONE		= -1;
	private static final int		INIT_TYPE_SIZE		= 0;
	private static final int		INIT_TYPE_BITMAP	= 1;
	private static final int		INIT_TYPE_DATA		= 2;
	private static final int		INIT_TYPE_RESOURCE	= 3;
	// テクスチャ未設定状態
	private static final int		TEXTURE_NONE		= -1;

	// コンストラクタ
	public Image() {
	}
	
	public void setGl(GL10 gl) {
		this.gl = gl;
	}
	public int getWidth() { return mWidth; }
	public int getHeight() { return mHeight; }
	public int getTexture() { return mTexture; }
	
	// サイズ指定初期化
	public boolean initWithSize(int width, int height) {
		// 空のイメージ生成
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
			}
		}
		release();
		mSrcInitType = INIT_TYPE_SIZE;
		// Returns false only when no texture was made; with a non-null bitmap both upload paths
		// return the new id.
		return (loadTextureEx(gl, bmp) != TEXTURE_NONE);
	}

	// リソース初期化
	public boolean initWithResource(Resources res, int resId) {
		// Decoding runs before release(), so the old texture is deleted even if decoding returns
		// null; the kind stays RESOURCE, so resume() tries again.
		Bitmap bmp = BitmapFactory.decodeResource(res, resId);
		release();
		mSrcInitType = INIT_TYPE_RESOURCE;
		mSrcResources = res;
		mSrcResId = resId;
		return (loadTextureEx(gl, bmp) != TEXTURE_NONE);
	}
	
	// イメージデータ初期化
	public boolean initWithData(byte[] data) {
		if (data == null) {
			Log.w("[Image::initWithData] 引数が不正です。(data == null)");
			return false;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		release();
		mSrcInitType = INIT_TYPE_DATA;
		// The encoded bytes are kept, not the decoded bitmap, and are decoded again on resume.
		mSrcData = data;
		return (loadTextureEx(gl, bmp) != TEXTURE_NONE);
	}
	
	// ビットマップ初期化
	public boolean initWithBitmap(Bitmap bmp) {
		if (bmp == null) {
			Log.w("[Image::initWithBitmap] 引数が不正です。(bitmap == null)");
			return false;
		}
		release();
		mSrcInitType = INIT_TYPE_BITMAP;
		// The Image takes over the bitmap: release() recycles it, so the caller must not use it
		// after a later init or release.
		mSrcBitmap = bmp;
		return (loadTextureEx(gl, bmp) != TEXTURE_NONE);
	}

	public void release() {
		// Does nothing when no texture exists, which resume() relies on to keep its source; it
		// needs the same GL context that made the texture.
		if (mTexture != TEXTURE_NONE) {
			int[] tmp = new int[1];
			tmp[0] = mTexture;
			gl.glDeleteTextures(1, tmp, 0);
			mTexture = TEXTURE_NONE;
			mWidth = 0;
			mHeight = 0;
			mSrcInitType = INIT_TYPE_NONE;
			if (mSrcBitmap != null) {
				mSrcBitmap.recycle();
				mSrcBitmap = null;
			}
			mSrcData = null;
			mSrcResources = null;
			System.gc();
		}
	}
	// サスペンド
	public void suspend() {
	}
	// レジューム
	public void resume() {
		// Rebuilds the texture from the kept source after the GL context was lost. The old texture
		// id belonged to that context, so it is forgotten rather than deleted in the new one; the
		// init call's release() then keeps the source, such as mSrcBitmap, which is passed in again.
		mTexture = TEXTURE_NONE;
		switch (mSrcInitType) {
		case INIT_TYPE_NONE:	 break;
		// The size is read here first and passed by value, so release() cannot change it.
		case INIT_TYPE_SIZE:     initWithSize(mWidth, mHeight);  break;
		case INIT_TYPE_BITMAP:   initWithBitmap(mSrcBitmap);     break;
		case INIT_TYPE_DATA:     initWithData(mSrcData);         break;
		case INIT_TYPE_RESOURCE: initWithResource(mSrcResources, mSrcResId); break;
		}
	}
	
	//----- 内部処理 ------------
	//イメージをテクスチャにセット
	private int loadTexture(GL10 gl, Bitmap bmp) {
		return loadTexture(gl, bmp, false);
	}
	private int loadTexture(GL10 gl, Bitmap bmp, boolean reverseRGB) {
		if (bmp == null) {
			return TEXTURE_NONE;
		}
		mWidth = bmp.getWidth();
		mHeight = bmp.getHeight();

		// バッファを生成
		ByteBuffer bb = ByteBuffer.allocateDirect(bmp.getHeight() * bmp.getWidth() * 4);
		bb.order(ByteOrder.nativeOrder());
		bmp.copyPixelsToBuffer(bb);
		bb.position(0);
		// テクスチャ設定
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Rows of 4-byte pixels always start on 4-byte boundaries, so an alignment of 4 adds no
		// padding.
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
		int[] tmp_tex = new int[1];
		gl.glGenTextures(1, tmp_tex, 0);
		int tex = tmp_tex[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		
		// テクスチャ転送
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bmp.getWidth(), bmp.getHeight(), 
                		0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
		
		glTextureSetting(gl);
		
		mTexture = tex;
		Log.v("[Image::loadTexture] テクスチャの作成に成功しました。(" +
				"width=" + mWidth + ", height = " + mHeight + ")");
		bb.clear();
		
		return mTexture;
	}
	// テクスチャに読み出し(Bitmapを引数とする)
	private int loadTextureEx(GL10 gl, Bitmap bmp) {
		// API 7 and below copy the pixels by hand; newer versions let GLUtils upload the bitmap in
		// its own format.
		if (Build.VERSION.SDK_INT <= 7) {
			// GLUtilsを使わない処理
			return loadTexture(gl, bmp);
		} else {
			if (bmp == null) {
				return TEXTURE_NONE;
			}
			// GLUtils処理
			mWidth = bmp.getWidth();
			mHeight = bmp.getHeight();
			int[] tmp_tex = new int[1];
			gl.glGenTextures(1, tmp_tex, 0);
			int tex = tmp_tex[0];

			// 画像を設定
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
			// テクスチャパラメータ設定
			glTextureSetting(gl);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			//テクスチャ番号をセット
			mTexture = tex;
			Log.v("[Image::loadTextureEx] テクスチャの作成に成功しました。(" +
					"width=" + mWidth + ", height = " + mHeight + ")");
		}
		return mTexture;
	}

	/**
	 * Applies to whichever texture is bound; the GL_MODULATE env mode belongs to the texture unit,
	 * so it also holds for textures drawn later.
	 */
	private void glTextureSetting(GL10 gl) {
		// 画像拡大が行われたときに線形近似方法
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// 画像縮小が行われたときに線形近似方法 
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		// Ｘ方向は端でクランプ
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		// Ｙ方向は端でクランプ
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// テクスチャ色と頂点色を乗算する
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	}
	
	@Override
	public String toString() {
		return "type:" + mSrcInitType + " width:" + mWidth + " height:" + mHeight;
	}
	// OpenGL ES
	private GL10 		gl = null;
	// テクスチャ
	private int         mTexture = TEXTURE_NONE;
	//サイズ
	private int         mWidth = 0;
	private int         mHeight = 0;
	// ソース初期化種別
	private int			mSrcInitType = INIT_TYPE_NONE;
	/**
	 * Sources kept for resume(); only the one matching mSrcInitType is used, and a
	 * size-initialised image keeps no bitmap but reuses mWidth and mHeight.
	 */
	private byte[]		mSrcData = null;
	private Resources	mSrcResources = null;
	private int			mSrcResId = 0;
	private Bitmap		mSrcBitmap = null;
}
