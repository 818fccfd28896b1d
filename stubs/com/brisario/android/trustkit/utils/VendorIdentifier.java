package com.brisario.android.trustkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for com.brisario.android.trustkit.utils.VendorIdentifier of the SDK's certificate
 * pinning library: a random UUID created on the first call and kept in the app's
 * SharedPreferences, so later calls return the same value.
 */
public final class VendorIdentifier {
	private static final String PREFS_NAME = "trustkit.vendor";
	private static final String KEY = "vendor_id";

	private VendorIdentifier() {
	}

	public static synchronized String getOrCreate(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, id).commit();
		}
		return id;
	}
}
