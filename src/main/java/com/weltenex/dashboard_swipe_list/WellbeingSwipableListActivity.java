package com.weltenex.dashboard_swipe_list;

/**
 * The articles of the wellbeing module, opened from the title of its page on the swipe dashboard.
 */
public class WellbeingSwipableListActivity extends ModuleArticleListActivity {

	@Override
	protected String getCategoryType() {
		return "Velvaere";
	}

	@Override
	public String getNameForStatistics() {
		return "Artikler: Velvære";
	}
}
