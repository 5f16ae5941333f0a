/*
 * Base activity with login and network helpers for subclasses. Login state lives in
 * SmartInvoiceApplication, and every check goes through getLoginUserBean, which may reload the
 * user from storage. isLogin(boolean) opens LoginActivity when no user is found, and logOut clears
 * both the stored state and the in-memory state.
 */
package com.syrotro.smartinvoice.ui.interfaces;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

import com.syrotro.smartinvoice.bean.android.UserInfoBean;
import com.syrotro.smartinvoice.dao.LocalMainActivityDao;
import com.syrotro.smartinvoice.ui.LoginActivity;
import com.syrotro.xutils.util.WifiAdmin;

/**
 * Activity的基类
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * 判断是否已经登陆，如currentLoginUser为null，未登陆，跳转到登陆页面进行登陆
	 */
	public boolean isLogin(boolean isFinishCurActivity) {
		//对所有的请求进行检查,是否登陆过
		boolean logined = isLogin();
		// When the user is not logged in, the login screen is started and the caller still gets
		// false, so it can stop its own work.
		if(!logined) {
			TransferLoginActivity(isFinishCurActivity);
		}
		return logined;
	}
	
	/**
	 * 跳转到登陆页面
	 */
	public void TransferLoginActivity(boolean isFinishCurActivity)
	{
		Intent intent = new Intent(this, LoginActivity.class);
	    startActivity(intent);
	    // Finishing removes the current activity from the back stack, so pressing back from the
	    // login screen does not return to it.
	    if(isFinishCurActivity)
	    	finish();
	}

	/**
	 * 判断是否已经登陆
	 */
	public boolean isLogin() {
		// Because getLoginUserBean can reload from the DAO, this also reflects a login that was
		// persisted earlier.
		return getLoginUserBean() == null ? false : true;
	}

	/**
	 * 注销
	 */
	public void logOut() {
		// The stored login flag is cleared too, or the next getLoginUserBean would reload the user
		// from userdao and isLogin would stay true.
		new LocalMainActivityDao(this, false).UserLoginOut();
		setLoginUserBean(null);
	}
	
	/**
	 * 获取当前登陆用户基本信息
	 */
	public UserInfoBean getLoginUserBean() {
		// The cast needs SmartInvoiceApplication to be declared as the application class,
		// otherwise it throws ClassCastException.
		SmartInvoiceApplication app = (SmartInvoiceApplication) getApplication();
		return app.getLoginUserBean();
	}

	/**
	 * 设置当前登陆信息
	 * 
	 * @param loginUserBean
	 */
	public void setLoginUserBean(UserInfoBean loginUserBean) {
		SmartInvoiceApplication app = (SmartInvoiceApplication) getApplication();
		app.setLoginUserBean(loginUserBean);
	}
	
	
	private WifiAdmin wifiUtils;
	
	/**
	 * if connection is wifi-type.
	 */
	public  boolean isWiFiActive() {
		boolean flag = false; 
		ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);   
	    if   (connectivity != null) {   
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();   
	        if   (info != null) {   
	            for   (int  i = 0; i < info.length; i++) {   
	                // Returns true at the first network whose type name is "WIFI" and that is
	                // connected; otherwise flag stays false, including when the service or the
	                // list is null.
	                if   (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {   
	                	return true;   
	                }   
	            }   
	        }
	    }
	    return flag;
	}
	
}
