/*
 * Maps one user's account details to columns of the user info table: name, password, email, device
 * type, company, phone and serial number, plus the two int fields IsTrial and isLogin. Each setter
 * assigns its field as given, and each getter returns it unchanged.
 */
package com.syrotro.smartinvoice.bean.android;

import com.syrotro.xutils.db.annotation.Column;
import com.syrotro.xutils.db.annotation.Table;

/** 
 * @ClassName: UserInfoBean 
 */
@Table(name="YgSmartNetfee_tb_UserInfo")
public class UserInfoBean extends EntityBase {
	
	/**
	 * Leaves every string null and both ints at 0 until the setters run.
	 */
	public UserInfoBean () {
		
	}
	
	/**
	 * Column names match the field names letter for letter, except isLogin, which maps to the
	 * capitalised column IsLogin.
	 */
	@Column(column = "UserName")
	private String UserName;
	@Column(column = "Password")
	private String Password;
	@Column(column = "Email")
	private String Email;
	@Column(column = "MobileType")
	private String MobileType;
	@Column(column = "Company")
	private String Company;
	@Column(column = "Telephone")
	private String Telephone;
	@Column(column = "SerialNo")
	private String SerialNo;
	/**
	 * IsTrial and isLogin are ints, not booleans, so any number can be stored; nothing here limits
	 * them to 0 and 1.
	 */
	@Column(column = "IsTrial")
	private int IsTrial;
	@Column(column = "IsLogin")
	private int isLogin;


	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		this.Password = password;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		this.Email = email;
	}

	public String getMobileType() {
		return MobileType;
	}

	public void setMobileType(String mobileType) {
		this.MobileType = mobileType;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		this.Company = company;
	}

	public String getTelephone() {
		return Telephone;
	}

	public void setTelephone(String telephone) {
		this.Telephone = telephone;
	}

	public String getSerialNo() {
		return SerialNo;
	}

	public void setSerialNo(String serialNo) {
		this.SerialNo = serialNo;
	}
	
	public int getIsTrial() {
		return IsTrial;
	}

	public void setIsTrial(int isTrial) {
		this.IsTrial = isTrial;
	}
	
	public int getIsLogin() {
		return isLogin;
	}

	public void setIsLogin(int isLogin) {
		this.isLogin = isLogin;
	}
}
