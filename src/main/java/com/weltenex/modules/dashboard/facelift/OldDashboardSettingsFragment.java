/*
 * Settings screen that shows the dashboard card list in a drag-sortable list and offers a close
 * action in the menu. The adapter does the editing; this fragment receives its change notice and
 * passes it to the host activity, which must implement `Callbacks`.
 */
package com.weltenex.modules.dashboard.facelift;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.modules.dashboard.old.OldDashboardSettingsAdapter.SettingsAdapterListener;

public class OldDashboardSettingsFragment extends MFFragment implements
		SettingsAdapterListener {

	private Callbacks mListener;
	private OldDashboardSettingsAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement `Callbacks`; otherwise this cast throws when the
		// fragment is attached.
		this.mListener = (Callbacks) activity;
	}
	
	/**
	 * Reloads the rows from stored state; the adapter only exists after `onCreateView` has run.
	 */
	public void notifyDashboardOrderChanged() {
		mAdapter.refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		actionBarSetTitle(R.string.dashboard_settings_title);
		this.setHasOptionsMenu(true);
		// The list is built in code, with no layout resource, and the adapter sets itself on it
		// and loads its rows in its constructor.
		DragSortListView list = new DragSortListView(getActivity(), null);
		mAdapter = new OldDashboardSettingsAdapter(activity, list, this);
		return list;
	}

	@Override
	public void dashboardItemOrderChanged() {
		// Forwards the adapter's save notice to the host so the dashboard itself can rebuild.
		mListener.dashboardItemOrderChanged();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, R.id.close, 0, R.string.close).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The close action behaves like the back button.
		if (item.getItemId() == R.id.close) {
			activity.onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	//Subclasses
	
	public interface Callbacks {
		void dashboardItemOrderChanged();
	}
}
