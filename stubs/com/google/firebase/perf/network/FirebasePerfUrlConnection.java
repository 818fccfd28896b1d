package com.google.firebase.perf.network;

/**
 * Stand-in for the library class com.google.firebase.perf.network.FirebasePerfUrlConnection.
 * It measures nothing and hands back the connection it is given.
 */
public final class FirebasePerfUrlConnection {
	private FirebasePerfUrlConnection() {
	}

	public static Object instrument(Object connection) {
		return connection;
	}
}
