/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here).
 * Only the members the app calls: it writes them to the log and sends nothing anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		// Context is ignored here; Firebase builds its instance from it.
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void setUserId(String id) {
		Log.d(TAG, "setUserId " + id);
	}

	public void setUserProperty(String name, String value) {
		Log.d(TAG, "setUserProperty " + name + "=" + value);
	}
}
