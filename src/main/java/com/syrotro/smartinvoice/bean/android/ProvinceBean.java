package com.syrotro.smartinvoice.bean.android;

import java.util.List;

/** 
 * @ClassName: ProvinceBean 
 * @Description: 省份及其城市列表（城市列表JSON）
 */
public class ProvinceBean {
	private String provinceCode;
	private String provinceName;
	private String flag;
	private List<CityBean> city;

	public String getProvinceCode() {
		return provinceCode;
	}
	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public List<CityBean> getCity() {
		return city;
	}
	public void setCity(List<CityBean> city) {
		this.city = city;
	}
}
