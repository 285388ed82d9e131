// Stand-in for StickyListHeaders (emilsjolander/StickyListHeaders, old package
// com.emilsjolander.components.stickylistheaders), which no registry serves: a ListView that shows
// a StickyListHeadersAdapter's header view as a row before each group of items. Item positions
// given to the click listeners are the adapter's own positions (headers not counted).
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class StickyListHeadersListView extends ListView {

	private AdapterWrapper mWrapper;

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mWrapper != null) {
			mWrapper.release();
			mWrapper = null;
		}
		if (adapter instanceof StickyListHeadersAdapter) {
			mWrapper = new AdapterWrapper((StickyListHeadersAdapter) adapter);
			super.setAdapter(mWrapper);
		} else {
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int itemPosition = toItemPosition(position);
				if (itemPosition >= 0) {
					listener.onItemClick(parent, view, itemPosition, id);
				}
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final AdapterView.OnItemLongClickListener listener) {
		if (listener == null) {
			super.setOnItemLongClickListener(null);
			return;
		}
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int itemPosition = toItemPosition(position);
				return itemPosition >= 0 && listener.onItemLongClick(parent, view, itemPosition, id);
			}
		});
	}

	/** The adapter position of a list row, -1 for header rows */
	private int toItemPosition(int listPosition) {
		int position = listPosition - getHeaderViewsCount();
		if (mWrapper == null) {
			return position;
		}
		return mWrapper.itemPosition(position);
	}

	/** Puts a header row before the first item and before each item whose header id differs from the one above */
	private static class AdapterWrapper extends BaseAdapter {
		private final StickyListHeadersAdapter mDelegate;
		/** For each row: the item position, or -1 - position of the item whose header it is */
		private final List<Integer> mRows = new ArrayList<>();
		private final DataSetObserver mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				rebuild();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				rebuild();
				notifyDataSetInvalidated();
			}
		};

		AdapterWrapper(StickyListHeadersAdapter delegate) {
			mDelegate = delegate;
			mDelegate.registerDataSetObserver(mObserver);
			rebuild();
		}

		void release() {
			mDelegate.unregisterDataSetObserver(mObserver);
		}

		private void rebuild() {
			mRows.clear();
			int count = mDelegate.getCount();
			long lastHeaderId = 0;
			for (int i = 0; i < count; i++) {
				long headerId = mDelegate.getHeaderId(i);
				if (i == 0 || headerId != lastHeaderId) {
					mRows.add(-1 - i);
				}
				lastHeaderId = headerId;
				mRows.add(i);
			}
		}

		int itemPosition(int row) {
			if (row < 0 || row >= mRows.size()) {
				return -1;
			}
			int value = mRows.get(row);
			return value >= 0 ? value : -1;
		}

		private boolean isHeader(int row) {
			return mRows.get(row) < 0;
		}

		/** The item position a row stands for; a header row stands for its group's first item */
		private int delegatePosition(int row) {
			int value = mRows.get(row);
			return value >= 0 ? value : -1 - value;
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int row) {
			return isHeader(row) ? null : mDelegate.getItem(delegatePosition(row));
		}

		@Override
		public long getItemId(int row) {
			return isHeader(row) ? -1 : mDelegate.getItemId(delegatePosition(row));
		}

		@Override
		public int getViewTypeCount() {
			return mDelegate.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int row) {
			return isHeader(row) ? mDelegate.getViewTypeCount() : mDelegate.getItemViewType(delegatePosition(row));
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			if (isHeader(row)) {
				return mDelegate.getHeaderView(delegatePosition(row), convertView, parent);
			}
			return mDelegate.getView(delegatePosition(row), convertView, parent);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int row) {
			return !isHeader(row) && mDelegate.isEnabled(delegatePosition(row));
		}

		@Override
		public boolean isEmpty() {
			return mDelegate.isEmpty();
		}
	}
}
