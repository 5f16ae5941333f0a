/*
 * Static slots for handing an object or bitmap from one screen to another; each value stays until
 * it is overwritten.
 */
package com.syrotro.smartinvoice.ui.common;

import android.graphics.Bitmap;

public class CommonData {

	/**
	 * 主要用于页面间对象值传递
	 */
	public static Object obj;
	public static Bitmap bitmap;

}
