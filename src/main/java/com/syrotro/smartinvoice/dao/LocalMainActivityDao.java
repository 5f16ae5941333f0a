/*
 * Keeps the signed-in user as a flag in the database. UserLogin sets IsLogin to 1 on the
 * UserInfoBean row that matches a user name and password, and UserLoginOut resets the first
 * flagged row to 0. isUserLogin and getUserInfo read the first row whose IsLogin is 1. Every query
 * here runs on the db handle inherited from LocalDaoBase.
 */
package com.syrotro.smartinvoice.dao;

import android.content.Context;
import android.database.Cursor;

import com.syrotro.smartinvoice.bean.android.UserInfoBean;
import com.syrotro.xutils.db.sqlite.Selector;
import com.syrotro.xutils.db.sqlite.WhereBuilder;
import com.syrotro.xutils.exception.DbException;
import com.syrotro.xutils.util.IOUtils;

import java.util.UUID;

public class LocalMainActivityDao extends LocalDaoBase {
	
	public LocalMainActivityDao(Context context, Boolean isupdatedb) {
		super(context, isupdatedb);
	}
	
	/**
	 * Probes SQLITE_MASTER for a table of that name. The early return inside try still runs the
	 * finally block that closes the cursor.
	 */
	public boolean isExistDB() {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = db.execQuery("SELECT name FROM SQLITE_MASTER WHERE NAME='YgSmartNetfee_tb_Journal' and type = 'table'");
			if (cursor!=null&&cursor.moveToFirst()) {
				return true;
			}else{
				result = false;
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		return result;
	}
	
	public Boolean isUserLogin() {
		UserInfoBean loginuser;
		Boolean islogin = false;
		try {
			loginuser = db.findFirst(Selector.from(UserInfoBean.class).where(
					"IsLogin", "=", 1));
			if(loginuser!=null&&loginuser.getIsLogin()==1){
				islogin=true;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return islogin;
	}
	
	/**
	 * 获取登陆账号
	 * @return
	 */
	public UserInfoBean getUserInfo(){
		UserInfoBean userinfo = null;
		try {
			userinfo = db.findFirst(Selector.from(UserInfoBean.class).where("IsLogin", "=", 1));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return userinfo;
	}
	
	/**
	 * 获取用户信息
	 * @param userName
	 * @return
	 */
	public UserInfoBean getUserInfoByUserName(String userName){
		UserInfoBean userinfo = null;
		try {
			//用户名 || 手机号 || 邮箱 三种方式查询
			userinfo = db.findFirst(Selector.from(UserInfoBean.class)
					.where("UserName", "=", userName).or("Telephone", "=", userName).or("Email", "=", userName));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return userinfo;
	}
	
	/**
	 * 保存userinfo
	 * @param entity
	 * @return
	 */
	public Boolean SaveUserInfo(UserInfoBean entity) {
		Boolean result = false;
		try {
			// A null id gets a random UUID string before saving, so a new user row has a key that
			// saveOrUpdate can store.
			if(entity.getId() == null){
				entity.setId(UUID.randomUUID().toString());
			}
			db.saveOrUpdate(entity);
			result = true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public UserInfoBean UserLogin(String UserName, String Password) {
		UserInfoBean loginuser;
		UserInfoBean bean = null;
		try {
			loginuser = db.findFirst(Selector.from(UserInfoBean.class).where(
					"UserName", "=", UserName).and("Password", "=", Password));
			if (loginuser != null) {
				loginuser.setIsLogin(1);
				// Writes only the IsLogin column of the row with this ID, and the returned bean
				// carries IsLogin 1. A null result means either no matching row or a DbException.
				db.update(loginuser, WhereBuilder.b("ID", "=", loginuser.getId()), "IsLogin");
				bean = loginuser;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	public void UserLoginOut(){
		UserInfoBean loginuser;
		try {
			// Clears only the first flagged row that findFirst returns.
			loginuser = db.findFirst(Selector.from(UserInfoBean.class).where("IsLogin", "=", 1));
			if (loginuser != null) {
				loginuser.setIsLogin(0);
				db.update(loginuser, WhereBuilder.b("ID", "=", loginuser.getId()), "IsLogin");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
}
