/*
 * DecimalFormat that rounds half up in both constructors, so with pattern "0" the value 2.5
 * formats as "3", where the default half-even rounding gives "2".
 */
package com.weltenex.dashboard_swipe.fragments;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class DecimalFormatter extends DecimalFormat {


	
	public DecimalFormatter(String formatString) {
		super(formatString);
		
		this.setRoundingMode(RoundingMode.HALF_UP);
	}


	
	public DecimalFormatter() {
		super();
		this.setRoundingMode(RoundingMode.HALF_UP);
	}

}
