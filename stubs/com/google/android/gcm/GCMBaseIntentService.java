package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

// Stands in for the GCM client library's GCMBaseIntentService: hands each GCM intent delivered to
// the service to the matching callback.
public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + senderIds[0]);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(context, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else if (intent.getStringExtra("error") != null) {
				// Any error extra goes straight to onError, and onRecoverableError is never
				// called, unlike the GCM library, which on SERVICE_NOT_AVAILABLE asks
				// onRecoverableError and retries with backoff.
				onError(context, intent.getStringExtra("error"));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				int total;
				try {
					total = Integer.parseInt(intent.getStringExtra("total_deleted"));
				} catch (NumberFormatException e) {
					return;	// 件数のない通知は無視する
				}
				onDeletedMessages(context, total);
			} else {
				onMessage(context, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
