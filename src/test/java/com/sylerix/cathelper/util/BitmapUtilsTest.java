/*
 * Checks the power-of-two sample size that decodeSampledBitmap picks for the bundled welcome
 * image.
 */
package com.sylerix.cathelper.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.lfdhsabt.yxdczgq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

	@Test
	public void samplesDownByPowersOfTwoWhileAtLeastTheAskedSize() {
		// welcome is 180 x 320: a quarter still covers 40 x 60, an eighth would not
		Bitmap bitmap = BitmapUtils.decodeSampledBitmap(RuntimeEnvironment.getApplication(),
				R.drawable.welcome, 40, 60);
		// The decoded size is the source size divided by the sample size: 180 / 4 = 45 and 320 / 4
		// = 80.
		assertEquals(45, bitmap.getWidth());
		assertEquals(80, bitmap.getHeight());
	}
}
