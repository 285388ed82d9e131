/*
 * Joins two cursor-backed goal sections into one list, each under its own header row. The second
 * section can be collapsed with its header's expand arrow. Callers pass cursors in through the two
 * swap methods. The second cursor is kept even while collapsed, so expanding can bind it again
 * without a new query. Each goal row shows its text, its start and end dates and three radio
 * buttons. Picking a button in a row whose status is not 3, 4 or 5 sends the new status through
 * the app's content layer. Rows with those statuses are drawn grey and have no listeners, and
 * getItem maps a merged position back to the right section's cursor.
 */
package com.weltenex.modules.maalogstatus;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.commonsware.cwac.merge.MergeAdapter;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.ListItemHeader;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.DateTools;

public class GoalAdapter extends MergeAdapter implements ListItemHeader.ExpandArrowStateChangeListener {
    private final MFActivity activity;
    private final LayoutInflater inflater;

    private final ListItemHeader headerActiveGoals;
    private final SingleGoalAdapter activeGoalsAdapter;

    private final ListItemHeader headerInactiveGoals;
    private final SingleGoalAdapter inactiveGoalsAdapter;

    private int color_primary_text;
    private int color_disabled_grey;

    /**
     * Starts collapsed, so the second section binds no rows until the arrow is expanded.
     */
    private boolean inactiveGoalsExpanded = false;
    /**
     * The last cursor passed to swapInactiveGoalsCursor, kept so that toggling the arrow can show
     * or hide its rows without reloading.
     */
    private Cursor inactiveGoalsCursor = null;

    public GoalAdapter(MFActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.color_primary_text = activity.getResources().getColor(R.color.theme_color_text);
        this.color_disabled_grey = activity.getResources().getColor(R.color.disabled_grey);

        // Active goals
        this.headerActiveGoals = new ListItemHeader(activity);
        this.headerActiveGoals.txt.setText(R.string.maal_og_status_goals_header_active);
        this.headerActiveGoals.setEmptyText(R.string.maal_og_status_goals_empty_list);
        this.activeGoalsAdapter = new SingleGoalAdapter();

        // Inactive goals
        this.headerInactiveGoals = new ListItemHeader(activity);
        this.headerInactiveGoals.txt.setText(R.string.maal_og_status_goals_header_finished);
        // Hands the header the starting collapsed state and registers this adapter to hear arrow
        // changes.
        this.headerInactiveGoals.enableExpandArrow(this.inactiveGoalsExpanded, this);
        this.inactiveGoalsAdapter = new SingleGoalAdapter();

        // The order of these four calls fixes the merged positions that getItem relies on: header,
        // active rows, header, inactive rows.
        super.addView(this.headerActiveGoals.outerLayout);
        super.addAdapter(this.activeGoalsAdapter);

        super.addView(this.headerInactiveGoals.outerLayout);
        super.addAdapter(this.inactiveGoalsAdapter);
    }


    @Override
    public void expandArrowStateChanged(ListItemHeader sender, boolean isExpanded) {
        this.inactiveGoalsExpanded = isExpanded;
        // Re-runs the swap with the stored cursor, which binds it when expanded or passes null to
        // the child adapter when collapsed.
        this.swapInactiveGoalsCursor(this.inactiveGoalsCursor);
    }

    public void swapActiveGoalsCursor(Cursor cursor) {
        // Treats a null cursor the same as one with zero rows.
        this.headerActiveGoals.showEmptyText(cursor == null || cursor.getCount() == 0);
        this.activeGoalsAdapter.swapCursor(cursor);
    }
    public void swapInactiveGoalsCursor(Cursor cursor) {
        // The whole header is hidden when there are no rows, whether the section is expanded or
        // not.
        this.headerInactiveGoals.outerLayout.setVisibility(cursor == null || cursor.getCount() <= 0 ? View.GONE : View.VISIBLE);
        this.inactiveGoalsCursor = cursor;
        // The cursor is stored before the expansion check, so a collapsed section still remembers
        // it for later.
        this.inactiveGoalsAdapter.swapCursor(this.inactiveGoalsExpanded ? cursor : null);
    }

    public MaalOgStatusContent.Goal getItem(int position) {
        // getItem assumes each header takes exactly one position. With 3 active rows, position 0
        // is a header, 1 to 3 map to active indexes 0 to 2, 4 is the second header and 5 maps to
        // inactive index 5 - 3 - 2 = 0.
        int activeCount = this.activeGoalsAdapter.getCount();

        MaalOgStatusContent.Goal returnGoal = null;
        // Header positions return null.
        if (position == 0 || position == activeCount + 1) {
            // Headers
        }
        else {
            Cursor item;
            if (position - 1 < activeCount) {
                item = this.activeGoalsAdapter.getItem(position - 1);
            } else {
                item = this.inactiveGoalsAdapter.getItem(position - activeCount - 2);
            }
            // The cursor returned by the child adapter is already moved to the row, so it is
            // converted to a Goal straight away.
            returnGoal = ((MFActivity)this.activity).app.content.maal_og_status.getGoalFromCursor(item);
        }
        return returnGoal;
    }


    private class SingleGoalAdapter extends CursorAdapter {
        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            // Forwards the child's change to the merged adapter so the combined list redraws.
            GoalAdapter.this.notifyDataSetChanged();
        }
        public SingleGoalAdapter() {
            // Starts without a cursor; rows appear only after a swap.
            super(activity, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        public Cursor getItem(int position) {
            return (Cursor)super.getItem(position);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView, so every recycled row already has one.
            final ViewHolder holder = (ViewHolder)view.getTag();

            String name = cursor.getString(cursor.getColumnIndex("text"));
            holder.name.setText(name);

            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Records which goal this possibly recycled view now shows; the error callback below
            // checks it.
            holder.id = id;
            String dateStart = DateTools.formatDateNumbers(cursor.getLong(cursor.getColumnIndex("timestamp_created")));
            String dateEnd = DateTools.formatDateNumbers(cursor.getLong(cursor.getColumnIndex("timestamp_end")));
            final int status = cursor.getInt(cursor.getColumnIndex("status"));

            holder.date.setText(String.format("start: %s  |  slut: %s", dateStart, dateEnd));

            // Status 3, 4 and 5 mean the goal has already been answered
            final boolean isEnabled;
            if (status == 5 || status == 4 || status == 3) {
                isEnabled = false;
                // Listeners are cleared before the setChecked calls further down, or restoring the
                // saved state would send an update.
                holder.radioGroup.setOnCheckedChangeListener(null);
                holder.radioNotComplete.setOnCheckedChangeListener(null);
                holder.radioPartiallyComplete.setOnCheckedChangeListener(null);
                holder.radioComplete.setOnCheckedChangeListener(null);
            }
            else {
                isEnabled = true;

                // One listener is shared by the three buttons. It reads buttonView and acts only
                // when it becomes checked: not complete gives 3, partially complete gives 4,
                // complete gives 5.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int newStatus;

                        if (isChecked && buttonView == holder.radioNotComplete) {
                            newStatus = 3;
                        }
                        else if (isChecked && buttonView == holder.radioPartiallyComplete) {
                            newStatus = 4;
                        }
                        else if (isChecked && buttonView == holder.radioComplete) {
                            newStatus = 5;
                        }
                        else {
                            // Unchecking also fires this listener. Then nothing is sent.
                            return;
                        }

                        ((MFActivity)activity).app.content.maal_og_status.updateGoal(activity, id, newStatus, new MaalOgStatusContent.GoalOperationCallback() {
                            @Override
                            public void goalOperationCompleted() {
                                // Do nothing
                            }
                            @Override
                            public void error(WebserviceCallError error) {
                                ((MFActivity)activity).app.informUserOfError(activity, error);

                                // By the time an error arrives the view may have been rebound to
                                // another goal, so the buttons are only reset when the holder
                                // still shows this goal.
                                if (holder.id == id) {
                                    holder.radioNotComplete.setChecked(false);
                                    holder.radioPartiallyComplete.setChecked(false);
                                    holder.radioComplete.setChecked(false);
                                }
                            }
                        });
                    }
                };
                holder.radioNotComplete.setOnCheckedChangeListener(listener);
                holder.radioPartiallyComplete.setOnCheckedChangeListener(listener);
                holder.radioComplete.setOnCheckedChangeListener(listener);
            }

            // Color the text
            holder.name.setTextColor(isEnabled ? Color.BLACK : color_disabled_grey);
            // isEnabled only picks the colours here; whether a tap sends anything depends on the
            // listeners set above.
            holder.date.setTextColor(isEnabled ? color_primary_text : color_disabled_grey);
            holder.radioNotComplete.setTextColor(isEnabled ? Color.BLACK : color_disabled_grey);
            holder.radioPartiallyComplete.setTextColor(isEnabled ? Color.BLACK : color_disabled_grey);
            holder.radioComplete.setTextColor(isEnabled ? Color.BLACK : color_disabled_grey);

            // Check the buttons if required
            holder.radioNotComplete.setChecked(status == 3);
            // In rows with listeners the status is none of 3, 4 or 5, so all three calls uncheck.
            // The listener then sees isChecked false and returns, so binding alone never sends an
            // update.
            holder.radioPartiallyComplete.setChecked(status == 4);
            holder.radioComplete.setChecked(status == 5);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.listitem_goal_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.name = (MFTextView) view.findViewById(R.id.txtName);
            holder.date = (MFTextView) view.findViewById(R.id.txtDate);
            holder.radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
            holder.radioNotComplete = (RadioButton) view.findViewById(R.id.radioNotComplete);
            holder.radioPartiallyComplete = (RadioButton) view.findViewById(R.id.radioPartiallyComplete);
            holder.radioComplete = (RadioButton) view.findViewById(R.id.radioComplete);

            // Rows do not take plain clicks but do take long presses, which reach the list's
            // long-click handler.
            view.setClickable(false);
            view.setLongClickable(true);
            view.setTag(holder);

            return view;
        }

        /**
         * Holds the row's views plus the id of the goal last bound to it.
         */
        protected class ViewHolder {
            public int id;
            public MFTextView name;
            public MFTextView date;
            public RadioGroup radioGroup;
            public RadioButton radioNotComplete;
            public RadioButton radioPartiallyComplete;
            public RadioButton radioComplete;
        }
    }
}
