/*
 * Keeps the platform RadioButton behaviour and only swaps the typeface through
 * MFTextView.applyAppFont; without a configured regular font, the default typeface stays.
 */
package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton in the app's font (see MFTextView).
 */
public class MFRadioButton extends RadioButton {

	public MFRadioButton(Context context) {
		super(context);
		// Applied after super, so the bold check in applyAppFont sees the style from XML.
		MFTextView.applyAppFont(this);
	}

	public MFRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		MFTextView.applyAppFont(this);
	}

	public MFRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MFTextView.applyAppFont(this);
	}
}
