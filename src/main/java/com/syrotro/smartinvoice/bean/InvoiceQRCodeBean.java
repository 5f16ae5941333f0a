/*
 * Carries the fields read from an invoice QR code and derives values from two of them by fixed
 * character positions. The date parts come from createTime, which must start with eight digits in
 * year-month-day order. The city and category codes come from code, which must hold at least
 * twelve characters when it is not empty.
 */
package com.syrotro.smartinvoice.bean;

import com.syrotro.xutils.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Title: InvoiceQRCodeBean.java 
 * @Package com.syrotro.smartinvoice.bean
 * @Description: 发票监管二维码bean
 */
public class InvoiceQRCodeBean implements Serializable {

	private String journalCatID;
	/**发票代码*/
	private String code;
	/**发票号码*/
	private String num;
	/**校验码*/
	private String identityNum;
	/**发票金额*/
	private double price;
	/**发票日期*/
	private String createTime;
	/**开票方名称*/
	private String creator; 
	
	public String getJournalCatID() {
		return journalCatID;
	}
	public void setJournalCatID(String journalCatID) {
		this.journalCatID = journalCatID;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public String getIdentityNum() {
		return identityNum;
	}
	public void setIdentityNum(String identityNum) {
		this.identityNum = identityNum;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public String getCreateTime() {
		return createTime;
	}
	/**
	 * Rebuilds createTime as yyyy/MM/dd, parses it, then round-trips the date through DateUtils
	 * with that same pattern to get a long; for example "20140115" becomes "2014/01/15" before
	 * parsing.
	 */
	public long getLongCreateTime(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		//2014/01/15
		Date d=null;
		try {
			d = df.parse(getYear() + "/" + getMonth() + "/" + getDay());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    return DateUtils.parseLong(DateUtils.formatDate(d, "", 1), "yyyy/MM/dd");
	}
	
	public String getYear() {
		return getCreateTime().substring(0, 4);
	}
	public String getMonth() {
		return getCreateTime().substring(4, 6);
	}
	public String getDay() {
		return getCreateTime().substring(6, 8);
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getCityCode() {
		String cityCode = "";
		if(!code.equals("")) {
			// Takes characters 1 to 4; an empty code yields an empty string instead of throwing.
			cityCode = code.substring(1, 5);
		}
		return cityCode;
	}
	public String getInvoiceCatCode() {
		String invoiceCatCode = "";
		if(!code.equals("")) {
			// Takes characters 8 to 11, so a non-empty code shorter than twelve characters throws
			// StringIndexOutOfBoundsException.
			invoiceCatCode = code.substring(8, 12);
		}
		return invoiceCatCode;
	}
	
	
}
