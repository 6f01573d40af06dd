/*
 * Feeds GCMIntentService the intents GCM would deliver and checks their effects. Registration ids
 * appear at the StandInServer push endpoint, and messages and deleted-message counts become
 * notifications. Each onStartCommand only queues the intent for the service's worker thread, so
 * every check goes through waitFor.
 */
package jp.co.calvotor.hanahuda.google.monthly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

/**
 * GCMIntentService on the push stand-in. A registration id reaches the push server
 * (the stand-in, through the hosts setting) and unregistration removes it; a message posts a
 * notification opening GoogleSubscriptions; deleted messages post the gcm_deleted text.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Test
	public void registersAndNotifies() throws Exception {
		StandInServer server = new StandInServer();
		server.start();
		try {
			Intent reg = new Intent(REGISTRATION).putExtra("registration_id", "reg-1");
			GCMIntentService service = Robolectric.buildService(GCMIntentService.class, reg).create().get();
			// buildService(...).create() only created the service; calling onStartCommand, as the
			// system would, hands the intent to the worker.
			service.onStartCommand(reg, 0, 1);
			// The server must already be running, because the registration id is sent to it over
			// HTTP.
			waitFor(() -> server.registeredIds().contains("reg-1"));
			service.onStartCommand(new Intent(REGISTRATION).putExtra("unregistered", "reg-1"), 0, 2);
			waitFor(() -> server.registeredIds().isEmpty());

			ShadowNotificationManager nm = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
			service.onStartCommand(new Intent(RECEIVE).putExtra("title", "T").putExtra("message", "M"), 0, 3);
			waitFor(() -> nm.size() == 1);
			Notification n = nm.getNotification(0);
			assertEquals("T:M", n.tickerText.toString());
			assertEquals("M", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			Intent opens = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(GoogleSubscriptions.class.getName(), opens.getComponent().getClassName());

			// total_deleted is a string extra, and the base service drops the intent if it does
			// not parse as a number.
			service.onStartCommand(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"), 0, 4);
			String deleted = service.getString(R.string.gcm_deleted, 3);
			// The deleted notice replaces notification 0 instead of adding a second one, so the
			// wait is on its text changing; String.valueOf keeps a missing text from throwing.
			waitFor(() -> deleted.equals(String.valueOf(nm.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
			assertTrue(shadowOf(nm.getNotification(0).contentIntent).isActivityIntent());
		} finally {
			server.stop();
		}
	}

	/** The service handles intents on its own thread; waits (bounded) for the result. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms bound the wait to about ten seconds before the final assert fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
