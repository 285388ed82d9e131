/*
 * Base fragment that requires its host to be an MFActivity and holds back action bar title and
 * subtitle changes until the host activity is created. onAttach caches the activity and its
 * application object. Each title or subtitle setter either forwards straight to the activity or
 * stores the text. onActivityCreated sets the flag and replays whatever was stored, and subclasses
 * must supply their own view.
 */
package com.weltenex.fragments.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;

public abstract class MFFragment extends SherlockFragment {

	protected MFActivity activity;
	public WelteNexApplication app;
	
	private boolean activityCreated = false;
	private CharSequence actionBarTitle = null;
	private CharSequence actionBarSubtitle = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Checking here means every later use of the activity field can call MFActivity methods
		// without a further check.
		if (!(activity instanceof MFActivity)) {
			throw new RuntimeException("MFFragment attached to an activity that is not MFActivity!");
		}
		this.activity = (MFActivity) activity;
		app = this.activity.app;
		// Falls back to the Application object when the activity's app field is still null at
		// attach time.
		if (app == null)
			app = (WelteNexApplication) activity.getApplication();
	}

	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	public void actionBarSetTitle(int titleRes) {
		if (activityCreated)
			activity.actionBarSetTitle(titleRes);
		else
			actionBarTitle = activity.getString(titleRes);
	}

	public void actionBarSetTitle(CharSequence title) {
		if (activityCreated)
			activity.actionBarSetTitle(title);
		else
			actionBarTitle = title;
	}

	public void actionBarSetSubtitle(int subtitleRes) {
		if (activityCreated)
			activity.actionBarSetSubtitle(subtitleRes);
		else
			actionBarSubtitle = activity.getString(subtitleRes);
	}

	public void actionBarSetSubtitle(CharSequence subtitle) {
		if (activityCreated)
			activity.actionBarSetSubtitle(subtitle);
		else
			actionBarSubtitle = subtitle;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activityCreated = true;
		// A null field means nothing was requested before creation; since activityCreated is
		// already true, these calls forward to the activity.
		if (actionBarTitle != null)
			actionBarSetTitle(actionBarTitle);
		if (actionBarSubtitle != null)
			actionBarSetSubtitle(actionBarSubtitle);
	}
	
}
