/*
 * Handles Google Cloud Messaging callbacks. Registration and unregistration ids are handed to
 * ServerUtilities. Each pushed message, and each notice that messages were deleted, is shown as an
 * auto-cancelling status-bar notification that opens GoogleSubscriptions. The sender id comes from
 * CommonUtilities.SENDER_ID at the index checkMode returns. Both paths post with notification id
 * 0, so a new notification replaces the one still showing.
 */
package jp.co.calvotor.hanahuda.google.monthly;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";
    /**
     * iIcon is the icon actually shown on both kinds of notification; pIcon is only passed to the
     * constructor in generateNotification.
     */
    static int iIcon = R.drawable.ic_launcher;
	static int pIcon = R.drawable.picon;

    public GCMIntentService() {
        // checkMode must be static because it runs before the superclass constructor completes; it
        // picks the SENDER_ID entry.
        super(CommonUtilities.SENDER_ID[checkMode()]);
    }
   
    @Override
    protected void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ServerUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

		Bundle b = intent.getExtras();
		// The payload is read from the extras keys message and title; Bundle.getString yields null
		// for a missing key.
		String message = b.getString("message");

        // Post notification of received message.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(iIcon, b.getString("title"), System.currentTimeMillis());
		notification.icon = iIcon;
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
		// Notification設定
		Intent notificationIntent = new Intent(context,GoogleSubscriptions.class);
		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses an
		// existing GoogleSubscriptions by closing activities above it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and flags 0 make every notification share one matching PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent,0 );
		notification.setLatestEventInfo(context, b.getString("title"), message , pi);
		// The ticker joins title and message with a colon, for example "Sale:Today only".
		notification.tickerText = b.getString("title")+ ":" + message;
		notificationManager.notify(0, notification);

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        // total, the count of messages the server deleted, is formatted into the gcm_deleted
        // string.
        String message = getString(R.string.gcm_deleted, total);
        generateNotification(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Retry decisions are left to the base class.
        return super.onRecoverableError(context, errorId);
    }

  
    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
        int icon = pIcon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
		// This replaces the pIcon passed to the constructor on the line above, so iIcon is
		// displayed.
		notification.icon = iIcon;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Unlike onMessage, the title here is the app name, since no pushed title exists.
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, GoogleSubscriptions.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, pendingIntent);
        notificationManager.notify(0, notification);
    }
    
    // SENDER_ID の添字を返す
    private static int checkMode(){
    	// Always index 0, so the first SENDER_ID entry is used.
    	return 0;
    }

}
