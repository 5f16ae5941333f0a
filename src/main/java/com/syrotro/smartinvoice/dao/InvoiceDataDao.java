/*
 * Stores and reads InvoiceDataBean rows through the inherited db handle; every method logs and
 * swallows DbException, so callers get no error signal.
 */
package com.syrotro.smartinvoice.dao;

import android.content.Context;

import com.syrotro.smartinvoice.bean.android.InvoiceDataBean;
import com.syrotro.xutils.db.sqlite.Selector;
import com.syrotro.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 发票数据访问层
 *
 */
public class InvoiceDataDao extends LocalDaoBase {

	public InvoiceDataDao(Context context, Boolean isupdatedb) {
		super(context, isupdatedb);
	}
	
	/**
	 * 保存发票数据
	 * @param bean 发票Bean对象
	 */
	public void Save(InvoiceDataBean bean)
	{
		try {
			// A bean with a null or empty id gets a random UUID first, so every saved row carries
			// an id.
			if(bean.getId()==null||bean.getId().equals(""))
				bean.setId(UUID.randomUUID().toString());
			db.saveOrUpdate(bean);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除发票数据
	 * @param bean 发票Bean对象
	 */
	public void Delete(InvoiceDataBean bean)
	{
		try {
			db.delete(bean);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据发票代码获取发票信息
	 * @param bean 发票Bean对象
	 * @return
	 */
	public InvoiceDataBean getInvoiceDataByCode(InvoiceDataBean bean)
	{
		InvoiceDataBean result=new InvoiceDataBean();
		try {
			// Matches on both InvoiceCode and InvoiceNumber; on DbException the empty placeholder
			// bean created above is returned.
			result= db.findFirst(Selector.from(InvoiceDataBean.class).where("InvoiceCode", "=", bean.getInvoiceCode()).and("InvoiceNumber", "=", bean.getInvoiceNumber()));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取全部发票数据
	 * @return
	 */
	public List<InvoiceDataBean> getInvoiceData()
	{
		List<InvoiceDataBean> result = new ArrayList<InvoiceDataBean>();
		try {
			// On DbException the empty list created above is returned instead.
			result=db.findAll(InvoiceDataBean.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}
}
