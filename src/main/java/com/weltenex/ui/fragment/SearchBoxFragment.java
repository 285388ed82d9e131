/*
 * A fragment that holds a single search text field and reports each change of its text to one
 * listener. onCreateView must run first: setText does nothing until then, and hideSoftKeyboard
 * expects both the field and an attached activity to exist.
 */
package com.weltenex.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFEditText;

public class SearchBoxFragment extends MFFragment implements TextWatcher
{
	/**
	 * This no-op default means afterTextChanged can call the listener without a null check.
	 */
	private static final SearchBoxFragmentListener EMPTY_LISTENER = new SearchBoxFragmentListener()
	{
		@Override
		public void searchBoxTextChanged(final String newText)
		{
			// Do nothing
		}
	};
	
	private MFEditText txt;
	private SearchBoxFragmentListener listener = EMPTY_LISTENER;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		final View outerFrame = inflater.inflate(R.layout.fragment_searchbox, null);
		
		// The cast assumes the view with id txtSearchField in this layout is an MFEditText.
		txt = (MFEditText)outerFrame.findViewById(R.id.txtSearchField);
		// Of the three watcher callbacks below, only afterTextChanged passes anything on.
		txt.addTextChangedListener(this);
		
		return outerFrame;
	}

	public void setText(final String newText)
	{
		// Text set before onCreateView is dropped, not kept for later.
		if (txt != null)
		{
			txt.setText(newText);
		}
	}
	
	public void setListener(SearchBoxFragmentListener listener)
	{
		// Passing null puts the no-op listener back, which is how a caller stops getting updates.
		if (listener == null)
		{
			this.listener = EMPTY_LISTENER;
		}
		else
		{
			this.listener = listener;
		}
	}
	
	public void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(txt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/* TextWatcher implementation */
	@Override
	public void afterTextChanged(final Editable arg0)
	{
		// This fires on every edit, including text set through setText. For example, typing "ab"
		// delivers "a" and then "ab".
		listener.searchBoxTextChanged(arg0.toString());
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count,
			final int after)
	{
		// not used
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before,
			final int count)
	{
		// not used
	}
	
	public interface SearchBoxFragmentListener
	{
		public void searchBoxTextChanged(String newText);
	}
}
