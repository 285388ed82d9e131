package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The five smileys of one wellbeing question; the selected number is the smiley's index, 0 to 4,
 * or -1 when none is chosen.
 */
public class WellbeingRadioGroup extends SmileyRadioGroup {

	public WellbeingRadioGroup(Context context) {
		super(context);
	}

	public WellbeingRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelectedNumber(int number) {
		setSelectedSmiley(number);
	}

	public int getSelectedNumber() {
		return getSelectedSmiley();
	}
}
