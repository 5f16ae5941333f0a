package com.syrotro.smartinvoice.bean.android;

/** 
 * @ClassName: TaxNationBean 
 * @Description: 地区的国税信息（CitysInfoBean.taxnation）
 */
public class TaxNationBean {
}
