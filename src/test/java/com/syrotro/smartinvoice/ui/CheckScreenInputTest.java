/*
 * Exercises the check screen's three input routes: speech through RecognizerDialog, dates through
 * CalendarActivity, and QR scanning through zxing's CaptureActivity fed a generated QR image. It
 * also checks the parsing rules of InvoiceQRCodeUtils directly. Each screen test resets the
 * database and builds InvoiceTypeinCheckActivity with a checktype extra. Entering a code makes the
 * screen add labelled fields for that code's invoice type, so tests wait with until before looking
 * a field up by label. Results from started activities are routed back by hand with receiveResult.
 */
package com.syrotro.smartinvoice.ui;

import static com.syrotro.smartinvoice.ManualCheckTest.field;
import static com.syrotro.smartinvoice.ManualCheckTest.text;
import static com.syrotro.smartinvoice.ManualCheckTest.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iflytek.ui.RecognizerDialog;
import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.InvoiceQRCodeBean;
import com.syrotro.smartinvoice.ui.common.CalendarActivity;
import com.syrotro.smartinvoice.util.InvoiceQRCodeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Voice, date fields and QR code on the check screen, and the help it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckScreenInputTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once per class, before any test builds a screen.
		stubs.server.StubServer.start();
	}

	/**
	 * checktype is the only extra given: 1, 2 or 3 in these tests. The database is reset on every
	 * call, including the second screen inside one test.
	 */
	static Activity check(int checktype) {
		TemplateTest.freshDatabase();
		return Robolectric.buildActivity(InvoiceTypeinCheckActivity.class,
				new Intent().putExtra("checktype", checktype)).setup().get();
	}

	/** Taps the speak button, says the words into the speech dialog and presses its button. */
	static void speak(Activity a, int button, String words) {
		// No audio is used: the latest dialog's input is set to the words and its OK button is
		// pressed, so the screen receives them as the recognized result.
		a.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(RecognizerDialog.INPUT_ID)).setText(words);
		dialog.findViewById(RecognizerDialog.OK_ID).performClick();
	}

	@Test
	public void voiceFillsFieldsAndInfoOpensHelp() throws Exception {
		Activity a = check(2);
		// tv_edit must start HelpInfoActivity.
		a.findViewById(R.id.tv_edit).performClick();
		assertEquals(HelpInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The label prefix and the trailing "。" are dropped, so only the twelve digits reach the
		// code field.
		speak(a, R.id.iv_speak, "发票代码121011470101。");
		assertEquals("121011470101", text(a, R.id.et_bill_code));
		// The amount field exists only once the code has selected an invoice type, so it is
		// awaited before it is spoken into.
		until(() -> field(a, "开票金额") != null);
		assertEquals("辽宁  沈阳市国税", text(a, R.id.tv_invoice_ascription));
		speak(a, R.id.iv_speak, "发票号码00314159");
		assertEquals("00314159", text(a, R.id.et_bill_number));
		// The trailing "." is dropped while the decimal point inside "1170.00" is kept.
		speak(a, R.id.iv_speak, "开票金额1170.00.");
		assertEquals("1170.00", field(a, "开票金额").getText().toString());

		// The same voice entry works on a screen opened with checktype 1.
		Activity camera = check(1);
		speak(camera, R.id.iv_speak, "发票代码121011470101");
		assertEquals("121011470101", text(camera, R.id.et_bill_code));
	}

	/** Taps the date field with that label and picks today on the calendar it opens. */
	static void pickToday(Activity a, String label) {
		field(a, label).performClick();
		// The date field must start CalendarActivity for a result with request code 30.
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CalendarActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(30, asked.requestCode);

		Activity calendar = Robolectric.buildActivity(CalendarActivity.class, asked.intent).setup().get();
		// Today's cell is found by the tag "calendar_day_" plus the day of the month, for example
		// "calendar_day_15" on the 15th.
		calendar.getWindow().getDecorView().findViewWithTag("calendar_day_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).performClick();
		// The calendar's result code and intent are handed back to the check screen as the answer
		// to the request it made.
		shadowOf(a).receiveResult(asked.intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
	}

	@Test
	public void dateFieldTakesThePickedDate() throws Exception {
		Activity a = check(3);
		((EditText) a.findViewById(R.id.et_bill_code)).setText("3202142130");
		until(() -> field(a, "开票日期") != null);
		pickToday(a, "开票日期");
		Calendar today = Calendar.getInstance();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(today.getTime()), field(a, "开票日期").getText().toString());

		// a type with two date fields: the date lands in the field that asked, in its own format
		Activity two = check(3);
		((EditText) two.findViewById(R.id.et_bill_code)).setText("151061470801");
		until(() -> field(two, "起运日期") != null);
		pickToday(two, "起运日期");
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(today.getTime()), field(two, "起运日期").getText().toString());
		assertEquals("", field(two, "开票日期").getText().toString());
	}

	@Test
	public void scannedQrCodeFillsCodeNumberAndAmount() throws Exception {
		// The QR text has eight comma-separated values; the code, number and amount are the third
		// to fifth.
		BitMatrix matrix = new QRCodeWriter().encode("01,10,121011470101,00314159,1170.00,20240115,12345678901234567890,A1B2",
				BarcodeFormat.QR_CODE, 300, 300);
		Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// Each matrix module set to true becomes a black pixel and each other module white, one
		// pixel per module position over 300 x 300.
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++)
				picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
		File file = File.createTempFile("qrcode", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Activity a = check(3);
		// The scan button must start a request with code 20.
		a.findViewById(R.id.btn_bill_scan).performClick();
		IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(20, scan.requestCode);
		// The scanner screen starts its own picker, which is answered with the QR image file. The
		// scanner's result is then passed to the check screen under the original request.
		Activity scanner = Robolectric.buildActivity(com.google.zxing.client.android.CaptureActivity.class, scan.intent).setup().get();
		shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		shadowOf(a).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

		assertEquals("121011470101", text(a, R.id.et_bill_code));
		assertEquals("00314159", text(a, R.id.et_bill_number));
		// The amount arrives as a number, so "1170.00" is shown as "1170.0".
		until(() -> field(a, "开票金额") != null && field(a, "开票金额").getText().toString().equals("1170.0"));
		assertEquals("辽宁  沈阳市国税", text(a, R.id.tv_invoice_ascription));
		file.delete();
	}

	@Test
	public void qrTextRules() {
		// The year is the first four digits of the sixth value: "20240115" gives "2024". The
		// seventh value is the identity number.
		InvoiceQRCodeBean bean = InvoiceQRCodeUtils.parseInvoiceQRCodeBean("01,04,3202142130,00271828,58.5,20240115,7788,C3");
		assertEquals("3202142130", bean.getCode());
		assertEquals("00271828", bean.getNum());
		assertEquals(58.5, bean.getPrice(), 0);
		assertEquals("2024", bean.getYear());
		assertEquals("7788", bean.getIdentityNum());
		// Null is returned for five values, for a code containing letters, and for text that is
		// not comma-separated.
		assertNull(InvoiceQRCodeUtils.parseInvoiceQRCodeBean("01,04,3202142130,00271828,58.5"));
		assertNull(InvoiceQRCodeUtils.parseInvoiceQRCodeBean("01,04,ABC2142130,00271828,58.5,20240115"));
		assertNull(InvoiceQRCodeUtils.parseInvoiceQRCodeBean("https://example.org/not-an-invoice"));
	}
}
