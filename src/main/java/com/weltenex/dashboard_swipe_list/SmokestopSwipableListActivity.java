package com.weltenex.dashboard_swipe_list;

/**
 * The articles of the smoke-stop module, opened from the title of its page on the swipe dashboard.
 */
public class SmokestopSwipableListActivity extends ModuleArticleListActivity {

	@Override
	protected String getCategoryType() {
		return "Rygestop";
	}

	@Override
	public String getNameForStatistics() {
		return "Artikler: Rygestop";
	}
}
