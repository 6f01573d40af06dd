package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stands in for the analytics SDK's EasyTracker: sends nothing, keeps each hit in memory (with the
// fields set on the tracker merged in, as a hit carries them) so tests can read them.
public class EasyTracker {
	private static EasyTracker instance;

	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final Map<String, String> fields = new HashMap<String, String>();
	public volatile boolean started = false;

	/**
	 * The context is ignored here. The analytics SDK reads its settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		started = true;
	}

	public void activityStop(Activity activity) {
		started = false;
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
	}
}
