/*
 * Lists the teams of one competition and lets the user search them by team name or member name. It
 * also lets the user join or leave a team before the competition starts, open a team, or start
 * creating one. onCreate loads the competition and builds a CompetitionTeamAdapter, which queries
 * team score rows asynchronously. Each change to the search text builds a fresh adapter with that
 * text and swaps it in. Adapter items are CompeteEntity values of team or user type, and getView
 * switches between a team container and a member container in one row layout. After a join or
 * leave the adapter queries again and tells the host activity through Callbacks, which the
 * activity must implement.
 */
package com.weltenex.modules.competition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UsersContent;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.database.views.ViewCompetitionTeamScores;
import com.weltenex.dto.DtoAbstractUserInfo;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.AndroidTools;

import java.util.ArrayList;

/**
 * List of the teams in a competition, searchable by team or member name.
 */
public class CompetitionViewTeamsFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Key in the arguments bundle. It is also reused as the extra key when the create team screen
     * is started.
     */
    public static final String EXTRA_COMPETITION_ID = "competition_id";

    /**
     * Set in onCreate. setHasOptionsMenu is called only after this lookup succeeds, so
     * onCreateOptionsMenu runs with it set.
     */
    private CompetitionContent.Competition mCompetition;
    /**
     * Replaced on every search text change. onItemClick reads this field, so click positions index
     * the adapter that is currently shown.
     */
    private CompetitionTeamAdapter mAdapter;
    /**
     * Used both by initLoader and by the id check in onCreateLoader.
     */
    private static final int LOADER_ID = 12345;
    /**
     * The host activity, cast in onAttach. The adapter reaches it through mFragment after a join
     * or leave succeeds.
     */
    private Callbacks mListener;


    /**
     * Activity has to implement this interface in order to pass this fragment callbacks
     */
    public interface Callbacks {
        /**
         * Receives the team's row id when a team row is tapped. Member rows do not trigger it.
         */
        void onTeamClicked( long teamId);

        /**
         * Receives the id of the team that was joined or left, after the operation completes.
         */
        void onTeamJoinLeft( Long id );
    }

    /**
     * Override onAttach so the fragment have a reference to it's activity
     *
     * @param activity
     */
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach(activity);

        // This make sure that the container activity has implemented the callback interface.
        // If not, it throws an exception.
        mListener = (Callbacks) activity;
    }

    /**
     * Fragment initialization
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // The fragment needs an arguments bundle, because getArguments() is dereferenced without a
        // null check.
        if( !getArguments().containsKey( EXTRA_COMPETITION_ID ) ) {
            app.logError("CompetitionTeamListFragment.args has no key named %s", EXTRA_COMPETITION_ID);
            return;
        }

        // init instance variables
        long competitionId = (long) getArguments().getLong( EXTRA_COMPETITION_ID, -1 );
        // Null for an unknown id. Returning here skips the options menu, the loader, the adapter
        // and the search field.
        mCompetition = app.content.competition.getCompetitionFromId(activity, competitionId);
        if( mCompetition == null ) {
            app.logError( "CompetitionTeamListFragment: No competition with id %d", competitionId );
            return;
        }

        setHasOptionsMenu( true );
        // An empty search string makes the adapter build the team only list. The query starts
        // inside the constructor.
        mAdapter = new CompetitionTeamAdapter(app, mCompetition, "");
        // Gives the adapter access to mListener and the activity. The outer class can assign this
        // field even though it is private to the nested class.
        mAdapter.mFragment = this;
        activity.getSupportLoaderManager().initLoader( LOADER_ID, null, this );
        setListAdapter( mAdapter );
        setEmptyViewText( R.string.competition_view_teams_empty );
        setOnItemClickListener(this);
        // Turns on the search field with the given hint text.
        canSearch(true, "Søg efter hold eller medlem");
        setSearchListener(new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged( CharSequence text, int start, int count, int after) {}
            @Override
            public void afterTextChanged( Editable text) {
                // A new adapter is built for every edit, and its constructor starts a new query. A
                // query still pending on the old adapter only fills that old adapter, which the
                // list no longer shows.
                mAdapter = new CompetitionTeamAdapter(app, mCompetition, text.toString() );
                mAdapter.mFragment = CompetitionViewTeamsFragment.this;
                setListAdapter(mAdapter);
            }
        });
    }


    @Override
    public void onItemClick( AdapterView< ? > parent, View view, int position, long id) {
        // The entity comes from the adapter's items rather than from the id argument, because
        // getItemId returns the position.
        CompetitionTeamAdapter.CompeteEntity item = mAdapter.getItem(position);
        if (item.type == CompetitionTeamAdapter.CompeteEntity.TYPE_TEAM) {
            mListener.onTeamClicked(item.id);
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        // only if user hasn't a team in this competition, he can join or create
        // AND competition hasn't started yet
        if (mCompetition.getMyTeam(app) == null && !mCompetition.started) {
            // The icon is a theme attribute resolved against the activity. The item is added only
            // in the state described above, at the time the menu is created.
            MenuItem addItem = menu
                    .add( Menu.NONE, R.id.add, Menu.NONE, R.string.competition_view_teams_create_team_option_title )
                    .setIcon( AndroidTools.resolveAttribute(activity, R.attr.actionBarIconAdd) );

            addItem.setShowAsActionFlags( MenuItem.SHOW_AS_ACTION_ALWAYS );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            // add
            case R.id.add:
                // goto add/create screen
                Intent i = new Intent( activity, CompetitionCreateTeamActivity.class );
                // The create team screen gets the competition id under the same key this fragment
                // reads.
                i.putExtra( CompetitionViewTeamsFragment.EXTRA_COMPETITION_ID, mCompetition.id );
                startActivity( i );
                break;
        }
        // super is called for every item, including after the create screen has been started.
        return super.onOptionsItemSelected( item );

    }

    @Override
    public Loader< Cursor > onCreateLoader( int id, Bundle args ) {
        Loader< Cursor > loader = null;
        if( id == LOADER_ID ) {
            // Cursor over the team score view for the current partner and this competition, sorted
            // by title. Any other loader id returns null.
            loader = new QueryBuilder( ViewCompetitionTeamScores._CONTENT_URI )
                    .wherePartnerId( app.getPartnerId() )
                    .whereColumnEquals( "competition_id", mCompetition.id)
                    .select( ViewCompetitionTeamScores._ALL_FIELDS )
                    .orderBy( "title" )
                    .createCursorLoader( activity );
        }

        return loader;
    }

    @Override
    public void onLoadFinished( Loader< Cursor > loader, Cursor cursor) {
        loader.getId();
    }

    @Override
    public void onLoaderReset( Loader< Cursor > loader) {
        loader.getId();
    }

    @Override
    public void customizeViews(ListView list, TextView emptyText) {
        list.setDivider(null);
        list.setDividerHeight(0);
    }

    /**
     * Holds a list of team and member entities built from asynchronous queries, and draws both
     * kinds with one row layout. mFragment is optional and is null-checked before use.
     */
    public static class CompetitionTeamAdapter extends BaseAdapter {

        /**
         * Replaced only inside query callbacks, followed by notifyDataSetChanged. getCount and
         * getItem read it directly.
         */
        ArrayList<CompeteEntity> items = new ArrayList<>();
        CompetitionContent.Competition mCompetition;
        /**
         * Stays null until the first notifyDataSetChanged and is refreshed on each one. It decides
         * whether a team row shows join, leave or no button.
         */
        private CompetitionContent.CompetitionTeam mMyTeam = null;
        Context context;
        private final LayoutInflater mInflater;

        WelteNexApplication app;
        private CompetitionViewTeamsFragment mFragment;
        /**
         * Kept so that a rebuild after a join or leave uses the same filter the user typed.
         */
        private String mSearchString;

        public CompetitionTeamAdapter(WelteNexApplication app, CompetitionContent.Competition competition, String searchString) {
            this.app = app;
            // The application itself serves as the context for inflating rows and for the queries.
            context = app;
            // Cache the LayoutInflater
            mInflater = LayoutInflater.from(this.context);
            mCompetition = competition;
            mSearchString = searchString;
            // The list is empty, with a count of 0, until the first query callback fills it.
            constructItems(searchString);
        }

        /**
         * constructs itemlist from users and teams
         *
         * @param searchString
         */
        private void constructItems(String searchString) {
            // Null or "" gives the team only list. Any other text, even a single space, goes
            // through the name matching path.
            if ( (searchString == null) || (searchString.equals(""))) {
                makeTeamOnlyList();
            } else {
                makeMixOfMembersAndTeamsList(searchString);
            }
        }

        private void makeTeamOnlyList() {
            new QueryBuilder( ViewCompetitionTeamScores._CONTENT_URI )
                    .wherePartnerId( app.getPartnerId() )
                    .whereColumnEquals( "competition_id", mCompetition.id )
                    .select( ViewCompetitionTeamScores._ALL_FIELDS )
                    .orderBy( "title" )
                    .queryAsync(context,
                            new QueryBuilder.SQLiteQueryCallback() {
                                @Override
                                public void OnQueryFinished(Cursor cursor) {
                                    // Clearing inside the callback keeps the previous items on
                                    // screen until the new result arrives.
                                    items.clear();

                                    // A null cursor or an empty result leaves the list empty, and
                                    // the list is still notified.
                                    if (cursor != null && cursor.moveToFirst()) {

                                        do {
                                            CompeteEntity item = getTeam(cursor);
                                            items.add(item);
                                        } while (cursor.moveToNext());
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    // This calls the adapter's own override, which reloads the
                                    // competition and the user's team before redrawing.
                                    CompetitionTeamAdapter.this.notifyDataSetChanged();
                                }
                            });
        }

        /**
         * Reads the _id, title and average_score columns. The member count comes from a separate
         * getMemberIds call for each team row.
         */
        protected CompeteEntity getTeam(Cursor cursor) {
            CompeteEntity team = new CompeteEntity();
            team.id = cursor.getLong(cursor.getColumnIndex("_id"));
            team.name = cursor.getString(cursor.getColumnIndex("title"));
            team.teamAvg = cursor.getInt(cursor.getColumnIndex("average_score"));
            team.teamMembers = CompetitionContent.CompetitionTeam.getMemberIds(app, team.id).length;
            team.type = CompeteEntity.TYPE_TEAM;
            return team;
        }

        /**
         * Query to mix teams and users matching a search string
         *
         * @param searchString
         */
        public void makeMixOfMembersAndTeamsList(final String searchString) {

            // The same query as the team only list. getTeamMember also reads the user_id and
            // team_id columns from each row, so the view must provide them.
            new QueryBuilder( ViewCompetitionTeamScores._CONTENT_URI )
                    .wherePartnerId( app.getPartnerId() )
                    .whereColumnEquals( "competition_id", mCompetition.id)
                    .orderBy( "title" )
                    .select(ViewCompetitionTeamScores._ALL_FIELDS )
                    .queryAsync(context,
                            new QueryBuilder.SQLiteQueryCallback() {
                                @Override
                                public void OnQueryFinished(Cursor cursor) {
                                    items.clear();

                                    if (cursor != null && cursor.moveToFirst()) {

                                        // A row whose team name or member name matches yields its
                                        // team entry, then at most one member entry taken from that
                                        // row's user_id. So a member is always listed directly after
                                        // its team.
                                        do {
                                            CompeteEntity item;

                                            // Team name or member matching search criteria
                                            item = getTeam(cursor);
                                            CompeteEntity member = getTeamMember(cursor, searchString);
                                            // Both sides are lower-cased with the default locale
                                            // before the substring check. For example, the search
                                            // "ANN" matches the team title "Team Anna", because
                                            // "team anna" contains "ann".
                                            if (member != null || item.name.toLowerCase().contains(searchString.toLowerCase())) {
                                                items.add(item);
                                            }

                                            // All members matching search criteria
                                            if (member != null) {
                                                items.add(member);
                                            }

                                        } while (cursor.moveToNext());
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    CompetitionTeamAdapter.this.notifyDataSetChanged();
                                }
                            });
        }

        /**
         * Creates CompeteItem from cursor which if fetching a team member
         *
         * @param cursor
         * @param searchString must be part of member name to match
         * @return CompeteItem matching searchString or null if not
         */
        final CompeteEntity getTeamMember(Cursor cursor, String searchString) {
            // Returns a user entity only when the display name for the row's user_id contains the
            // search text, compared case-insensitively. The display name must be non-null for
            // toLowerCase.
            CompeteEntity ret = null;
            long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            String userName = UsersContent.getDisplaynameFromId(context, userId);

            // does user match user?
            if (userName.toLowerCase().contains(searchString.toLowerCase())) {
                ret = new CompeteEntity();
                // For a user entity, id holds the user id and teamId holds the member's team. The
                // name is not stored here and is fetched later in getView.
                ret.id = cursor.getLong(cursor.getColumnIndex("user_id"));
                ret.teamId = cursor.getLong(cursor.getColumnIndex("team_id"));
                ret.type = CompeteEntity.TYPE_USER;
            }
            return ret;
        }

        /**
         * Binds either the team container or the member container of a shared row, depending on
         * the entity type.
         */
        public View getView( final int position, View convertView, ViewGroup parent ) {

            // Get the item for this position
            final CompeteEntity item = getItem( position );

            // ViewHolder zone
            final ViewHolder vh;
            if (convertView == null) {
                // If there's no view to re-use, inflate a brand new view for row
                convertView = mInflater.inflate(R.layout.listitem_competition_team, parent, false);
                vh = ViewHolder.create((RelativeLayout) convertView);
                convertView.setTag(vh);
            } else {
                // View is being recycled, retrieve the viewHolder object from tag
                vh = (ViewHolder) convertView.getTag();
            }

            // Team or user zone
            if( item.type == CompeteEntity.TYPE_TEAM ) {
                // Team rows hide the member container. Even positions are tinted with 74 << 24,
                // which is ARGB 0x4A000000, black at alpha 74.
                vh.teamContainer.setVisibility(View.VISIBLE);
                vh.memberContainer.setVisibility(View.GONE);

                // Occupy item data
                vh.rootView.setBackgroundColor( (position % 2 == 0) ? (74 << 24) : 0);
                vh.txtAvgSteps.setText( item.teamAvg + " skridt pr. medlem" );
                // The percentage is the team average over valueEnd, truncated to an int. An
                // average of 7500 against 10000 gives "75%". A valueEnd of 0 yields Infinity or
                // NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                vh.txtCloseToGoal.setText( (int) (100.0 * item.teamAvg / mCompetition.valueEnd.doubleValue()) + "%" );
                vh.txtName.setText( item.name );
                // Appending "" makes the count a String, so the CharSequence setText is used
                // rather than the resource id overload.
                vh.txtMembers.setText( item.teamMembers + "" );

                // Join or leave button
                vh.btnJoinLeave.setVisibility(View.GONE);
                // Before the start, a user without a team sees join on every team and a team
                // member sees leave only on their own team. Every other row shows no button.
                if( ! mCompetition.started ) {
                    if( mMyTeam == null ) {
                        vh.btnJoinLeave.setVisibility(View.VISIBLE);
                        vh.btnJoinLeave.setBackground(true, true);
                        vh.btnJoinLeave.setText(R.string.competition_view_teams_button_join);
                        vh.btnJoinLeave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // item is captured per bind, so the click acts on the team this
                                // row showed when the listener was set.
                                app.content.competition.joinTeam(context, item.id, joinLeaveCallback(item.id));
                            }
                        });
                    } else if(mMyTeam.id == item.id) {
                        vh.btnJoinLeave.setVisibility(View.VISIBLE);
                        vh.btnJoinLeave.setBackground(false, true);
                        vh.btnJoinLeave.setText(R.string.competition_view_teams_button_leave);
                        vh.btnJoinLeave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.content.competition.leaveTeam(context, item.id, joinLeaveCallback(item.id));
                            }
                        });
                    }
                }
            } else {
                // Member rows hide the team container and reset the name fields before the
                // asynchronous lookups run.
                vh.teamContainer.setVisibility( View.GONE );
                vh.memberContainer.setVisibility( View.VISIBLE );

                // Occupy item data
                vh.rootView.setBackgroundColor( (position % 2 == 0) ? (74 << 24) : 0);
                vh.txtName.setText("");
                vh.txtMemberName.setText("");
                // The tag holds the bound entity, and both callbacks compare against it by
                // reference to detect that the row was recycled.
                vh.memberContainer.setTag(item);
                vh.progress.setVisibility( View.VISIBLE );
                vh.imgIcon.setVisibility( View.GONE );

                // Name, status and last entry
                CompetitionContent.CompetitionTeamWithScores mTeam = app.content.competition.getCompetitionTeamWithScoresFromId( app, item.teamId );
                vh.txtTeamOfMember.setText( mTeam.title );

                // Fetch name and avatar
                app.content.users.getUserInfo(app, item.id, new UsersContent.MFGetUserInfoCallback() {
                    @Override
                    public void onGetUserInfoSuccess(DtoAbstractUserInfo info) {
                        // The avatar is always the bundled drawable.
                        if (vh.memberContainer.getTag() != item) {
                            return;
                        }
                        vh.txtMemberName.setText(info.getDisplayName());

                        vh.progress.setVisibility(View.GONE);
                        vh.imgIcon.setVisibility(View.VISIBLE);
                        vh.imgIcon.setImageResource(R.drawable.avatar_large);
                    }

                    @Override
                    public void onGetUserInfoFailed(Exception e) {
                        if (vh.memberContainer.getTag() == item) {
                            vh.progress.setVisibility(View.GONE);
                        }
                    }
                });

                // Fetch status
                vh.txtStatus.setText("");
                vh.txtLastEntry.setText("");
                // The member's team, looked up above, is passed to the status request.
                app.content.competition.getMemberStatusInTeam(app, mTeam, item.id, new CompetitionContent.CompetitionStatusCallback() {
                    @Override
                    public void onSuccess(CompetitionContent.CompetitionTeamMemberStatus status) {
                        // This is the same reference check against the tag as in the user info
                        // callback.
                        if (vh.memberContainer.getTag() != item) {
                            return;
                        }
                        vh.txtStatus.setText( status.stepsToday + " skridt i dag");
                        vh.txtLastEntry.setText( "14 minuter siden" );
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // Ignored
                    }
                });
            }


            // for ListView
            return vh.rootView;
        }

        /**
         * After a join or leave the rows are queried again and the host is told.
         */
        private CompetitionContent.CompetitionOperationCallback joinLeaveCallback(final long teamId) {
            // On success the items are rebuilt with the current filter and the host is told. The
            // host receives the teamId captured here, not the id passed to operationCompleted.
            return new CompetitionContent.CompetitionOperationCallback() {
                @Override
                public void operationCompleted(long id) {
                    constructItems(mSearchString);
                    if (mFragment != null) {
                        mFragment.mListener.onTeamJoinLeft(teamId);
                    }
                }

                @Override
                public void error(WebserviceCallError error) {
                    // The error goes to the activity when the adapter is linked to the fragment,
                    // and to the application context otherwise.
                    app.informUserOfError(mFragment != null ? mFragment.activity : context, error);
                }
            };
        }

        /**
         * Caches every child view of the shared row layout for both the team container and the
         * member container.
         */
        static class ViewHolder {
            public final RelativeLayout rootView;
            public final FrameLayout layoutAvatar;
            public final TableLayout layoutDetails;
            public final RelativeLayout layoutActions;
            public final TableRow tableRowTeam;
            public final TableRow tableRowStatus;
            public final TableRow tableRowLastEntry;
            public final TableLayout tableDetails;
            public final TableRow tableRowAverage;
            public final TableRow tableRowCloseToGoal;
            public final TableRow tableRowMembers;
            public final ImageView imgIcon;
            public final ProgressBar progress;

            public final MFTextView txtMemberName;
            public final MFTextView txtTeamOfMember;
            public final MFTextView txtStatus;
            public final MFTextView txtLastEntry;

            public final MFTextView txtAvgSteps;
            public final MFTextView txtCloseToGoal;
            public final MFTextView txtMembers;
            public final MFTextView txtName;

            public final MFButton btnJoinLeave;

            public final RelativeLayout teamContainer;
            public final RelativeLayout memberContainer;

            private ViewHolder(RelativeLayout rootView, RelativeLayout memberContainer, FrameLayout layoutAvatar,
                               ProgressBar progress, ImageView imgIcon, MFTextView txtMemberName, TableLayout tableDetails,
                               TableRow tableRowTeam, MFTextView txtTeamOfMember, TableRow tableRowStatus, MFTextView txtStatus, TableRow tableRowLastEntry, MFTextView txtLastEntry,
                               RelativeLayout teamContainer, MFTextView txtName, TableLayout layoutDetails,
                               TableRow tableRowAverage, MFTextView txtAvgSteps, TableRow tableRowCloseToGoal, MFTextView txtCloseToGoal,
                               TableRow tableRowMembers, MFTextView txtMembers, RelativeLayout layoutActions, MFButton btnJoinLeave) {
                this.rootView = rootView;

                this.memberContainer = memberContainer;
                this.layoutAvatar = layoutAvatar;
                this.progress = progress;
                this.imgIcon = imgIcon;

                this.txtMemberName = txtMemberName;

                this.tableDetails = tableDetails;
                this.tableRowTeam = tableRowTeam;
                this.txtTeamOfMember = txtTeamOfMember;
                this.tableRowStatus= tableRowStatus;
                this.txtStatus = txtStatus;
                this.tableRowLastEntry = tableRowLastEntry;
                this.txtLastEntry = txtLastEntry;

                this.teamContainer = teamContainer;
                this.txtName = txtName;
                this.layoutDetails = layoutDetails;
                this.tableRowAverage = tableRowAverage;
                this.txtAvgSteps = txtAvgSteps;
                this.tableRowCloseToGoal = tableRowCloseToGoal;
                this.txtCloseToGoal = txtCloseToGoal;
                this.tableRowMembers = tableRowMembers;
                this.txtMembers = txtMembers;
                this.layoutActions = layoutActions;
                this.btnJoinLeave = btnJoinLeave;
            }

            /**
             * Every id must exist in the row layout with the view type it is cast to.
             */
            public static ViewHolder create(RelativeLayout rootView) {
                RelativeLayout memberContainer = (RelativeLayout) rootView.findViewById( R.id.member_container );
                FrameLayout layoutAvatar= (FrameLayout) rootView.findViewById( R.id.layoutAvatar );
                ProgressBar progress = (ProgressBar) rootView.findViewById( R.id.progress);
                ImageView imgIcon = (ImageView) rootView.findViewById( R.id.imgIcon);
                MFTextView txtMemberName = (MFTextView) rootView.findViewById( R.id.txtMemberName);

                TableLayout tableDetails = (TableLayout) rootView.findViewById( R.id.tableDetails );
                TableRow tableRowTeam = (TableRow) rootView.findViewById( R.id.tableRowTeam );
                MFTextView txtTeamOfMember = (MFTextView) rootView.findViewById( R.id.txtTeamOfMember );
                TableRow tableRowStatus= (TableRow) rootView.findViewById( R.id.tableRowStatus );
                MFTextView txtStatus = (MFTextView) rootView.findViewById( R.id.txtStatus);
                TableRow tableRowLastEntry = (TableRow) rootView.findViewById( R.id.tableRowLastEntry );
                MFTextView txtLastEntry = (MFTextView) rootView.findViewById( R.id.txtLastEntry);

                RelativeLayout teamContainer= (RelativeLayout) rootView.findViewById( R.id.team_container );
                MFTextView txtName = (MFTextView) rootView.findViewById( R.id.txtName);
                TableLayout layoutDetails = (TableLayout) rootView.findViewById( R.id.layoutDetails );
                TableRow tableRowAverage = (TableRow) rootView.findViewById( R.id.tableRowAverage );
                MFTextView txtAvgSteps = (MFTextView) rootView.findViewById( R.id.txtAvgSteps);
                TableRow tableRowCloseToGoal = (TableRow) rootView.findViewById( R.id.tableRowCloseToGoal);
                MFTextView txtCloseToGoal = (MFTextView) rootView.findViewById( R.id.txtCloseToGoal);
                TableRow tableRowMembers = (TableRow) rootView.findViewById( R.id.tableRowMembers);
                MFTextView txtMembers = (MFTextView) rootView.findViewById( R.id.txtMembers);
                RelativeLayout layoutActions = (RelativeLayout) rootView.findViewById( R.id.layoutActions );
                MFButton btnJoinLeave = (MFButton) rootView.findViewById( R.id.btnJoinLeave );

                return new ViewHolder(rootView,
                        memberContainer, layoutAvatar, progress, imgIcon, txtMemberName,
                        tableDetails, tableRowTeam, txtTeamOfMember, tableRowStatus, txtStatus, tableRowLastEntry, txtLastEntry,
                        teamContainer, txtName, layoutDetails, tableRowAverage, txtAvgSteps, tableRowCloseToGoal, txtCloseToGoal,
                        tableRowMembers, txtMembers,
                        layoutActions, btnJoinLeave);
            }
        }

        /**
         * Inflates a row and attaches its holder in the same way getView does when there is no
         * view to reuse.
         */
        public View newView( Context context, Cursor cursor, ViewGroup parent ) {
            final View view = mInflater.inflate(R.layout.listitem_competition_team, parent, false);
            ViewHolder vh = ViewHolder.create( (RelativeLayout) view );
            view.setTag(vh);

            return view;
        }

        /**
         * Reloads the competition and the user's team before the base notify, so that join and
         * leave buttons reflect the latest membership.
         */
        public void notifyDataSetChanged() {
            mCompetition = app.content.competition.getCompetitionFromId(app, mCompetition.id);
            mMyTeam = mCompetition.getMyTeam(app);
            super.notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        /**
         * The position serves as the id. Entity ids are read through getItem instead.
         */
        public long getItemId( int position ) {
            return position;
        }

        public CompeteEntity getItem( int position ) {
            return items.get(position);
        }

        /**
         * One list entry, either a team or a user. For a team, id is the team row id and name,
         * teamAvg and teamMembers are set. For a user, id is the user id and teamId is that user's
         * team.
         */
        public static class CompeteEntity {
            long id;
            long teamId;
            public String name;
            public String picUrl;
            public int teamAvg;
            public int teamMembers;
            public int type;
            static final int TYPE_USER = 1;
            static final int TYPE_TEAM = 2;
        }
    }
}
