/*
 * Keeps the platform EditText behaviour and only swaps the typeface, through the same
 * MFTextView.applyAppFont used by the other MF views.
 */
package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's font (see MFTextView).
 */
public class MFEditText extends EditText {

	public MFEditText(Context context) {
		super(context);
		// The font is applied after super, so a bold style from XML is seen and kept bold.
		MFTextView.applyAppFont(this);
	}

	public MFEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		MFTextView.applyAppFont(this);
	}

	public MFEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MFTextView.applyAppFont(this);
	}
}
