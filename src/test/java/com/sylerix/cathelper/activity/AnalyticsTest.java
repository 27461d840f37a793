package com.sylerix.cathelper.activity;

import android.content.Context;
import android.content.SharedPreferences;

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
		ConfigTest.waitFor(() -> !umeng.getAll().isEmpty());
	}
}
