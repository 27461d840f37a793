/*
 * Names the active network: "disconnect" when none is connected, "wifi" for Wi-Fi, and otherwise
 * the system's type name in lower case.
 */
package com.sylerix.cathelper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static String getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "disconnect";
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return "wifi";
		return String.valueOf(info.getTypeName()).toLowerCase();
	}
}
