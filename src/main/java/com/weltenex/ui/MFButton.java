package com.weltenex.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.weltenex.R;
import com.weltenex.resources.ColorManager;
import com.selrolor.ui.UITools;

/**
 * Button in the app's font (see MFTextView).
 */
public class MFButton extends Button {

	public MFButton(Context context) {
		super(context);
		MFTextView.applyAppFont(this);
	}

	public MFButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		MFTextView.applyAppFont(this);
	}

	public MFButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MFTextView.applyAppFont(this);
	}

	/**
	 * Gives the button a flat background: the theme colour with white text for the main action
	 * (highlighted), light grey with dark text for the other one; rounded gives it round corners.
	 */
	public void setBackground(boolean highlighted, boolean rounded) {
		Context context = getContext();
		int themeColor = ColorManager.getColor(context, R.color.theme_color);
		if (themeColor == 0) {
			themeColor = context.getResources().getColor(R.color.theme_color);
		}
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(highlighted ? themeColor : context.getResources().getColor(R.color.button_secondary_background));
		if (rounded) {
			bg.setCornerRadius(UITools.DpToPixels(context, 4));
		}
		setBackgroundDrawable(bg);
		setTextColor(context.getResources().getColor(highlighted ? R.color.button_highlighted_text : R.color.default_text_color));
	}
}
