/*
 * Holds one invoice type's settings as strings and derives fplx from the last character of the
 * type id. Reading the id through its getter also rewrites fplx, so a value set directly through
 * setFplx is replaced on the next read.
 */
package com.syrotro.smartinvoice.bean.android;

/** 
 * @ClassName: InvoiceTypeBean 
 */
public class InvoiceTypeBean {
	private String invoiceTypeId;
	private String invoiceTypeName;
	private String isOpen;
	private String inputFields;
	private String yzmUrl;
	private String validateUrl;
	private String requestType;
	private String invoiceResultHtmlNode;
	private String queryClassName;
	private String fplx;
	
	
	public String getFplx() {
		// Takes the id's last character, parses it and subtracts 1: an id ending in 3 gives "2"
		// and one ending in 0 gives "-1". A non-digit ending throws NumberFormatException, and a
		// null id throws NullPointerException.
		fplx = String.valueOf(Integer.parseInt(getInvoiceTypeId().substring(getInvoiceTypeId().length()-1)) - 1);
		return fplx;
	}
	public void setFplx(String fplx) {
		// Applies the same last-digit-minus-one rule to its argument, so setFplx("3") stores "2",
		// not "3".
		fplx = String.valueOf(Integer.parseInt(fplx.substring(fplx.length()-1)) - 1);
		this.fplx = fplx;
	}
	public String getInvoiceResultHtmlNode() {
		return invoiceResultHtmlNode;
	}
	public void setInvoiceResultHtmlNode(String invoiceResultHtmlNode) {
		this.invoiceResultHtmlNode = invoiceResultHtmlNode;
	}
	public String getInvoiceTypeId() {
		// Refreshes fplx from the id on every read.
		setFplx(invoiceTypeId);
		return invoiceTypeId;
	}
	public void setInvoiceTypeId(String invoiceTypeId) {
		this.invoiceTypeId = invoiceTypeId;
	}
	public String getInvoiceTypeName() {
		return invoiceTypeName;
	}
	public void setInvoiceTypeName(String invoiceTypeName) {
		this.invoiceTypeName = invoiceTypeName;
	}
	public String getIsOpen() {
		return isOpen;
	}
	public void setIsOpen(String isOpen) {
		this.isOpen = isOpen;
	}
	public String getInputFields() {
		return inputFields;
	}
	public void setInputFields(String inputFields) {
		this.inputFields = inputFields;
	}
	public String getYzmUrl() {
		return yzmUrl;
	}
	public void setYzmUrl(String yzmUrl) {
		this.yzmUrl = yzmUrl;
	}
	public String getValidateUrl() {
		return validateUrl;
	}
	public void setValidateUrl(String validateUrl) {
		this.validateUrl = validateUrl;
	}
	public String getRequestType() {
		return requestType;
	}
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	@Override
	public String toString() {
		return invoiceTypeName;
	}
	public String getQueryClassName() {
		return queryClassName;
	}
	public void setQueryClassName(String queryClassName) {
		this.queryClassName = queryClassName;
	}
	
}
