/*
 * Game activity: after the base setup it creates the game view and initializes analytics, which it
 * then starts and stops along with the activity's visible lifetime. It also opens a tweet web
 * intent with prefilled text.
 */
package com.pelreren.fw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * ゲーム本体のアクティビティ: GLView と解析を用意し、ツイートを受け持つ。
 */
public class MainActivityForGoogleSega extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createGameView();
		AnalyticsManager.getInstance().init(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsManager.getInstance().start();
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsManager.getInstance().stop();
	}

	// ツイート画面を開く
	public void tweet(String text) {
		try {
			// The text is URL-encoded as UTF-8 into the intent's query; UTF-8 is always supported,
			// so the empty catch is not reached in practice.
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "UTF-8"))));
		} catch (UnsupportedEncodingException e) {
		}
	}

	public void doTwitterOauth() {
		// Web Intent のツイート画面が自らログインさせるので、ここでの認証はない
	}
}
