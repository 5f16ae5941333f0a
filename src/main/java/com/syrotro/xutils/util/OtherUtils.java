/*
 * Converts sizes for the screen's display density.
 */
package com.syrotro.xutils.util;

import android.content.Context;

public class OtherUtils {

	/** Density-independent pixels to pixels, rounded. */
	public static int dip2px(Context context, float dpValue) {
		// Example: 10 dp at density 1.5 gives 15.5, which truncates to 15.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
