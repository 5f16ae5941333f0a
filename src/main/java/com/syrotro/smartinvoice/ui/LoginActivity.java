package com.syrotro.smartinvoice.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.UserInfoBean;
import com.syrotro.smartinvoice.dao.LocalMainActivityDao;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.view.annotation.ViewInject;
import com.syrotro.xutils.view.annotation.event.OnClick;

/**
 * 登录页面：按本地保存的用户登录，成功后记为当前登录用户并关闭
 */
public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.et_user_name)
	private EditText et_user_name;

	@ViewInject(R.id.et_password)
	private EditText et_password;

	private LocalMainActivityDao dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
		dao = new LocalMainActivityDao(this, false);
	}

	@OnClick(R.id.btn_login)
	public void btnLoginClick(View v) {
		String name = et_user_name.getText().toString();
		String pwd = et_password.getText().toString();
		UserInfoBean user = dao.UserLogin(name, pwd);
		if (user != null) {
			setLoginUserBean(user);
			finish();
		} else if (dao.getUserInfoByUserName(name) == null) {
			Toast.makeText(this, getString(R.string.login_no_user), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.login_wrong_password), Toast.LENGTH_SHORT).show();
		}
	}
}
