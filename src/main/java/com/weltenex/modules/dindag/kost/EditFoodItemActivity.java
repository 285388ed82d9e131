package com.weltenex.modules.dindag.kost;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;

/**
 * Changes or deletes one eaten food (extra "food_eaten_id") in EditFoodItemFragment. Result code
 * 2 asks the caller to add more food to the same day.
 */
public class EditFoodItemActivity extends MFActivity implements EditFoodItemFragment.Callbacks {

	public static final int RESULT_ADD_MORE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.din_dag_kost);
		setContentFragment(EditFoodItemFragment.class, getIntent().getExtras());
	}

	@Override
	public void onEditFoodItemCompleted() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onEditFoodItemCompletedAddMore() {
		setResult(RESULT_ADD_MORE);
		finish();
	}

	@Override
	public String getNameForStatistics() {
		return "Kost: Ret madvare";
	}
}
