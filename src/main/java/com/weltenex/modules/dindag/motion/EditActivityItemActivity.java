package com.weltenex.modules.dindag.motion;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;

/**
 * Changes or deletes one activity taken (extra "activity_taken_id") in EditActivityItemFragment.
 * Result code 2 asks the caller to add more activities to the same day.
 */
public class EditActivityItemActivity extends MFActivity implements EditActivityItemFragment.Callbacks {

	public static final int RESULT_ADD_MORE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.din_dag_motion);
		setContentFragment(EditActivityItemFragment.class, getIntent().getExtras());
	}

	@Override
	public void onEditActivityItemCompleted() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onEditActivityItemCompletedAddMore() {
		setResult(RESULT_ADD_MORE);
		finish();
	}

	@Override
	public String getNameForStatistics() {
		return "Motion: Ret aktivitet";
	}
}
