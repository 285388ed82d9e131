package com.weltenex.dashboard_swipe_list;

/**
 * The articles of the exercise module, opened from the title of its page on the swipe dashboard.
 */
public class MotionSwipableListActivity extends ModuleArticleListActivity {

	@Override
	protected String getCategoryType() {
		return "Motion";
	}

	@Override
	public String getNameForStatistics() {
		return "Artikler: Motion";
	}
}
