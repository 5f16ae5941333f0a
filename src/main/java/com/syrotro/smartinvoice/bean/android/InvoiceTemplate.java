/*
 * Describes an invoice template as a row of the template table: its name, code, overall size and
 * the box used for badge text. It also keeps an in-memory list of InvoiceItemInfo fields that has
 * no column mapping. The scaling methods turn a display control's size into ratios against the
 * template size. Equality and hashing both rest on the template name together with the id from
 * EntityBase.
 */
package com.syrotro.smartinvoice.bean.android;

import com.syrotro.xutils.db.annotation.Column;
import com.syrotro.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Title: InvoiceTemplate.java 
 * @Package com.syrotro.smartinvoice.bean.android
 */
@Table(name="YgSmartInvoice_tb_InvoiceTemplate")
public class InvoiceTemplate  extends EntityBase implements Serializable{

	@Column(column = "TemplateName")
	private String templateName;
	//模板编码
	@Column(column = "TemplateCode")
	private String templateCode;
	//模板宽
	@Column(column = "Width")
	private int width;
	//模板高
	@Column(column = "Height")
	private int height;
	//水印泛域
	@Column(column = "BadgeWidth")
	private int badgeWidth;
	@Column(column = "BadgeHeight")
	private int badgeHeight;
	//水文字左起间距
	@Column(column = "BadgeLeft")
	private int badgeLeft;
	//水文字上边起间距
	@Column(column = "BadgeTop")
	private int badgeTop;
	//字段列表
	private ArrayList<InvoiceItemInfo> itemlist = new ArrayList<InvoiceItemInfo>();
	
	public int getBadgeWidth() {
		return badgeWidth;
	}

	public void setBadgeWidth(int badgeWidth) {
		this.badgeWidth = badgeWidth;
	}
	
	public int getBadgeHeight() {
		return badgeHeight;
	}

	public void setBadgeHeight(int badgeHeight) {
		this.badgeHeight = badgeHeight;
	}
	
	public int getBadgeLeft() {
		return badgeLeft;
	}

	public void setBadgeLeft(int badgeLeft) {
		this.badgeLeft = badgeLeft;
	}
	
	public int getBadgeTop() {
		return badgeTop;
	}

	public void setBadgeTop(int badgeTop) {
		this.badgeTop = badgeTop;
	}
	
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	
	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * The list starts out empty, so this returns null only after setItemlist(null).
	 */
	public ArrayList<InvoiceItemInfo> getItemlist() {
		return itemlist;
	}

	public void setItemlist(ArrayList<InvoiceItemInfo> itemlist) {
		this.itemlist = itemlist;
	}
	
	/**
	 * @return 显示图控件宽度与模板宽度的比值
	 */
	public float getWidthScaling(int ImgCtrlWidth) {
		// Uses float division, so a 600-pixel control over a 1200-wide template gives 0.5. A width
		// of 0 yields Infinity, or NaN when the control width is also 0, rather than an exception.
		return ImgCtrlWidth/((float)width);
	}
	
	/**
	 * @return 显示图控件高度与模板高度的比值
	 */
	public float getHeightScaling(int ImgCtrlHeight) {
		// Same ratio for height; for example 300 over 900 gives about 0.333.
		return ImgCtrlHeight/((float)height);
	}

	@Override
	public String toString() {
		// Returns the name, so a template without a name gives null here.
		return getTemplateName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the usual 31-multiplier mix, starting at 1 and folding in the name and then the id,
		// with 0 for each null, matching the two fields that equals compares.
		result = prime * result + ((templateName == null) ? 0 : getTemplateName().hashCode());
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InvoiceTemplate other = (InvoiceTemplate) obj;
		// Equal when both the template names and the ids are equal, the fields hashCode mixes.
		if (templateName == null) {
			if (other.getTemplateName() != null)
				return false;
		} else if (!templateName.equals(other.getTemplateName()))
			return false;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}
	
	
}
