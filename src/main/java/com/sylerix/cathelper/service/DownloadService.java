/*
 * IntentService worker that copies the bytes at the download_url extra into external storage, in a
 * file named after the title extra plus .apk. It then starts the package installer on that file as
 * a new task. If opening, reading or writing fails, the error is logged and no installer is
 * started.
 */
package com.sylerix.cathelper.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** downloads download_url to external storage as title.apk and opens the package installer on it */
public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(Environment.getExternalStorageDirectory(),
				intent.getStringExtra("title") + ".apk");
		try {
			InputStream in = new URL(intent.getStringExtra("download_url"))
					.openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.d("dbg", "download failed " + e);
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}
}
