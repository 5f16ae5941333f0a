package com.syrotro.smartinvoice.bean.android;

/** 
 * @ClassName: TaxLocalBean 
 * @Description: 地区的地税信息（CitysInfoBean.taxlocal）
 */
public class TaxLocalBean {
}
