package com.syrotro.smartinvoice.bean.android;

/** 
 * @ClassName: AccreditComboType 
 * @Description: 授权套餐（accreditService/getCombotype）
 */
public class AccreditComboType {
	/**套餐名称*/
	private String comboName;
	/**原价*/
	private float comboPrice;
	/**折扣（0.8即8折）*/
	private float comboRebate;

	public String getComboName() {
		return comboName;
	}
	public void setComboName(String comboName) {
		this.comboName = comboName;
	}
	public float getComboPrice() {
		return comboPrice;
	}
	public void setComboPrice(float comboPrice) {
		this.comboPrice = comboPrice;
	}
	public float getComboRebate() {
		return comboRebate;
	}
	public void setComboRebate(float comboRebate) {
		this.comboRebate = comboRebate;
	}
}
