/*
 * Groups one entry, keyed by pid, with a list of CityBean records, one TaxLocalBean, one
 * TaxNationBean and a few naming strings; every accessor stores or returns its field unchanged.
 */
package com.syrotro.smartinvoice.bean.android;

import java.util.List;

/** 
 * @ClassName: CitysInfoBean 
 */
public class CitysInfoBean {
	private String pid;
	private String name;
	private TaxLocalBean taxlocal;
	private TaxNationBean taxnation;
	private String pingyin;
	private String shortname;
	/**
	 * Kept as a string; no method here turns it into a boolean.
	 */
	private String ismain;
	/**
	 * Set and returned by reference, so edits to the list are shared with whoever passed it in.
	 */
	private List<CityBean> city;
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public TaxLocalBean getTaxlocal() {
		return taxlocal;
	}
	public void setTaxlocal(TaxLocalBean taxlocal) {
		this.taxlocal = taxlocal;
	}
	public TaxNationBean getTaxnation() {
		return taxnation;
	}
	public void setTaxnation(TaxNationBean taxnation) {
		this.taxnation = taxnation;
	}
	public String getPingyin() {
		return pingyin;
	}
	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}
	public String getShortname() {
		return shortname;
	}
	public void setShortname(String shortname) {
		this.shortname = shortname;
	}
	public String getIsmain() {
		return ismain;
	}
	public void setIsmain(String ismain) {
		this.ismain = ismain;
	}
	public List<CityBean> getCity() {
		return city;
	}
	public void setCity(List<CityBean> city) {
		this.city = city;
	}
	
	
}
