/*
 * Drives the camera check path end to end in Robolectric. A bitmap with digits drawn into known
 * boxes is saved as a temporary PNG and returned to InvoiceTypeinCameraActivity as a picked photo,
 * which opens ImageActivity. Its center button sends the photo on, and each next started intent is
 * replayed by hand to build the following screen until the check screen's fields can be asserted.
 * The second test drags and steps the selection boxes and checks that they stop at the image
 * view's edges. Each test resets the database and CommonData.obj first.
 */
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
import android.view.MotionEvent;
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

/** A photo of a roll invoice, its boxes read by OCR, the values on the check screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCheckTest {

	/**
	 * Runs once before any test in the class, so StubServer is running before any activity is
	 * built.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		stubs.server.StubServer.start();
	}

	/**
	 * Depth-first search for an EditText whose text equals amount exactly, returning true at the
	 * first match. A plain View is never entered by the loop because the condition re-tests
	 * instanceof ViewGroup, so a non-EditText leaf or an empty group gives false. Example: a
	 * layout holding one EditText with "1170.00" recurses once and matches.
	 */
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
		// Cleared so the flow does not start from an object left by an earlier test in the same
		// JVM.
		CommonData.obj = null;
		// the template C20D5221 is 76 x 152, drawn at 10 px a unit: code box 200-720 x 260-340, number box below, amount box 360-720 x 1180-1260
		Bitmap photo = Bitmap.createBitmap(760, 1520, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setTextSize(56);
		// With text size 56 the baseline at y 320 puts the glyphs inside the code box 260-340, and
		// x 220 starts 20 px inside its left edge 200.
		canvas.drawText("121011470101", 220, 320, paint);
		// Baseline 400 places the number just below the code box, at the same left offset.
		canvas.drawText("00314159", 220, 400, paint);
		// x 380 and baseline 1240 sit inside the amount box 360-720 x 1180-1260.
		canvas.drawText("1170.00", 380, 1240, paint);
		Activity image = imageScreen(photo);
		image.findViewById(R.id.center).performClick();

		// The image screen restarts the camera activity, and only create() is run on it; the
		// intent that activity starts is what leads to the check screen.
		Activity relay = Robolectric.buildActivity(InvoiceTypeinCameraActivity.class,
				shadowOf(image).getNextStartedActivity()).create().get();
		Activity check = Robolectric.buildActivity(InvoiceTypeinCheckActivity.class,
				shadowOf(relay).getNextStartedActivity()).setup().get();
		assertEquals("121011470101", text(check, R.id.et_bill_code));
		assertEquals("00314159", text(check, R.id.et_bill_number));
		// the region comes from the code, and the amount fills the field the invoice type brings
		until(() -> text(check, R.id.tv_invoice_ascription).contains("沈阳"));
		assertEquals("辽宁  沈阳市国税", text(check, R.id.tv_invoice_ascription));
		// The amount is searched for by value under ll_queryparam rather than by id, using
		// amountShown.
		assertTrue(amountShown(check.findViewById(R.id.ll_queryparam), "1170.00"));
	}

	/** The camera screen's photo pick, then the ImageActivity it opens, settled. */
	static Activity imageScreen(Bitmap photo) throws Exception {
		// deleteOnExit removes the temporary photo when the JVM ends rather than after this test.
		File file = File.createTempFile("invoice", ".png");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on the pixels written.
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity camera = Robolectric.buildActivity(InvoiceTypeinCameraActivity.class).setup().get();
		camera.findViewById(R.id.btn_camera_photo).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivity();
		// The photo button must ask for content with ACTION_GET_CONTENT; the file Uri is then
		// delivered as that request's RESULT_OK data.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// ImageActivity is built from the intent the camera screen starts after receiving the
		// picked photo.
		Activity image = Robolectric.buildActivity(ImageActivity.class, shadowOf(camera).getNextStartedActivity())
				.setup().get();
		// Advances the main looper clock by two seconds so delayed posts on the image screen run
		// before the caller reads its views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return image;
	}

	/**
	 * A one-step synthetic drag: down at (10,10), one move by (dx,dy), and up at the moved point,
	 * all at event time 0. Example: drag(box, 1000, 0) moves to (1010,10). Idling afterwards runs
	 * any work the touch handler posts.
	 */
	static void drag(View box, int dx, int dy) {
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void boxesStayOnThePhoto() throws Exception {
		TemplateTest.freshDatabase();
		CommonData.obj = null;
		// a photo narrower than the screen and taller than its view: boxes dragged far right and down
		Bitmap photo = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		Activity image = imageScreen(photo);
		// The second child of fl_img is the box that is dragged.
		View box = ((ViewGroup) image.findViewById(R.id.fl_img)).getChildAt(1);
		View view = image.findViewById(R.id.imageview);
		// Horizontal and vertical drags are done separately, each far past the photo's size, so
		// each edge's limit is reached on its own.
		drag(box, 1000, 0);
		drag(box, 0, 2000);
		// The box ends flush with the image view's right and bottom edges, not the screen's.
		assertEquals(view.getWidth(), box.getRight());
		assertEquals(view.getHeight(), box.getBottom());
		// After clamping, the center button still hands on to InvoiceTypeinCameraActivity.
		image.findViewById(R.id.center).performClick();
		assertEquals(InvoiceTypeinCameraActivity.class.getName(),
				shadowOf(image).getNextStartedActivity().getComponent().getClassName());

		// a photo shown shorter than the screen: the down button stops the boxes at its bottom
		photo = Bitmap.createBitmap(150, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		Activity small = imageScreen(photo);
		// 150 taps are meant to be far more steps than the photo's height allows, so the boxes
		// reach the bottom limit.
		for (int i = 0; i < 150; i++)
			small.findViewById(R.id.down).performClick();
		small.findViewById(R.id.center).performClick();
		assertEquals(InvoiceTypeinCameraActivity.class.getName(),
				shadowOf(small).getNextStartedActivity().getComponent().getClassName());
	}
}
