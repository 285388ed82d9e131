/*
 * Shows a recipe summary: the title, five field values with their formatted total, two time texts,
 * difficulty as five on/off images, and a favorite toggle button. onCreate takes the id from the
 * arguments and looks the recipe up once. onCreateView inflates the layout, binds the views, sets
 * the button's visibility and fills everything through updateViews. A button click flips the
 * favorite state for mRecipeId and calls updateViews again, so the button label follows the stored
 * state.
 */
package com.weltenex.modules.recipes;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltenex.R;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.FoodFieldsView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEllipsizingTextView;
import com.weltenex.ui.MFTextView;

import java.math.RoundingMode;

public class RecipeDetailsFragment extends MFFragment implements View.OnClickListener {
	public static final String EXTRA_RECIPE_ID = "recipe_id";

	private View mRootView;

	// Views
	private MFEllipsizingTextView txtTitle;
	private FoodFieldsView fieldsView;
	private MFTextView txtFields;
	private MFTextView txtPreparationTime;
	private MFTextView txtWorkTime;
	private ImageView imgDifficulty5;
	private ImageView imgDifficulty4;
	private ImageView imgDifficulty3;
	private ImageView imgDifficulty2;
	private ImageView imgDifficulty1;
	private MFButton btnFavorite;

	/**
	 * Stays at -1 when the arguments lack an id, and that value is still used for the lookup and
	 * for the favorite calls.
	 */
	private long mRecipeId = -1L;
	private RecipeContent.Recipe mRecipe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mRecipeId = getArguments().getLong(EXTRA_RECIPE_ID, mRecipeId);
		}

		// The recipe is looked up once, and both onCreateView and each click refresh reuse this
		// object.
		mRecipe = app.content.recipes.getRecipeFromId(mRecipeId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_recipe_details, container, false);

		findViews(mRootView);

		boolean useRating = RecipeListActivity.useRatingForRecipes();
		// Favorite button and rating are exclusive: with ratings on (the default), the button is
		// GONE, although its click listener is still attached.
		btnFavorite.setVisibility(useRating ? View.GONE : View.VISIBLE);
		btnFavorite.setOnClickListener(this);

		updateViews();

		return mRootView;
	}

	/**
	 * Rewrites every bound view from mRecipe, so it must run after findViews. It is called on view
	 * creation and after each favorite toggle.
	 */
	private void updateViews() {
		// With no recipe, the layout keeps its inflated defaults.
		if (mRecipe == null) {
			return;
		}

		// The outer catch logs the error and stops at the first failing step, so later views keep
		// their previous contents.
		try {
			actionBarSetSubtitle(mRecipe.title);
			txtTitle.setText(mRecipe.title);
			fieldsView.setValues(mRecipe.fieldBlue, mRecipe.fieldGreen, mRecipe.fieldRed, mRecipe.fieldPurple,
					mRecipe.fieldYellow, 1);
			DecimalFormatter df = new DecimalFormatter("#.#");
			df.setRoundingMode(RoundingMode.HALF_UP);
			// A failure while formatting the total is caught here, so only txtFields is skipped
			// and the remaining views are still filled.
			try {
				txtFields.setText(getString(R.string.kogebog_felter_format,
						df.format(mRecipe.getTotalFields())));
			} catch (Exception e) {
				Log.e("", "", e);
			}
			txtPreparationTime.setText(mRecipe.cookingTime);
			txtWorkTime.setText(mRecipe.preparationTime);
			// Example: level 3 lights images 1 to 3 and leaves 4 and 5 off. Zero or less lights
			// none, and 5 or more lights all.
			int difficulty = mRecipe.difficultyLevel;
			Drawable difficultyOn = getResources().getDrawable(R.drawable.recipe_difficulty_on);
			Drawable difficultyOff = getResources().getDrawable(R.drawable.recipe_difficulty_off);
			imgDifficulty1.setImageDrawable(difficulty >= 1 ? difficultyOn : difficultyOff);
			imgDifficulty2.setImageDrawable(difficulty >= 2 ? difficultyOn : difficultyOff);
			imgDifficulty3.setImageDrawable(difficulty >= 3 ? difficultyOn : difficultyOff);
			imgDifficulty4.setImageDrawable(difficulty >= 4 ? difficultyOn : difficultyOff);
			imgDifficulty5.setImageDrawable(difficulty >= 5 ? difficultyOn : difficultyOff);
			// Favorite state is queried again on every refresh, so after a toggle the label
			// switches between add and remove.
			btnFavorite
					.setText(app.content.favorites.isEntityFavorite(getActivity(), 4, mRecipeId) ? R.string.favorites_remove_favorite
							: R.string.favorites_add_favorite);
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

	@Override
	public void onClick(View v) {
		// Reads the current stored state instead of a cached flag, flips it, and then redraws so
		// the label matches.
		if (v == btnFavorite) {
			if (app.content.favorites.isEntityFavorite(getActivity(), 4, mRecipeId)) {
				app.content.favorites.removeFavorite(getActivity(), 4, mRecipeId);
			} else {
				app.content.favorites.addFavorite(getActivity(), 4, mRecipeId);
			}
			updateViews();
		}
	}

	/**
	 * Binds views by id from the inflated layout, which must happen before updateViews touches
	 * them.
	 */
	private void findViews(View vRoot) {
		txtTitle = (MFEllipsizingTextView) vRoot.findViewById(R.id.txtTitle);
		fieldsView = (FoodFieldsView) vRoot.findViewById(R.id.fieldsView);
		txtFields = (MFTextView) vRoot.findViewById(R.id.txtFields);
		txtPreparationTime = (MFTextView) vRoot.findViewById(R.id.txtPreparationTime);
		txtWorkTime = (MFTextView) vRoot.findViewById(R.id.txtWorkTime);
		imgDifficulty5 = (ImageView) vRoot.findViewById(R.id.imgDifficulty5);
		imgDifficulty4 = (ImageView) vRoot.findViewById(R.id.imgDifficulty4);
		imgDifficulty3 = (ImageView) vRoot.findViewById(R.id.imgDifficulty3);
		imgDifficulty2 = (ImageView) vRoot.findViewById(R.id.imgDifficulty2);
		imgDifficulty1 = (ImageView) vRoot.findViewById(R.id.imgDifficulty1);
		btnFavorite = (MFButton) vRoot.findViewById(R.id.btnFavorite);
	}
}
