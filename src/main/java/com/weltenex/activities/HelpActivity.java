package com.weltenex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;

/**
 * Shows one help text: a heading and an HTML body. Opened through {@link #show}, by
 * HelpContent.ShowHelpText with the synced help text of a screen, or by a screen with a text of
 * its own (the medal list).
 */
public class HelpActivity extends MFActivity {

	public static final String EXTRA_HTML = "html";
	public static final String EXTRA_TITLE_RES = "titleRes";

	/**
	 * Opens the help screen with the HTML body under the heading titleRes.
	 */
	public static void show(Context context, String html, int titleRes) {
		Intent i = new Intent(context, HelpActivity.class);
		i.putExtra(EXTRA_HTML, html);
		i.putExtra(EXTRA_TITLE_RES, titleRes);
		// The application context is no activity, so the screen needs a task of its own then.
		if (!(context instanceof android.app.Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		actionBarSetTitle(R.string.help_title);

		MFTextView helpTitle = (MFTextView) findViewById(R.id.helpTitle);
		MFWebView helpText = (MFWebView) findViewById(R.id.helpText);

		int titleRes = getIntent().getIntExtra(EXTRA_TITLE_RES, 0);
		// The heading is left out when it would only repeat the action bar title.
		if (titleRes != 0 && titleRes != R.string.help_title) {
			helpTitle.setText(titleRes);
		} else {
			helpTitle.setVisibility(View.GONE);
		}
		helpText.loadUTF8Body(getIntent().getStringExtra(EXTRA_HTML));
	}

	@Override
	public String getNameForStatistics() {
		return "Hjælp";
	}
}
