/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not
 * served by the registries): what the app reports is written to android.util.Log, and nothing is
 * sent anywhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	/**
	 * Starts false, so nothing is logged until enabled, whereas Crashlytics collects by default.
	 */
	private boolean collectionEnabled;

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void setUserId(String identifier) {
		if (collectionEnabled) {
			Log.i(TAG, "user id: " + identifier);
		}
	}

	public void setCustomKey(String key, String value) {
		if (collectionEnabled) {
			Log.i(TAG, key + " = " + value);
		}
	}

	public void recordException(Throwable throwable) {
		if (collectionEnabled) {
			Log.w(TAG, "recorded exception", throwable);
		}
	}
}
