package com.dalnetor.jheneaiko;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * True when the device has a connected network. Its callers hold no Context, so the
	 * application's own is taken from the running process.
	 */
	static boolean isOnline() {
		try {
			// ActivityThread is reached by reflection; when the class or method cannot be found or
			// called, the device counts as offline.
			Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// A null NetworkInfo means no active network.
			return network != null && network.isConnected();
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}
}
