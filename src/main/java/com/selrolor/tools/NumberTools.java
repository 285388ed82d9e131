package com.selrolor.tools;

/**
 * Number helpers.
 */
public class NumberTools {

	/**
	 * Rounds value to the nearest multiple of 10^digits, halves away from zero; e.g. (1625, 1)
	 * gives 1630 and (1625, 2) gives 1600.
	 */
	public static int round(int value, int digits) {
		if (digits <= 0) {
			return value;
		}
		int factor = 1;
		for (int i = 0; i < digits; i++) {
			factor *= 10;
		}
		int half = factor / 2;
		if (value >= 0) {
			return ((value + half) / factor) * factor;
		}
		return -(((-value + half) / factor) * factor);
	}
}
