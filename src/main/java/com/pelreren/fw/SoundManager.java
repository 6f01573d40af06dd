package com.pelreren.fw;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;

/**
 * サウンド管理です。
 * mediaPlayerの実装となります。
 *
 */
public class SoundManager implements MediaPlayer.OnPreparedListener {
	/** ループ再生 */
	public static final int PLAY_LOOP		= 0;
	/** ノーマル再生 */
	public static final int PLAY_NORMAL     = 1;

	/** トラックの最大数 */
	public static final int TRACK_MAX       = 3;

	/** 再生トラック用 再生状態 */
	private static final int STATE_STOP  = 0;
	private static final int STATE_PLAY  = 1;

	/** サスペンドカウンターが1以上の場合は、音声処理は行わない */
	private int mSuspendCounter = 0;

	/** コアクラスを参照しておく */
	private Core mCore;

	/** 再生トラック用 MediaPlayerオブジェクト */
	private MediaPlayer mMediaPlayers[];

	/** 再生トラック用 ステータス */
	private int mStates[];

	/** サイレントモードか否か */
	private boolean isSilent;

	/**
	 * 初期化
	 * @param core コアクラス
	 */
	public void init(Core core){
		mCore = core;

		mMediaPlayers = new MediaPlayer[TRACK_MAX];
		for (int i=0; i<mMediaPlayers.length; i++){
			mMediaPlayers[i] = new MediaPlayer();
		}

		mStates = new int[TRACK_MAX];
		for (int i=0; i<mStates.length; i++){
			mStates[i] = STATE_STOP;
		}
	}

	/** 解放 */
	public void release(){
		if (mMediaPlayers != null){
			for (int i=0; i<mMediaPlayers.length; i++){
				if (mMediaPlayers[i] != null){
					mMediaPlayers[i].release();
					mMediaPlayers[i] = null;
				}
			}
			mMediaPlayers = null;
		}

		if (mStates != null){
			mStates = null;
		}
	}

	/**
	 * サウンドマネージャの中止処理
	 *         処理系からの中止要求を受けて、サウンドマネージャーから要求されている
	 *         再生音を一時停止にします。
	 *         中止要求はネストして発行される可能性があるので
	 *         内部カウンターをインクリメントしています。
	 */
	public void suspend(){
		Log.v("[SoundManager::suspend]");

		// Suspends may nest. Only the first one pauses players, and only the resume that brings
		// the counter back to zero restarts them.
		mSuspendCounter++;
		if (mSuspendCounter > 1){
			return;
		}

		for (int i=0; i<mMediaPlayers.length; i++){
			MediaPlayer mp = mMediaPlayers[i];
			if (mp.isPlaying()){
				mp.pause();
			}
		}
	}

	/**
	 * サウンドマネージャの中止状態からの復帰処理
	 * 処理系からの中止要求からの復帰要求を受けて、サウンドマネージャーから要求されている
	 * 再生音を復帰します。中止要求はネストして発行された可能性があるので、
	 * 内部カウンターをデクリメントし、カウンターが０になった時点で復帰処理を行います。
	 */
	public void resume(){
		Log.v("[SoundManager::resume]");

		// A resume without a matching suspend is ignored, so the counter never goes negative.
		if (mSuspendCounter <= 0){
			return;
		}

		mSuspendCounter--;
		if (mSuspendCounter > 0){
			return;
		}

		for (int i=0; i<mMediaPlayers.length; i++){
			// While in silent mode nothing is restarted. setSilentMode(false) restarts the tracks
			// later.
			if (mStates[i] != STATE_PLAY || isManorMode()){
				continue;
			}

			MediaPlayer mp = mMediaPlayers[i];
			mp.start();
		}
	}

	/**
	 * 指定したトラックで再生開始します。
	 *         すでに再生中の場合は、その再生音を停止し、新たに再生します。
	 * @param trackNo トラック番号( 0 ～ TRACK_MAX-1 )
	 * @param loop ループ再生エリア(0) またはノーマル再生エリア(1)
	 * @param sound 再生音へのオブジェクト
	 */
	public void playSound(int trackNo, int loop, Sound sound){
		Log.v("[SoundManager::playSound] ("+trackNo+") type = "+sound.getType());

		switch (sound.getType()){
		case Sound.TYPE_STATIC:
			playSoundStatic(trackNo, loop, sound);
			break;
		case Sound.TYPE_STREAM:
			// Only streamed tracks are marked as playing. SoundPool effects are fire-and-forget
			// and are not restarted by resume or by leaving silent mode.
			mStates[trackNo] = STATE_PLAY;
			playSoundStream(trackNo, loop, sound);
			break;
		}
	}

	/**
	 * 指定したトラック番号の再生音を停止します。
	 * @param trackNo トラック番号( 0 ～ TRACK_MAX-1 )
	 */
	public void stopSound(int trackNo){
		// trackNo must be 0 to TRACK_MAX-1. Pausing rather than stopping keeps the player
		// prepared.
		MediaPlayer mp = mMediaPlayers[trackNo];
		if (mp.isPlaying()){
			mp.pause();
		}
		mStates[trackNo] = STATE_STOP;
	}

	/**
	 * Prepareが終わったタイミング
	 */
	@Override
	public void onPrepared(MediaPlayer mp){
		// マナーモード時は再生しない
		if (isManorMode()){
			return;
		}

		// This runs only for players prepared asynchronously. playSoundStream prepares
		// synchronously and starts the player itself.
		mp.start();
	}

	/**
	 * 静的サウンドの再生
	 * @param trackNo トラック番号( 0 ～ TRACK_MAX-1 )
	 * @param loop ループ再生エリア(0) またはノーマル再生エリア(1)
	 * @param sound サウンドデータ
	 */
	private void playSoundStatic(int trackNo, int loop, Sound sound){
		SoundPool sp = sound.getSoundPool();
		int soundId = sound.getSoundId();

		// 現在のボリュームの取得
		AudioManager am = (AudioManager) mCore.getView().getContext().getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The cast must come before the division, otherwise integer division gives 0 for any
		// volume below max. For example, 7 / 15 gives 0.466.
		float volumeRate = (float) currentVolume / maxVolume;

		// マナーモード時は再生しない
		if (isManorMode()){
			return;
		}

		// A loop count of -1 repeats forever and 0 plays once. The returned stream ID is kept on
		// the Sound object.
		sound.mStreamId = sp.play(soundId, volumeRate, volumeRate, 0, (loop == PLAY_LOOP) ? -1 : 0, 1.0f);
	}

	/**
	 * ストリームサウンドの再生
	 * @param trackNo トラック番号( 0 ～ TRACK_MAX-1 )
	 * @param loop ループ再生エリア(0) またはノーマル再生エリア(1)
	 * @param sound サウンドデータ
	 */
	private void playSoundStream(int trackNo, int loop, Sound sound){
		MediaPlayer mp = mMediaPlayers[trackNo];

		AssetFileDescriptor afd = sound.getAssetFileDescriptor();
		try {
			// reset returns the player to the idle state, which setDataSource requires even if the
			// track is already playing or prepared.
			mp.reset();
			// Offset and length select this asset's range within the shared APK file descriptor.
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mp.setLooping(loop == PLAY_LOOP);
			mp.prepare();
			if (!isManorMode()){
				mp.start();
			}
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			// On any failure the player is left idle and the track is marked stopped.
			mStates[trackNo] = STATE_STOP;
			mp.reset();
		}
	}

	/**
	 * マナーモードかどうかを取得します
	 * @return マナーモードであればtrue
	 */
	private boolean isManorMode(){
		return isSilent;
	}

	/**
	 * マナーモードの設定
	 * @param m マナーモードの場合はtrue
	 */
	public void setSilentMode(boolean m){
		// Setting the same mode again does nothing, so playback is not restarted twice.
		if (isSilent == m){
			return;
		}
		isSilent = m;

		// サスペンド時は特に何もしない
		if (mSuspendCounter > 0){
			return;
		}

		if (isSilent){
			// 再生していたものも止める
			for (int i=0; i<mMediaPlayers.length; i++){
				MediaPlayer mp = mMediaPlayers[i];
				if (mp.isPlaying()){
					mp.pause();
				}
			}
		} else {
			// 再生しているものを再開する
			for (int i=0; i<mMediaPlayers.length; i++){
				if (mStates[i] != STATE_PLAY){
					continue;
				}

				MediaPlayer mp = mMediaPlayers[i];
				mp.start();
			}
		}
	}

	/**
	 * ミュージックボリュームの設定
	 * ボリュームは0～1.0で指定する
	 * @param trackNo トラック番号( 0 ～ TRACK_MAX-1 )
	 * @param vol ボリューム値
	 */
	public void setVolume(int trackNo, float vol){
		MediaPlayer mp = mMediaPlayers[trackNo];

		// The volume is applied only to a player that is currently playing. A stopped or silenced
		// track keeps its old volume.
		if (mp.isPlaying()){
			mp.setVolume(vol, vol);
		}
	}
}
