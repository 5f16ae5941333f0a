/*
 * Drives the invoice check screen under Robolectric against StubServer. A test builds
 * InvoiceTypeinCheckActivity and types an invoice code, then waits until the region lookup has
 * filled the ascription text, the type spinner, the input rows and the captcha. It then submits
 * and rebuilds InvoiceTypeinResultActivity from the intent the check screen started. until pumps
 * the main looper so that results the app's threads posted get applied, and field, text and
 * captcha read the screen. offline points the HTTP proxy at a closed port for one step, and the
 * region tests import the public static helpers.
 */
package com.syrotro.smartinvoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrotro.smartinvoice.bean.android.InvoiceDataBean;
import com.syrotro.smartinvoice.dao.InvoiceDataDao;
import com.syrotro.smartinvoice.ui.InvoiceTypeinCheckActivity;
import com.syrotro.smartinvoice.ui.InvoiceTypeinResultActivity;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The manual check through the invoice service, the result screen and saving. */
@RunWith(RobolectricTestRunner.class)
public class ManualCheckTest {

	/**
	 * Runs once before the tests of this class, so every screen built below finds StubServer
	 * already listening.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		stubs.server.StubServer.start();
	}

	/** Lets the main looper and the app's threads run until done holds (10 s at most). */
	public static void until(BooleanSupplier done) throws InterruptedException {
		// 200 rounds with a 50 ms sleep give the 10 s bound. idle runs what the app's threads
		// posted to the main looper before each check, so done sees the applied result, and the
		// sleep lets those threads go on working.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		// Failing here instead of returning keeps a test from asserting on a half-loaded screen.
		fail("the screen did not settle");
	}

	/**
	 * setup takes the screen through create, start and resume with the checktype 3 extra, and the
	 * code is typed only afterwards. Callers must therefore wait with until for whatever the
	 * screen derives from it.
	 */
	static Activity check(String code) throws InterruptedException {
		Activity a = Robolectric.buildActivity(InvoiceTypeinCheckActivity.class,
				new Intent().putExtra("checktype", 3)).setup().get();
		((EditText) a.findViewById(R.id.et_bill_code)).setText(code);
		return a;
	}

	/**
	 * Works for any TextView, EditText included; another view type under the id throws
	 * ClassCastException.
	 */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The field the screen made for an input field, found by its label. */
	public static EditText field(Activity a, String label) {
		// Each child of ll_queryparam is a row whose child 0 is the label TextView and child 1 the
		// EditText. The label carries a trailing colon, so label X matches a row showing "X:".
		ViewGroup params = a.findViewById(R.id.ll_queryparam);
		for (int i = 0; i < params.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) params.getChildAt(i);
			if (((TextView) row.getChildAt(0)).getText().toString().equals(label + ":"))
				return (EditText) row.getChildAt(1);
		}
		// null while the rows for the chosen type are not built yet, which the until conditions
		// read as not ready.
		return null;
	}

	static Bitmap captcha(Activity a) {
		Drawable d = ((ImageView) a.findViewById(R.id.iv_bill_authcode)).getDrawable();
		// The Bitmap object itself is returned so submit can spot a newly loaded captcha by
		// identity; null means no image is shown yet.
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	/** Submits and opens the result screen the check screen starts (it then shows a new captcha). */
	static Activity submit(Activity a) throws InterruptedException {
		// Remembered so the wait below also covers the captcha reload; a later Captcha.last then
		// gives the new captcha, not the one just used.
		Bitmap before = captcha(a);
		a.findViewById(R.id.btn_bill_submit).performClick();
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns. The first non-null one is
		// therefore kept in next[0], and the short-circuit stops asking again while the wait goes
		// on for the captcha to change.
		until(() -> (next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null) && captcha(a) != before);
		assertEquals(InvoiceTypeinResultActivity.class.getName(), next[0].getComponent().getClassName());
		// The result screen is built from the started intent, so its text comes from that intent's
		// extras.
		return Robolectric.buildActivity(InvoiceTypeinResultActivity.class, next[0]).setup().get();
	}

	/** Runs step with the network down (the proxy port closed), then brings it back. */
	static <T> T offline(Callable<T> step) throws Exception {
		// A ServerSocket on port 0 takes a free port and is closed when the try ends. The proxy
		// port then names a port where nothing listens, so requests through the proxy are refused.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			return step.call();
		} finally {
			// Restored in finally, so a failing step does not leave the remaining steps offline.
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void checkSaveAndAnswerFromHistory() throws Exception {
		// Every saved invoice is deleted first, so the answer from history later can only come
		// from what this test saves.
		InvoiceDataDao dao = new InvoiceDataDao(RuntimeEnvironment.getApplication(), false);
		for (InvoiceDataBean saved : dao.getInvoiceData())
			dao.Delete(saved);

		Activity a = check("121011470101");
		// Both the input row the region brings and the captcha must be present before any field is
		// filled.
		until(() -> field(a, "开票金额") != null && captcha(a) != null);
		assertEquals("辽宁  沈阳市国税", text(a, R.id.tv_invoice_ascription));
		EditText number = a.findViewById(R.id.et_bill_number), yzm = a.findViewById(R.id.et_bill_authcode);
		field(a, "开票金额").setText("1170");

		// With the invoice number empty, the click must not start the result screen.
		number.setText("");
		a.findViewById(R.id.btn_bill_submit).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		number.setText("00314159");
		// A wrong captcha still opens the result screen, with the captcha error as hint and the
		// save button hidden.
		yzm.setText("x");
		Activity wrong = submit(a);
		assertTrue(text(wrong, R.id.tv_invoice_hint).contains("验证码错误"));
		assertEquals(View.INVISIBLE, wrong.findViewById(R.id.btn_invoice_img).getVisibility());

		// With the proxy refused the result screen still opens with the error response, and the
		// check screen's progress bar is gone again.
		Activity failed = offline(() -> submit(a));
		assertTrue(text(failed, R.id.tv_invoice_hint).startsWith("Error Response"));
		assertEquals(View.INVISIBLE, failed.findViewById(R.id.btn_invoice_img).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pb_wait).getVisibility());

		// Captcha.last is the captcha StubServer served most recently, which is the one loaded
		// after the previous submit.
		yzm.setText(stubs.server.Captcha.last());
		number.setText("00314158");
		// A number one below the known one gives the not-exists answer.
		assertTrue(text(submit(a), R.id.tv_invoice_hint).contains("您查询的发票不存在"));

		yzm.setText(stubs.server.Captcha.last());
		number.setText("00314159");
		Activity found = submit(a);
		assertTrue(text(found, R.id.tv_invoice_hint).contains("您查询的发票存在"));
		assertTrue(text(found, R.id.tv_invoice_hint).contains("沈阳恒达商贸有限公司"));
		// Saving the found invoice is confirmed by a toast.
		found.findViewById(R.id.btn_invoice_img).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		// With the captcha empty the same invoice is answered from the saved record: the intent
		// has no result extra, and the saved text comes in htmlresult.
		yzm.setText("");
		Activity again = submit(a);
		assertNull(again.getIntent().getSerializableExtra("result"));
		assertTrue(again.getIntent().getStringExtra("htmlresult").contains("沈阳恒达商贸有限公司"));
		assertTrue(text(again, R.id.tv_invoice_hint).contains("您查询的发票存在"));

		// the region lookup fails: the screen stays up, and a saved invoice waits for its region
		InvoiceDataBean wuhan = new InvoiceDataBean();
		// Saved straight through the DAO so that a record exists for this number before the region
		// is known.
		wuhan.setInvoiceCode("142011470402");
		wuhan.setInvoiceNumber("00577215");
		wuhan.setInvoiceValidateData("您查询的发票存在!");
		dao.Save(wuhan);
		Activity offline = offline(() -> {
			Activity o = check("142011470402");
			// The progress bar going away means the failed lookup has finished.
			until(() -> o.findViewById(R.id.pb_wait).getVisibility() == View.GONE);
			return o;
		});
		assertEquals("", text(offline, R.id.tv_invoice_ascription));
		((EditText) offline.findViewById(R.id.et_bill_number)).setText("00577215");
		// Even with a saved record for this number, no result screen starts while the region is
		// unknown.
		offline.findViewById(R.id.btn_bill_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(offline).getNextStartedActivity());
		// Deleted so that later tests start without it.
		dao.Delete(wuhan);
	}

	@Test
	public void regionRules() throws Exception {
		// This national-tax code offers two invoice types, and the general machine-printed one
		// comes first.
		Activity national = check("121011470101");
		until(() -> ((Spinner) national.findViewById(R.id.sp_invoicetype)).getCount() == 2);
		assertEquals("通用机打发票", ((Spinner) national.findViewById(R.id.sp_invoicetype)).getItemAtPosition(0).toString());

		// This local-tax code shows its own bureau and its own first type.
		Activity local = check("221011470203");
		until(() -> text(local, R.id.tv_invoice_ascription).equals("辽宁  沈阳市地税"));
		assertEquals("地税通用机打发票", ((Spinner) local.findViewById(R.id.sp_invoicetype)).getItemAtPosition(0).toString());

		// The ten-digit code gets a date input row.
		Activity vat = check("3202142130");
		until(() -> field(vat, "开票日期") != null);
		assertEquals("江苏  无锡市国税", text(vat, R.id.tv_invoice_ascription));

		// The region for this code comes from the service, so the wait is on the ascription text
		// itself.
		Activity fromService = check("142011470402");
		until(() -> text(fromService, R.id.tv_invoice_ascription).equals("湖北  武汉市国税"));

		// A region that is not open yet is reported by a toast. Both it and an unknown code leave
		// the ascription empty once their progress bars are gone.
		Activity closed = check("121031470101");
		until(() -> "暂未开通鞍山市国税发票查询！".equals(ShadowToast.getTextOfLatestToast()));
		Activity unknown = check("142051470101");
		until(() -> unknown.findViewById(R.id.pb_wait).getVisibility() == View.GONE);
		// Both screens are waited for before reading, since their two lookups run side by side.
		until(() -> closed.findViewById(R.id.pb_wait).getVisibility() == View.GONE);
		assertEquals("", text(unknown, R.id.tv_invoice_ascription));
		assertEquals("", text(closed, R.id.tv_invoice_ascription));
	}
}
