package com.weltenex.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;

/**
 * TextView in the app's font (app.font_regular_ttf / app.font_bold_ttf, see
 * WelteNexApplication.initializeFonts); without a configured font it is a plain TextView.
 */
public class MFTextView extends TextView {

	public MFTextView(Context context) {
		super(context);
		applyAppFont(this);
	}

	public MFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAppFont(this);
	}

	public MFTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAppFont(this);
	}

	/**
	 * Gives the view the configured regular font, or the bold one where its style is bold.
	 */
	static void applyAppFont(TextView view) {
		if (WelteNexApplication.FONT_TYPEFACE_REGULAR == null) {
			return;
		}
		Typeface current = view.getTypeface();
		boolean bold = current != null && current.isBold();
		if (bold && WelteNexApplication.FONT_TYPEFACE_BOLD != null) {
			view.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
		} else if (bold) {
			view.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR, Typeface.BOLD);
		} else {
			view.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}
	}
}
