package com.syrotro.smartinvoice.util;

import com.syrotro.smartinvoice.bean.InvoiceQRCodeBean;

/**
 * Reads the QR code printed on an invoice: comma-separated version, invoice type, invoice code,
 * invoice number, amount, date (yyyyMMdd), check code and crc.
 */
public class InvoiceQRCodeUtils {

	/**
	 * @return the invoice of the QR text, or null when the text is not an invoice QR code
	 */
	public static InvoiceQRCodeBean parseInvoiceQRCodeBean(String value) {
		if (value == null)
			return null;
		String[] fields = value.trim().split(",");
		if (fields.length < 6)
			return null;
		String code = fields[2].trim();
		String num = fields[3].trim();
		if (!code.matches("\\d+") || !num.matches("\\d+"))
			return null;
		InvoiceQRCodeBean bean = new InvoiceQRCodeBean();
		bean.setJournalCatID(fields[1].trim());
		bean.setCode(code);
		bean.setNum(num);
		try {
			String amount = fields[4].trim();
			bean.setPrice(amount.equals("") ? 0 : Double.parseDouble(amount));
		} catch (NumberFormatException e) {
			return null;
		}
		bean.setCreateTime(fields[5].trim());
		if (fields.length > 6)
			bean.setIdentityNum(fields[6].trim());
		return bean;
	}
}
