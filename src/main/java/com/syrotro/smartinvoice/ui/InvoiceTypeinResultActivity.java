/*
 * Shows the outcome of an invoice check and lets the user store the checked invoice with a
 * watermarked image. onCreate reads the check from the intent, either as an InvoiceCheckReturn
 * ("result") or as an HTML string ("htmlresult"), along with the region, the recognized text items
 * and a bean. It takes the image from CommonData.bitmap. BindData picks success or error art,
 * shows the save button only when the text reports that the invoice exists, and renders the text
 * as HTML. BtnInvoiceImgOnClick saves an InvoiceDataBean through InvoiceDataDao, using Watermark
 * to stamp the image where the "发票代码" text was recognized.
 */
package com.syrotro.smartinvoice.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceCheckReturn;
import com.syrotro.smartinvoice.bean.android.InvoiceDataBean;
import com.syrotro.smartinvoice.bean.android.InvoiceItemInfo;
import com.syrotro.smartinvoice.dao.InvoiceDataDao;
import com.syrotro.smartinvoice.ui.common.CommonData;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.bitmap.BitmapUtils;
import com.syrotro.xutils.util.DateUtils;
import com.syrotro.xutils.view.annotation.ViewInject;
import com.syrotro.xutils.view.annotation.event.OnClick;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class InvoiceTypeinResultActivity extends BaseActivity {

	// 判断发票是否存在的返回结果，比较
	private InvoiceCheckReturn result = null;

	/**
	 * BindData rewrites this into display HTML, so a later save stores that rewritten form.
	 */
	private String htmlresult = "";

	private String adscriptionTerra;

	// 识别的文本信息
	private ArrayList<InvoiceItemInfo> iteminfoList;

	/**
	 * Supplies the id, code and number copied into the saved bean when present.
	 */
	private InvoiceDataBean invoicebean;

	private Bitmap bitmap;

	@ViewInject(R.id.tv_invoice_hint)
	private TextView tvInvoiceHint;
	@ViewInject(R.id.tv_top_common_menu_title)
	private TextView tvTopCommonMenuTitle;
	@ViewInject(R.id.tv_return)
	private TextView tv_return;
	private Button btn_journal_add;
	private Button btn_invoice_img;

	private ImageView iv_invoice_face;
	@ViewInject(R.id.tv_edit)
	private ImageView tv_edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_invoicetypein_result);

		ViewUtils.inject(this);

		result = (InvoiceCheckReturn) getIntent().getSerializableExtra("result");
		htmlresult = getIntent().getStringExtra("htmlresult");
		adscriptionTerra = getIntent().getStringExtra("adscriptionTerra");
		Serializable list = getIntent().getSerializableExtra("iteminfoList");
		// The image comes from the shared static in CommonData, not from the intent.
		bitmap = CommonData.bitmap;

		invoicebean = (InvoiceDataBean) getIntent().getSerializableExtra("invoicebean");

		// iteminfoList stays null when the extra is missing, and Watermark then uses its default
		// position.
		if (list != null)
			iteminfoList = (ArrayList<InvoiceItemInfo>) list;

		// 标题
		tvTopCommonMenuTitle.setText(getResources().getString(R.string.title_activity_invoice_result));

		// 返回
		tv_return.setVisibility(View.VISIBLE);

		tvInvoiceHint = (TextView) findViewById(R.id.tv_invoice_hint);

		btn_journal_add = (Button) findViewById(R.id.btn_journal_add);
		btn_invoice_img = (Button) findViewById(R.id.btn_invoice_img);
		iv_invoice_face = (ImageView) findViewById(R.id.iv_invoice_face);

		// Listeners are bound before BindData decides whether the save button is visible.
		BindEvent();
		BindData();
	}

	public void BindEvent() {
		// 财务报销
		btn_journal_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BtnJournalAddOnClick(v);
			}
		});
		
		//发票影像
		btn_invoice_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BtnInvoiceImgOnClick(v);
			}
		});
	}

	@OnClick(R.id.tv_return)
	public void tvReturnClick(View v) {
		finish();
	}

	public void BtnJournalAddOnClick(View v) {

	}
	
	/**
	 * Any exception ends the save with a "保存失败" toast; the button stays visible.
	 */
	public void BtnInvoiceImgOnClick(View v) {
		try{
		InvoiceDataBean bean = new InvoiceDataBean();
		if (invoicebean != null) {
			bean.setId(invoicebean.getId());
			bean.setInvoiceCode(invoicebean.getInvoiceCode());
			bean.setInvoiceNumber(invoicebean.getInvoiceNumber());
		}
		if (result != null) {
			// Stores the raw info, moreinfo and memo from the result; BindData colored only local
			// copies, so none of its markup is saved here.
			bean.setInvoiceValidateData(result.getInfo() + result.getMoreinfo() + result.getMemo());
		} else if (!htmlresult.equals(""))
		{
			// By this point htmlresult holds the markup that BindData rewrote.
			bean.setInvoiceValidateData(htmlresult);
		}

		if (bitmap != null) {
			Drawable yin = getResources().getDrawable( R.drawable.yin );
			BitmapDrawable bd = (BitmapDrawable) yin;
			Bitmap watermarkBitmap = bd.getBitmap();
			
			// An alpha of 100 out of 255 makes the stamp partly transparent.
			Bitmap wateimg = Watermark(bitmap, watermarkBitmap, 100);
			Bitmap compressbitmap = BitmapUtils.compress(wateimg);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			  
			// PNG is lossless, so the quality argument 100 has no effect on the output.
			compressbitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
			  
			byte[] bdata = baos.toByteArray();
			
			bean.setInvoiceImage(bdata);
		}

		bean.setAdscriptionTerra(adscriptionTerra);

		bean.setValidateFlag("1");

		bean.setValidateDateTime(DateUtils.getCurDateTime());

		InvoiceDataDao dao = new InvoiceDataDao(this, false);
		dao.Save(bean);
		Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
		
		// 保存后隐藏按钮
		btn_invoice_img.setVisibility(View.INVISIBLE);
		
		}catch(Exception ex){
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
		}
		
	}

	public void BindData() {
		// 结果
		if (result != null) {

			String info = result.getInfo();
			String error = result.getMsg();

			// With no info, an empty msg means the invoice was not found, and a non-empty msg is
			// shown on its own.
			if (info == null) {
				if (error.equals(""))
					info = "您查询的发票不存在!";
				else
					info = "";
			} else {
				// The prefix makes the later "发票存在" check succeed. For example, info "查询结果如下…"
				// with an empty msg becomes "您查询的发票存在,查询结果如下…", which gets the success image and
				// the save button.
				if (info.contains("查询结果如下"))
					info = "您查询的发票存在," + info;
			}

			
			String moreinfo = result.getMoreinfo();
			
			if(moreinfo == null) moreinfo = "";
			
			// "发票不存在" does not contain "发票存在" because 不 sits between the words, so contains can
			// tell the two apart.
			if (error.equals("") && info.contains("发票存在")) {
				btn_invoice_img.setVisibility(View.VISIBLE);
				iv_invoice_face.setBackground(getResources().getDrawable( R.drawable.success ));
				
				info = info.replace("发票存在", "<font color='green'><b>发票存在</b></font>");
			}
			else {				
				btn_invoice_img.setVisibility(View.INVISIBLE);
				
				if(info.contains("发票不存在")) {
					iv_invoice_face.setBackground(getResources().getDrawable( R.drawable.error ));
					
					info = info.replace("发票不存在", "<font color='#A57f57'><b>发票不存在</b></font>");
				}
				else
				{
					iv_invoice_face.setBackground(getResources().getDrawable( R.drawable.error ));
					
					// When the text says neither found nor not found, the msg is shown in red at
					// the top instead.
					error = "<font color='red'>" + error+ "</font>";
				}
			}
			
			moreinfo = moreinfo.replace("&nbsp;", "").replace("\t", ""); // 去掉里面无用的字符串

			// The msg comes first, followed by info, moreinfo and memo, each in its own paragraph.
			Spanned text = Html.fromHtml(error + "<p>" + info + "</p>" + "<p>" + moreinfo + "</p>" + "<p>" + result.getMemo() + "</p>");
			
			tvInvoiceHint.setText(text);

		} else if (htmlresult != null) {
			// Uses the same markers as the branch above but has no msg. When neither marker
			// appears, the save button is hidden and the icon is left unchanged.
			if(htmlresult.contains("发票存在")) {
				btn_invoice_img.setVisibility(View.VISIBLE);
				iv_invoice_face.setBackground(getResources().getDrawable( R.drawable.success ));
				
				htmlresult = htmlresult.replace("发票存在", "<font color='green'><b>发票存在</b></font>");
			}
			else {	
				btn_invoice_img.setVisibility(View.INVISIBLE);
				
				if(htmlresult.contains("发票不存在")) {
					iv_invoice_face.setBackground(getResources().getDrawable( R.drawable.error ));
					
					htmlresult = htmlresult.replace("发票不存在", "<font color='#A57f57'><b>发票不存在</b></font>");
				}
			}
			
			// Html.fromHtml renders no tables, so tables and rows become div blocks and adjacent
			// cells get a separator. ":</td><td" is replaced before "</td><td" so labelled cells
			// keep their colon. For example, "<tr><td>金额:</td><td>100</td></tr>" becomes
			// "<div><td>金额</td>:<td>100</td></div>".
			htmlresult = htmlresult.replace("&nbsp;", "").replace("\t", "").replace("table", "div").replace("tbody", "div").replace("<tr", "<div").replace("/tr>", "/div>").replace(":</td><td", "</td>:<td").replace("</td><td", "</td>#<td");// 去掉无用的字符串

			Spanned text = Html.fromHtml(htmlresult);
			
			tvInvoiceHint.setText(text);
		}

	}

	/**
	 * Returns a new ARGB_8888 copy of src with the watermark, doubled in size, drawn over it at
	 * the given alpha; a null src gives null. Without a "发票代码" item, the stamp sits 100 px from
	 * the top and 250 px in from the right edge, e.g. left 750 on an image 1000 px wide.
	 */
	public Bitmap Watermark(Bitmap src, Bitmap watermark, int alpha) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int ww = watermark.getWidth();
		int wh = watermark.getHeight();

		Bitmap scaledWatermark = Bitmap.createScaledBitmap(watermark, ww * 2, wh * 2, true);

		Paint paint = new Paint();
		paint.setAlpha(alpha);
		paint.setAntiAlias(true);
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null);

		int top = 100;
		int left = w - 250;

		// 水印放在"发票代码"文字所在位置
		if (iteminfoList != null && iteminfoList.size() > 0) {
			for (InvoiceItemInfo item : iteminfoList) {
				// The loop does not stop at a match, so the last item containing "发票代码" sets the
				// position. The +5 moves the stamp right of the text's left edge.
				if (item.getShowText().contains("发票代码")) {
					top = item.getTop();
					left = item.getLeft() + 5;

				}
			}
		}

		cv.drawBitmap(scaledWatermark, left, top, paint);

		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return newb;
	}
}
