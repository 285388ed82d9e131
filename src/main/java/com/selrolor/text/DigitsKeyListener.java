package com.selrolor.text;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Like android.text.method.DigitsKeyListener, but a decimal number may use a comma or a point as
 * its separator (Danish numbers use the comma). At most one separator, and a sign only first.
 */
public class DigitsKeyListener extends NumberKeyListener {
	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	private static final char[] DIGITS_SIGN = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '+' };
	private static final char[] DIGITS_DECIMAL = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',' };
	private static final char[] DIGITS_SIGN_DECIMAL = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '+', '.', ',' };

	private final boolean mSign;
	private final boolean mDecimal;
	private final char[] mAccepted;

	public DigitsKeyListener(boolean sign, boolean decimal) {
		mSign = sign;
		mDecimal = decimal;
		mAccepted = sign ? (decimal ? DIGITS_SIGN_DECIMAL : DIGITS_SIGN) : (decimal ? DIGITS_DECIMAL : DIGITS);
	}

	@Override
	protected char[] getAcceptedChars() {
		return mAccepted;
	}

	@Override
	public int getInputType() {
		int type = InputType.TYPE_CLASS_NUMBER;
		if (mSign) type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		if (mDecimal) type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		return type;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence out = super.filter(source, start, end, dest, dstart, dend);
		if (out != null) {
			source = out;
			start = 0;
			end = out.length();
		}

		// Where the text already has a sign or a separator, outside the part being replaced
		int signPos = -1;
		int separatorPos = -1;
		for (int i = 0; i < dstart; i++) {
			char c = dest.charAt(i);
			if (isSign(c)) signPos = i;
			else if (isSeparator(c)) separatorPos = i;
		}
		for (int i = dend; i < dest.length(); i++) {
			char c = dest.charAt(i);
			if (isSign(c)) return "";
			else if (isSeparator(c)) separatorPos = i;
		}

		StringBuilder sb = new StringBuilder(end - start);
		boolean changed = false;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (isSign(c)) {
				// A sign only as the very first character
				if (i != start || dstart != 0 || signPos >= 0) {
					changed = true;
					continue;
				}
			} else if (isSeparator(c)) {
				if (separatorPos >= 0) {
					changed = true;
					continue;
				}
				separatorPos = i;
			}
			sb.append(c);
		}
		if (changed) {
			return sb.toString();
		}
		return out;
	}

	private static boolean isSign(char c) {
		return c == '-' || c == '+';
	}

	private static boolean isSeparator(char c) {
		return c == '.' || c == ',';
	}
}
