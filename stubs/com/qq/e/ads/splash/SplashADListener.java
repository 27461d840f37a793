// Stand-in for the splash ad service's listener type, which can't be had here.
package com.qq.e.ads.splash;

public interface SplashADListener {
	void onADDismissed();

	void onNoAD(int eCode);

	void onADPresent();

	void onADClicked();
}
