package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics tracker: each hit it is sent is written to the Android log with the
 * screen name set before it, in place of a request to the analytics server.
 */
public class Tracker {

	public static final String TAG = "Analytics";
	private final String propertyId;
	private String screenName;

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	/**
	 * Ignored here, whereas the library's tracker turns advertising ID collection on or off.
	 */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, propertyId + " screen=" + screenName + " " + hit);
	}
}
