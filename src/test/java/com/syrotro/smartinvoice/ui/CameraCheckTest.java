package com.syrotro.smartinvoice.ui;

import static com.syrotro.smartinvoice.ManualCheckTest.text;
import static com.syrotro.smartinvoice.ManualCheckTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.ui.common.CommonData;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 6: a photo of a roll invoice, its boxes read by OCR, the values on the check screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCheckTest {

	@BeforeClass
	public static void startServer() throws Exception {
		stubs.server.StubServer.start();
	}

	static boolean amountShown(View v, String amount) {
		if (v instanceof EditText)
			return ((EditText) v).getText().toString().equals(amount);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (amountShown(((ViewGroup) v).getChildAt(i), amount))
				return true;
		return false;
	}

	@Test
	public void photoToCheckScreen() throws Exception {
		TemplateTest.freshDatabase();
		CommonData.obj = null;
		// the template C20D5221 is 76 x 152, drawn at 10 px a unit: code box 200-720 x 260-340, number box below, amount box 360-720 x 1180-1260
		Bitmap photo = Bitmap.createBitmap(760, 1520, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setTextSize(56);
		canvas.drawText("121011470101", 220, 320, paint);
		canvas.drawText("00314159", 220, 400, paint);
		canvas.drawText("1170.00", 380, 1240, paint);
		File file = File.createTempFile("invoice", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Activity camera = Robolectric.buildActivity(InvoiceTypeinCameraActivity.class).setup().get();
		camera.findViewById(R.id.btn_camera_photo).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		Activity image = Robolectric.buildActivity(ImageActivity.class, shadowOf(camera).getNextStartedActivity())
				.setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		image.findViewById(R.id.center).performClick();

		Activity relay = Robolectric.buildActivity(InvoiceTypeinCameraActivity.class,
				shadowOf(image).getNextStartedActivity()).create().get();
		Activity check = Robolectric.buildActivity(InvoiceTypeinCheckActivity.class,
				shadowOf(relay).getNextStartedActivity()).setup().get();
		assertEquals("121011470101", text(check, R.id.et_bill_code));
		assertEquals("00314159", text(check, R.id.et_bill_number));
		// the region comes from the code, and the amount fills the field the invoice type brings
		until(() -> text(check, R.id.tv_invoice_ascription).contains("沈阳"));
		assertEquals("辽宁  沈阳市国税", text(check, R.id.tv_invoice_ascription));
		assertTrue(amountShown(check.findViewById(R.id.ll_queryparam), "1170.00"));
		file.delete();
	}
}
