/*
 * Base fragment for a list with sticky section headers, fed by a header-aware adapter and without
 * a search field. The adapter, click listeners and empty text are stored in fields by their
 * setters and applied at once if the list already exists. onCreateView inflates a fixed frame
 * layout, applies every stored value, then calls customizeViews, so setters may be called in any
 * order relative to view creation.
 */
package com.weltenex.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.weltenex.R;

public abstract class MFStickyHeadersListFragment extends MFFragment {
	private StickyListHeadersListView mListView;
	private TextView mEmptyView;
	private CharSequence mEmptyViewText = null;
	private StickyListHeadersAdapter mAdapter = null;
	private AdapterView.OnItemClickListener mOnItemClickListener = null;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;
	
	/**
	 * Final so the layout stays fixed; its root is cast to FrameLayout, so the layout's root
	 * element must be one.
	 */
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_list_stickyheaders_base, container, false);
		mListView = (StickyListHeadersListView) layout.findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mEmptyView = (TextView) layout.findViewById(R.id.listEmpty);
		mEmptyView.setText(mEmptyViewText);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		// Runs after the adapter, empty view and listeners are attached, so overrides see the
		// finished setup.
		customizeViews(mListView, mEmptyView);
		return layout;
	}
	
	public void customizeViews(StickyListHeadersListView list, TextView emptyView) { }

	public final StickyListHeadersListView getList() {
		return mListView;
	}
	
	public final void setEmptyViewText(int resId) {
		// Requires an attached fragment, because the text is resolved through getActivity().
		setEmptyViewText(getActivity().getString(resId));
	}
	
	public final void setEmptyViewText(CharSequence text) {
		mEmptyViewText = text;
		if (mEmptyView != null)
			mEmptyView.setText(text);
	}
	
	/**
	 * The adapter is kept even when no list exists yet, so each view built by onCreateView gets
	 * the same adapter.
	 */
	public final void setListAdapter(StickyListHeadersAdapter adapter) {
		mAdapter = adapter;
		if (mListView != null)
			mListView.setAdapter(mAdapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
		if (mListView != null)
			mListView.setOnItemClickListener(listener);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
		if (mListView != null)
			mListView.setOnItemLongClickListener(listener);
	}
}
