/*
 * Hosts a single web app inside a WebView and, on wifi only, checks a remote config for
 * maintenance, update and launch-picture data. initView sets up the WebView, its client callbacks
 * and the pull-to-refresh spinner, then loads the fixed start page. The page talks back through
 * the "lbt" JavaScript object, and onBackPressed hands back presses to the page's own android_back
 * function unless the network error overlay is showing. The config request sets requestStep to
 * STEP_TWO first, and onJsonResponse acts only while that step is set.
 */
package com.sylerix.cathelper.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sylerix.cathelper.AppController;
import com.sylerix.cathelper.widget.ToastUtils;
import com.sylerix.cathelper.widget.UpdateDialog;
import com.sylerix.cathelper.service.DownloadService;
import com.sylerix.cathelper.util.CommonUtils;
import com.sylerix.cathelper.util.NetworkUtils;
import com.sylerix.cathelper.util.PrefUtils;
import com.sylerix.cathelper.model.AdList;
import com.sylerix.cathelper.model.AdWelcome;
import com.lfdhsabt.yxdczgq.R;
import com.umeng.analytics.MobclickAgent;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.HttpHeaderParser;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseActivity implements OnClickListener {
	public static final int DEFAULT_STEP = 1;
	private final static String TAG = "WebActivity";
	private final static int STEP_ONE = 1;
	private final static int STEP_TWO = 2;
	private final static int STEP_THREE = 3;
	SwipeRefreshLayout refreshLayout;

	SoundPool soundPool;
	/**
	 * Id of the last stream started by the SoundPool; 0 means nothing has been played yet, so
	 * there is nothing to stop.
	 */
	int soundId;
	/**
	 * Set while the network error overlay is on screen; onBackPressed then does a normal back
	 * instead of calling into the page.
	 */
	boolean errorShown = false;
	private String lastUrl;
	private String url;
	WebView webView;
	private String[] assetUrls;
	private ImageView iv;
	private int fromCache = 0;
	private ArrayList<AdList> adList = new ArrayList<AdList>();
	/**
	 * Which request the next JSON response belongs to; onJsonResponse only handles STEP_TWO, which
	 * loadConfig sets.
	 */
	private int requestStep = DEFAULT_STEP;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast, used for the
	 * two-second double-press exit in LbtJavaScriptInterface.destroy.
	 */
	private long backedTime = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		CommonUtils.init(this);
		Log.d("dbg", "network name is " + NetworkUtils.getNetworkType(this));
		// The config request is only sent on wifi, so on mobile data or offline no maintenance,
		// update or launch-list handling happens.
		if (NetworkUtils.getNetworkType(this).equals("wifi")) {

			loadConfig();

		}
	}

	@Override
	public void initView() {
		super.initView();

		hideProgress();

		url = "http://m.exampleshop.example/webapp/cathelper";
		if (!("").equals(url) && null != url) {
			refreshLayout = findViewById(R.id.swipe_container);
			// Pull-to-refresh reloads whatever page the WebView is on now, not the start URL.
			refreshLayout
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

						@Override
						public void onRefresh() {
							webView.loadUrl(webView.getUrl());

						}
					});

			// Up to 5 streams at once, routed to the voice-call audio stream; only used to play
			// cached mp3 files while offline.
			soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 5);
			soundId = 0;

			lastUrl = "";

			webView = this.findViewById(R.id.wv);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// When offline, the WebView serves cached pages first and goes to the network only if
			// there is no cached copy.
			if (NetworkUtils.getNetworkType(this).equals("disconnect")) {
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

			// The path is the files directory with the app name added straight on, with no
			// separator between them.
			String appCachePath = getFilesDir().getAbsolutePath()
					+ getString(R.string.app_name);
			webView.getSettings().setDatabasePath(appCachePath);
			webView.getSettings().setAppCachePath(appCachePath);
			webView.getSettings().setAppCacheEnabled(true);

			// Fixed user agent string ending in a shop token, sent with every page request.
			webView.getSettings()
					.setUserAgentString(
							"Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19 exampleshop");
			webView.setWebViewClient(new WebViewClient() {

				// Returning true means the app handles every navigation itself: URLs ending in
				// "apk" go to the system through ACTION_VIEW, and all others load in this same
				// WebView.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d("dbg", "shouldOverrideUrlLoading url is " + url);
					if (url.endsWith("apk")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));

						startActivity(intent);
					} else {
						view.loadUrl(url);
					}
					return true;
				}

				// Runs for each resource request. It serves jQuery from a bundled raw resource and
				// mp3 audio from an external-storage cache when a copy exists; everything else
				// uses the default loading.
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view,
						String url) {

					Log.d("dbg", "shouldInterceptRequest url is " + url);
					if (url.endsWith("jquery.min.js")) {
						// serve the bundled copy of jQuery
						InputStream inputStream = getResources()
								.openRawResource(R.raw.jquery_min_js);

						return new WebResourceResponse(
								"text/javascript", "utf-8", inputStream);
					} else if (url.lastIndexOf("mp3") > 0
							|| url.lastIndexOf("MP3") > 0) {
						// The test uses lastIndexOf greater than 0, so "mp3" or "MP3" anywhere
						// after the first character matches, not only at the end.
						Log.d("dbg", "shouldInterceptRequest is mp3 ");

						// audio files may be cached on external storage
						String fileName = new Md5FileNameGenerator().generate(url);
						// The cache file is external storage/testmp3/<MD5-based name of the
						// URL>.mp3, so the same URL always maps to the same file.
						String finalName = Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ "testmp3"
								+ File.separator
								+ fileName
								+ ".mp3";
						File f = new File(finalName);
						// With no cached file, the request goes through the default loading.
						if (!f.exists()) {
							Log.d("dbg", "cache no exists");
							return super.shouldInterceptRequest(view, url);
						}

						Log.d("dbg", "cache hit ");

						try {
							FileInputStream fis = new FileInputStream(f);

							WebResourceResponse response = new WebResourceResponse(
									"audio/mpeg", "utf-8", fis);
							Log.d("dbg", "response is  hit "
									+ response.toString());
							// when offline, play the cached file directly
							if (NetworkUtils.getNetworkType(WebActivity.this).equals(
									"disconnect")) {
								// While offline, the cached file is also played through the
								// SoundPool. Any earlier stream is stopped, the new sample is
								// loaded, and play starts in the load-complete callback once
								// decoding is done.
								if (soundId != 0)
									soundPool.stop(soundId);
								soundPool.load(finalName, 1);
								soundPool
										.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
											@Override
											public void onLoadComplete(
													SoundPool soundPool,
													int sampleId, int status) {
												soundId = soundPool.play(sampleId, 1, 1,
														0, 0, 1);
											}
										});
							}
							// The cached stream is returned whether or not the SoundPool also
							// plays it.
							return response;
						} catch (FileNotFoundException e) {
							Log.d("dbg", "FileNotFoundException e "
									+ e.toString());
							e.printStackTrace();
						}
					}
					// Reached for non-matching URLs and when opening the cached file throws
					// FileNotFoundException.
					return super.shouldInterceptRequest(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);

				}

				// On a load error, adds a white cover, an error image and a message over the
				// container. Each call adds a fresh set of views.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					super.onReceivedError(view, errorCode, description,
							failingUrl);

					// Set before the overlay is built, so back presses stop going to the page
					// while the error is visible.
					errorShown = true;

					final FrameLayout fl = findViewById(R.id.container);
					FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					final ImageView cover = new ImageView(WebActivity.this);
					cover.setBackgroundColor(Color.WHITE);
					cover.setLayoutParams(fll);
					fl.addView(cover);

					FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					imageParams.gravity = Gravity.CENTER;

					fl.setBackgroundColor(Color.WHITE);

					final ImageView iv = new ImageView(WebActivity.this);

					iv.setImageResource(R.drawable.error_iv);
					iv.setLayoutParams(imageParams);
					fl.addView(iv);
					FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					final TextView tv = new TextView(WebActivity.this);
					// The text is centred like the image but pushed down 130dp, so it sits below
					// the image.
					textParams.topMargin = CommonUtils
							.dp2px(130);
					textParams.gravity = Gravity.CENTER;
					tv.setText("主人你的网络不见了~");
					tv.setTextColor(getResources().getColor(
							R.color.main_font_grey));
					tv.setLayoutParams(textParams);
					fl.addView(tv);

					hideProgress();

					// Tapping the error image hides all three overlay views, clears errorShown and
					// reloads the current page.
					iv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							iv.setVisibility(View.GONE);
							cover.setVisibility(View.GONE);
							tv.setVisibility(View.GONE);
							errorShown = false;
							webView.reload();
						}
					});
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {

				// Keeps the swipe spinner running while a load is under way and stops it at 100%.
				// This covers page loads and pull-to-refresh reloads alike.
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if (newProgress == 100) {
						refreshLayout.setRefreshing(false);
					} else if (refreshLayout.isRefreshing() == false)
						refreshLayout.setRefreshing(true);
					super.onProgressChanged(view, newProgress);
				}

			});
			// Exposes LbtJavaScriptInterface to page scripts as the global "lbt".
			webView.addJavascriptInterface(new LbtJavaScriptInterface(), "lbt");
			webView.loadUrl(url);

		} else
			finish();
	}

	/**
	 * Normally the page decides what back does by running its android_back function; only while
	 * the error overlay is up does the activity's usual back apply.
	 */
	@Override
	public void onBackPressed() {
		if (errorShown)
			super.onBackPressed();
		else
			webView.loadUrl("javascript:android_back()");
	}

	/**
	 * Sets STEP_TWO before sending, so the response is routed to the config handling in
	 * onJsonResponse.
	 */
	public void loadConfig() {
		requestStep = STEP_TWO;
		Map<String, String> p = new HashMap<String, String>();
		p.put("version_code", "1");
		p.put("system", "2");
		sendRequest("https://api.exampleshop.example/tool/cathelperconfig", p,
				TAG);
	}

	private void enterStepThree() {
		requestStep = STEP_THREE;
	}

	/**
	 * Config handling runs in a fixed order. The launch list is saved first, then maintenance is
	 * checked, then the version. A missing key throws JSONException, which is caught and skips all
	 * later steps.
	 */
	@Override
	protected void onJsonResponse(JSONObject r) {
		super.onJsonResponse(r);
		if (requestStep == STEP_TWO)
			try {
				JSONObject json2 = r.getJSONObject("newest_version");
				final int version = json2.getInt("version_code");
				int localVersion = CommonUtils
						.getVersionCode(this);
				final int is_force = r.getInt("is_force");
				final int is_maintenance = r.getInt("is_maintenance");
				// Runs before the maintenance check, so the launch list is stored even when the
				// service is down.
				handleLaunchList(r);
				// Maintenance wins over any update: a full-screen image covers the page, and
				// tapping it closes the activity.
				if (is_maintenance == 1) {

					final FrameLayout fl = findViewById(R.id.container);
					FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);

					final ImageView iv = new ImageView(this);

					iv.setLayoutParams(fll);
					iv.setScaleType(ScaleType.CENTER_INSIDE);
					iv.setImageResource(R.drawable.error_server);
					iv.setBackgroundColor(Color.WHITE);
					fl.addView(iv);
					iv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});

				} else if (localVersion < version) {
					// An update is offered only when the local version code is lower, e.g. local 3
					// and remote 5; equal or higher codes do nothing.
					final String versionUrl = json2.getString("download");
					String versionDescription = "修复已知bug";
					if (json2.has("description"))
						versionDescription = json2.getString("description");
					// A forced update covers the screen with an image and a button. The button
					// starts DownloadService with the app name plus version as title, then closes
					// the activity, so the page can't be used.
					if (is_force == 1) {
						FrameLayout fl = findViewById(R.id.container);
						FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);

						final ImageView iv = new ImageView(this);

						iv.setLayoutParams(fll);
						iv.setImageResource(R.drawable.updata);
						iv.setScaleType(ScaleType.CENTER_CROP);
						iv.setBackgroundColor(Color.BLACK);
						fl.addView(iv);

						ImageView button = new ImageView(this);
						FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						buttonParams.gravity = Gravity.CENTER_HORIZONTAL
								| Gravity.BOTTOM;

						button.setImageResource(R.drawable.updata_bt);
						buttonParams.bottomMargin = CommonUtils
								.dp2px(100);
						button.setLayoutParams(buttonParams);
						fl.addView(button);

						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent2 = new Intent(WebActivity.this,
										DownloadService.class);
								intent2.putExtra("title",
										getResources().getString(
												R.string.app_name)
												+ version);
								intent2.putExtra("download_url", versionUrl);
								startService(intent2);
								finish();

							}
						});
					} else {

						// A non-forced update shows a dialog. Accepting starts the same download
						// without closing the activity, and dismissing stores "is_need_update" as
						// true.
						PrefUtils.putBoolean(this,
								"is_show_update_dialog", true);
						if (PrefUtils.getBoolean(
								this,
								"is_show_update_dialog")) {
							UpdateDialog ud = new UpdateDialog(this,
									new UpdateDialog.UpdateListener() {

										@Override
										public void listener() {
											Intent intent2 = new Intent(
													WebActivity.this,
													DownloadService.class);
											intent2.putExtra(
													"title",
													getResources().getString(
															R.string.app_name)
															+ version);
											intent2.putExtra("download_url",
													versionUrl);
											startService(intent2);
										}

										@Override
										public void dismiss() {
											PrefUtils
													.putBoolean(WebActivity.this,
															"is_need_update",
															true);

										}
									}, "版本更新", versionDescription);
							ud.show();

						}

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Builds the "ad_list" preference as comma-separated entries of "picture duration url" and
	 * starts preloading each picture into the image cache. For example, two entries give "p1 3
	 * u1,p2 5 u2".
	 */
	private void handleLaunchList(JSONObject r) throws JSONException {
		JSONArray ja = r.getJSONArray("launch_list");
		Log.d("dbg", "urlStr is " + ja.length());
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		for (int i = 0; i < ja.length(); i++) {
			AdWelcome tmp = gson.fromJson(ja.getString(i),
					AdWelcome.class);
			// sb2 is reused for each entry, so it is cleared before the next entry is built.
			sb2.delete(0, sb2.length());
			sb2.append(tmp.getPicture());
			sb2.append(" " + tmp.getDuration());
			sb2.append(" " + tmp.getUrl());

			// A comma goes only between entries, never before the first one.
			if (sb.length() > 0) {
				sb.append(",");
				sb.append(sb2);
			} else
				sb.append(sb2);

			// preload the launch picture
			ImageLoader.getInstance().loadImage(tmp.getPicture(), AppController.getInstance().getDisplayOptions(), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});

		}
		// An empty launch_list stores an empty string, so no stale launch entries remain.
		if (ja.length() == 0) {
			PrefUtils.putString(
					getApplicationContext(), "ad_list", "");
		} else if (getApplicationContext() != null) {
			Log.d("dbg", "sb is " + sb);
			PrefUtils.putString(getApplicationContext(),
					"ad_list", sb.toString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Methods called from page JavaScript through the "lbt" object; they run on a WebView
	 * background thread, not the UI thread.
	 */
	final class LbtJavaScriptInterface {

		/**
		 * Double-press exit. A call more than 2000 ms after the last toast shows the toast and
		 * records the time, and a call within 2000 ms closes the activity. For example, calls at
		 * 10000 and 11500 ms show the toast and then exit.
		 */
		@JavascriptInterface
		public void destroy() {
			if (System.currentTimeMillis() - backedTime > 2 * 1000) {
				ToastUtils.show(WebActivity.this, "再按一次退出程序");
				backedTime = System.currentTimeMillis();
			} else
				WebActivity.this.finish();
		}

		/**
		 * Keeps the asset URL list from the page and stores the page's time in "update_time"
		 * whenever it is empty or different.
		 */
		@JavascriptInterface
		public void assetCache(String[] str, String time) {
			assetUrls = str;
			Log.d("dbg", "assetCache str is " + str + " time is " + time);

			String s = PrefUtils.getString(WebActivity.this, "update_time");
			if (TextUtils.isEmpty(s) || !s.equals(time)) {
				PrefUtils.putString(WebActivity.this, "update_time", time);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void reloadPage() {
		webView.reload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The WebView and SoundPool are released before the base class tears down the activity.
	 */
	@Override
	protected void onDestroy() {
		webView.destroy();
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * Sends a POST through the app-wide Volley queue with the app's headers. A null tag becomes
	 * TAG and null params become an empty map, and this activity is both the success and error
	 * listener.
	 */
	@Override
	public void sendRequest(final String url, Map params, String tag) {
		if (tag == null) {
			tag = TAG;
		}
		showProgress();
		final Map<String, String> finalParams = params == null ? new HashMap<String, String>()
				: params;
		StringRequest stringRequest = new StringRequest(
				Request.Method.POST, url, this, this) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return CommonUtils.getHeaders(WebActivity.this,
						url);
			}

			@Override
			protected Map<String, String> getParams() {
				return finalParams;
			}

			// The response body is always decoded as UTF-8, whatever charset the server reports.
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					return Response.success(new String(response.data, "UTF-8"),
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				}
			}

		};
		AppController.getInstance().addToRequestQueue(stringRequest, tag);

	}

	/**
	 * Returns true as soon as any network reported by the connectivity service is CONNECTED,
	 * logging each state and type as it goes; otherwise it returns false.
	 */
	public boolean isNetworkConnected(Activity activity) {
		boolean isConnected = false;
		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// 获取网络连接管理的对象
			NetworkInfo[] infos = connectivity.getAllNetworkInfo();
			if (infos != null && infos.length > 0) {
				// 判断当前网络是否已经连接
				for (int i = 0; i < infos.length; i++) {
					System.out.println(i + "===状态===" + infos[i].getState());
					System.out
							.println(i + "===类型===" + infos[i].getTypeName());
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
				return isConnected;
			}
		}

		return isConnected;
	}
}
