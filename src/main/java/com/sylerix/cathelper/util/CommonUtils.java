/*
 * Static helpers for dp-to-pixel conversion using a density cached by init, for the installed
 * version code, and for a Cookie header taken from the WebView's CookieManager.
 */
package com.sylerix.cathelper.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

public class CommonUtils {
	/**
	 * Stays 1 until init runs, so dp2px returns non-negative dp unchanged before then.
	 */
	private static float density = 1;

	public static void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static int dp2px(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives
		// (int) 5.0 = 5.
		return (int) (dp * density + 0.5f);
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package reads as version 0.
			return 0;
		}
	}

	/** the WebView's cookies for the URL, so that the API sees the web session */
	public static Map<String, String> getHeaders(Context context, String url) {
		Map<String, String> headers = new HashMap<String, String>();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null)
			headers.put("Cookie", cookie);
		return headers;
	}
}
