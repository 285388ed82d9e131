/*
 * Shows the members of one competition team as a list whose rows cannot be clicked. onCreate reads
 * the team id from the arguments, looks up that team with its scores, and fills a
 * TeamMemberAdapter with the member user ids. Each row then makes two asynchronous requests, one
 * for the member's display name and one for the member's status in the team. Rows are recycled, so
 * each request checks the holder's boundUserId before writing. If the team id argument or the team
 * itself is missing, onCreate logs and returns before any list adapter is set.
 */
package com.weltenex.modules.competition;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.UsersContent;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.dto.DtoAbstractUserInfo;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.MFTextView;

import java.util.ArrayList;

public class CompetitionViewTeamFragment extends MFListFragment {

    // args
    public static final String EXTRA_TEAM_ID = "team_id";

    /**
     * Taken from the arguments in onCreate; the containsKey check just before the read means the
     * -1 default is not what a normal launch sees.
     */
    private long mTeamId;

    private TeamMemberAdapter mAdapter;
    /**
     * Set in onCreate and passed to the adapter, which uses it as the team for every member status
     * request.
     */
    private CompetitionContent.CompetitionTeamWithScores mTeam;


    /**
     * Fragment initialization
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, because getArguments() is
        // dereferenced here without a null check.
        if( !getArguments().containsKey( EXTRA_TEAM_ID ) ) {
            app.logError("CompetitionViewMyTeamFragment.args has no key named %s", EXTRA_TEAM_ID);
            return;
        }

        // init instance variables
        mTeamId = (long) getArguments().getLong( EXTRA_TEAM_ID, -1 );
        // Null when no team has this id, in which case onCreate stops before building the adapter.
        mTeam = app.content.competition.getCompetitionTeamWithScoresFromId(activity, mTeamId);
        if( mTeam == null ) {
            app.logError( "CompetitionViewDetailsFragment: No team with id %d", mTeamId );
            return;
        }

        mAdapter = new TeamMemberAdapter(activity, app, mTeam);
        mAdapter.clear();

        // Add team members
        long[] memberId = CompetitionContent.CompetitionTeam.getMemberIds(app, mTeam.id);
        // Each primitive long is boxed to Long because the adapter's item type is Long. Rows keep
        // the order that getMemberIds returns.
        for( Long id : memberId ) {
            mAdapter.add(id);
        }

        // The adapter is attached only after every member id has been added.
        setListAdapter(mAdapter);
        setEmptyViewText(R.string.competition_view_team_member_list_empty);
    }


    @Override
    public void customizeViews(ListView list, TextView emptyText) {
        list.setDivider(null);
        list.setDividerHeight(0);
    }

    /**
     * Holds one Long user id per row and builds each row's content in getView from two
     * asynchronous lookups.
     */
    public static class TeamMemberAdapter extends ArrayAdapter<Long> {

        private final CompetitionContent.CompetitionTeam mTeam;
        private final WelteNexApplication app;

        final long mMyUserId;
        private final LayoutInflater mInflater;

        static class ViewHolder {
            public final RelativeLayout rootView;
            public final MFTextView txtName;
            public final MFTextView txtStatus;
            public final MFTextView txtLastEntry;
            public final ImageView imgIcon;
            public final ProgressBar progress;
            /**
             * The user id the row currently shows. Callbacks compare their captured id with it and
             * drop results meant for a user the recycled row no longer shows.
             */
            public Long boundUserId;

            private ViewHolder(RelativeLayout rootView, ProgressBar progress, ImageView imgIcon, MFTextView txtName, MFTextView txtStatus, MFTextView txtLastEntry) {
                this.rootView = rootView;
                this.progress = progress;
                this.imgIcon = imgIcon;
                this.txtName = txtName;
                this.txtStatus = txtStatus;
                this.txtLastEntry = txtLastEntry;
            }

            /**
             * Finds the child views once per inflated row. The row layout must contain these ids
             * with these view types, or the casts fail.
             */
            public static ViewHolder create(RelativeLayout rootView) {
                ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
                ImageView imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);

                MFTextView txtName = (MFTextView) rootView.findViewById(R.id.txtName);
                MFTextView txtStatus = (MFTextView) rootView.findViewById(R.id.txtStatus);
                MFTextView txtLastEntry = (MFTextView) rootView.findViewById(R.id.txtLastEntry);

                return new ViewHolder(rootView, progress, imgIcon, txtName, txtStatus, txtLastEntry);
            }
        }

        // Rows are not clickable
        @Override
        public boolean isEnabled( int position ) {
            return false;
        }

        // Rows are not clickable
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        public TeamMemberAdapter( Context context, WelteNexApplication app, CompetitionContent.CompetitionTeam team ) {
            // The resource id 0 is never used because getView inflates its own layout. The adapter
            // starts with a new empty list of its own.
            super(context, 0, new ArrayList<Long>());
            mTeam = team;
            // Cache the LayoutInflater
            mInflater = LayoutInflater.from(context);
            this.app = app;

            mMyUserId = app.getUserId_2();
        }

        /**
         * Even positions get the background 10 << 24, which is ARGB 0x0A000000: black at alpha 10
         * of 255, a faint stripe. Odd positions get 0, which is fully transparent.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            final Long userId = getItem(position);

            // ViewHolder zone
            final ViewHolder vh;
            // A recycled view always carries its holder, because the tag is set right after
            // inflation.
            if( convertView == null ) {
                // If there's no view to re-use, inflate a brand new view for row
                convertView = mInflater.inflate(R.layout.listitem_competition_team_member, parent, false);
                vh = ViewHolder.create( (RelativeLayout) convertView );
                convertView.setTag(vh);
            } else {
                // View is being recycled, retrieve the viewHolder object from tag
                vh = (ViewHolder) convertView.getTag();
            }

            // Background
            vh.rootView.setBackgroundColor((position % 2 == 0) ? (10 << 24) + 0x000000 : 0);

            // Name
            vh.txtName.setText("");
            // The text is cleared so a recycled row does not show the previous member's status
            // while the new request is pending.
            vh.txtStatus.setText("");
            vh.txtLastEntry.setText("");
            // Set before either request starts, so that both callbacks can compare their own
            // userId against it.
            vh.boundUserId = userId;
            // The spinner takes the avatar slot until the user info callback replaces it with the
            // icon.
            vh.progress.setVisibility( View.VISIBLE );
            vh.imgIcon.setVisibility( View.GONE);

            // Fetch name and avatar
            app.content.users.getUserInfo(getContext(), userId, new UsersContent.MFGetUserInfoCallback() {
                @Override
                public void onGetUserInfoSuccess(DtoAbstractUserInfo info) {
                    // A mismatch means the row was rebound to another user while this request was
                    // pending, so the result is dropped.
                    if( !userId.equals(vh.boundUserId) ) {
                        return;
                    }
                    vh.txtName.setText(info.getDisplayName());

                    vh.progress.setVisibility(View.GONE);
                    vh.imgIcon.setVisibility(View.VISIBLE);
                    vh.imgIcon.setImageResource(R.drawable.avatar_large);
                }

                // On failure the spinner is hidden and the name stays blank.
                @Override
                public void onGetUserInfoFailed(Exception exception) {
                    if( userId.equals(vh.boundUserId) ) {
                        vh.progress.setVisibility(View.GONE);
                    }
                }
            });

            // Status
            app.content.competition.getMemberStatusInTeam(getContext(), mTeam, userId, new CompetitionContent.CompetitionStatusCallback() {
                @Override
                public void onSuccess(CompetitionContent.CompetitionTeamMemberStatus status) {
                    // This is the same recycle check as for the name, applied to the status
                    // fields.
                    if( !userId.equals(vh.boundUserId) ) {
                        return;
                    }
                    // stepsToday is joined to the label by string concatenation.
                    vh.txtStatus.setText( status.stepsToday + " skridt i dag");
                    vh.txtLastEntry.setText( "14 minuter siden" );
                }

                // On failure the status fields stay blank, as cleared above.
                @Override
                public void onFailed(Exception e) {
                    // Ignored
                }
            });


            // for ListView
            return vh.rootView;
        }
    }
}
