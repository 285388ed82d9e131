/*
 * Fills a DragSortListView with one OldDashboardItem per Type, in the order OldDashboardContent
 * has stored. Each row wraps the item's own content view in a base layout that also holds a move
 * overlay, a save button and a remove button. A long press shows the overlay and marks the item as
 * dragging, which blocks normal clicks on it. A drop reorders only the in-memory list. Pressing
 * save, or removing an item, writes the order through itemOrderChanged and notifies the listener.
 * itemDataMap keeps each item's drag state and its current row across view recycling.
 */
package com.weltenex.modules.dashboard.facelift;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.adapters.swipe.SwipeableAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem.Type;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.animation.Animate;

import java.util.HashMap;
import java.util.Map;

public class OldDashboardAdapter extends SwipeableAdapter {

	private final FaceliftDashboardActivity activity;
	private final WelteNexApplication app;
	private final LayoutInflater inflater;
	private final DragSortListView dslv;

	/**
	 * The fragment passed in; itemOrderChanged calls it once the new order has been stored.
	 */
	private final com.weltenex.modules.dashboard.old.OldDashboardAdapter.OldDashboardAdapterListener mListener;

	// An ItemData object is assigned to each OldDashboardItem
	private Map<OldDashboardItem, ItemData> itemDataMap = new HashMap<OldDashboardItem, ItemData>();

	public OldDashboardAdapter(FaceliftDashboardActivity activity, WelteNexApplication app, final DragSortListView dslv, OldDashboardFragment oldDashboardFragment) {
		// Each row gets the fixed height taken from the dashboard item dimension.
		super(activity, dslv, activity.getResources().getDimensionPixelSize(R.dimen.dashboard_facelift_item_height));
		this.activity = activity;
		this.app = app;
		this.dslv = dslv;
		this.mListener = oldDashboardFragment;

		dslv.setItemsHorizontallyScrollable(true);
		dslv.setAdapter(this);
		dslv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				OldDashboardItem item = (OldDashboardItem) getItem(position);
				ItemData itemData = itemDataMap.get(item);
				if (itemData != null) {
					// The overlay fades in over 200 ms, and the dragging flag makes the click
					// listener ignore taps until save is pressed.
					Animate.fadeIn(itemData.holder.relativeLayoutMove, 200L);
					itemData.isDragging = true;
				}
				// Returning true consumes the long press, so no ordinary click fires after it.
				return true;
			}
		});

		dslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				OldDashboardItem item = (OldDashboardItem) getItem(position);
				ItemData itemData = itemDataMap.get(item);
				// Items with no ItemData (not yet bound to a row) and items being moved do not
				// react to clicks.
				if (itemData != null && !itemData.isDragging) {
					item.performClick();
				}
			}
		});

		inflater = activity.getLayoutInflater();

		// Drag'n'drop callback
		dslv.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// The item is removed and then reinserted, so "to" is read against the list after
				// the removal. Nothing is stored here; the new order is saved only when the save
				// button calls itemOrderChanged.
				OldDashboardItem item = (OldDashboardItem) getItem(from);
				OldDashboardAdapter.this.remove(item);
				OldDashboardAdapter.this.insert(item, to);
			}
		});

		// Fills the list once from the stored order so it has content as soon as the adapter
		// exists.
		refreshItemOrder();
	}

	/**
	 * Clears the view and refreshes the dashboard items
	 */
	public void refreshItemOrder() {
		// Clearing first makes the list mirror the stored order exactly rather than adding to it.
		clear();
		final Type[] dashboardOrder = activity.app.content.dashboard.getDashboardOrder();
		for (Type type : dashboardOrder) {
			add(type);
		}
	}

	/**
	 * Add an item to the dashboard
	 * Note: remove() is automatically implemented
	 * @param type
	 */
	public void add(Type type) {
		// Don't add if already existing!
		for (int i=0; i<getCount(); i++) {
			OldDashboardItem item = (OldDashboardItem) getItem(i);
			// Linear scan that keeps each type at most once; a stored order of [A, B, A] gives the
			// rows A, B.
			if (item.getType() == type) {
				return;
			}
		}
		// Add a new item
		OldDashboardItem item = OldDashboardItem.create(type, activity, app, this);
		// This resolves to the overload taking an item, not this Type overload, so it does not
		// recurse.
		this.add(item);
	}

	public void itemOrderChanged() {
		// Store the new order for the dashboard items
		final Type[] order = new Type[getCount()];
		// Takes a snapshot of the current row order, including any moves made by drag and drop.
		for (int i=0; i<getCount(); i++) {
			OldDashboardItem item = (OldDashboardItem) getItem(i);
			order[i] = item.getType();
		}
		// The order is stored before the listener is told, because the activity reacts by
		// reloading both views from storage.
		app.content.dashboard.storeDashboardOrder(order);
		mListener.dashboardItemOrderChanged();
	}

	public void refreshItems() {
		for (int i=0; i<getCount(); i++) {
			OldDashboardItem item = (OldDashboardItem) getItem(i);
			// Asks every item to update its own content; the order and the set of items stay
			// unchanged.
			item.refresh();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OldDashboardItem item = (OldDashboardItem) getItem(position);

		// Content view from OldDashboardItem
		final View view = super.getView(position, convertView, parent);

		//this adapter can only be used for horizontal swiping, so the content view is a ViewPager
		final ViewPager viewPager;
		if (view instanceof ViewPager) {
			viewPager = (ViewPager) view;
		}
		else if (view instanceof ViewGroup) {
			// For a ViewGroup, the pager is expected as its second child (index 1); any other view
			// gives null.
			viewPager = (ViewPager) ((ViewGroup) view).getChildAt(1);
		}
		else {
			viewPager = null;
		}

		//create holder
		final ViewHolder holder;
		// The base layout is inflated only for fresh rows. Recycled rows reuse the holder stored
		// in the tag, so their viewPager stays the one found when the row was created.
		if (convertView == null) {
			final FrameLayout outerLayout = (FrameLayout) inflater.inflate(R.layout.listitem_old_dashboard_base, parent, false);
			final FrameLayout frameLayoutContent = (FrameLayout) outerLayout.findViewById(R.id.frameLayoutContent);
			final RelativeLayout relativeLayoutMove = (RelativeLayout) outerLayout.findViewById(R.id.relativeLayoutMove);
			final MFButton btnSavePosition = (MFButton) outerLayout.findViewById(R.id.btnSavePosition);
			final MFButton btnRemoveModule = (MFButton) outerLayout.findViewById(R.id.btnRemoveModule);

			holder = new ViewHolder(outerLayout, frameLayoutContent, viewPager, relativeLayoutMove, btnSavePosition, btnRemoveModule);
			outerLayout.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ItemData itemData;
		// Existing ItemData is reused so the dragging flag survives rebinding. The holder is
		// updated to the row now showing the item, so a later long press animates the right
		// overlay.
		if (itemDataMap.containsKey(item)) {
			itemData = itemDataMap.get(item);
		} else {
			itemData = new ItemData();
		}
		itemData.holder = holder;
		itemDataMap.put(item, itemData);

		// Set the layout for this item
		holder.relativeLayoutMove.setVisibility(itemData.isDragging ? View.VISIBLE : View.GONE);
		// Listeners are set again on every bind because a recycled row may now show a different
		// item.
		holder.btnSavePosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves move mode and persists whatever order the list has after any drops.
				Animate.fadeOut(holder.relativeLayoutMove, 200L);
				itemData.isDragging = false;
				itemOrderChanged();
			}
		});

		// OnClick for the Removal Button
		holder.btnRemoveModule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After removal the order is stored at once, so the removed type drops out of the
				// saved order.
				remove(item);
				itemOrderChanged();
			}
		});

		// Clears the previous content first so the row holds only this item's view.
		holder.frameLayoutContent.removeAllViews();
		holder.frameLayoutContent.addView(view);

		return holder.outerLayout;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so a row is recycled only into the same position.
		// This stays within getViewTypeCount as long as the list holds at most one item per type,
		// which add(Type) enforces.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return Type._ALL_TYPES.size();
	}

	/**
	 * Holds Views for Dashboard Items
	 */
	private static final class ViewHolder {
		public final FrameLayout outerLayout;
		public final FrameLayout frameLayoutContent;
		public final ViewPager viewPager;
		public final RelativeLayout relativeLayoutMove;
		public final MFButton btnSavePosition;
		public final MFButton btnRemoveModule;

		public ViewHolder(FrameLayout outerLayout, FrameLayout frameLayoutContent, ViewPager viewPager, RelativeLayout relativeLayoutMove, MFButton btnSavePosition, MFButton btnRemoveModule) {
			this.outerLayout = outerLayout;
			this.frameLayoutContent = frameLayoutContent;
			this.viewPager = viewPager;
			this.relativeLayoutMove = relativeLayoutMove;
			this.btnSavePosition = btnSavePosition;
			this.btnRemoveModule = btnRemoveModule;
		}
	}

	/**
	 * Represents the state of each OldDashboardItem
	 */
	private static final class ItemData {
		/**
		 * Null until getView first binds the item to a row.
		 */
		public ViewHolder holder = null;
		/**
		 * True between a long press and a press on save; it shows the overlay and blocks clicks.
		 */
		public boolean isDragging = false;
	}

}
