package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Spinner whose shown selection is in the app's font (see MFTextView).
 */
public class MFSpinner extends Spinner {

	public MFSpinner(Context context) {
		super(context);
	}

	public MFSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MFSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The adapter's view of the selected item is the only child.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof TextView) {
				MFTextView.applyAppFont((TextView) child);
			}
		}
	}
}
