// Stand-in for a third-party SDK started at launch that no registry serves: init does nothing.
package org.imi.zjr;

import android.content.Context;

public class Ko {
	public static void init(Context context) {
	}
}
