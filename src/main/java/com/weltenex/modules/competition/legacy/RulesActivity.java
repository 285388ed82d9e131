/*
 * Shows the competition rules by reusing the help screen layout. The title view is hidden, and the
 * rules help text is loaded into the web view when the help content calls back.
 */
package com.weltenex.modules.competition.legacy;

import android.os.Bundle;
import android.view.View;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.HelpContent;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;

/**
 * Activity which displays the rules.
 */
public class RulesActivity extends MFActivity {
	private MFTextView helpTextTitle;
	private MFWebView helpTextWebView;
	
	@Override
	public String getNameForStatistics() {
		return "Konkurrence: Regler";
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
		this.actionBarSetTitle(R.string.competition_rules);

		// The widgets are looked up first because the help text callback writes to the web view
		// field.
		initializeWidgets();
        prepareRules();
    }
	
	/**
	 * This method reads and populates the screen with the
	 * competition rules.
	 */
	private void prepareRules() {
		app.content.help.getHelpText(this, HelpContent.HelpTextType.CompetitionRules, new HelpContent.GetHelpTextCallback() {
			@Override
			public void helpTextReceived(HelpContent.HelpText helpText) {
				helpTextWebView.loadUTF8Body(helpText.text);
			}
		});
	}
	
	/**
	 * This method initializes our GUI widgets.
	 */
	private void initializeWidgets() {
		this.helpTextTitle = (MFTextView) findViewById(R.id.helpTitle);
		this.helpTextWebView = (MFWebView) findViewById(R.id.helpText);
		
		// The action bar already shows the rules title, so the layout's own title is removed
		// rather than left empty.
		this.helpTextTitle.setVisibility(View.GONE);
	}
}
