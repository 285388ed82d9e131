package com.weltenex.dashboard_swipe_list;

/**
 * The articles of the diet module, opened from the title of its page on the swipe dashboard.
 */
public class KostSwipableListAcitivity extends ModuleArticleListActivity {

	@Override
	protected String getCategoryType() {
		return "Kost";
	}

	@Override
	public String getNameForStatistics() {
		return "Artikler: Kost";
	}
}
