/*
 * Invoice template extended with sorting data, plus two static converters that copy the same ten
 * template properties in each direction. New models keep a fresh sortToken and a null sortLetters,
 * and converting back drops both. Any property later added to the template must be copied in both
 * methods, or it is lost in conversion.
 */
package com.syrotro.smartinvoice.ui.common;

import com.syrotro.smartinvoice.bean.android.InvoiceTemplate;

import java.io.Serializable;

public class SortModel extends InvoiceTemplate implements Serializable {

	/**
	 * Each model gets its own token, whose three strings start out empty.
	 */
	public SortToken sortToken = new SortToken();
	public String sortLetters;

	public static SortModel InvoiceTemplateToSortModel(InvoiceTemplate item) {
		SortModel ret = new SortModel();
		ret.setId(item.getId());
		ret.setBadgeHeight(item.getBadgeHeight());
		ret.setBadgeWidth(item.getBadgeWidth());
		ret.setBadgeLeft(item.getBadgeLeft());
		ret.setBadgeTop(item.getBadgeTop());
		ret.setHeight(item.getHeight());
		ret.setWidth(item.getWidth());
		ret.setTemplateCode(item.getTemplateCode());
		ret.setTemplateName(item.getTemplateName());
		ret.setItemlist(item.getItemlist());
		return ret;
	}

	public static InvoiceTemplate SortModelToInvoiceTemplate(SortModel item) {
		InvoiceTemplate ret = new InvoiceTemplate();
		ret.setId(item.getId());
		ret.setBadgeHeight(item.getBadgeHeight());
		ret.setBadgeWidth(item.getBadgeWidth());
		ret.setBadgeLeft(item.getBadgeLeft());
		ret.setBadgeTop(item.getBadgeTop());
		ret.setHeight(item.getHeight());
		ret.setWidth(item.getWidth());
		ret.setTemplateCode(item.getTemplateCode());
		ret.setTemplateName(item.getTemplateName());
		ret.setItemlist(item.getItemlist());
		return ret;
	}
}
