/*
 * Supplies invoice layout templates, each a page size plus a list of positioned text boxes. Two
 * methods build fixed templates in memory, and the others read template rows through the inherited
 * db handle. Each template read from the database gets its item list filled with the item rows
 * whose TemplateID equals its ID. AutoMatchInvoiceTemplate returns the first stored template whose
 * proportions fit a measured one. Database errors are printed and swallowed, so callers get
 * partial, empty or null results rather than exceptions.
 */
package com.syrotro.smartinvoice.dao;

import android.content.Context;

import com.syrotro.smartinvoice.bean.android.InvoiceItemInfo;
import com.syrotro.smartinvoice.bean.android.InvoiceTemplate;
import com.syrotro.xutils.db.sqlite.Selector;
import com.syrotro.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class InvoiceInfoDao extends LocalDaoBase {
	public InvoiceInfoDao(Context context,Boolean isupdatedb) {
		super(context,isupdatedb);
	}

	/** 
	* @Title: GetInvoiceTemplate 
	* @Description: TODO(默认发票模板) 
	* @param @return    参数 
	* @return InvoiceTemplate    返回类型 
	* @throws 
	*/
	public InvoiceTemplate GetInvoiceTemplate(){
		// Built fresh on every call and never read from or saved to the database. Every box lies
		// inside the 148 by 101 extent, and no item carries an ID or TemplateID.
		InvoiceTemplate invoice = new InvoiceTemplate();
		invoice.setHeight(101);
		invoice.setWidth(148);
		ArrayList<InvoiceItemInfo> itemList = new ArrayList<InvoiceItemInfo>();
		InvoiceItemInfo fpdm = new InvoiceItemInfo();
		fpdm.setLeft(113);
		fpdm.setTop(15);
		fpdm.setRight(138);
		fpdm.setBottom(21);
		fpdm.setShowText("发票代码");
		itemList.add(fpdm);
		InvoiceItemInfo fphm = new InvoiceItemInfo();
		fphm.setLeft(113);
		fphm.setTop(20);
		fphm.setRight(138);
		fphm.setBottom(26);
		fphm.setShowText("发票号码");
		itemList.add(fphm);
		InvoiceItemInfo skfsbh = new InvoiceItemInfo();
		skfsbh.setLeft(35);
		skfsbh.setTop(43);
		skfsbh.setRight(70);
		skfsbh.setBottom(49);
		skfsbh.setShowText("收款方识别号");
		itemList.add(skfsbh);
		InvoiceItemInfo je = new InvoiceItemInfo();
		je.setLeft(110);
		je.setTop(61);
		je.setRight(135);
		je.setBottom(66);
		je.setShowText("开票金额");
		itemList.add(je);
		invoice.setItemlist(itemList);
		return invoice;
	}
	
	/** 
	* @Title: GetInvoiceSZDETemplate 
	* @Description: TODO(SZDE发票模板) 
	* @param @return    参数 
	* @return InvoiceTemplate    返回类型 
	* @throws 
	*/
	public InvoiceTemplate GetInvoiceSZDETemplate(){
		// Same pattern, with a 111 by 77 extent and two boxes that stay within it.
		InvoiceTemplate invoice = new InvoiceTemplate();
		invoice.setHeight(77);
		invoice.setWidth(111);
		ArrayList<InvoiceItemInfo> itemList = new ArrayList<InvoiceItemInfo>();
		InvoiceItemInfo fpdm = new InvoiceItemInfo();
		fpdm.setLeft(40);
		fpdm.setTop(28);
		fpdm.setRight(78);
		fpdm.setBottom(36);
		fpdm.setShowText("发票代码");
		itemList.add(fpdm);
		InvoiceItemInfo fphm = new InvoiceItemInfo();
		fphm.setLeft(40);
		fphm.setTop(36);
		fphm.setRight(70);
		fphm.setBottom(43);
		fphm.setShowText("发票号码");
		itemList.add(fphm);
		invoice.setItemlist(itemList);
		return invoice;
	}
	
	/** 
	* @Title: GetInvoiceTemplateById 
	* @Description: TODO(根据模板ID查找模板信息) 
	* @param @param templateid
	* @param @return    参数 
	* @return InvoiceTemplate    返回类型 
	* @throws 
	*/
	public InvoiceTemplate GetInvoiceTemplateById(String templateid){
		// If findFirst throws, the caller gets this blank template. Otherwise its result, possibly
		// null, replaces it, and if the item query then throws, the found template comes back
		// without items.
		InvoiceTemplate invoice = new InvoiceTemplate();
		try {
			invoice = db.findFirst(Selector.from(InvoiceTemplate.class).where("ID","=",templateid));
			if(invoice!=null&&!invoice.getId().equals("")){
				List<InvoiceItemInfo> itemList = db.findAll(Selector.from(InvoiceItemInfo.class).where("TemplateID","=",templateid));
				if(itemList!=null&&itemList.size()>0){
					for (InvoiceItemInfo item : itemList) {
						invoice.getItemlist().add(item);
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return invoice;
	}
	
	
	/** 
	* @Title: GetAllInvoiceTemplate 
	* @Description: TODO(获取所有模板信息) 
	* @param @return    参数 
	* @return List<InvoiceTemplate>    返回类型 
	* @throws 
	*/
	public List<InvoiceTemplate> GetAllInvoiceTemplate(){
		List<InvoiceTemplate> invoiceList = new ArrayList<InvoiceTemplate>();
		try {
			// If this query throws, the empty list above is returned. If a later item query
			// throws, all templates come back but only those already visited have items.
			invoiceList = this.db.findAll(InvoiceTemplate.class);
			for (InvoiceTemplate invoice : invoiceList) {
				List<InvoiceItemInfo> itemList = db.findAll(Selector.from(InvoiceItemInfo.class).where("TemplateID","=",invoice.getId()));
				if(itemList!=null&&itemList.size()>0){
					for (InvoiceItemInfo item : itemList) {
						invoice.getItemlist().add(item);
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return invoiceList;
	}
	/** 
	* @Title: AutoMatchInvoiceTemplate 
	* @Description: TODO(自动匹配发票模板) 
	* @param @param template
	* @param @return    参数 
	* @return InvoiceTemplate    返回类型 
	* @throws 
	*/
	public InvoiceTemplate AutoMatchInvoiceTemplate(InvoiceTemplate template){
		InvoiceTemplate invoice = null;
		List<InvoiceTemplate> invoiceList = new ArrayList<InvoiceTemplate>();
		try {
			invoiceList = this.db.findAll(InvoiceTemplate.class);
			if(invoiceList!=null&&invoiceList.size()>0){
				for (InvoiceTemplate item : invoiceList) {
					// Ratios are scaled by 100 before integer division, so the bounds below mean
					// 0.7 to 1.5 times for badge position and within 5 percent for size. For
					// example, a measured badge left of 20, a measured badge width of 10 and a
					// stored badge width of 12 give 20*100*12/10 = 2400. That passes for a stored
					// badge left of 25, because 1750 <= 2400 <= 3750.
					int badgeleft = template.getBadgeLeft()*100*item.getBadgeWidth()/template.getBadgeWidth();
					int badgjtop = template.getBadgeTop()*100*item.getBadgeHeight()/template.getBadgeHeight();
					// Size is scaled by the ratio of stored to measured badge offset, not badge
					// size. Width 148, measured badge left 20 and stored badge left 25 give 18500,
					// which passes only for stored widths from 177 to 194.
					int width = template.getWidth()*100*item.getBadgeLeft()/template.getBadgeLeft();
					int height = template.getHeight()*100*item.getBadgeTop()/template.getBadgeTop();
					if((badgeleft>=item.getBadgeLeft()*70&&badgeleft<=item.getBadgeLeft()*150)&&
							(badgjtop>=item.getBadgeTop()*70&&badgjtop<=item.getBadgeTop()*150)&&
                            (width>=item.getWidth()*95&&width<=item.getWidth()*105)&&
                            (height>=item.getHeight()*95&&height<=item.getHeight()*105)){
						// Only the matching template gets its items loaded. The break keeps the
						// first fit in findAll order, not the closest one.
						List<InvoiceItemInfo> itemList = db.findAll(Selector.from(InvoiceItemInfo.class).where("TemplateID","=",item.getId()));
						if(itemList!=null&&itemList.size()>0){
							for (InvoiceItemInfo iteminfo : itemList) {
								item.getItemlist().add(iteminfo);
							}
						}
						invoice = item;
						break;
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return invoice;
	}
}
