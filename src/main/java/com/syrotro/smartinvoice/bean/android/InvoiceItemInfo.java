package com.syrotro.smartinvoice.bean.android;

import com.syrotro.xutils.db.annotation.Column;
import com.syrotro.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * @Title: InvoiceItemInfo.java 
 * @Package com.syrotro.smartinvoice.bean.android
 * @Description: 发票模板上的一个识别区域
 */
@Table(name="YgSmartInvoice_tb_InvoiceItemInfo")
public class InvoiceItemInfo extends EntityBase implements Serializable{

	//所属模板ID
	@Column(column = "TemplateID")
	private String templateID;
	//左边距
	@Column(column = "Left")
	private int left;
	//上边距
	@Column(column = "Top")
	private int top;
	//右边距
	@Column(column = "Right")
	private int right;
	//下边距
	@Column(column = "Bottom")
	private int bottom;
	//显示名称
	@Column(column = "ShowText")
	private String showText;
	//识别值
	@Column(column = "DecodeValue")
	private String decodeValue;

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public String getShowText() {
		return showText;
	}

	public void setShowText(String showText) {
		this.showText = showText;
	}

	public String getDecodeValue() {
		return decodeValue;
	}

	public void setDecodeValue(String decodeValue) {
		this.decodeValue = decodeValue;
	}

	/**
	 * @return 区域宽度（右边距减左边距）
	 */
	public int getWidth() {
		return right - left;
	}

	/**
	 * @return 区域高度（下边距减上边距）
	 */
	public int getHeight() {
		return bottom - top;
	}
}
