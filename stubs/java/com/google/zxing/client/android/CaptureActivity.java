/*
 * Stand-in for the ZXing Barcode Scanner app's CaptureActivity (com.google.zxing.client.android),
 * the QR scanner screen. This host has no camera, so it asks for a picture instead (ACTION_GET_CONTENT,
 * "image/*") and decodes the QR code in it with the ZXing core library. A code found comes back as
 * result 40 with the extra "qrcodevalue"; no code, no picture or a cancel gives RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
	private static final String TAG = "CaptureActivity";
	private static final int REQUEST_PICTURE = 1;
	/** Result code and extra the caller reads the scanned text from. */
	public static final int RESULT_QRCODE = 40;
	public static final String EXTRA_QRCODE_VALUE = "qrcodevalue";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			pick.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(pick, REQUEST_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICTURE)
			return;
		String text = null;
		if (resultCode == RESULT_OK && data != null && data.getData() != null)
			text = decode(data.getData());
		if (text != null)
			setResult(RESULT_QRCODE, new Intent().putExtra(EXTRA_QRCODE_VALUE, text));
		else
			setResult(RESULT_CANCELED);
		finish();
	}

	/** Text of the QR code in the picture at uri, or null when there is none. */
	private String decode(Uri uri) {
		Bitmap bitmap;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + uri + ": " + e);
			return null;
		}
		if (bitmap == null) {
			Log.e(TAG, "not a picture: " + uri);
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		try {
			return new MultiFormatReader().decode(image, hints).getText();
		} catch (ReaderException e) {
			Log.i(TAG, "no QR code in " + uri);
			return null;
		}
	}
}
