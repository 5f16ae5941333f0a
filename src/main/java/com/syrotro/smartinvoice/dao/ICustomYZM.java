/*
 * Contract for supplying the YZM picture as an Android Bitmap.
 */
package com.syrotro.smartinvoice.dao;

import android.graphics.Bitmap;

public interface ICustomYZM {
	/*获取发票验证码*/ 
	public Bitmap getYZM();
}
