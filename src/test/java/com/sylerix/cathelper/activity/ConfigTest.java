/*
 * Tests WebActivity's config check against a local ShopServer: what it saves from the launch list,
 * the pictures it preloads, the maintenance and forced-update overlays, the optional update
 * dialog, and DownloadService. serve routes the app's HTTP and HTTPS through that server as a
 * proxy, trusts its key, writes the served files under a temporary folder and reports Wi-Fi. start
 * writes the config, launches the activity and waits for its progress dialog to close.
 */
package com.sylerix.cathelper.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lfdhsabt.yxdczgq.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sylerix.cathelper.service.DownloadService;
import com.sylerix.cathelper.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import shop.ShopServer;

/** The config check and update flow against the stand-in of the shop's servers. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	static final String PICTURE = "http://img.exampleshop.example/launch/a.png";
	static final String APK = "http://dl.exampleshop.example/cathelper2.apk";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	ShopServer server;
	WebActivity activity;
	FrameLayout container;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose; getPort and getTunnelPort report the ports it chose.
		server = new ShopServer(folder.getRoot(), 0);
		// Plain HTTP goes to the server directly and HTTPS goes through its CONNECT tunnel, so the
		// app's real hostnames resolve to files under the folder.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
		// The app's HTTPS handshake succeeds only if the server's key is trusted.
		HttpsURLConnection.setDefaultSSLSocketFactory(ShopServer.tls.getSocketFactory());
		Files.copy(Paths.get("src/main/res/drawable/welcome.png"), serve("launch/a.png"));
		Files.write(serve("cathelper2.apk"), "apk bytes".getBytes());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * Maps a request path to a file under the folder and creates its parent folders so the file
	 * can be written.
	 */
	Path serve(String path) {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		return file.toPath();
	}

	/**
	 * Polls up to 100 times, 100 ms apart, running posted main-looper work each round so
	 * background results reach the activity; it fails if the condition is still false after about
	 * 10 s.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** starts WebActivity on Wi-Fi with this config and waits for its answer */
	void start(String config) throws Exception {
		Files.write(serve("tool/cathelperconfig"), config.getBytes("UTF-8"));
		// Counting the dialogs already shown picks out the one this launch opens, even on a second
		// start within one test.
		int shown = ShadowDialog.getShownDialogs().size();
		activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		container = activity.findViewById(R.id.container);
		final Dialog progress = ShadowDialog.getShownDialogs().get(shown);
		assertTrue(progress instanceof ProgressDialog);
		waitFor(() -> !progress.isShowing());
	}

	/**
	 * launchList is pasted in raw after is_maintenance, so it must begin with a comma or be empty:
	 * config(1, 0, 1, "") ends in "is_maintenance":1}.
	 */
	static String config(int version, int force, int maintenance, String launchList) {
		return "{\"newest_version\":{\"version_code\":" + version + ",\"download\":\"" + APK
				+ "\"},\"is_force\":" + force + ",\"is_maintenance\":" + maintenance + launchList + "}";
	}

	@Test
	public void configSavesLaunchListAndPreloadsPictures() throws Exception {
		start(config(1, 0, 0, ",\"launch_list\":[{\"picture\":\"" + PICTURE
				+ "\",\"duration\":3,\"url\":\"http://m.exampleshop.example/a\"},{\"picture\":\""
				+ PICTURE + "\",\"duration\":5,\"url\":\"http://m.exampleshop.example/b\"}]"));
		// The tunnel's CONNECT to the API host comes first, then the config POST inside it,
		// carrying the installed version code and a system field.
		assertEquals("CONNECT api.exampleshop.example:443", server.requests.get(0));
		String post = server.requests.get(1);
		assertTrue(post, post.startsWith("POST /tool/cathelperconfig ") && post.contains("version_code=1")
				&& post.contains("system=2"));
		// Each entry is saved as picture, duration and url separated by spaces, and entries are
		// joined by commas.
		assertEquals(PICTURE + " 3 http://m.exampleshop.example/a," + PICTURE
				+ " 5 http://m.exampleshop.example/b", PrefUtils.getString(app, "ad_list"));
		// Preloading runs in the background, so the disk cache is polled before its bytes are
		// compared.
		waitFor(() -> ImageLoader.getInstance().getDiskCache().get(PICTURE).exists());
		assertArrayEquals(Files.readAllBytes(serve("launch/a.png")), Files.readAllBytes(
				ImageLoader.getInstance().getDiskCache().get(PICTURE).toPath()));

		// An empty list overwrites the saved value with an empty string.
		start(config(1, 0, 0, ",\"launch_list\":[]"));
		assertEquals("", PrefUtils.getString(app, "ad_list"));
	}

	@Test
	public void configWithoutLaunchListLeavesThePage() throws Exception {
		start(config(1, 0, 1, ""));
		// With no launch_list key nothing is saved and the container keeps a single child, even
		// with maintenance set.
		assertEquals(1, container.getChildCount());
		assertNull(PrefUtils.getString(app, "ad_list"));
	}

	@Test
	public void maintenanceShowsServerErrorThatClosesOnTap() throws Exception {
		start(config(1, 0, 1, ",\"launch_list\":[]"));
		ImageView picture = (ImageView) container.getChildAt(container.getChildCount() - 1);
		assertEquals(R.drawable.error_server, shadowOf(picture.getDrawable()).getCreatedFromResId());
		picture.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forcedUpdateButtonStartsDownloadAndFinishes() throws Exception {
		// Version 2 is above the installed code 1 and is_force is 1, so the update button overlay
		// is shown.
		start(config(2, 1, 0, ",\"launch_list\":[]"));
		ImageView button = (ImageView) container.getChildAt(container.getChildCount() - 1);
		assertEquals(R.drawable.updata_bt, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		// The tap starts DownloadService with a fixed title and the config's download URL, and
		// finishes the activity.
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("CatHelper2", download.getStringExtra("title"));
		assertEquals(APK, download.getStringExtra("download_url"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionalUpdateDialogConfirmsOrRemembersTheUpdate() throws Exception {
		start(config(2, 0, 0, ",\"launch_list\":[]"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("修复已知bug", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(APK, shadowOf(activity).getNextStartedService().getStringExtra("download_url"));
		// Confirming leaves is_need_update false; cancelling the same dialog sets it to true.
		assertFalse(PrefUtils.getBoolean(app, "is_need_update"));

		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PrefUtils.getBoolean(app, "is_need_update"));
	}

	@Test
	public void downloadServiceFetchesTheFileAndOpensTheInstaller() throws Exception {
		Intent intent = new Intent(app, DownloadService.class).putExtra("title", "CatHelper2")
				.putExtra("download_url", APK);
		// The download happens off the test thread, so the test polls for the installer activity.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's file URI must hold exactly the bytes served at the APK's path, and the
		// file must be named after the title.
		assertEquals("apk bytes", new String(Files.readAllBytes(Paths.get(install.getData().getPath()))));
		assertTrue(install.getData().getPath().endsWith("CatHelper2.apk"));
	}
}
