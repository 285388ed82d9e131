/*
 * Base list fragment that inflates a fixed layout holding a list, an empty-text view and a search
 * field that can be hidden. Callers set the adapter, click listeners, empty text and search
 * options before or after the view exists. Each setter stores its value in a field and, if the
 * view is already built, applies it at once. onCreateView then applies every stored value, so
 * calls made before view creation are not lost. Subclasses adjust the built views through
 * customizeViews.
 */
package com.weltenex.fragments.base;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.R;

public abstract class MFListFragment extends MFFragment {
	private ListView mListView;
	
	// search 
	boolean canSearch = false;
	private EditText searchBar;
	String searchHint;
	TextWatcher seachListener;
	
	/**
	 * May run before or after onCreateView; when searchBar is still null only the fields change,
	 * and onCreateView applies them later.
	 */
	public void canSearch(boolean canSearch, String hint) {
		this.canSearch = canSearch;
		this.searchHint = hint;
		if (searchBar != null) {
			if (this.canSearch) {
				searchBar.setVisibility(View.VISIBLE);
				searchBar.setHint(searchHint);
			} else {
				searchBar.setVisibility(View.GONE);
			}
		}
	}

	
	private TextView mEmptyView;
	private CharSequence mEmptyViewText = null;
	private ListAdapter mAdapter = null;
	private AdapterView.OnItemClickListener mOnItemClickListener = null;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;
	
	/**
	 * Final so the layout and its ids stay fixed; subclasses hook in through customizeViews, which
	 * runs last, after all stored state is applied.
	 */
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_list_base, container, false);
		mListView = (ListView) layout.findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mEmptyView = (TextView) layout.findViewById(R.id.listEmpty);
		mEmptyView.setText(mEmptyViewText);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		// search related
		searchBar = (EditText) layout.findViewById(R.id.search_bar);
		if (canSearch) {
			searchBar.setVisibility(View.VISIBLE);
			// A null hint is skipped here, so the field keeps the hint from the layout, while
			// canSearch() passes its hint to setHint as given.
			if (searchHint != null)
			searchBar.setHint(searchHint);
		} else {
			searchBar.setVisibility(View.GONE);
		}
		if (seachListener != null) {
			searchBar.addTextChangedListener(seachListener);
		}
		
		customizeViews(mListView, mEmptyView);
		return layout;
	}
	
	/**
	 * Empty by default; override to style the list or empty view, which are already fully set up
	 * when this runs.
	 */
	public void customizeViews(ListView list, TextView emptyView) { }

	public final ListView getList() {
		return mListView;
	}
	
	public final void setEmptyViewText(int resId) {
		// Needs the fragment to be attached, since the string is resolved through getActivity().
		setEmptyViewText(getActivity().getString(resId));
	}
	
	public final void setEmptyViewText(CharSequence text) {
		mEmptyViewText = text;
		if (mEmptyView != null)
			mEmptyView.setText(text);
	}
	
	public final void setListAdapter(ListAdapter adapter) {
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
	/**
	 * Detaches the previous watcher first, so only the latest watcher set here stays on the field;
	 * before the view exists it is only stored and is added in onCreateView.
	 */
	public void setSearchListener(TextWatcher listener) {
		if (searchBar != null && seachListener != null)
			searchBar.removeTextChangedListener(seachListener);
		seachListener = listener;
		if (searchBar != null)
			searchBar.addTextChangedListener(seachListener);
	}
}
