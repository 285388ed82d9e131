/*
 * Puts the settings adapter on a DragSortListView built in code and passes its order-change
 * notices on to the hosting activity. The activity must implement Callbacks, because onAttach
 * casts it. A Close action in the menu acts like the back button. notifyDashboardOrderChanged
 * reloads the rows from storage and needs the adapter that onCreateView creates.
 */
package com.weltenex.dashboard_swipe;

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

public class SwipableDashboardSettingsFragment extends MFFragment implements SwipableDashboardSettingsAdapter.SettingsAdapterListener {

    public interface Callbacks {
        void dashboardItemOrderChanged();
    }

    private SwipableDashboardSettingsAdapter mAdapter;
    private Callbacks mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Callbacks.
        mListener = (Callbacks) activity;
    }

    public void notifyDashboardOrderChanged() {
        // mAdapter is only set in onCreateView, so this may run only after the view exists.
        mAdapter.refresh();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actionBarSetTitle(R.string.dashboard_settings_title);
        setHasOptionsMenu(true);

        DragSortListView list = new DragSortListView(getActivity(), null);

        // The adapter sets itself on the list and loads the rows, so the returned list is filled
        // already.
        mAdapter = new SwipableDashboardSettingsAdapter(activity, list, this);

        return list;
    }

    @Override
    public void dashboardItemOrderChanged() {

        // Passes the adapter's notice on to the activity unchanged.
        mListener.dashboardItemOrderChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem closeItem = menu.add(0, R.id.close, 0, R.string.close);
        closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.close) {
            // Close behaves as back, so the activity decides where to return to.
            activity.onBackPressed();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
