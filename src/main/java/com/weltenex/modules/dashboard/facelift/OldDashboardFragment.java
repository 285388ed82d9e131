/*
 * Shows the dashboard as a DragSortListView whose adapter is created in onCreateView, and links
 * that adapter to the host activity. The adapter reports a new item order through
 * dashboardItemOrderChanged, which the fragment passes on to the activity through Callbacks. The
 * activity in turn calls notifyItemOrderChanged to reload the order. Item contents are refreshed
 * each time the fragment starts.
 */
package com.weltenex.modules.dashboard.facelift;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter.OldDashboardAdapterListener;

public class OldDashboardFragment extends MFFragment implements OldDashboardAdapterListener {

	private OldDashboardAdapter adapter;
	private DragSortListView list;
	private FaceliftDashboardActivity activity;
	private Callbacks mListener;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, or this cast throws ClassCastException.
		mListener = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_summary);
		// Set here, before onCreateView, which passes it to the adapter.
		this.activity = (FaceliftDashboardActivity) getActivity();
	}

	public void refresh() {
		adapter.refreshItems();
	}

	public void notifyItemOrderChanged() {
		adapter.refreshItemOrder();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new DragSortListView(getActivity(), null);
		// The adapter constructor attaches itself to the list and fills it from the stored order.
		adapter = new OldDashboardAdapter(activity, app, list, this);
		return list;
	}


	@Override
	public void dashboardItemOrderChanged() {
		// Passed up to the activity, which then reloads the order in both this list and the
		// settings menu.
		mListener.dashboardItemOrderChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		app.logDebug("DashboardFragment.onStart()");
		// Runs on every start, so items update their content when the user returns to the
		// dashboard.
		refresh();
	}

	public interface Callbacks {
		public void dashboardItemOrderChanged();
	}

}
