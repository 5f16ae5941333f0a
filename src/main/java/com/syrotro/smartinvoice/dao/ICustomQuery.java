/*
 * Contract for a source that runs an invoice lookup and returns its text.
 */
package com.syrotro.smartinvoice.dao;

public interface ICustomQuery {
	/**
	 * 查询方法
	 * @return
	 */
	public String Query(String url,String invoiceType); 
}
