package com.google.analytics.tracking.android;

// Stands in for the analytics SDK's Fields: only the custom dimension key GATracking uses.
public class Fields {
	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
