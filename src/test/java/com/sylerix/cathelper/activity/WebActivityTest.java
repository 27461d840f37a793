/*
 * Tests WebActivity's web shell. start keeps the activity's WebView, its shadow and its
 * WebViewClient, so the tests can call the client, the chrome client and the lbt JavaScript bridge
 * directly, as the WebView would. The checks cover settings, reload on pull-to-refresh, link
 * routing, a local jQuery answer, offline cache mode with cached MP3 playback, the error overlay,
 * and back and exit handling.
 */
package com.sylerix.cathelper.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lfdhsabt.yxdczgq.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.sylerix.cathelper.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

/** The web shell, driven the way the WebView drives WebActivity's client and bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	static final String APP_URL = "http://m.exampleshop.example/webapp/cathelper";
	ActivityController<WebActivity> controller;
	WebActivity activity;
	WebView webView;
	ShadowWebView web;
	WebViewClient client;

	void start() {
		// setup runs create, start and resume, so the first page load has already been requested.
		controller = Robolectric.buildActivity(WebActivity.class).setup();
		activity = controller.get();
		webView = activity.webView;
		web = shadowOf(webView);
		client = web.getWebViewClient();
	}

	@Test
	public void loadsWebAppRefreshesAndShowsProgress() throws Exception {
		start();
		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		// Online, the cache mode must not be LOAD_CACHE_ELSE_NETWORK; the offline test below
		// expects exactly that mode.
		assertTrue(settings.getUserAgentString().endsWith(" exampleshop"));
		assertNotEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
		assertEquals(APP_URL, web.getLastLoadedUrl());

		// With a second page in history, a refresh must reload the current page rather than the
		// start URL.
		web.pushEntryToHistory(APP_URL + "/item");
		// SwipeRefreshLayout keeps its listener private, so reflection fetches it to simulate a
		// pull.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.refreshLayout)).onRefresh();
		assertEquals(APP_URL + "/item", web.getLastLoadedUrl());

		// Progress below 100 shows the refresh spinner, and 100 hides it.
		web.getWebChromeClient().onProgressChanged(webView, 40);
		assertTrue(activity.refreshLayout.isRefreshing());
		web.getWebChromeClient().onProgressChanged(webView, 100);
		assertFalse(activity.refreshLayout.isRefreshing());
	}

	@Test
	public void apkLinksOpenOutsideOtherLinksLoadInside() {
		start();
		// An .apk link is handed to an ACTION_VIEW activity and consumed; an in-app link loads in
		// the WebView and starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://dl.example/app.apk"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://dl.example/app.apk", view.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, APP_URL + "/cart"));
		assertEquals(APP_URL + "/cart", web.getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void jqueryIsAnsweredWithTheBundledCopy() throws Exception {
		start();
		// A jquery.min.js URL on another host is answered locally as text/javascript, byte for
		// byte equal to the webjar copy on the test classpath.
		WebResourceResponse response = client.shouldInterceptRequest(webView,
				"http://cdn.example/js/jquery.min.js");
		assertEquals("text/javascript", response.getMimeType());
		InputStream webjar = getClass().getResourceAsStream(
				"/META-INF/resources/webjars/jquery/1.12.4/jquery.min.js");
		assertArrayEquals(webjar.readAllBytes(), response.getData().readAllBytes());
	}

	@Test
	public void offlineUsesCacheModeAndPlaysCachedMp3() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, start must choose LOAD_CACHE_ELSE_NETWORK.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

		String cached = "http://m.exampleshop.example/voice/meow.mp3";
		// The cached file is named by the MD5 of its URL under testmp3; none.mp3 has no such file,
		// so only meow.mp3 plays.
		File file = new File(Environment.getExternalStorageDirectory(), "testmp3/"
				+ new Md5FileNameGenerator().generate(cached) + ".mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		client.shouldInterceptRequest(webView, "http://m.exampleshop.example/voice/none.mp3");
		client.shouldInterceptRequest(webView, cached);
		// The pool plays only after a load completes, which the test signals here; exactly one
		// playback is expected.
		shadowOf(activity.soundPool).notifyPathLoaded(file.getPath(), true);
		assertTrue(shadowOf(activity.soundPool).wasPathPlayed(file.getPath()));
		assertEquals(1, shadowOf(activity.soundPool).getPathPlaybacks(file.getPath()).size());
	}

	@Test
	public void loadErrorShowsOverlayThatReloadsOnTapAndLetsBackLeave() {
		start();
		FrameLayout container = activity.findViewById(R.id.container);
		int views = container.getChildCount();
		// A host-lookup error adds three views: the third holds the message text and the second
		// reloads on tap.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", APP_URL);
		assertEquals(views + 3, container.getChildCount());
		TextView text = (TextView) container.getChildAt(views + 2);
		assertEquals("主人你的网络不见了~", text.getText().toString());
		// While the overlay shows, back finishes the activity instead of asking the page.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		container.getChildAt(views + 1).performClick();
		for (int i = views; i < views + 3; i++)
			assertEquals(View.GONE, container.getChildAt(i).getVisibility());
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void backAsksThePageAndDestroyQuitsOnSecondCall() {
		start();
		// Back is first offered to the page through android_back; the bridge's destroy shows a
		// toast the first time and finishes the activity on the second call.
		activity.onBackPressed();
		assertEquals("javascript:android_back()", web.getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		WebActivity.LbtJavaScriptInterface bridge = (WebActivity.LbtJavaScriptInterface) web
				.getJavascriptInterface("lbt");
		bridge.destroy();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		bridge.destroy();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void assetCacheKeepsTheChangedUpdateTime() {
		start();
		WebActivity.LbtJavaScriptInterface bridge = (WebActivity.LbtJavaScriptInterface) web
				.getJavascriptInterface("lbt");
		// A second call's update_time replaces the first one's.
		bridge.assetCache(new String[] { "a.js" }, "20261201");
		bridge.assetCache(new String[] { "a.js" }, "20261216");
		assertEquals("20261216", PrefUtils.getString(activity, "update_time"));
	}
}
