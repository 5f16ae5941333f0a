package com.syrotro.smartinvoice.ui;

import android.os.Bundle;
import android.view.View;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.view.annotation.event.OnClick;

/**
 * 帮助页面：说明拍照、语音、手工和二维码查验的用法
 */
public class HelpInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_info);
		ViewUtils.inject(this);
	}

	@OnClick(R.id.tv_return)
	public void tvReturnClick(View v) {
		finish();
	}
}
