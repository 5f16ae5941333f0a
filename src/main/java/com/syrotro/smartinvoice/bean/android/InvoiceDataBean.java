/*
 * Describes one validated invoice as a row of the invoice data table, with code, number,
 * validation data, a flag, a place string and the raw image bytes. The check time is stored as a
 * long. A display string in yyyy-MM-dd HH:mm:ss form is derived from it whenever the time is set
 * or the display getter is called.
 */
package com.syrotro.smartinvoice.bean.android;

import com.syrotro.xutils.db.annotation.Column;
import com.syrotro.xutils.db.annotation.Table;
import com.syrotro.xutils.db.annotation.Transient;
import com.syrotro.xutils.util.DateUtils;

import java.io.Serializable;

/** 
 * @ClassName: InvoiceDataBean
 */
@Table(name="YgSmartNetfee_tb_InvoiceData")
public class InvoiceDataBean extends EntityBase implements Serializable{

	/**发票归属地*/
	@Column(column = "AdscriptionTerra")
	private String adscriptionTerra;
	/**验证日期时间*/
	@Transient
	private String disValidateDateTime;
	/**验证日期时间*/
	@Column(column = "ValidateDateTime")
	private long validateDateTime;
	/**发票代码*/
	@Column(column = "InvoiceCode")
	private String invoiceCode;
	/**发票号码*/
	@Column(column = "InvoiceNumber")
	private String invoiceNumber;
	/**发票校验数据*/
	@Column(column = "InvoiceValidateData")
	private String invoiceValidateData;
	/**发票影像**/
	@Column(column = "InvoiceImage")
	private byte[] invoiceImage;
	/** 验证标识*/
	@Column(column = "ValidateFlag")
	private String validateFlag;
	
	public String getAdscriptionTerra() {
		return adscriptionTerra;
	}
	public void setAdscriptionTerra(String adscriptionTerra) {
		this.adscriptionTerra = adscriptionTerra;
	}
	public String getDisValidateDateTime() {
		// Recomputed on every call from validateDateTime, so the cached field never lags behind
		// the stored time; it is marked @Transient rather than @Column, so it has no column name.
		disValidateDateTime = DateUtils.formatDate(getValidateDateTime(), "yyyy-MM-dd HH:mm:ss");
		return disValidateDateTime;
	}
	public long getValidateDateTime() {
		return validateDateTime;
	}
	public void setValidateDateTime(long validateDateTime) {
		this.validateDateTime = validateDateTime;
		// Refreshes the display string at once, so a read of that field stays in step with the new
		// time.
		getDisValidateDateTime();
	}
	public String getInvoiceCode() {
		return invoiceCode;
	}
	public void setInvoiceCode(String invoiceCode) {
		this.invoiceCode = invoiceCode;
	}
	public String getInvoiceNumber() {
		return invoiceNumber;
	}
	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}
	public String getInvoiceValidateData() {
		return invoiceValidateData;
	}
	public void setInvoiceValidateData(String invoiceValidateData) {
		this.invoiceValidateData = invoiceValidateData;
	}
	public byte[] getInvoiceImage() {
		// Returns the stored array itself, so changes to it change this bean's image data.
		return invoiceImage;
	}
	public void setInvoiceImage(byte[] invoiceImage) {
		this.invoiceImage = invoiceImage;
	}
	public String getValidateFlag() {
		return validateFlag;
	}
	public void setValidateFlag(String validateFlag) {
		this.validateFlag = validateFlag;
	}
	
	
}
