/*
 * Contract for a display giving text width, height, and showing a YZM.
 */
package com.syrotro.smartinvoice.dao;

public interface IYZMHandler {
	/*获取字体宽度*/
	public float getWidth();
	/*获取字体高度*/
	public float getHeight();
	/*显示验证码*/
	public void DisplayYZM(String url,String invoiceType);
}
