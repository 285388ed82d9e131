/*
 * Shows a title line and an HTML body in a web view, both taken from the fragment arguments.
 * RecipeActivity uses it for its ingredients, shopping list and directions tabs.
 */
package com.weltenex.modules.recipes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;

public class RecipeTextFragment extends MFFragment {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_HTML_CONTENT = "html_content";

	// Views
	private View mRootView;
	private MFTextView txtTitle;
	private MFWebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_recipe_info, container, false);

		findViews(mRootView);

		// With no arguments, both views keep their layout defaults.
		if (getArguments() != null) {
			// A missing key falls back to an empty string, so neither view is given null from an
			// absent key.
			String title = getArguments().containsKey(EXTRA_TITLE) ? getArguments().getString(EXTRA_TITLE) : "";
			String htmlContent = getArguments().containsKey(EXTRA_HTML_CONTENT) ? getArguments().getString(
					EXTRA_HTML_CONTENT) : "";
			txtTitle.setText(title);
			webView.loadUTF8Body(htmlContent);
		}

		return mRootView;
	}

	private void findViews(View vRoot) {
		txtTitle = (MFTextView) vRoot.findViewById(R.id.txtTitle);
		webView = (MFWebView) vRoot.findViewById(R.id.webView);
	}
}
