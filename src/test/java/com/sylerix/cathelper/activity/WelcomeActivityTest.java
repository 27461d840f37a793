/*
 * Tests the launch path. The package's launch intent starts WelcomeActivity, which goes
 * fullscreen, hides the bottom logo, shows a background and swallows back. After one second of
 * main-looper time it starts WebActivity and finishes, and that intent opens the web app's start
 * URL.
 */
package com.sylerix.cathelper.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.lfdhsabt.yxdczgq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The splash, and the app's start: the manifest's launcher into WebActivity. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void launcherShowsWelcomeThenOpensWebActivity() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lfdhsabt.yxdczgq");
		ActivityController<WelcomeActivity> controller = Robolectric
				.buildActivity(WelcomeActivity.class, launch).setup();
		WelcomeActivity welcome = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((welcome.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.GONE, welcome.findViewById(R.id.iv_bottom_logo).getVisibility());
		assertNotNull(welcome.findViewById(R.id.welcome).getBackground());
		// onKeyDown returns true for back, so the key is consumed, and nothing has been started
		// yet.
		assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertNull(shadowOf(welcome).getNextStartedActivity());

		// Advancing the main looper's clock by one second runs the delayed start of WebActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// The intent sent by WelcomeActivity is reused to check that WebActivity loads the start
		// URL.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
		assertEquals("http://m.exampleshop.example/webapp/cathelper",
				shadowOf(web.webView).getLastLoadedUrl());
	}
}
