package com.weltenex.adapters.swipe;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * List adapter whose rows can be swiped sideways: each row is a ViewPager of its item's views, of
 * the given row height. A tap or long press on a page counts as one on the list row, so the
 * list's item listeners still work. The pager of an item is kept while the item is in the
 * adapter, and the item is told which of its views is shown.
 */
public class SwipeableAdapter extends ArrayAdapter<SwipeableItem> {

	private final ListView list;
	private final int rowHeight;
	private final LayoutInflater inflater;
	private final Map<SwipeableItem, ViewPager> pagers = new HashMap<SwipeableItem, ViewPager>();

	public SwipeableAdapter(Context context, ListView list, int rowHeight) {
		super(context, 0);
		this.list = list;
		this.rowHeight = rowHeight;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SwipeableItem item = getItem(position);
		ViewPager pager = pagers.get(item);
		if (pager == null) {
			pager = createPager(item);
			pagers.put(item, pager);
		}
		// The pager may still sit in the row it was shown in before.
		if (pager.getParent() instanceof ViewGroup) {
			((ViewGroup) pager.getParent()).removeView(pager);
		}
		return pager;
	}

	private ViewPager createPager(final SwipeableItem item) {
		final ViewPager pager = new ViewPager(getContext());
		pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return item.getViewCount();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = item.createView(item.getViewId(position), container, inflater);
				page.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performRowClick(v);
					}
				});
				page.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return performRowLongClick(v);
					}
				});
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				item.setCurrentPosition(position);
			}
		});
		return pager;
	}

	private View getRowView(int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void performRowClick(View page) {
		final int position = list.getPositionForView(page);
		if (position != AdapterView.INVALID_POSITION) {
			list.performItemClick(getRowView(position), position, getItemId(position));
		}
	}

	private boolean performRowLongClick(View page) {
		final int position = list.getPositionForView(page);
		final AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
		if (position == AdapterView.INVALID_POSITION || listener == null) {
			return false;
		}
		return listener.onItemLongClick(list, getRowView(position), position, getItemId(position));
	}

	@Override
	public void remove(SwipeableItem item) {
		pagers.remove(item);
		super.remove(item);
	}

	@Override
	public void clear() {
		pagers.clear();
		super.clear();
	}
}
