package com.weltenex.modules.dindag.kost;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.selrolor.tools.AndroidTools;
import com.selrolor.tools.DateTools;

/**
 * Adds foods to one day (extra "date", midnight millis): the user finds a food in FindFoodFragment
 * and enters the amount in EditFoodItemFragment.
 */
public class AddFoodActivity extends MFActivity implements FindFoodFragment.Callbacks, EditFoodItemFragment.Callbacks {

	private FindFoodFragment mFindFoodFragment;
	private long mDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDate = getIntent().getLongExtra(EditFoodItemFragment.EXTRA_DATE, DateTools.midnightTodayCopenhagen().getMillis());
		actionBarSetTitle(R.string.din_dag_kost_tilfoej_madvare);
		mFindFoodFragment = (FindFoodFragment) setContentFragment(FindFoodFragment.class, null);
	}

	@Override
	public void foodItemClicked(long foodItemId) {
		addContentFragment(EditFoodItemFragment.class, AndroidTools.createBundle(EditFoodItemFragment.EXTRA_FOOD_ID,
				foodItemId, EditFoodItemFragment.EXTRA_DATE, mDate));
	}

	@Override
	public void subtitleChanged(CharSequence text) {
		actionBarSetSubtitle(text);
	}

	@Override
	public void onEditFoodItemCompleted() {
		finish();
	}

	@Override
	public void onEditFoodItemCompletedAddMore() {
		// Back to the food list for the next food.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// On the food list, the list steps back out of search, favorites and category first.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && mFindFoodFragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public String getNameForStatistics() {
		return "Kost: Tilføj madvare";
	}
}
