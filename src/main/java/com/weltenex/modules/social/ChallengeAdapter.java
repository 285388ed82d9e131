/*
 * Lists challenges in a merged list of two sections: a header view followed by a cursor adapter
 * for active challenges, then the same pair for inactive ones. Callers supply data through the two
 * swap methods. The inactive section starts collapsed, and its cursor is kept but handed to its
 * adapter only while the header's arrow is expanded. Each row is bound from cursor columns; the
 * other user's name is fetched asynchronously, and a per-bind token drops replies that arrive
 * after the row has been rebound. Whether the list shows received or sent challenges decides which
 * controls a row offers, and every status change goes through challenges.updateChallenge.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.UsersContent;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.ui.ListItemHeader;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

/**
 * Also listens to the inactive header's expand arrow, so that it can show or hide that section's
 * rows.
 */
public class ChallengeAdapter extends MergeAdapter implements ListItemHeader.ExpandArrowStateChangeListener {
    private final MFActivity activity;
    private final LayoutInflater inflater;

    private final ListItemHeader headerActiveChallenges;
    private final SingleChallengeAdapter activeChallengesAdapter;

    private final ListItemHeader headerInactiveChallenges;
    private boolean inactiveChallengesExpanded = false;
    /**
     * Holds the last inactive cursor even while the section is collapsed, so expanding can show it
     * without a new query.
     */
    private Cursor inactiveChallengesCursor = null;
    private final SingleChallengeAdapter inactiveChallengesAdapter;

    /**
     * true lists challenges sent to this user, with the sender's name and controls to respond;
     * false lists challenges this user sent, with the receiver's name and a status line.
     */
    private final boolean receivedChallenges;
    private int color_primary_text;
    private int color_disabled_grey;

    public ChallengeAdapter(MFActivity activity, boolean receivedChallenges) {
        this.activity = activity;
        this.receivedChallenges = receivedChallenges;
        this.inflater = LayoutInflater.from(this.activity);
        this.color_primary_text = activity.getResources().getColor(R.color.theme_color_text);
        this.color_disabled_grey = activity.getResources().getColor(R.color.disabled_grey);

        headerActiveChallenges = new ListItemHeader(activity);
        // Received lists get one title; sent lists get a colleague-specific title when the app
        // reports colleagues, and a general one otherwise.
        headerActiveChallenges.txt.setText(receivedChallenges
                ? R.string.social_challenges_you_have_been_challenged
                : activity.app.hasColleagues()
                ? R.string.social_challenges_you_have_challenged_colleague
                : R.string.social_challenges_you_have_challenged
        );
        headerActiveChallenges.setEmptyText(R.string.social_challenges_active_empty);
        activeChallengesAdapter = new SingleChallengeAdapter();

        headerInactiveChallenges = new ListItemHeader(activity);
        headerInactiveChallenges.txt.setText(R.string.social_challenges_finished_challenges);
        headerInactiveChallenges.enableExpandArrow(inactiveChallengesExpanded, this);
        inactiveChallengesAdapter = new SingleChallengeAdapter();

        // The order of these calls sets the row order: active header, active rows, inactive
        // header, inactive rows.
        addView(headerActiveChallenges.outerLayout);
        addAdapter(activeChallengesAdapter);
        addView(headerInactiveChallenges.outerLayout);
        addAdapter(inactiveChallengesAdapter);
    }

    @Override
    public void expandArrowStateChanged(ListItemHeader header, boolean isExpanded) {
        this.inactiveChallengesExpanded = isExpanded;
        // Swapping the stored cursor in again applies the new expansion state without a new
        // cursor.
        swapInactiveChallengesCursor(inactiveChallengesCursor);
    }

    public void swapActiveChallengesCursor(Cursor cursor) {
        // A null cursor counts as empty, so the active header shows its empty text instead of
        // being hidden.
        headerActiveChallenges.showEmptyText(cursor == null || cursor.getCount() == 0);
        activeChallengesAdapter.swapCursor(cursor);
    }

    public void swapInactiveChallengesCursor(Cursor cursor) {
        // The header is hidden only when there are no inactive rows, whatever the expansion state.
        // For example, with 3 finished challenges and the section collapsed, the header shows but
        // the adapter gets null and lists 0 rows; expanding lists all 3.
        headerInactiveChallenges.outerLayout.setVisibility(cursor != null && cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
        inactiveChallengesCursor = cursor;
        inactiveChallengesAdapter.swapCursor(inactiveChallengesExpanded ? cursor : null);
    }

    private class SingleChallengeAdapter extends CursorAdapter {

        public SingleChallengeAdapter() {
            // Starts without a cursor; rows appear only after a swap method passes one in.
            super(activity, null, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public Cursor getItem(int position) {
            // CursorAdapter returns its cursor moved to the position, so the cast exposes that
            // cursor's columns directly.
            return (Cursor) super.getItem(position);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder comes from the tag that newView sets.
            final ViewHolder holder = (ViewHolder) view.getTag();

            String msg = cursor.getString(cursor.getColumnIndex("text"));

            holder.name.setText(msg);

            // Every optional section is hidden first, because a recycled row may still show
            // sections from its previous binding.
            holder.relativeLayoutButtons.setVisibility(View.GONE);
            holder.relativeLayoutStatus.setVisibility(View.GONE);
            holder.radioGroup.setVisibility(View.GONE);

            final int remoteId = cursor.getInt(cursor.getColumnIndex("remote_id"));
            final long receiverId = cursor.getLong(cursor.getColumnIndex("receiver_id"));
            final String date = DateTools.formatDateNumbers(
                    cursor.getLong(cursor.getColumnIndex("timestamp_created")));

            final int status = cursor.getInt(cursor.getColumnIndex("status"));
            // A new token is made for each bind; the user-info callbacks update the row only while
            // the holder still carries this token, so a late reply cannot write into a rebound
            // row.
            final Object bindToken = new Object();
            holder.bindToken = bindToken;
            // Shows the date at once with an empty name until the user info arrives.
            usernameReceived(holder, "", date);

            if (receivedChallenges) {
                final long senderId = cursor.getLong(cursor.getColumnIndex("sender_id"));

                activity.app.content.users.getUserInfo(activity, senderId, new UsersContent.GetUserInfoCallback() {
                    @Override
                    public void userInfoReceived(UsersContent.UserInfo userInfo) {
                        if (holder.bindToken == bindToken) {
                            usernameReceived(holder, userInfo.displayName, date);
                        }
                    }

                    @Override
                    public void noUserInfoReceived(long userId) {
                        if (holder.bindToken == bindToken) {
                            usernameReceived(holder, Long.toString(userId), date);
                        }
                    }
                });

                // Status 0 shows the accept and reject buttons, which send status 1 and 2 for this
                // challenge.
                if (status == 0) {
                    holder.relativeLayoutButtons.setVisibility(View.VISIBLE);
                    holder.relativeLayoutStatus.setVisibility(View.VISIBLE);
                    holder.btnAccept.setOnClickListener(makeOnClickListener(remoteId, 1));
                    holder.btnReject.setOnClickListener(makeOnClickListener(remoteId, 2));

                    holder.txtStatus.setText(String.format(context.getString(R.string.social_challenges_status_format),
                            ((MFActivity) activity).app.content.social.getChallengeStatusString(status)));

                } else if (status == ChallengesContent.ChallengeStatus.Rejected.statusCode) {
                    holder.relativeLayoutStatus.setVisibility(View.VISIBLE);
                    holder.txtStatus.setText(R.string.social_challenges_receiver_rejected);
                } else {
                    // the challenge has been accepted, and its result can now be reported
                    holder.radioGroup.setVisibility(View.VISIBLE);

                    // Statuses 3, 4 and 5 are the values the radio buttons below send, so one of
                    // them means a result has already been reported.
                    boolean isFinished = status == 3
                            || status == 4
                            || status == 5;

                    // if the challenge is finished, the state of the radiobuttons should not be changed
                    if (isFinished) {
                        // Clears any listener left from an earlier binding of this recycled row;
                        // with no listener and the buttons disabled, the checks set below send no
                        // update.
                        holder.radioGroup.setOnCheckedChangeListener(null);
                    } else {
                        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Not complete sends 3, partially complete 4 and complete 5; if
                                // none is checked, nothing is sent.
                                int newStatus;
                                if (holder.radioNotComplete.isChecked()) {
                                    newStatus = 3;
                                } else if (holder.radioPartiallyComplete.isChecked()) {
                                    newStatus = 4;
                                } else if (holder.radioComplete.isChecked()) {
                                    newStatus = 5;
                                } else {
                                    return;
                                }

                                ((MFActivity) activity).app.content.social.challenges.updateChallenge(activity, remoteId, newStatus, null);
                            }
                        });
                    }

                    // The radios stay editable until a result is reported, and after that they are
                    // read-only.
                    holder.radioNotComplete.setEnabled(!isFinished);
                    holder.radioPartiallyComplete.setEnabled(!isFinished);
                    holder.radioComplete.setEnabled(!isFinished);

                    // At most one radio is checked, and none is checked when the status is not 3,
                    // 4 or 5.
                    holder.radioNotComplete.setChecked(status == 3);
                    holder.radioPartiallyComplete.setChecked(status == 4);
                    holder.radioComplete.setChecked(status == 5);
                }

            } else {
                // Sent challenges always show the receiver's name and the current status text,
                // without any controls.
                holder.relativeLayoutStatus.setVisibility(View.VISIBLE);
                activity.app.content.users.getUserInfo(activity, receiverId, new UsersContent.GetUserInfoCallback() {
                    @Override
                    public void userInfoReceived(UsersContent.UserInfo userInfo) {
                        if (holder.bindToken == bindToken) {
                            usernameReceived(holder, userInfo.displayName, date);
                        }
                    }

                    @Override
                    public void noUserInfoReceived(long userId) {
                        if (holder.bindToken == bindToken) {
                            usernameReceived(holder, Long.toString(userId), date);
                        }
                    }
                });
                holder.txtStatus.setText(String.format(context.getString(R.string.social_challenges_status_format),
                        ((MFActivity) activity).app.content.social.getChallengeStatusString(status)));
            }

            // Only challenges awaiting a response or accepted use the normal colours; every other
            // status is greyed out.
            boolean enabled = status == ChallengesContent.ChallengeStatus.AwaitingResponse.statusCode
                    || status == ChallengesContent.ChallengeStatus.Accepted.statusCode;

            holder.name.setTextColor(enabled ? Color.BLACK : color_disabled_grey);
            holder.info.setTextColor(enabled ? color_primary_text : color_disabled_grey);
            holder.txtStatus.setTextColor(enabled ? color_primary_text : color_disabled_grey);
        }

        /**
         * Called once with an empty name during bind, and again from the user-info callback with
         * the display name or, if no info is found, the numeric user id.
         */
        public void usernameReceived(ViewHolder holder, String displayName, String date) {
            if (receivedChallenges) {
                holder.info.setText(String.format(activity.getString(R.string.social_challenges_sent_from_format), displayName, date));
            } else {
                holder.info.setText(String.format(activity.getString(R.string.social_challenges_sent_to_format), displayName, date));
            }
        }

        /**
         * Captures the challenge id and the status the button sends; updateChallenge gets a null
         * callback, so the click does not react to the outcome.
         */
        private View.OnClickListener makeOnClickListener(final int remoteId, final int status) {

            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WelteNexApplication) activity.getApplication()).content.social.challenges.updateChallenge(
                            activity, remoteId, status, null);
                }
            };
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with attachToRoot false, so the list view can attach the row itself.
            View v = inflater.inflate(R.layout.listitem_social_challenge, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (MFTextView) v.findViewById(R.id.txtName);
            viewHolder.info = (MFTextView) v.findViewById(R.id.txtInfo);

            viewHolder.relativeLayoutStatus = (RelativeLayout) v.findViewById(R.id.relativeLayoutStatus);
            viewHolder.txtStatus = (MFTextView) v.findViewById(R.id.txtStatus);

            viewHolder.relativeLayoutButtons = (RelativeLayout) v.findViewById(R.id.relativeLayoutButtons);
            viewHolder.btnAccept = (MFButton) v.findViewById(R.id.btnAccept);
            viewHolder.btnReject = (MFButton) v.findViewById(R.id.btnReject);

            viewHolder.radioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
            viewHolder.radioNotComplete = (RadioButton) v.findViewById(R.id.radioNotComplete);
            viewHolder.radioPartiallyComplete = (RadioButton) v.findViewById(R.id.radioPartiallyComplete);
            viewHolder.radioComplete = (RadioButton) v.findViewById(R.id.radioComplete);

            v.setClickable(false);
            v.setTag(viewHolder);
            return v;
        }

        protected class ViewHolder {
            /**
             * Compared by identity in bindView's callbacks to spot rows that have since been
             * rebound.
             */
            public Object bindToken;
            public MFTextView name;
            public MFTextView info;

            public RelativeLayout relativeLayoutStatus;
            public MFTextView txtStatus;

            public RelativeLayout relativeLayoutButtons;
            public MFButton btnAccept;
            public MFButton btnReject;

            public RadioGroup radioGroup;
            public RadioButton radioNotComplete;
            public RadioButton radioPartiallyComplete;
            public RadioButton radioComplete;
        }
    }
}
