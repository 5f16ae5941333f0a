package com.syrotro.smartinvoice.dao;

/**
 * 自定义查询CallBack
 *
 */
public interface ICustomQueryCallBack {
	/**
	 * 查询方法
	 * @param url
	 * @param invoiceType
	 * @param callBack
	 */
	public void Query(String url,String invoiceType,IQueryResultCallBack  callBack); 
}
