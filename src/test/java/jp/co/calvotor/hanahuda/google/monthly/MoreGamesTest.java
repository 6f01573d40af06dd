/*
 * Follows the title's other-games tap out of the game and into MoreGames, with a subscribed player
 * and StandInServer serving the banner. The intent the game activity starts is captured and then
 * used to build MoreGames by hand. The test polls until the downloaded 320x100 banner replaces the
 * drawable the layout starts with, then presses back and checks the restart intent.
 */
package jp.co.calvotor.hanahuda.google.monthly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.app.PhaseTitle;
import com.pelreren.fw.GameHost;
import com.pelreren.fw.MainActivityForGoogleSega;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The title's other-games button opens MoreGames (MEMBER, START_KEY), which shows the
 * banner BitmapDownloaderTask fetched from the stand-in server; its button returns to the game
 * keeping MEMBER.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
	@Test
	public void bannerShownAndBackKeepsMember() throws Exception {
		StandInServer server = new StandInServer();
		server.start();
		// Subscribed so that MEMBER is true and must survive the round trip; it is reset in
		// finally because the flag is static and outlives the test.
		SubscriptionBilling.setSubscribedForTest(true);
		try {
			GameHost host = new GameHost().start().until(PhaseTitle.class);
			host.tap(68, 30).until(() -> host.activity.isFinishing(), 30);
			Intent more = shadowOf(host.activity).getNextStartedActivity();
			host.close();
			assertEquals(MoreGames.class.getName(), more.getComponent().getClassName());
			assertEquals("START", more.getStringExtra("START_KEY"));

			MoreGames activity = Robolectric.buildActivity(MoreGames.class, more).setup().get();
			ImageView banner = activity.findViewById(R.id.banner);
			// The cast assumes the banner view already holds a BitmapDrawable before the download
			// ends; the loop gives the 320-pixel-wide image about ten seconds.
			for (int i = 0; i < 500 && ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() != 320; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(100, ((BitmapDrawable) banner.getDrawable()).getBitmap().getHeight());

			activity.findViewById(R.id.back).performClick();
			Intent back = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivityForGoogleSega.class.getName(), back.getComponent().getClassName());
			assertTrue(back.getBooleanExtra("MEMBER", false));
			assertTrue(activity.isFinishing());
		} finally {
			SubscriptionBilling.setSubscribedForTest(false);
			server.stop();
		}
	}
}
