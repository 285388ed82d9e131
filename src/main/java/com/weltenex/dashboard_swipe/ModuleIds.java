/*
 * Integer ids for the seven dashboard modules, plus a lookup from id to title string resource that
 * returns R.string.no_id for any other value.
 */
package com.weltenex.dashboard_swipe;

import com.weltenex.R;

public class ModuleIds {

	public static final int MODULE_OVERVIEW = 0;
	public static final int MODULE_SMOKING = 1;
	public static final int MODULE_EXERCISE = 2;
	public static final int MODULE_COMPETIION = 3;
	public static final int MODULE_WELLBEING = 4;
	public static final int MODULE_WEEK = 5;
	public static final int MODULE_DIET = 6;

	public static int getStringRes(int module){
		switch(module){

		case MODULE_DIET:
			return R.string.kost;
		case MODULE_COMPETIION:
			return R.string.konkurrence;
		case MODULE_EXERCISE:
			return R.string.motion;
		case MODULE_OVERVIEW:
			return R.string.overblik;
		case MODULE_SMOKING:
			return R.string.rygestop;
		case MODULE_WELLBEING:
			return R.string.velv_re;
		case MODULE_WEEK:
			return R.string.min_uge;
		}
		return R.string.no_id;
	}
}
