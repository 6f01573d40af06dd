package jp.co.calvotor.hanahuda.google.monthly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * BitmapDownloaderTask decodes the image at its URL; no URL, a null URL, a missing
 * page (404) and bytes that are no image (the certification answer, 200 text) all give null.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDownloaderTaskTest {
	@Test
	public void decodesImageElseNull() throws Exception {
		StandInServer server = new StandInServer();
		server.start();
		try {
			Bitmap bmp = run(new URL("http://game-auth.example/banner.png"));
			assertEquals(320, bmp.getWidth());
			assertEquals(100, bmp.getHeight());
			// No arguments pass an empty URL array.
			assertNull(run());
			// The cast passes a one-element array holding null, not a null array.
			assertNull(run((URL) null));
			assertNull(run(new URL("http://game-auth.example/none.png")));
			assertNull(run(new URL("http://game-auth.example/certification")));
		} finally {
			server.stop();
		}
	}

	private static Bitmap run(URL... url) throws Exception {
		// Bounded so that a task that never ends fails the test instead of hanging it.
		return new BitmapDownloaderTask(null).execute(url).get(10, TimeUnit.SECONDS);
	}
}
