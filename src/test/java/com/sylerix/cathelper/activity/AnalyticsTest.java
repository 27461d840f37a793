package com.sylerix.cathelper.activity;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MobclickAgent keeps its first context for the JVM's life, so this class runs in a
 * JVM of its own (surefire's reuseForks is false); a session it closes lands in its prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void resumeAndPauseReachMobclickAgent() throws Exception {
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class)
				.setup().pause();
		SharedPreferences umeng = controller.get().getSharedPreferences("umeng_general_config",
				Context.MODE_PRIVATE);
		for (int i = 0; i < 100 && umeng.getAll().isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(umeng.getAll().isEmpty());
	}
}
