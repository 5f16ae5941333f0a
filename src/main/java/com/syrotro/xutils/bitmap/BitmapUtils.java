package com.syrotro.xutils.bitmap;

import android.graphics.Bitmap;

public class BitmapUtils {

	/** The longest side, in pixels, a compressed bitmap keeps. */
	private static final int MAX_SIDE = 1024;

	/**
	 * The bitmap scaled down, keeping its proportions, so its longest side is at most MAX_SIDE; a
	 * bitmap already that small is returned as it is.
	 */
	public static Bitmap compress(Bitmap bitmap) {
		int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side <= MAX_SIDE) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_SIDE / side,
				bitmap.getHeight() * MAX_SIDE / side, true);
	}
}
