package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the library class com.google.firebase.crashlytics.FirebaseCrashlytics. It uploads
 * nothing: each message is kept in a list a test can read back, and logged.
 */
public final class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public final List<String> messages = new ArrayList<>();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public synchronized void log(String message) {
		messages.add(message);
		Log.d(TAG, message);
	}
}
