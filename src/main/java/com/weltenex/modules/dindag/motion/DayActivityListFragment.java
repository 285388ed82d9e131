/*
 * A list fragment showing one day's activities through DayActivityListAdapter. The day comes from
 * the EXTRA_DAY_TIMESTAMP argument, falls back to today through DateTools, or is set with setDate.
 * The adapter reads data only when constructed, so onResume and setDate rebuild it, and onResume
 * keeps the scroll position. A tap on an autotracker cluster opens the configured autotracker
 * overview; a tap on any other entry opens the edit screen, and an edit result of 2 opens the add
 * screen for the same day. ActivityItemAdapter is a cursor-backed adapter that renders the same
 * row layout from a cursor's activity_id and minutes columns.
 */
package com.weltenex.modules.dindag.motion;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.HelpContent;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

/**
 * Lists activities done on a single day
 */
public class DayActivityListFragment extends MFListFragment implements AdapterView.OnItemClickListener {
	
	/** Argument for bundle - day (as day, not week-day), the millis of a DateMidnight */
	public static final String EXTRA_DAY_TIMESTAMP = "day_timestamp";
	
	/**
	 * Request code used to recognise the edit screen's result in onActivityResult.
	 */
	private static final int REQUEST_EDIT_ACTIVITY = 1;
	
	private DayActivityListAdapter mAdapter;
	private int mLoaderId;
	
	/** Date being shown */
	private DateMidnight mDate = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read extras
		if (mDate == null) {
			if ((getArguments() != null) && (getArguments().containsKey(EXTRA_DAY_TIMESTAMP))) {
				mDate = DateTools.midnightMillisCopenhagen(getArguments().getLong(EXTRA_DAY_TIMESTAMP));
			} else {
				mDate = DateTools.midnightTodayCopenhagen();
			}
		}
		mAdapter = new DayActivityListAdapter(app, mDate);
		setHasOptionsMenu(true);
		setListAdapter(mAdapter);
		setEmptyViewText(R.string.din_dag_motion_list_empty);
		setOnItemClickListener(this);
	}

	public void setDate(DateMidnight date) {
		mDate = date;
		// Before onCreate there is no adapter yet, so setDate only stores the date and onCreate
		// builds the adapter from it.
		if (mAdapter != null) {
			mAdapter = new DayActivityListAdapter(app, mDate);
			setListAdapter(mAdapter);
		}
	}
	
	public void onResume() {
		super.onResume();
		// The list state is saved before the adapter is replaced and restored afterwards, so
		// rebuilding the list to pick up edits made on other screens keeps the scroll position.
		Parcelable p = getList().onSaveInstanceState();
		mAdapter = new DayActivityListAdapter(app, mDate);
		setListAdapter(mAdapter);
		getList().onRestoreInstanceState(p);
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The static flag on MotionActivity is raised before any branch runs, so it is set even
		// when only the toast is shown.
		MotionActivity.startingMotionEditOrAddActivity = true;
		DayActivityListAdapter.DayActivity activity = mAdapter.getItem(position);
		if (activity.isAutotrackerCluster) {
			// The configuration returns null when no autotracker class is registered, and that
			// case shows a toast instead of launching a screen.
			Class<?> autoTrackerMainActivity = (Class<?>) ApplicationConfiguration.get("AUTOTRACKER_OVERVIEW_CLASS", null);

			if (autoTrackerMainActivity == null) {
				Toast.makeText(app, "app ikke autotracker kompatibel", Toast.LENGTH_SHORT).show();
			} else {
				Intent i = new Intent(getActivity(), autoTrackerMainActivity);
				// Cluster entries are merged per activity, so the autotracker screen gets the
				// whole day's millis rather than one entry id.
				i.putExtra("date", mDate.getMillis());
				startActivity(i);
			}
		} else {
			Intent i = new Intent(getActivity(), EditActivityItemActivity.class);
			// entryId is the _id of the activity-taken row, which is always set for entries in the
			// list.
			i.putExtra("activity_taken_id", activity.entryId);
			startActivityForResult(i, REQUEST_EDIT_ACTIVITY);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 2 from the edit screen leads straight to the add screen for the same day.
		// Every other result goes to the superclass.
		if ((requestCode == REQUEST_EDIT_ACTIVITY) && (resultCode == 2)) {
			Intent i2 = new Intent(getActivity(), AddActivityActivity.class);
			i2.putExtra("date", mDate.getMillis());
			startActivity(i2);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the help item, which onOptionsItemSelected handles by showing the chosen-activities
		// help text.
		inflater.inflate(R.menu.help, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.help) {
			app.content.help.ShowHelpText(getActivity(), HelpContent.HelpTextType.ChosenActivititesViewController);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * A CursorAdapter for activity-taken rows. It starts without a cursor and caches column
	 * indices in swapCursor, so a cursor must be swapped in before bindView runs, and that cursor
	 * needs activity_id and minutes columns.
	 */
	public static class ActivityItemAdapter extends CursorAdapter {

		private final WelteNexApplication mApp;

		private int mColumnIndexMinutes;
		private int mColumnIndexActivityId;

		private static class ViewHolder {
			public final ImageView imgIntensity;
			public final MFTextView txtName;

			private ViewHolder(ImageView imgIntensity, MFTextView txtName) {
				this.imgIntensity = imgIntensity;
				this.txtName = txtName;
			}

			public static ViewHolder create(RelativeLayout rootView) {
				ImageView imgIntensity = (ImageView) rootView.findViewById(R.id.imgIntensity);
				MFTextView txtName = (MFTextView) rootView.findViewById(R.id.txtName);
				return new ViewHolder(imgIntensity, txtName);
			}
		}

		private LayoutInflater mInflater;

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder vh = (ViewHolder) view.getTag();
			ExerciseContent.ActivityArticleItem article = ExerciseContent.ActivityArticleItem.fromId(context, cursor.getInt(mColumnIndexActivityId), mApp.getPartnerId());
			String activityName;
			int activityLevel;
			if (article != null) {
				activityName = article.name;
			} else {
				activityName = context.getString(R.string.unknown);
			}
			if (article != null) {
				activityLevel = article.level;
			} else {
				activityLevel = 0;
			}
			vh.txtName.setText(String.format(context.getString(R.string.d_min_af_s),
					cursor.getInt(mColumnIndexMinutes), activityName));

			int activityIntensityResId;
			// Same mapping as the list adapter: levels 1 and 2 get their own drawables, and every
			// other level uses the level-0 drawable.
			switch (activityLevel) {
			case 1:
				activityIntensityResId = R.drawable.activity_energy_list_1;
				break;
			case 2:
				activityIntensityResId = R.drawable.activity_energy_list_2;
				break;
			default:
				activityIntensityResId = R.drawable.activity_energy_list_0;
				break;
			}
			vh.imgIntensity.setImageResource(activityIntensityResId);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// A null cursor keeps the previous indices. Nothing is bound until a non-null cursor
			// arrives.
			if (newCursor != null) {
				mColumnIndexActivityId = newCursor.getColumnIndex("activity_id");
				mColumnIndexMinutes = newCursor.getColumnIndex("minutes");
			}
			return super.swapCursor(newCursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.listitem_din_dag_motion_activity, parent, false);
			// The cast requires the row layout's root view to be a RelativeLayout.
			ViewHolder vh = ViewHolder.create((RelativeLayout) view);
			view.setTag(vh);
			return view;
		}

		public ActivityItemAdapter(Context context, WelteNexApplication app) {
			// Starts with no cursor. The third argument turns on the CursorAdapter's autoRequery
			// mode.
			super(context, null, true);
			mApp = app;
			mInflater = LayoutInflater.from(context);
		}

	}
}
