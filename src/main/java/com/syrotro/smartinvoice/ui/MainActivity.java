package com.syrotro.smartinvoice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.dao.LocalMainActivityDao;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.view.annotation.event.OnClick;

/**
 * 启动页面：升级本地数据库，按钮进入各查验方式、查验历史和购买服务
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);
		// 执行数据库升级脚本
		new LocalMainActivityDao(this, true);
	}

	@OnClick(R.id.btn_camera_check)
	public void btnCameraCheckClick(View v) {
		startActivity(new Intent(this, InvoiceTypeinCameraActivity.class));
	}

	@OnClick(R.id.btn_voice_check)
	public void btnVoiceCheckClick(View v) {
		startCheck(2);
	}

	@OnClick(R.id.btn_hand_check)
	public void btnHandCheckClick(View v) {
		startCheck(3);
	}

	@OnClick(R.id.btn_history)
	public void btnHistoryClick(View v) {
		startActivity(new Intent(this, InvoiceCheckHistoryListActivity.class));
	}

	@OnClick(R.id.btn_pay_order)
	public void btnPayOrderClick(View v) {
		startActivity(new Intent(this, PayOrderActivity.class));
	}

	/**
	 * 未登录时打开登录页面
	 */
	@OnClick(R.id.btn_login)
	public void btnLoginClick(View v) {
		isLogin(false);
	}

	/**
	 * 打开查验页面，checktype 2：语音查验，3：手工查验
	 */
	private void startCheck(int checktype) {
		Intent intent = new Intent(this, InvoiceTypeinCheckActivity.class);
		intent.putExtra("checktype", checktype);
		startActivity(intent);
	}
}
