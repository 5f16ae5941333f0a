/*
 * Callback that receives a lookup's result string once it finishes.
 */
package com.syrotro.smartinvoice.dao;

public interface IQueryResultCallBack {
	public void finishQuery(String result);
}
