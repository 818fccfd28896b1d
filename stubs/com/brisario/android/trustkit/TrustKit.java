package com.brisario.android.trustkit;

import android.content.Context;

/**
 * Stand-in for the SDK's certificate pinning library, class com.brisario.android.trustkit.TrustKit.
 * It pins nothing and parses no configuration: it keeps the values it is initialised with.
 */
public final class TrustKit {
	private static TrustKit instance;

	public final Context context;
	public final String apiKey;
	public final int configurationResourceId;

	private TrustKit(Context context, String apiKey, int configurationResourceId) {
		this.context = context;
		this.apiKey = apiKey;
		this.configurationResourceId = configurationResourceId;
	}

	/** Keeps the values of the latest call. */
	public static synchronized TrustKit initializeWithNetworkSecurityConfiguration(
			Context context, String apiKey, int configurationResourceId) {
		instance = new TrustKit(context.getApplicationContext(), apiKey, configurationResourceId);
		return instance;
	}
}
