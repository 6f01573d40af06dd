/*
 * Promotion screen: it loads a banner image from a URL resource in the background and shows it if
 * it arrives. Its back button restarts the game activity with the same MEMBER flag it was given,
 * then closes itself.
 */
package jp.co.calvotor.hanahuda.google.monthly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelreren.fw.MainActivityForGoogleSega;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 他のゲーム紹介画面: バナーを表示し、ボタンで会員状態をそのままにゲームへ戻る。
 */
public class MoreGames extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_games);

		// バナーのダウンロード
		final ImageView banner = (ImageView) findViewById(R.id.banner);
		try {
			// A null bitmap leaves the banner as the layout defines it, and a malformed URL string
			// skips the download entirely.
			new BitmapDownloaderTask(this) {
				@Override
				protected void onPostExecute(Bitmap bmp) {
					if (bmp != null) {
						banner.setImageBitmap(bmp);
					}
				}
			}.execute(new URL(getString(R.string.more_games_banner_url)));
		} catch (MalformedURLException e) {
		}

		// ゲームに戻る
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreGames.this, MainActivityForGoogleSega.class);
				// The MEMBER flag is passed on unchanged, so the game keeps its member or trial
				// state; a missing extra counts as false.
				intent.putExtra("MEMBER", getIntent().getBooleanExtra("MEMBER", false));
				startActivity(intent);
				finish();
			}
		});
	}
}
