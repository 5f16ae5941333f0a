package com.syrotro.smartinvoice.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.syrotro.smartinvoice.bean.android.InvoiceItemInfo;

/**
 * 照片上的一个识别框，显示字段名称；框的位置保存在iteminfo中，由ImageActivity移动
 */
public class ItemTextView extends TextView {

	private InvoiceItemInfo iteminfo;

	public ItemTextView(Context context, InvoiceItemInfo iteminfo) {
		super(context);
		this.iteminfo = iteminfo;
		setText(iteminfo.getShowText());
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setTextColor(Color.BLACK);
		// 字高取框高的一半，半透明以便对准照片上的内容
		setTextSize(TypedValue.COMPLEX_UNIT_PX, iteminfo.getHeight() / 2);
		setAlpha(0.6f);
	}

	public InvoiceItemInfo getIteminfo() {
		return iteminfo;
	}

	public void setIteminfo(InvoiceItemInfo iteminfo) {
		this.iteminfo = iteminfo;
	}
}
