/*
 * Answers two yes/no questions for code that holds no Context: whether a network connection is up,
 * through the stored context's ConnectivityManager, and whether external storage is mounted.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for callers that hold no Context. AudioCacheService hands it the
 * application context when it is created.
 */
public final class ConnectivityUtil {
	/**
	 * Must be set before isOnline is called; while it is null, isOnline throws
	 * NullPointerException.
	 */
	static Context context;

	static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// When there is no active network the manager returns null, and that counts as offline.
		return (network != null) && network.isConnected();
	}

	static boolean isStorageAvailable() {
		// Needs no context. Any state other than mounted, including read-only, gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
