package com.syrotro.smartinvoice.dao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.CityBean;
import com.syrotro.smartinvoice.bean.android.InvoiceTypeBean;
import com.syrotro.smartinvoice.bean.android.ProvinceBean;
import com.syrotro.smartinvoice.ui.InvoiceTypeinCheckActivity;
import com.syrotro.smartinvoice.ui.InvoiceTypeinResultActivity;

import java.io.InputStreamReader;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Captcha;
import stubs.server.StubServer;

/** Job 10, part 1: the region classes BeiJing .. HuNan against their tax-bureau stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class Part1RegionsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Checks an invoice on the check screen with invoice type `type` of its region and the other
	 * fields given as label, value; a captcha is answered as read. Returns the result screen's text.
	 */
	static String screen(String code, String number, int type, String... fields) throws Exception {
		Activity a = Robolectric.buildActivity(InvoiceTypeinCheckActivity.class, new Intent().putExtra("checktype", 3))
				.setup().get();
		((EditText) a.findViewById(R.id.et_bill_code)).setText(code);
		Spinner types = a.findViewById(R.id.sp_invoicetype);
		View wait = a.findViewById(R.id.pb_wait);
		until(() -> types.getCount() > type && wait.getVisibility() == View.GONE);
		types.setSelection(type);
		until(() -> wait.getVisibility() == View.GONE && (fields.length == 0 || field(a, fields[0]) != null));
		for (int f = 0; f < fields.length; f += 2)
			field(a, fields[f]).setText(fields[f + 1]);
		if (((ImageView) a.findViewById(R.id.iv_bill_authcode)).getDrawable() != null)
			((EditText) a.findViewById(R.id.et_bill_authcode)).setText(Captcha.last());
		((EditText) a.findViewById(R.id.et_bill_number)).setText(number);
		a.findViewById(R.id.btn_bill_submit).performClick();
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		Activity result = Robolectric.buildActivity(InvoiceTypeinResultActivity.class, next[0]).setup().get();
		return ((TextView) result.findViewById(R.id.tv_invoice_hint)).getText().toString();
	}

	static EditText field(Activity a, String label) {
		ViewGroup rows = a.findViewById(R.id.ll_queryparam);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			if (((TextView) row.getChildAt(0)).getText().toString().equals(label + ":"))
				return (EditText) row.getChildAt(1);
		}
		return null;
	}

	/** The url the check screen builds for this invoice type of the city list and these field values. */
	static String url(String typeId, String... values) throws Exception {
		List<ProvinceBean> provinces = new Gson().fromJson(new InputStreamReader(RuntimeEnvironment.getApplication()
				.getResources().openRawResource(R.raw.newcityjson), "UTF-8"), new TypeToken<List<ProvinceBean>>() {}.getType());
		for (ProvinceBean p : provinces)
			for (CityBean c : p.getCity())
				for (InvoiceTypeBean t : c.getInvoiceType())
					if (t.getInvoiceTypeId().equals(typeId)) {
						String[] fields = t.getInputFields().split(";");
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < fields.length; i++)
							sb.append("&").append(fields[i].split("#")[1]).append("=").append(values[i]);
						String u = t.getValidateUrl().split(",")[0];
						return u + (u.contains("|") ? "&" : "|") + sb.substring(1);
					}
		throw new AssertionError("no invoice type " + typeId);
	}

	static Activity act() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new MyHttpCookies(a).setuCookie(null);
		return a;
	}

	/** Fetches the captcha image of an invoice type as the check screen does and returns its digits. */
	static String captcha(Activity a, String typeId) throws Exception {
		QueryDefinition def = new QueryDefinition();
		def.setResponseType("IMAGE");
		assertNotNull(new HttpClients(a).doGet(url(typeId).split("\\|")[0].replaceAll("/[^/]*$", "") + "/x", def));
		return Captcha.last();
	}

	@Test
	public void beiJing() throws Exception {
		String found = screen("111001571071", "00456321", 1, "发票密码", "41235678", "机器编号", "499000123456", "开票日期",
				"2016-03-15", "开票金额", "1280", "税控码", "20160315048213567921");
		assertTrue(found, found.contains("您查询的发票存在") && found.contains("购票单位:北京华远商贸有限公司"));
		Activity a = act();
		assertNotNull(new BeiJing(a).getYZM());
		assertTrue(new BeiJing(a).Query(url("1110001", "111001571071", "00456321", "41235678", "1"), "11100")
				.contains("验证码不正确"));
		String yzm = Captcha.last();
		assertTrue(new BeiJing(a).Query(url("1110003", "111001571071", "00456321", "110105700012345", "2016-03-16", yzm),
				"11100").contains("开票日期与税务机关登记信息不符"));
		assertTrue(new BeiJing(a).Query(url("2110001", "211001571071", "00456321", "1", yzm), "21100").contains("未查到"));
	}
}
