/*
 * Sound holds one asset sound in one of two forms: an open asset file descriptor for streaming
 * (TYPE_STREAM), or that descriptor plus a one-stream SoundPool loaded from it (TYPE_STATIC). Both
 * init methods call release first, so reusing an instance closes the previous descriptor and pool.
 * Players read the type, descriptor, pool and sound id through the accessors.
 */
package com.pelreren.fw;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

/**
 * 音声ファイルを保持するクラスです。
 */
public class Sound {
	/** 静的サウンド (効果音用) */
	public static final int TYPE_STATIC = 0;

	/** ストリーミングサウンド (BGM用) */
	public static final int TYPE_STREAM = 1;

	/** アセット */
	private AssetFileDescriptor		mAssetFileDescriptor = null;
	/** サウンドプール */
	private SoundPool				mSoundPool = null;
	/** サウンドID */
	private int						mSoundId;
	/** タイプ */
	private int						mType;
	/** ストリームID */
	public int						mStreamId;

	/**
	 * アセットからデータを読み込みます。
	 * @param context コンテキスト
	 * @param filename ファイル名
	 * @return 作成できたらtrue
	 */
	public boolean initWithAsset(Context context, String filename){
		boolean ret = true;

		// リソースの解放
		release();

		try {
			AssetManager am = context.getResources().getAssets();
			// On IOException the descriptor stays null, false is returned, and mType keeps its
			// earlier value.
			mAssetFileDescriptor = am.openFd(filename);
			mType = TYPE_STREAM;
		} catch (IOException e){
			ret = false;
		}

		return ret;
	}

	/**
	 * アセットから読み込んだサウンド情報からサウンドプールを作成します。
	 * @param context コンテキスト
	 * @param filename ファイル名
	 * @return 作成できたらtrue
	 */
	public boolean initWithAssetToSoundPool(Context context, String filename){
		boolean ret = false;
		if (initWithAsset(context, filename)){
			// The descriptor opened by initWithAsset stays open after loading, so
			// getAssetFileDescriptor still returns it.
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			mSoundId = mSoundPool.load(mAssetFileDescriptor, 1);
			// Overwrites the TYPE_STREAM set by initWithAsset.
			mType = TYPE_STATIC;
			System.gc();
			ret = true;
		}
		return ret;
	}

	public void release() {
		// Each resource is null-checked and then nulled, so repeated calls do nothing; close
		// failures are ignored.
		if (mAssetFileDescriptor != null){
			try { mAssetFileDescriptor.close(); } catch (IOException e) {}
			mAssetFileDescriptor = null;
		}
		if (mSoundPool != null){
			mSoundPool.release();
			mSoundPool = null;
		}
		System.gc();
	}

	// アクセッサーメソッド
	public AssetFileDescriptor getAssetFileDescriptor() { return mAssetFileDescriptor; }
	public SoundPool getSoundPool() { return mSoundPool; }
	public int getSoundId() { return mSoundId; }
	public int getType() { return mType; }
}
