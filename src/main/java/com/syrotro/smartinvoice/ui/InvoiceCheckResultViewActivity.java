/*
 * Shows the stored verification result of one invoice, looked up by the invoice code and number
 * passed in the starting Intent's extras. onCreate wraps those two values in a bean, and BindData
 * fetches the full record from the DAO. It then shows the record's image and renders its saved
 * validation HTML as styled text.
 */
package com.syrotro.smartinvoice.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceDataBean;
import com.syrotro.smartinvoice.dao.InvoiceDataDao;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.view.annotation.ViewInject;
import com.syrotro.xutils.view.annotation.event.OnClick;

public class InvoiceCheckResultViewActivity extends BaseActivity {
	@ViewInject(R.id.iv_invoice_face)
	private ImageView iv_invoice_face;
	// 返回按钮
	@ViewInject(R.id.tv_return)
	private TextView tv_return;
	// 自定义Menu标题
	@ViewInject(R.id.tv_top_common_menu_title)
	private TextView tvTopCommonMenuTitle;
	//验证结果
	@ViewInject(R.id.tv_invoice_hint)
	private TextView tvInvoiceHint;
	
	//发票dao
	InvoiceDataDao dao;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载Activity对应的布局文件
		setContentView(R.layout.activity_invoice_check_result_view);
		// 绑定字段属性与类
		ViewUtils.inject(this);
		//初始化dao
		dao = new InvoiceDataDao(this, false);
		tv_return.setVisibility(View.VISIBLE);
		tvTopCommonMenuTitle.setText("验真明细");
		//取上个界面参数
		String invoiceCode = getIntent().getStringExtra("invoiceCode");
		String invoiceNumber = getIntent().getStringExtra("invoiceNumber");
		InvoiceDataBean bean = new InvoiceDataBean();
		bean.setInvoiceCode(invoiceCode);
		bean.setInvoiceNumber(invoiceNumber);
		BindData(bean);
	}

	public void BindData(InvoiceDataBean bean){
		//取数据
		InvoiceDataBean data = dao.getInvoiceDataByCode(bean);
		//验真html
		String htmlresult = data.getInvoiceValidateData();
		// Without validation HTML nothing is shown, not even the image.
		if (htmlresult != null){
			//发票图片
			byte[] bytearray = data.getInvoiceImage();
			if (bytearray != null){
				Bitmap invoiceimg = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
				iv_invoice_face.setImageDrawable(new BitmapDrawable(invoiceimg));
				// FIT_XY stretches the decoded bitmap to fill the view, ignoring its aspect ratio.
				iv_invoice_face.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			// Non-breaking-space entities and tabs are stripped before parsing, so the rendered
			// text contains neither.
			Spanned text = Html.fromHtml(htmlresult
					.replace("&nbsp;", "").replace("\t", ""));
			tvInvoiceHint.setText(text);
		}
	}
	
	/**
	 * 返回按钮事件
	 */
	@OnClick(R.id.tv_return)
	public void tvReturnClick(View v) {
		finish();
	}
}
