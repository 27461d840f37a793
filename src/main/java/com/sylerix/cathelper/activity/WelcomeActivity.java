/*
 * Full-screen launch screen that shows a splash ad and then opens WebActivity. If no ad loads, a
 * screen-sized welcome image is shown instead and WebActivity opens one second later. The
 * canEnterMain flag, set in onResume and cleared in onPause, makes sure the switch only happens
 * while this screen is in the foreground. The back key is swallowed for the whole time.
 */
package com.sylerix.cathelper.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sylerix.cathelper.AppController;
import com.sylerix.cathelper.util.BitmapUtils;
import com.sylerix.cathelper.util.CommonUtils;
import com.lfdhsabt.yxdczgq.R;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.umeng.analytics.MobclickAgent;

import org.imi.zjr.Ko;

public class WelcomeActivity extends FragmentActivity implements
		SplashADListener {
	private static final int SPLASH_TIMEOUT = 2600;
	private static final int LIE = 226;
	private SplashAD splashAD;
	private ViewGroup splashContainer;
	private int splashTimeout = SPLASH_TIMEOUT;
	/**
	 * True while the activity is resumed, and also set by enterMain when it is called while
	 * paused, so the next onResume performs the switch.
	 */
	public boolean canEnterMain = false;
	Bitmap bitmap;
	private ImageView iv, bottomLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ko.init(this);
		// Full-screen is set before setContentView, so the first layout pass has no status bar.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		CommonUtils.init(this);
		setContentView(R.layout.activity_welcome);
		setupSplashAd();
	}

	/**
	 * The welcome image is decoded at a sample size that fits the screen, to keep the bitmap
	 * small, and the bottom logo is hidden.
	 */
	private void showWelcomeImage() {
		LinearLayout ll = findViewById(R.id.welcome);
		bitmap = BitmapUtils.decodeSampledBitmap(this,
				R.drawable.welcome, AppController
						.getInstance().getScreenSize().getWidth(),
				AppController.getInstance().getScreenSize().getHeight());
		ll.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));

		bottomLogo = this.findViewById(R.id.iv_bottom_logo);
		bottomLogo.setVisibility(View.GONE);
	}

	/**
	 * Creating the SplashAD with the container and this activity as listener starts the ad load.
	 * The result then comes back through onADPresent, onNoAD or onADDismissed.
	 */
	private void setupSplashAd() {
		splashContainer = this.findViewById(R.id.splash_container);
		splashAD = new SplashAD(this, splashContainer, "YOUR_GDT_APP_ID",
				"YOUR_SPLASH_POS_ID", this);
	}

	/**
	 * The welcome bitmap is recycled only if it was decoded and not already recycled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * On the first resume canEnterMain is false, so it is only set to true. A later resume after
	 * enterMain ran while paused finds it true and goes on to WebActivity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (canEnterMain) {
			enterMain();
		}
		canEnterMain = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		canEnterMain = false;
	}

	@Override
	public void onADDismissed() {
		enterMain();
	}

	/**
	 * No ad is available: the welcome image is shown and enterMain runs 1000 ms later.
	 */
	@Override
	public void onNoAD(int eCode) {
		Log.i("AD_DEMO", "LoadSplashADFail, eCode=" + eCode);
		/** 如果加载广告失败，则直接跳转 */
		showWelcomeImage();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				enterMain();
			}
		}, 1000);

	}

	@Override
	public void onADPresent() {
	}

	@Override
	public void onADClicked() {
	}

	/**
	 * Switches only when resumed. For example, if the user taps the ad, onPause clears the flag,
	 * and a dismissal while away sets it. The next onResume then sees true and opens WebActivity.
	 */
	private void enterMain() {
		if (canEnterMain) {
			startActivity(new Intent(this, WebActivity.class));
			this.finish();
		} else {
			canEnterMain = true;
		}
	}

	/**
	 * Back and home key events are consumed, so the launch screen can't be left with these keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			// 不允许使用者使用back键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
