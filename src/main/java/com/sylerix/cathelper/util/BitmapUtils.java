/*
 * Decodes drawable resources shrunk by a power-of-two sample size.
 */
package com.sylerix.cathelper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

	/** decodes the resource at the largest power-of-two reduction that stays at least width x height */
	public static Bitmap decodeSampledBitmap(Context context, int resId,
			int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		int sampleSize = 1;
		// Doubles while one more halving still covers both asked sizes: 180 x 320 for 40 x 60 goes
		// 1, 2, 4 (45 x 80) and stops before 8 (22 x 40).
		while (options.outWidth / (sampleSize * 2) >= width
				&& options.outHeight / (sampleSize * 2) >= height)
			sampleSize *= 2;
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(context.getResources(), resId,
				options);
	}
}
