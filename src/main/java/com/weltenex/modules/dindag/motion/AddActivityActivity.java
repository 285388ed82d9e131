package com.weltenex.modules.dindag.motion;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.selrolor.tools.AndroidTools;
import com.selrolor.tools.DateTools;

/**
 * Adds activities to one day (extra "date", midnight millis): the user finds an activity in
 * FindActivityFragment and chooses the minutes in EditActivityItemFragment.
 */
public class AddActivityActivity extends MFActivity implements FindActivityFragment.Callbacks,
		EditActivityItemFragment.Callbacks {

	private FindActivityFragment mFindActivityFragment;
	private long mDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDate = getIntent().getLongExtra(EditActivityItemFragment.EXTRA_DATE, DateTools.midnightTodayCopenhagen().getMillis());
		actionBarSetTitle(R.string.din_dag_motion_tilfoej_aktivitet);
		mFindActivityFragment = (FindActivityFragment) setContentFragment(FindActivityFragment.class, null);
	}

	@Override
	public void activityItemClicked(long activityId) {
		addContentFragment(EditActivityItemFragment.class, AndroidTools.createBundle(
				EditActivityItemFragment.EXTRA_ACTIVITY_ID, activityId, EditActivityItemFragment.EXTRA_DATE, mDate));
	}

	@Override
	public void subtitleChanged(CharSequence subtitle) {
		actionBarSetSubtitle(subtitle);
	}

	@Override
	public void onEditActivityItemCompleted() {
		finish();
	}

	@Override
	public void onEditActivityItemCompletedAddMore() {
		// Back to the activity list for the next activity.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// On the activity list, the list steps back out of search, favorites and category first.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && mFindActivityFragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public String getNameForStatistics() {
		return "Motion: Tilføj aktivitet";
	}
}
