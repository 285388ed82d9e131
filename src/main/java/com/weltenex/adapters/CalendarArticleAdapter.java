/*
 * Cursor adapter that shows each row as a calendar date plus a line of text, with both columns
 * given by name. newView inflates a row and caches its two child views in a ViewHolder on the
 * view's tag. bindView reads that holder back and fills it. The adapter starts without a cursor,
 * so rows appear only after a cursor is swapped in.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.CalendarDateView;

public class CalendarArticleAdapter extends CursorAdapter {
	
	private final String columnName;
	private final String columnTimestamp;
	
	private LayoutInflater inflater;
	private Context context;
	
	public CalendarArticleAdapter(Context context, String columnName, String columnTimestamp) {
		// The null cursor is replaced later through swapCursor or changeCursor.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		
		
		this.context = context;
		
		this.columnName = columnName;
		this.columnTimestamp = columnTimestamp;
		
		this.inflater = LayoutInflater.from(this.context);
		
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		// Column indexes are looked up by name on each bind. The stored timestamp goes through
		// DateTools.millisCopenhagen before the date view receives it.
		holder.calendarDateView.setDate(DateTools.millisCopenhagen(cursor.getLong(cursor.getColumnIndex(columnTimestamp))));
		holder.text.setText(cursor.getString(cursor.getColumnIndex(columnName)));
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {	
		View view = inflater.inflate(R.layout.listitem_calendar_article, parent, false);
		
		ViewHolder holder = new ViewHolder();
		holder.calendarDateView = (CalendarDateView) view.findViewById(R.id.calendarDateView);
		holder.text = (MFTextView) view.findViewById(R.id.text);
		view.setTag(holder);
		
		return view;
	}

	
	
	private static class ViewHolder {
		
		CalendarDateView calendarDateView;
		MFTextView text;
		
	}
	
}
