/*
 * Lists reminders from a cursor, one row each, showing the reminder's text and a line that joins
 * its time of day, date and repetition text. Rows bind through a ViewHolder stored in the view's
 * tag. The position helpers read single columns from the row at a given position.
 */
package com.weltenex.modules.maalogstatus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    protected Activity activity;



    public ReminderAdapter(Activity activity) {
        // Starts with no cursor and registers a content observer; rows appear once a cursor is
        // swapped in.
        super(activity, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
    }


    public int getId(int position) {
        // getItem moves the adapter's single shared cursor to the position, so the column is read
        // at once, before anything else can move it.
        Cursor cursor = this.getItem(position);
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    public Cursor getItem(int position) {
        return (Cursor)super.getItem(position);
    }

    public String getName(int position) {
        Cursor cursor = this.getItem(position);
        return cursor.getString(cursor.getColumnIndex("text"));
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder)view.getTag();

        // Name
        String name = cursor.getString(cursor.getColumnIndex("text"));
        holder.name.setText(name);

        // Description
        long reminderTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        // The timestamp is used as milliseconds since the epoch and formatted in the device's
        // default time zone, so 08:05 local time becomes "08:05".
        String timeOfDayAsString = new SimpleDateFormat("HH:mm").format(new Date(reminderTimestamp));
        timeOfDayAsString = String.format("kl. %s", timeOfDayAsString);

        String dateAsString = DateTools.formatDateNumbers(reminderTimestamp);

        String repetitionAsString = cursor.getString(cursor.getColumnIndex("repetition_string"));

        // Gives for example "kl. 08:05 / <date> / <repetition>", with the date from DateTools and
        // the repetition text taken straight from the cursor.
        holder.description.setText(String.format("%s / %s / %s", timeOfDayAsString, dateAsString, repetitionAsString));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = this.inflater.inflate(R.layout.listitem_reminder, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.name = (MFTextView) view.findViewById(R.id.txtName);
        holder.description = (MFTextView) view.findViewById(R.id.txtDescription);

        view.setTag(holder);

        return view;
    }



    protected static class ViewHolder {
        public MFTextView name;
        public MFTextView description;
    }
}
