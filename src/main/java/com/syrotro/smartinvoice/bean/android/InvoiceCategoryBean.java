/*
 * Maps three string fields to named columns of the invoice category table, on top of what
 * EntityBase provides; the accessors copy values in and out without checks.
 */
package com.syrotro.smartinvoice.bean.android;

import com.syrotro.xutils.db.annotation.Column;
import com.syrotro.xutils.db.annotation.Table;

@Table(name = "YgSmartNetfee_dict_InvoiceCategory")
public class InvoiceCategoryBean extends EntityBase {

	/**
	 * The table uses the column names given in these annotations, not the field names.
	 */
	@Column(column = "AreaCode")
	private String areaCode;
	@Column(column = "CatCode")
	private String catCode;
	@Column(column = "JournalCatID")
	private String journalCatID;
	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public String getCatCode() {
		return catCode;
	}
	public void setCatCode(String catCode) {
		this.catCode = catCode;
	}
	public String getJournalCatID() {
		return journalCatID;
	}
	public void setJournalCatID(String journalCatID) {
		this.journalCatID = journalCatID;
	}
	
}
