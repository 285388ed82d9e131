/*
 * Lays out one rounded, coloured text box per Field, in enum order and equal widths, and keeps
 * them in fieldViews indexed by ordinal. setValues, blink and stopBlinks find a box through that
 * array. init fills the array from both constructors and then shows 0 in every box.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.weltenex.R;
import com.selrolor.ui.UITools;

import java.text.NumberFormat;

/**
 * The five food fields (blue, green, yellow, red, purple) side by side, each a coloured box with
 * its amount. A field can blink to show that it is under or over the day's recommendation.
 */
public class FoodFieldsView extends LinearLayout {

	/**
	 * The enum order is both the left-to-right order of the boxes and their index in fieldViews.
	 */
	public enum Field {
		Blue(R.color.food_field_blue),
		Green(R.color.food_field_green),
		Yellow(R.color.food_field_yellow),
		Red(R.color.food_field_red),
		Purple(R.color.food_field_purple);

		final int colorRes;

		Field(int colorRes) {
			this.colorRes = colorRes;
		}
	}

	/**
	 * Half a blink: the box fades out over 600 ms and fades back over another 600 ms.
	 */
	private static final long BLINK_DURATION_MS = 600;

	private final MFTextView[] fieldViews = new MFTextView[Field.values().length];

	public FoodFieldsView(Context context) {
		super(context);
		init();
	}

	public FoodFieldsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		// 2 dp between boxes; the 4 dp padding is also used as the corner radius.
		int margin = (int) UITools.DpToPixels(getContext(), 2);
		int padding = (int) UITools.DpToPixels(getContext(), 4);
		for (Field field : Field.values()) {
			MFTextView txt = new MFTextView(getContext());
			txt.setGravity(Gravity.CENTER);
			txt.setPadding(padding, padding, padding, padding);
			txt.setTextColor(getResources().getColor(R.color.food_field_text));
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(getResources().getColor(field.colorRes));
			bg.setCornerRadius(padding);
			txt.setBackgroundDrawable(bg);
			// Width 0 with weight 1 gives all five boxes the same width, whatever their text.
			LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
			lp.setMargins(margin, margin, margin, margin);
			addView(txt, lp);
			fieldViews[field.ordinal()] = txt;
		}
		setValues(0, 0, 0, 0, 0, 0);
	}

	/**
	 * Shows the amounts, each with the given number of decimals.
	 */
	public void setValues(double blue, double green, double red, double purple, double yellow, int decimals) {
		// Uses the default locale and drops trailing zeros. With decimals 1, 2.0 shows "2" and 1.5
		// shows "1.5", with a comma in locales that use one.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(decimals);
		// The arguments are matched by name, and their order (blue, green, red, purple, yellow)
		// differs from the order on screen.
		fieldViews[Field.Blue.ordinal()].setText(format.format(blue));
		fieldViews[Field.Green.ordinal()].setText(format.format(green));
		fieldViews[Field.Yellow.ordinal()].setText(format.format(yellow));
		fieldViews[Field.Red.ordinal()].setText(format.format(red));
		fieldViews[Field.Purple.ordinal()].setText(format.format(purple));
	}

	/**
	 * Makes the field blink until stopBlinks.
	 */
	public void blink(Field field) {
		// Fades down to 0.2 rather than 0, so the box never fully disappears.
		AlphaAnimation animation = new AlphaAnimation(1f, 0.2f);
		animation.setDuration(BLINK_DURATION_MS);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		// Starting a new animation on this box replaces any blink already running on it; the other
		// boxes keep theirs.
		fieldViews[field.ordinal()].startAnimation(animation);
	}

	public void stopBlinks() {
		for (MFTextView txt : fieldViews) {
			txt.clearAnimation();
		}
	}
}
