/*
 * Builds an in-memory list of one day's logged activities in the constructor and serves it to a
 * list view. Each cursor row is resolved to a display name and intensity level through
 * ExerciseContent. A row with a positive start-of-activity timestamp counts as an autotracker
 * cluster, and its minutes are added to an earlier cluster entry with the same activity id when
 * one exists. The list is filled only in the constructor, so picking up changed data means
 * creating a new adapter. getView recycles row views and keeps their child lookups in a ViewHolder
 * stored in the row's tag.
 */
package com.weltenex.modules.dindag.motion;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.ui.MFTextView;

import java.util.ArrayList;

import org.joda.time.DateMidnight;

public class DayActivityListAdapter extends BaseAdapter {

	/**
	 * One list row. entryId is assigned just before an entry is added to the list, so -1 only
	 * marks an entry that has not been added.
	 */
	public static class DayActivity {
		int minutes;
		String activityName;
		long activityId;
		int level;
		/**
		 * True when the source row has a start-of-activity timestamp above 0. Such entries open
		 * the autotracker screen instead of the edit screen and show the autotracked icon.
		 */
		boolean isAutotrackerCluster = false;
		long entryId = -1;
	}
	
	WelteNexApplication app;

	LayoutInflater inflater;

	ArrayList<DayActivity> activitiesList = new ArrayList<DayActivity>();

	public DayActivityListAdapter(WelteNexApplication app, DateMidnight mDate) {
		this.app = app;
		inflater = LayoutInflater.from(app);

		// Query all activities taken on this day, except those marked for deletion
		Cursor c = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
				.select(TableActivitiesTaken._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", mDate.getMillis())
				.whereRemoteStateNotEquals(4)
				.orderBy("timestamp_modified")
				.query(app);
		// An empty result skips the loop and leaves the list empty. The cursor is still closed
		// afterwards.
		if (c.moveToFirst()) {
			int columnIndex_id = c.getColumnIndex("_id");
			int columnIndex_activityId = c.getColumnIndex("activity_id");
			int columnIndex_timestampStartOfActivity = c.getColumnIndex("timestamp_start_of_activity");
			int columnIndex_minutes = c.getColumnIndex("minutes");
							
			do {
				String activityName;
				int activityLevel;
				
				// Fetch info on the activity
				ExerciseContent.ActivityArticleItem activityItem = ExerciseContent.ActivityArticleItem.fromId(app, c.getInt(columnIndex_activityId), app.getPartnerId());
				
				// Fill out info
				if (activityItem != null) {
					// A lookup that returns null falls back to the "unknown" string here and to
					// level 0 below, so a missing article never leaves the row blank.
					activityName = activityItem.name;
				} else {
					activityName = app.getString(R.string.unknown);
				}
				if (activityItem != null) {
					activityLevel = activityItem.level;
				} else {
					activityLevel = 0;
				}
				
				DayActivity dayActivity = new DayActivity();
				dayActivity.minutes = c.getInt(columnIndex_minutes);
				dayActivity.activityName = activityName;
				dayActivity.activityId = c.getInt(columnIndex_activityId);
				dayActivity.level = activityLevel;
				dayActivity.isAutotrackerCluster = (c.getLong(columnIndex_timestampStartOfActivity) > 0);
			
				// Clusters merge only into earlier clusters, never into manual entries. Example:
				// cluster rows for activity 7 with 10 and 15 minutes become one entry of 25
				// minutes, which keeps the _id of the first row.
				if (dayActivity.isAutotrackerCluster) {
					// An autotracker cluster - try combining clusters by activity type
					boolean handled = false;
					for (DayActivity existing : activitiesList) {
						if (existing.activityId == dayActivity.activityId) {
							if (existing.isAutotrackerCluster) {
								existing.minutes += dayActivity.minutes;
								handled = true;
								break;
							}
						}
					}
					if (handled) {
						// In a do-while, continue jumps to the c.moveToNext() condition, so the
						// cursor still advances and the merged row is not added.
						continue;
					}
				}
				// Only rows that are kept get their _id, which the fragment passes on to the edit
				// screen.
				dayActivity.entryId = c.getLong(columnIndex_id);
				activitiesList.add(dayActivity);
			} while (c.moveToNext());
		}
		c.close();
	}

	@Override
	public int getCount() {
		return activitiesList.size();
	}

	@Override
	public DayActivity getItem(int position) {
		return activitiesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across rebuilt adapters.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A null convertView means no row is available for reuse. The new row gets a ViewHolder so
		// recycled rows skip the findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_din_dag_motion_activity, parent, false);
			vh = ViewHolder.create(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// Get state we need
		DayActivity activity = getItem(position);
		
		// Set name
		vh.txtName.setText(String.format(app.getString(R.string.d_min_af_s), activity.minutes, activity.activityName));

		// Set autotracked indicator
		if (activity.isAutotrackerCluster) {
			// The visibility is set in both branches because a recycled row may still carry the
			// state of a different entry.
			vh.imgAutoTracked.setVisibility(View.VISIBLE);
			vh.imgAutoTracked.setImageResource(R.drawable.icon_autotracked);
		} else {
			vh.imgAutoTracked.setVisibility(View.GONE);
		}
		
		// Set activity intensity
		int activityIntensityResId = R.drawable.activity_energy_list_0;
		// Only levels 1 and 2 have their own drawables. Any other value, including the fallback 0,
		// keeps the level-0 drawable.
		switch (activity.level) {
		case 1:
			activityIntensityResId = R.drawable.activity_energy_list_1;
			break;
		case 2:
			activityIntensityResId = R.drawable.activity_energy_list_2;
			break;
		}
		vh.imgIntensity.setImageResource(activityIntensityResId);

		return convertView;
	}

	/**
	 * Holds the three child views of one row layout. It is created once per inflated row.
	 */
	private static class ViewHolder {
		public final ImageView imgIntensity;
		public final ImageView imgAutoTracked;
		public final MFTextView txtName;

		private ViewHolder(ImageView imgIntensity, ImageView imgAutoTracked, MFTextView txtName) {
			this.imgIntensity = imgIntensity;
			this.imgAutoTracked = imgAutoTracked;
			this.txtName = txtName;
		}

		public static ViewHolder create(View convertView) {
			ImageView imgIntensity = (ImageView) convertView.findViewById(R.id.imgIntensity);
			ImageView imgAutoTracked = (ImageView) convertView.findViewById(R.id.imgAutoTracked);
			MFTextView txtName = (MFTextView) convertView.findViewById(R.id.txtName);
			return new ViewHolder(imgIntensity, imgAutoTracked, txtName);
		}
	}
}
