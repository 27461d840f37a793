/*
 * Holds the app-wide singletons. onCreate publishes this object through getInstance, builds image
 * display options that cache in memory and on disk, and initializes the global ImageLoader with a
 * default configuration. addToRequestQueue tags each request and creates Volley's queue on first
 * use.
 */
package com.sylerix.cathelper;

import android.app.Application;
import android.util.DisplayMetrics;
import android.util.Size;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AppController extends Application {
	/**
	 * Set in onCreate, so getInstance returns null until the application object has been created.
	 */
	private static AppController instance;
	private RequestQueue requestQueue;
	private DisplayImageOptions displayOptions;

	public static AppController getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
		ImageLoader.getInstance().init(
				new ImageLoaderConfiguration.Builder(this).build());
	}

	public Size getScreenSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return new Size(dm.widthPixels, dm.heightPixels);
	}

	public DisplayImageOptions getDisplayOptions() {
		return displayOptions;
	}

	public <T> void addToRequestQueue(Request<T> request, String tag) {
		// Created on the first request; every later request reuses the same queue.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(this);
		request.setTag(tag);
		requestQueue.add(request);
	}
}
