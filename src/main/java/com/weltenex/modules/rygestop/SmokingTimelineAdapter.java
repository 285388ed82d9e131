package com.weltenex.modules.rygestop;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

/**
 * The cigarettes of one day in time order: each row shows its number within the day and the time
 * it was smoked. The cursor holds TableSmokingPattern rows sorted by timestamp_smoked.
 */
public class SmokingTimelineAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	private final WelteNexApplication app;

	public SmokingTimelineAdapter(Context context, WelteNexApplication app) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		this.app = app;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.listitem_rygestop_pattern, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MFTextView txtNumber = (MFTextView) view.findViewById(R.id.txtNumber);
		MFTextView txtTime = (MFTextView) view.findViewById(R.id.txtTime);
		long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp_smoked"));
		txtNumber.setText(context.getString(R.string.rygestop_pattern_number_format, cursor.getPosition() + 1));
		txtTime.setText(context.getString(R.string.rygestop_pattern_time_format, DateTools.millisCopenhagen(timestamp).toString("HH:mm")));
	}
}
