/*
 * Backs a drag-sortable settings list of dashboard card types, each row with an on/off toggle.
 * `refresh` lists the stored order as enabled, then adds the remaining default types as disabled.
 * Dragging a row or flipping a toggle updates the in-memory list and `activeTypes`, then
 * `saveState` stores only the enabled types in list order and tells the listener.
 */
package com.weltenex.modules.dashboard.facelift;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.modules.dashboard.old.OldDashboardItem.Type;
import com.weltenex.modules.dashboard.old.OldDashboardSettingsAdapter.SettingsAdapterListener;
import com.weltenex.ui.MFAutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OldDashboardSettingsAdapter extends
		ArrayAdapter<Type> {

	private final MFActivity activity;
	private final DragSortListView list;
	
	/**
	 * Holds an entry for every listed type, because `refresh` adds each one; `getView` unboxes
	 * `get(type)` and depends on that.
	 */
	private Map<Type, Boolean> activeTypes = new HashMap<Type, Boolean>();
	
	private final SettingsAdapterListener mListener;
	
	public OldDashboardSettingsAdapter(MFActivity context, DragSortListView list, SettingsAdapterListener listener) {
		super(context, R.layout.listitem_old_dashboard_settings_module);
		this.activity = context;
		this.list = list;
		mListener = listener;
		this.list.setAdapter(this);
		// The drag library reports list indexes; the type is removed and reinserted at the target,
		// and the new order is saved at once.
		this.list.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				Type type = getItem(from);
				remove(type);
				insert(type, to);
				saveState();
			}
		});
		refresh();
	}
	
	/**
	 * Rebuilds from the stored dashboard order and must run before rows are drawn; the constructor
	 * calls it.
	 */
	public void refresh() {
		clear();
		activeTypes.clear();
		for (Type type : activity.app.content.dashboard.getDashboardOrder()) {
			add(type);
			activeTypes.put(type, true);
		}
		// Default types not yet shown are appended as disabled, so they stay offered without being
		// saved into the dashboard order.
		for (Type type : Type.getDefaultOrder(activity.app)) {
			if (activeTypes.containsKey(type))
				continue;
			// When the configuration flag is set, the mailbox card is left out of the offered
			// extras, but it stays if it is already in the stored order.
			if (type == Type.MAILBOX && ApplicationConfiguration.getBoolean("app.exlude_mailbox_in_dash", false)) {
				continue;
			}
			add(type);
			activeTypes.put(type, false);
		}
	}
	
	/**
	 * Skips a type already present, using a linear scan, so a type appears at most once in the
	 * list.
	 */
	public void add(Type type) {
		for (int i=0; i<getCount(); i++) {
			if (getItem(i) == type) 
				return;
		}
		super.add(type);
	}
	
	/**
	 * Disabled types are left out of the stored order, so the saved array lists only enabled
	 * cards, in their current row order.
	 */
	private void saveState() {
		List<Type> states = new ArrayList<Type>(getCount());
		for (int i=0; i<getCount(); i++) {
			Type type = getItem(i);
			if (activeTypes.containsKey(type) && activeTypes.get(type) == true) {
				states.add(type);
			}
		}
		activity.app.content.dashboard.storeDashboardOrder(states.toArray(new Type[states.size()]));
		mListener.dashboardItemOrderChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Type type = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			RelativeLayout outerLayout = (RelativeLayout) activity.getLayoutInflater()
					.inflate(R.layout.listitem_old_dashboard_settings_module,
							parent, false);
			MFAutoResizeTextView textView = (MFAutoResizeTextView) outerLayout
					.findViewById(R.id.txtTitle);
			ToggleButton toggleButton = (ToggleButton) outerLayout.findViewById(R.id.toggleButton);
			holder = new ViewHolder(outerLayout, textView, toggleButton);
			outerLayout.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtTitle.setText(type.titleRes);
		// Detaches the previous listener first, so setting the checked state on a recycled row
		// does not write that state to the type the row showed before.
		holder.toggleButton.setOnCheckedChangeListener(null);
		holder.toggleButton.setChecked(activeTypes.get(type));
		holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				activeTypes.put(type, isChecked);
				saveState();
			}
		});
		
		return holder.outerLayout;
	}

	private static class ViewHolder {
		
		public ViewHolder(RelativeLayout relativeLayout,
				MFAutoResizeTextView textView, ToggleButton toggleButton) {
			this.outerLayout = relativeLayout;
			this.txtTitle = textView;
			this.toggleButton = toggleButton;
		}
		
		public final RelativeLayout outerLayout;
		public final MFAutoResizeTextView txtTitle;
		public final ToggleButton toggleButton;
	}
}
