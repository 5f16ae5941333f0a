/*
 * Process-wide holder of the logged-in user. getLoginUserBean reads the user from the DAO built in
 * onCreate whenever the cached bean is missing or has no id. onCreate also publishes the singleton
 * and starts push in debug mode.
 */
package com.syrotro.smartinvoice.ui.interfaces;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.syrotro.smartinvoice.bean.android.UserInfoBean;
import com.syrotro.smartinvoice.dao.LocalMainActivityDao;

public class SmartInvoiceApplication extends Application {

	/**
	 * Stays null until onCreate runs.
	 */
	private static SmartInvoiceApplication mInstance = null;

	public static SmartInvoiceApplication getInstance() {
		return mInstance;
	}

	// 当前登陆用户
	private UserInfoBean loginUserBean = null;

	LocalMainActivityDao userdao;

	@Override
	public void onCreate() {
		super.onCreate();

		mInstance = this;
		userdao = new LocalMainActivityDao(this.getApplicationContext(), false);
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
	}

	public void setUserDao(LocalMainActivityDao userdao) {
		this.userdao = userdao;
	}

	public UserInfoBean getLoginUserBean() {
		// 免登陆，如果Application中currentUser为空，则从数据库中读取登陆用户信息
		if (loginUserBean == null || loginUserBean.getId() == null) {
			// A missing bean or one without an id triggers a read, so a persisted login is
			// restored without signing in again.
			loginUserBean = userdao.getUserInfo();
		}
		return loginUserBean;
	}

	public void setLoginUserBean(UserInfoBean loginUserBean) {
		this.loginUserBean = loginUserBean;
	}
}
