package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the library class com.google.firebase.analytics.FirebaseAnalytics. It sends
 * nothing: it keeps what it is given in public fields a test can read back, and logs each call.
 */
public final class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	public final Context context;
	public String userId;
	public final Map<String, String> userProperties = new HashMap<>();
	public final List<String> eventNames = new ArrayList<>();
	public final List<Bundle> eventParams = new ArrayList<>();
	public boolean analyticsCollectionEnabled = true;

	private FirebaseAnalytics(Context context) {
		this.context = context;
	}

	/** One instance per process, bound to the application context of the first caller. */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	public void setUserId(String id) {
		userId = id;
		Log.d(TAG, "setUserId " + id);
	}

	public void setUserProperty(String name, String value) {
		if (value == null) {
			userProperties.remove(name);
		} else {
			userProperties.put(name, value);
		}
		Log.d(TAG, "setUserProperty " + name + "=" + value);
	}

	/** Events are dropped, as by the library, while collection is disabled. */
	public void logEvent(String name, Bundle params) {
		if (!analyticsCollectionEnabled) {
			return;
		}
		eventNames.add(name);
		eventParams.add(params == null ? null : new Bundle(params));
		Log.d(TAG, "logEvent " + name + " " + params);
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		analyticsCollectionEnabled = enabled;
		Log.d(TAG, "setAnalyticsCollectionEnabled " + enabled);
	}

	/** Clears the user id, the user properties and the kept events. */
	public void resetAnalyticsData() {
		userId = null;
		userProperties.clear();
		eventNames.clear();
		eventParams.clear();
		Log.d(TAG, "resetAnalyticsData");
	}
}
