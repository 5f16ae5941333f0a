/*
 * Auto-complete field that offers suggestions without any typing: filtering is allowed at any text
 * length and starts whenever the field gains focus while an adapter is set.
 */
package com.syrotro.smartinvoice.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

public abstract class MyAutoCompleteTextView extends AutoCompleteTextView {

	public MyAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAutoCompleteTextView(Context context) {
		super(context);
	}

	@Override
	public boolean enoughToFilter() {
		// Returning true removes the typed-character threshold, so even an empty field gets
		// filtered.
		return true;
	}

	@Override
	public ListAdapter getAdapter() {
		return super.getAdapter();
	}

	@Override
	public void onFilterComplete(int count) {
		super.onFilterComplete(count);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Filtering starts only when an adapter is set, and it uses the current text with keycode
		// 0.
		if (focused && getAdapter() != null) {
			performFiltering(getText(), 0);
		}

	}

}
