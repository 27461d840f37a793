// Stand-in for the splash ad service, which can't be had here: it has no ad,
// and tells its listener so on the main thread.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {
	public static final int NO_AD = 0;

	public SplashAD(Activity activity, ViewGroup container, String appId,
			String posId, final SplashADListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(NO_AD);
			}
		});
	}
}
