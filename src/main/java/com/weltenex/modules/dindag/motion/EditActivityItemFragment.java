/*
 * Lets the user log minutes spent on one exercise activity for a day, either as a new entry or by
 * changing or deleting an existing one, and lets them toggle that activity as a favourite.
 * onCreate reads the arguments into the activity item, the day and the starting minutes.
 * onCreateView binds the views and fills a 0–500 minute spinner whose listener keeps
 * mCurrentMinutes and the main button's mode in step with the selection. The main button then
 * adds, alters or, after confirmation, removes the entry through the exercise content store, and
 * the host activity, which must implement Callbacks, is told when the user is done or wants to add
 * more.
 */
package com.weltenex.modules.dindag.motion;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEllipsizingTextView;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class EditActivityItemFragment extends MFFragment implements View.OnClickListener {
	/**
	 * Upper end of the minute spinner; the spinner has one entry per minute from 0 up to this
	 * value, so an entry's position equals its minutes.
	 */
	private static final int ACTIVITY_MAXIMUM_MINUTES = 500;

	public static final String EXTRA_ACTIVITY_ID = "activity_id";
	public static final String EXTRA_DATE = "date";

	/**
	 * Implemented by the host activity; onAttach casts the activity to this interface, so a host
	 * without it fails with ClassCastException. AddMore is sent when the user answers yes to
	 * adding more after a store, and Completed when they answer no or after a deletion.
	 */
	public interface Callbacks {
		void onEditActivityItemCompletedAddMore();
		void onEditActivityItemCompleted();
	}

	private Callbacks mListener;

	private ArrayAdapter<String> mMinutesAdapter;

	private ImageView imgIntensitySingleItem;
	private MFEllipsizingTextView txtItemName;
	private Spinner spinnerItemMinutter;
	private MFButton btnTilfoej;
	private MFButton btnFavorite;
	private MFTextView txtLabelFavoriteHelp;
	private ImageView imgBackground;
	
	/**
	 * Minutes chosen in the spinner; starts at the stored minutes when editing and at 0 when
	 * adding, and is overwritten by each spinner selection.
	 */
	private Integer mCurrentMinutes = 0;
	private DateMidnight mDate;
	private ExerciseContent.ActivityArticleItem mActivityArticleItem;
	
	/**
	 * Set by the spinner listener in edit mode only; true turns the main button into a delete that
	 * asks for confirmation.
	 */
	private boolean mRemoveActivityTaken = false;
	/**
	 * Non-null only when editing an existing entry; this null check is how the rest of the class
	 * tells add mode from edit mode.
	 */
	private ExerciseContent.ActivityTakenDetails mActivityTakenDetails;

	public static final String CONFIG_HIDE_BACKGROUND_IMAGE = "dindag.motion.hide_background_image_on_item_page";
	/**
	 * Both configuration flags fall back to false when the key is unset, so by default the
	 * background image shows and the favourite help text stays hidden.
	 */
	public static boolean isBackgroundImageHidden(){ return ApplicationConfiguration.getBoolean(CONFIG_HIDE_BACKGROUND_IMAGE, false); }
	
	public static final String CONFIG_SHOW_FAVORITE_HELPER_TEXT = "dindag.motion.show_favorite_helper_text_on_item_page";
	public static boolean showFavoriteHelperText(){ return ApplicationConfiguration.getBoolean(CONFIG_SHOW_FAVORITE_HELPER_TEXT, false); }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null){
			Long activityId = getArguments().containsKey(EXTRA_ACTIVITY_ID) ? getArguments().getLong(EXTRA_ACTIVITY_ID) : null;
			Long activityTakenId = getArguments().containsKey("activity_taken_id") ? getArguments().getLong("activity_taken_id") : null;
			Long date = getArguments().containsKey(EXTRA_DATE) ? getArguments().getLong(EXTRA_DATE) : null;
			
			// An "activity_taken_id" argument wins over the activity id and date: when present,
			// the fragment edits that stored entry and takes item, day and minutes from it;
			// otherwise both activity id and date are needed to start a new entry.
			if(((activityId != null) && (date != null)) || (activityTakenId != null)) {
				if(activityTakenId != null){
					mActivityTakenDetails = ExerciseContent.ActivityTakenDetails.fromId(app, activityTakenId);
					if(mActivityTakenDetails == null){
						app.logError("Non existing activity taken id " + activityTakenId + ", user " + app.getUserId_2());
						// Returning early leaves mActivityArticleItem null, so no subtitle or menu
						// is set, updateViews fills nothing and the button handlers do nothing for
						// the item.
						return;
					}
					
					mActivityArticleItem = mActivityTakenDetails.activityArticleItem;
					mDate = mActivityTakenDetails.timestamp_day;
					mCurrentMinutes = mActivityTakenDetails.minutes;
				} else {
					// The raw millisecond date is normalised to that day's midnight, which is the
					// timestamp later passed to addActivitiesTaken.
					mDate = DateTools.midnightMillisCopenhagen(date);
					mActivityArticleItem = ExerciseContent.ActivityArticleItem.fromId(getActivity(), activityId.intValue(), app.getPartnerId());
					if (mActivityArticleItem == null) {
						app.logError("Non existing activity id " + activityId + ", user " + app.getUserId_2());
						return;
					}
					mCurrentMinutes = 0;
				}
				
				setHasOptionsMenu(true);
				
				actionBarSetSubtitle(mActivityArticleItem.name);
			} else {
				app.logError("Insufficient arguments");
			}
		} else {
			app.logError("No arguments");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_din_dag_motion_edit_activity_item, container, false);

		findViews(rootView);
		initializeViews();

		return rootView;
	}

	private void initializeViews() {
		imgBackground.setVisibility(isBackgroundImageHidden() ? View.GONE : View.VISIBLE);
		
		txtLabelFavoriteHelp.setVisibility(showFavoriteHelperText() ? View.VISIBLE : View.GONE);
		
		btnTilfoej.setOnClickListener(this);
		btnFavorite.setOnClickListener(this);

		// Fill minute spinner
		String[] spinnerItems = new String[ACTIVITY_MAXIMUM_MINUTES + 1];
		for (int i = 0; i < spinnerItems.length; i++) spinnerItems[i] = String.format("%d min", i);
		mMinutesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinneritem_simple, R.id.txt, spinnerItems);
		mMinutesAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerItemMinutter.setAdapter(mMinutesAdapter);
		
		// Listen to changes
		spinnerItemMinutter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Because entries are numbered from 0, the position is the minute count itself.
				mCurrentMinutes = position;
				if(mActivityTakenDetails == null){
					// Adding zero minutes is not allowed, so the button stays disabled until a
					// positive value is picked.
					btnTilfoej.setEnabled(position > 0);
				} else {
					// Picking 0 or the stored value switches to delete, and any other value saves
					// it. Example: with 30 minutes stored, picking 45 shows the save-change label,
					// while picking 30 or 0 shows the delete label.
					mRemoveActivityTaken = (position == mActivityTakenDetails.minutes || position == 0);
					btnTilfoej.setText(mRemoveActivityTaken ? R.string.slet : R.string.gem_aendring);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
				// With no selection there are no minutes to store, so the button is disabled.
				btnTilfoej.setEnabled(false);
			}
		});

		// Fill views if activity item available
		updateViews();
	}

	private void updateViews() {
		if (mActivityArticleItem != null) {
			txtItemName.setText(mActivityArticleItem.name);

			// Levels 1 and 2 get their own intensity image; every other level, including 0, keeps
			// the level-0 image. The item list in FindActivityFragment uses the same mapping.
			int intensityImageResId = R.drawable.activity_energy_list_0;
			if (mActivityArticleItem.level == 1) intensityImageResId = R.drawable.activity_energy_list_1;
			if (mActivityArticleItem.level == 2) intensityImageResId = R.drawable.activity_energy_list_2;
			imgIntensitySingleItem.setImageResource(intensityImageResId);

			
			// Re-evaluated on each call, so calling updateViews after a favourite toggle refreshes
			// this label.
			btnFavorite.setText(isItemFavorite() ? R.string.favorite_remove : R.string.favorite_add);

			// Clamps the stored minutes into the spinner's 0–500 range; for example, a stored 620
			// selects position 500 and a negative value selects 0.
			int minutter = Math.min(Math.max(0, mCurrentMinutes), ACTIVITY_MAXIMUM_MINUTES);
			spinnerItemMinutter.setSelection(minutter);
		}
	}

	@Override
	public void onClick(View v) {
		// Favourite toggling uses entity type code 2, the same code used by isItemFavorite and by
		// the list's favourites query.
		if (v == btnFavorite && mActivityArticleItem != null) {
			if (isItemFavorite()) {
				app.content.favorites.removeFavorite(getActivity(), 2, mActivityArticleItem.id);
			} else {
				app.content.favorites.addFavorite(getActivity(), 2, mActivityArticleItem.id);
			}
			updateViews();
		} else if (v == btnTilfoej && (mCurrentMinutes != 0d || mActivityTakenDetails != null)) {
			if(mActivityTakenDetails == null){
				if (mActivityArticleItem == null) return;
				// Stores a new entry for the item at the chosen day's midnight; the follow-up
				// question is asked only once the store callback fires.
				app.content.din_dag.exercise.addActivitiesTaken(getActivity(), mActivityArticleItem, mDate.getMillis(), mCurrentMinutes, new ContentManager.StoreContentCallback() {
					@Override
					public void storeContentFinished() {
						askIfUserWantsToAddMore();
					}
				});
			} else if(mRemoveActivityTaken){
				// Deletion is confirmed first: only the yes action removes the entry and closes
				// with onEditActivityItemCompleted, while the null no action leaves the screen as
				// it is.
				MFDialog.showYesNoDialog(getActivity(), R.string.bekraeft, R.string.din_dag_motion_aktivitet_slet_aktivitet_bekraeft, 
					new Runnable() {
						@Override
						public void run() {
							app.content.din_dag.exercise.removeActivitiesTaken(getActivity(), mActivityTakenDetails, new ContentManager.StoreContentCallback() {
								@Override
								public void storeContentFinished() {
									mListener.onEditActivityItemCompleted();
								}
							});
						}
					}, null);
			} else {
				// Any other edit replaces the stored minutes with the newly selected value.
				app.content.din_dag.exercise.alterActivitiesTaken(getActivity(), mActivityTakenDetails, mCurrentMinutes, new ContentManager.StoreContentCallback() {
					@Override
					public void storeContentFinished() {
						askIfUserWantsToAddMore();
					}
				});
			}
		}
	}

	private void askIfUserWantsToAddMore() {
		// Yes maps to onEditActivityItemCompletedAddMore and no maps to
		// onEditActivityItemCompleted, so the host decides where to navigate in both cases.
		MFDialog.showYesNoDialog(getActivity(), R.string.tilfoej_mere_question, R.string.din_dag_motion_tilfoej_flere_question, new Runnable() {
			@Override
			public void run() {
				mListener.onEditActivityItemCompletedAddMore();
			}
		}, new Runnable() {
			@Override
			public void run() {
				mListener.onEditActivityItemCompleted();
			}
		});
	}

	/**
	 * Dereferences mActivityArticleItem without a check; callers only reach it when the item is
	 * set.
	 */
	private boolean isItemFavorite() {
		return app.content.favorites.isEntityFavorite(getActivity(), 2, mActivityArticleItem.id);
	}

	/**
	 * Must run before initializeViews, which uses every field assigned here.
	 */
	private void findViews(View rootView) {
		imgIntensitySingleItem = (ImageView) rootView.findViewById(R.id.imgIntensitySingleItem);
		txtItemName = (MFEllipsizingTextView) rootView.findViewById(R.id.txtItemName);
		spinnerItemMinutter = (Spinner) rootView.findViewById(R.id.spinnerItemMinutter);
		btnTilfoej = (MFButton) rootView.findViewById(R.id.btnTilfoej);
		btnFavorite = (MFButton) rootView.findViewById(R.id.btnFavorite);
		txtLabelFavoriteHelp = (MFTextView) rootView.findViewById(R.id.txtLabelFavoriteHelp);
		imgBackground = (ImageView) rootView.findViewById(R.id.imgBackground);
	}

}
