package com.syrotro.smartinvoice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceItemInfo;
import com.syrotro.smartinvoice.bean.android.InvoiceTemplate;
import com.syrotro.smartinvoice.dao.InvoiceInfoDao;
import com.syrotro.smartinvoice.ui.common.CommonData;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * 拍照查验：选择发票模板和发票照片，照片交给ImageActivity定位识别。ImageActivity识别完后带着
 * "decodelist"再次打开本页面，本页面把识别结果转给查验页面。选中的模板保存在CommonData.obj中。
 */
public class InvoiceTypeinCameraActivity extends Activity {

	private static final int SELECT_TEMPLATE = 1;
	private static final int SELECT_PHOTO = 2;

	private InvoiceTemplate selectTemplate;
	private TextView tvTemplate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InvoiceTemplate chosen = CommonData.obj instanceof InvoiceTemplate ? (InvoiceTemplate) CommonData.obj : null;
		ArrayList<InvoiceItemInfo> decodelist = (ArrayList<InvoiceItemInfo>) getIntent().getSerializableExtra("decodelist");
		if (decodelist != null) {
			// 识别结果转到查验页面；未选过模板时不传模板
			Intent intent = new Intent(this, InvoiceTypeinCheckActivity.class);
			intent.putExtra("checktype", 1);
			intent.putExtra("iteminfoList", decodelist);
			intent.putExtra("selectTemplate", chosen);
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_invoice_camera);
		selectTemplate = chosen != null ? chosen : new InvoiceInfoDao(this, false).GetInvoiceTemplate();
		tvTemplate = (TextView) findViewById(R.id.tv_camera_template);
		showTemplate();
		findViewById(R.id.tv_camera_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.ll_camera_template).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InvoiceTypeinCameraActivity.this, InvoiceTemplateActivity.class);
				intent.putExtra("selectTemplate", selectTemplate);
				startActivityForResult(intent, SELECT_TEMPLATE);
			}
		});
		findViewById(R.id.btn_camera_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_PHOTO);
			}
		});
	}

	private void showTemplate() {
		String name = selectTemplate.getTemplateName();
		tvTemplate.setText(name != null ? name : getString(R.string.camera_default_template));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_TEMPLATE && resultCode == 2 && data != null) {
			selectTemplate = (InvoiceTemplate) data.getSerializableExtra("selectTemplate");
			CommonData.obj = selectTemplate;
			showTemplate();
		} else if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			try {
				CommonData.bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			if (CommonData.bitmap == null) {
				return;
			}
			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("imgpath", uri.toString());
			intent.putExtra("selectTemplate", selectTemplate);
			startActivity(intent);
		}
	}
}
