/*
 * Base for activities that make Volley string requests and read the answers as JSON.
 * setContentView calls initView right after inflating, so subclasses can find views there.
 * onResponse and onErrorResponse both hide the progress dialog first. A body that parses as a
 * JSONObject then goes to onJsonResponse, while parse errors and failures are only logged.
 */
package com.sylerix.cathelper.activity;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public abstract class BaseActivity extends FragmentActivity implements
		Response.Listener<String>, Response.ErrorListener {
	protected Gson gson = new Gson();
	private ProgressDialog progressDialog;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initView();
	}

	public void initView() {
	}

	public void showProgress() {
		// Created on the first show and reused afterwards, so hideProgress does nothing before any
		// showProgress.
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.show();
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public abstract void sendRequest(String url, Map params, String tag);

	@Override
	public void onResponse(String response) {
		hideProgress();
		try {
			onJsonResponse(new JSONObject(response));
		} catch (JSONException e) {
			Log.d("dbg", "response is no json " + e);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideProgress();
		Log.d("dbg", "request failed " + error);
	}

	protected void onJsonResponse(JSONObject r) {
	}
}
