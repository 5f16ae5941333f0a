/*
 * Placeholder drawable that paints a loading icon inside a fixed 80 by 50 pixel box at the origin.
 * The drawable and its inner icon get their bounds from separate calls to getDefaultImageBounds.
 */
package com.syrotro.smartinvoice.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;

import com.syrotro.smartinvoice.R;

public class URLDrawable extends BitmapDrawable {

	protected Drawable drawable;

	public URLDrawable(TextView text, Context context) {
		this.setBounds(getDefaultImageBounds(text));
		drawable = context.getResources().getDrawable(R.drawable.ico_loading);
		drawable.setBounds(getDefaultImageBounds(text));
	}

	@Override
	public void draw(Canvas canvas) {
		// Each draw logs both bounds under the tag "test", then hands drawing to the inner icon
		// when one is set.
		Log.d("test", "this=" + this.getBounds());
		if (drawable != null) {
			Log.d("test", "draw=" + drawable.getBounds());
			drawable.draw(canvas);
		}
	}

	@SuppressLint("NewApi")
	public Rect getDefaultImageBounds(TextView text) {
		// The TextView must already be attached to a window, since getDisplay returns null
		// otherwise and the next line dereferences it.
		Display display = text.getDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Rect bounds = new Rect(0, 0, 80, 50);
		return bounds;
	}
}
