/*
 * Holds one city's settings as plain strings plus a list of the invoice types it offers. It has no
 * table or column annotations, unlike the persisted beans beside it. No method derives or checks a
 * value, so every getter returns exactly what its setter stored.
 */
package com.syrotro.smartinvoice.bean.android;

import java.util.List;

/** 
 * @ClassName: CityBean 
 */
public class CityBean {
	private String cityCode;
	private String cityName;
	/**
	 * Flags like this one are kept as strings; nothing here interprets their values, so callers
	 * decide which strings count as true.
	 */
	private String cityIsOpen;
	private String isSingle;
	private String isProvince;
	private String officialUrl;
	private String querySpecification;
	private String taxOfficeIntro;
	/**
	 * The getter hands back the stored list itself, so changes made through it show up in this
	 * bean.
	 */
	private List<InvoiceTypeBean> invoiceType;
	private String useValidateUrl;
	private String localSubmitHtml;
	
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCityIsOpen() {
		return cityIsOpen;
	}
	public void setCityIsOpen(String cityIsOpen) {
		this.cityIsOpen = cityIsOpen;
	}
	public String getIsSingle() {
		return isSingle;
	}
	public void setIsSingle(String isSingle) {
		this.isSingle = isSingle;
	}
	public String getIsProvince() {
		return isProvince;
	}
	public void setIsProvince(String isProvince) {
		this.isProvince = isProvince;
	}
	public String getOfficialUrl() {
		return officialUrl;
	}
	public void setOfficialUrl(String officialUrl) {
		this.officialUrl = officialUrl;
	}
	public String getQuerySpecification() {
		return querySpecification;
	}
	public void setQuerySpecification(String querySpecification) {
		this.querySpecification = querySpecification;
	}
	public String getTaxOfficeIntro() {
		return taxOfficeIntro;
	}
	public void setTaxOfficeIntro(String taxOfficeIntro) {
		this.taxOfficeIntro = taxOfficeIntro;
	}
	public List<InvoiceTypeBean> getInvoiceType() {
		return invoiceType;
	}
	public void setInvoiceType(List<InvoiceTypeBean> invoiceType) {
		this.invoiceType = invoiceType;
	}
	public String getUseValidateUrl() {
		return useValidateUrl;
	}
	public void setUseValidateUrl(String useValidateUrl) {
		this.useValidateUrl = useValidateUrl;
	}
	/**
	 * @param localSubmitHtml the localSubmitHtml to set
	 */
	public void setLocalSubmitHtml(String localSubmitHtml) {
		this.localSubmitHtml = localSubmitHtml;
	}
	/**
	 * @return the localSubmitHtml
	 */
	public String getLocalSubmitHtml() {
		return localSubmitHtml;
	}
	
}
