/*
 * Shows every dashboard module id in a drag-sortable list, with a toggle on each row for whether
 * that module is active. refresh fills the list with the stored active order first and then the
 * remaining ids from DashboardPagerAdapter.originalModuleIds, marked inactive. A drop or a toggle
 * calls saveState, which stores only the active ids in their current list order and then notifies
 * the listener. The adapter rows and activeTypes are shared by refresh, getView and saveState, and
 * getView needs an entry in activeTypes for every listed id.
 */
package com.weltenex.dashboard_swipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.MFAutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipableDashboardSettingsAdapter extends ArrayAdapter<Integer> {

    public interface SettingsAdapterListener {
        void dashboardItemOrderChanged();
    }

    /**
     * Maps each listed module id to its active flag; list order lives in the adapter, not here.
     */
    private Map<Integer, Boolean> activeTypes = new HashMap<Integer, Boolean>();
    private final DragSortListView list;
    private final MFActivity activity;
    private final SettingsAdapterListener mListener;

    public SwipableDashboardSettingsAdapter(MFActivity activity, DragSortListView list, SettingsAdapterListener listener) {
        super(activity, R.layout.listitem_old_dashboard_settings_module);
        this.activity = activity;
        this.list = list;
        this.mListener = listener;
        // The adapter attaches itself and its drop listener before refresh fills it, so the list
        // shows the rows at once.
        this.list.setAdapter(this);
        this.list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moves by remove then insert: [A,B,C] with drop(0,2) becomes [B,C] and then
                // [B,C,A], and that order is saved right away.
                int type = getItem(from);
                remove(type);
                insert(type, to);
                saveState();
            }
        });
        refresh();
    }

    public void refresh() {
        // Both are cleared so that an id missing from the stored order comes back as inactive
        // rather than keeping an old flag.
        clear();
        activeTypes.clear();


        //Active modules
        for (final int type : ((MFActivity) activity).app.content.dashboard.getSwipableDashboardOrder()) {
            // A duplicate in the stored order is skipped by add, so only its first position
            // counts.
            add(type);
            activeTypes.put(type, true);
        }

        //Inactive modules
        for (final int type : DashboardPagerAdapter.originalModuleIds) {
            // Inactive ids go after all active ones, in originalModuleIds order.
            if (!activeTypes.containsKey(type)) {
                add(type);
                activeTypes.put(type, false);
            }
        }
    }

    public void add(final int type) {
        // Linear scan over the current rows; an id already present is ignored, which keeps each
        // module on one row.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == type) {
                //Don't add integer twice.
                return;
            }
        }
        super.add(type);
    }

    private void saveState() {
        List<Integer> newOrder = new ArrayList<Integer>(getCount());
        for (int i = 0; i < getCount(); i++) {
            int type = getItem(i);
            // Only ids flagged true are stored, so an inactive module's place is not kept and
            // after refresh it reappears among the inactive rows at the end.
            if (activeTypes.containsKey(type) && activeTypes.get(type)) {
                newOrder.add(type);
            }
        }
        ((MFActivity) activity).app.content.dashboard.storeSwipableDashboardOrder(toIntArray(newOrder));
        // The listener is told only after the new order has been stored.
        mListener.dashboardItemOrderChanged();
    }

    int[] toIntArray(List<Integer> list) {
        // Unboxes the ids into a plain array in the same order.
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list)
            ret[i++] = e;
        return ret;
    }


    private static class ViewHolder {
        public final MFAutoResizeTextView txtTitle;
        public final ToggleButton toggleButton;
        public final RelativeLayout outerLayout;

        public ViewHolder(RelativeLayout outerLayout, MFAutoResizeTextView txtTitle, ToggleButton toggleButton) {
            this.outerLayout = outerLayout;
            this.txtTitle = txtTitle;
            this.toggleButton = toggleButton;
        }
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) { //Overridden method
        //getting our view with data
        final int type = getItem(position);
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as tag, so only a new row needs inflating
        // and lookups.
        if (convertView == null) {
            //inflate a new row
            RelativeLayout outerLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.listitem_old_dashboard_settings_module, parent, false);

            //inner view
            MFAutoResizeTextView txtTitle = (MFAutoResizeTextView) outerLayout.findViewById(R.id.txtTitle);
            ToggleButton toggleButton = (ToggleButton) outerLayout.findViewById(R.id.toggleButton);

            holder = new ViewHolder(outerLayout, txtTitle, toggleButton);

            outerLayout.setTag(holder); //setting the holder
        } else {
            //recycling from here
            holder = (ViewHolder) convertView.getTag(); //retrieving from tag
        }

        holder.txtTitle.setText(ModuleIds.getStringRes(type));
        //detach the old listener so setChecked doesn't trigger a save
        holder.toggleButton.setOnCheckedChangeListener(null);
        // The toggle state comes from activeTypes for this row's id, so a recycled row shows the
        // right state.
        holder.toggleButton.setChecked(activeTypes.get(type));
        holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener captures this row's id; a new one is set on every bind, so a
                // recycled row never writes to its old id.
                activeTypes.put(type, isChecked);
                saveState();
            }
        });

        return holder.outerLayout; //returning the view
    }


}
