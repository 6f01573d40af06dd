/*
 * Activity base that, once a subclass calls createGameView, shows a full-screen portrait GLView
 * with a fixed 320x480 size and drives it through the lifecycle. The keyguard state is read in
 * onCreate, onResume and onWindowFocusChanged. The view is resumed in onResume only when the
 * screen is unlocked, or else on regaining focus after an unlock. onPause pauses the view, or ends
 * it when the activity is finishing.
 */
package com.pelreren.fw;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * メインとなるアクティビティです。
 * 
 *
 */
public class MainActivity extends Activity {

	protected GLView mGlView;
	KeyguardManager keyguard;
	/**
	 * Lock state as last read from the keyguard; onWindowFocusChanged checks the value from before
	 * its own re-read to detect an unlock.
	 */
	boolean isScreenLock;


	public MainActivity() {
		Log.v("**********************************************************************");
		Log.v("[MainActivity::MainActivity]");
	}

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("[MainActivity::onCreate]");
        
        // ｷｰﾊﾞｰｼﾞﾏﾈｰｼﾞｬｰを取得する。
        keyguard = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        
        // スクリーンロックを判定しておく。
        isScreenLock = keyguard.inKeyguardRestrictedInputMode();

    }

    
	/**
	 * GLView の生成 1つのプログラムで1つだけ呼ぶ。
	 * このメソッドが呼ばれたら、必ず finish 処理をするようにしておくこと。
	 */
	protected void createGameView() {
	    // タイトル表示を隠す。
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    // 音量変更ボタンを押したときに、音楽音量に変わるようにする。
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // 画面を最大化し固定化させる。
	    Window window = this.getWindow();
	    // requestWindowFeature above only takes effect before content is set, so this method has
	    // to run before any setContentView call.
	    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    // 画面の向きを取得する
	    boolean flagLandScape = false; // 横向きの場合はtrue

	    Configuration config = this.getResources().getConfiguration();
	    int orientation = config.orientation;
	    // flagLandScape is fixed to false, so only the portrait branch runs, and any configuration
	    // other than portrait requests a portrait lock.
	    if (flagLandScape) {
	      if(orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	      }
	    } else {
	      if(orientation != Configuration.ORIENTATION_PORTRAIT) {
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	      }
	    }

	    // GL View を生成する。
	    if (mGlView == null) {
	      // The view is created only once; a second call finds mGlView set and changes nothing.
	      Log.v("[MainActivity::onCreate] GLView を初期化しました");
	      mGlView = new GLView(this);
	      mGlView.init(320, 480);
	      this.setContentView(mGlView);
		      // A temporary WebView supplies the device's browser user agent string for the GL
		      // view and is then destroyed.
		      WebView wv = new WebView(this);
		      mGlView.setUserAgent(wv.getSettings().getUserAgentString());
		      wv.destroy();
	      }
	}


	@Override
	public void onStart() {
		super.onStart();
		Log.v("[MainActivity::onStart]");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// スクリーンロック、ロック解除判定
		isScreenLock = keyguard.inKeyguardRestrictedInputMode();
		
		// While the keyguard is up the view stays paused; onWindowFocusChanged resumes it once
		// focus returns after unlocking.
		if (isScreenLock == true) {
			Log.v("MainActivity::スクリーンロック状態");
			
		} else {
			Log.v("MainActivity::スクリーンロック解除状態");
	
			// ここにonResumeで実行したい処理を記述
			Log.v("[MainActivity::onResume]");

			// GLView の処理を開始する
			if (mGlView != null) {
				// mGlView stays null until createGameView runs, so subclasses that never call it
				// get no view handling here.
				mGlView.resume();
			}
		}
    }
	

    /* desc
     onWindowFocusChanged
     ロック解除の判定用メソッド。
     スクリーンロック解除状態でフォーカスが戻ってくると、
     onResumeメソッドで一時停止状態のまま復帰するので、
     フォーカスや復帰判定の後で、
     スクリーンロック解除処理をしてあげる必要がある。

    @param boolean hasFocus Window フォーカス通知のフラグ
    */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.v("MainActivity::onWindowFocusChanged: "+hasFocus);
		super.onWindowFocusChanged(hasFocus);

		// スクリーンロックだったのにフォーカスが戻った場合。。。
		if(	isScreenLock==true && hasFocus==true ){
			// isScreenLock still holds the state from before this event, so true together with
			// regained focus means the screen has been unlocked.
			Log.v("MainActivity::スクリーンロック解除!フォーカス戻っているのでレジュームします。");
			// GLView の処理を再開する
			if (mGlView != null) {
				mGlView.resume();
			}
		}

		// スクリーンロックを判定しておく。
		isScreenLock = keyguard.inKeyguardRestrictedInputMode();
    }


	@Override
	public void onPause() {
		super.onPause();

		// 状態は onDestroy が呼ばれるタイミングと似てるがやや異なる。
		Log.v("[MainActivity::onPause]");
		// 終了中なら GLView の終了処理を行い、それ以外は一時停止する。
    	if (mGlView != null) {
    		// isFinishing separates a final exit, which ends the GL view, from a temporary pause
    		// that a later resume undoes.
    		if (isFinishing()) {
    			Log.v("[MainActivity::onPause] finish!");
    			mGlView.finish();
    		} else {
    		      mGlView.pause();
    		    }
    	}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("[MainActivity::onStop]");
	}

    @Override
    public void onRestart() {
    	super.onRestart();
    	Log.v("[MainActivity::onRestart]");
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("[MainActivity::onDestroy]");
    	// GLView の終了処理を行う。
    	if (mGlView != null) {
    		// On a finishing exit onPause has already called finish, so the view receives finish
    		// again here before the reference is cleared.
    		if (isFinishing()) {
    			Log.v("[MainActivity::onDestroy] finish!");
    			mGlView.finish();
    		}
    		mGlView = null;
    	}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v("[MainActivity::onSaveInstanceState]");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v("[MainActivity::onRestoreInstanceState]");
	}

	@Override
	public void onLowMemory() {
		Log.v("[MainActivity::onLowMemory]");
	}

}
