package com.weltenex.modules.dashboard.old;

/**
 * Holds the listener of the tile dashboard's adapter. The adapter itself is
 * com.weltenex.modules.dashboard.facelift.OldDashboardAdapter.
 */
public final class OldDashboardAdapter {

	private OldDashboardAdapter() {
	}

	/**
	 * Told after a tile was moved or removed and the new order stored.
	 */
	public interface OldDashboardAdapterListener {
		void dashboardItemOrderChanged();
	}
}
