package com.weltenex.modules.dashboard.old;

/**
 * Holds the listener of the tile dashboard's settings list. The adapter itself is
 * com.weltenex.modules.dashboard.facelift.OldDashboardSettingsAdapter.
 */
public final class OldDashboardSettingsAdapter {

	private OldDashboardSettingsAdapter() {
	}

	/**
	 * Told after a tile was switched on or off or moved in the settings, and the new order stored.
	 */
	public interface SettingsAdapterListener {
		void dashboardItemOrderChanged();
	}
}
