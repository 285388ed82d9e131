/*
 * Shows a searchable list of social groups, switching between the user's groups and all visible
 * groups, and lets the user join or leave a group, show or hide its posts, open it alone, or view
 * its members. The fragment builds a QueryBuilder filter provider for the nested CursorAdapter,
 * and every search or mode change reruns it with the current search text. The adapter edits the
 * fragment's mVisibleGroupIds and mShowSingleGroupId directly, saves visibility through
 * GroupsContent, and reports changes to the host activity through Callbacks, always passing a copy
 * of the id set. Setup order matters: onAttach takes the listener, onCreateView finds the views,
 * and onActivityCreated wires the adapter and runs the first query.
 */
package com.weltenex.modules.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.content.social.GroupsContent.DebatGroup;
import com.weltenex.content.social.GroupsContent.GroupOperationCallback;
import com.weltenex.database.views.ViewSocialGroups;
import com.weltenex.database.views.ViewSocialMyGroups;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.ListSearchField;
import com.weltenex.ui.ListSearchField.ListSearchFieldListener;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;

import java.util.HashSet;
import java.util.Set;

public class ViewPostsSettingsFragment extends MFFragment implements OnClickListener, ListSearchFieldListener {

    private MFTextView txtTitle;
    private MFTextView actionAllOrMyGroups;
    private ImageView actionNewGroup;
    private ListView list;

    private GroupAdapter mAdapter;
    /**
     * Set only in onAttach, and used by the adapter's click handlers to report filter and
     * single-group changes.
     */
    Callbacks mListener;

    /**
     * Kept so that switching between my and all groups reapplies the search text already typed.
     */
    private CharSequence mCurrentSearchQuery = "";

    /**
     * The starting value is overridden at once, because initializeViews calls
     * setShowOnlyMyGroups(false), so the list first opens on all groups.
     */
    private boolean mOnlyShowingMyGroups = true;
    /**
     * The group id of the group being displayed in single-group mode, or null
     * if no single group mode.
     */
    private Long mShowSingleGroupId = null;

    /**
     * The group ids of all the currently visible groups.
     */
    Set<Long> mVisibleGroupIds = new HashSet<Long>();

    /**
     * Implemented by the host activity, which receives a fresh copy of the visible group ids on
     * each change, and receives null from singleGroupSelected when the open group is closed.
     */
    public interface Callbacks {

        void groupFilterChanged(Set<Long> groupIds);

        void singleGroupSelected(Long groupId);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callbacks.
        mListener = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_posts_settings, container, false);
        // Must run before initializeViews, which dereferences the fields set here.
        findViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initializeViews();
    }

    private void initializeViews() {
        actionAllOrMyGroups.setOnClickListener(this);
        actionNewGroup.setOnClickListener(this);

        // The adapter starts with no cursor, and its constructor already loads the saved visible
        // ids into mVisibleGroupIds; rows are filled only after resetAdapterFilterQueryProvider
        // runs a query.
        mAdapter = new GroupAdapter(activity, this);
        list.setAdapter(mAdapter);

        ListSearchField.attachToList(list, this, true);

        // Swaps in the set returned by GroupsContent. Rows always read the set through the
        // fragment, so they see the new one.
        mVisibleGroupIds = app.content.social.groups.getFilteredGroupIds();
        // Update the UI, this will also re-query the adapter.
        setShowOnlyMyGroups(false);
    }

    @Override
    public void onClick(View view) {
        if (view == actionAllOrMyGroups) {
            // Flips the mode; for example, true becomes false, the title names all groups and the
            // button offers my groups.
            setShowOnlyMyGroups(!mOnlyShowingMyGroups);
        } else if (view == actionNewGroup) {
            activity.startActivity(new Intent(activity, ViewPostsAddGroupActivity.class));
        }
    }

    @Override
    public void searchFieldTextChanged(CharSequence query) {
        mCurrentSearchQuery = query;
        // Runs through the FilterQueryProvider set in resetAdapterFilterQueryProvider, so the text
        // is matched against the title column.
        mAdapter.getFilter().filter(query);
    }

    private void setShowOnlyMyGroups(boolean showOnlyMyGroups) {
        // The title names the current mode, while the action button names the other mode it
        // switches to.
        txtTitle.setText(showOnlyMyGroups ? R.string.view_posts_settings_title_my_groups
                : R.string.view_posts_settings_title_all_groups);
        actionAllOrMyGroups.setText(getString(showOnlyMyGroups ? R.string.view_posts_settings_action_all_groups
                : R.string.view_posts_settings_action_my_groups).toUpperCase());
        mOnlyShowingMyGroups = showOnlyMyGroups;

        resetAdapterFilterQueryProvider();
    }

    public Long getShowSingleGroupId() {
        return mShowSingleGroupId;
    }

    public Set<Long> getGroupIds() {
        // Returns a copy so callers cannot change the fragment's own set.
        return new HashSet<Long>(mVisibleGroupIds);
    }

    public void closeSingleGroup() {
        // Only rebinds rows when a group was open; unlike openCloseSingleGroup it does not call
        // singleGroupSelected.
        if (mShowSingleGroupId != null) {
            mShowSingleGroupId = null;
            mAdapter.notifyDataSetChanged();
        }
    }

    private void resetAdapterFilterQueryProvider() {
        QueryBuilder qb;
        // The static flag on ViewPostsActivity picks one of four queries. General mode excludes
        // type_id 1, and each my-groups query is also limited to the current user id.
        if (!ViewPostsActivity.specialGroups) {
            // general groups
            if (mOnlyShowingMyGroups) {
                qb = new QueryBuilder(ViewSocialMyGroups._CONTENT_URI).whereColumnNotEquals(
                        "type_id", 1)
                        .whereUserId(app.getUserId_2());
            } else {
                // All groups the user can see
                qb = new QueryBuilder(ViewSocialGroups._CONTENT_URI).whereColumnNotEquals(
                        "type_id", 1);
            }
        } else {
            // special groups
            if (mOnlyShowingMyGroups) {
                // special groups the user is a member of
                qb = new QueryBuilder(ViewSocialMyGroups._CONTENT_URI).whereUserId(app.getUserId_2());
            } else {
                // all special groups
                qb = new QueryBuilder(ViewSocialGroups._CONTENT_URI);
            }
        }

        // All four queries share the selected fields, the team group limit and title as the search
        // column.
        qb.select(ViewSocialGroups._ALL_FIELDS).whereTeamGroupId(app.getTeamGroupId()).setSearchColumns(
                "title");

        // order by statement
        qb.orderBy(String.format("%s DESC, %s COLLATE LOCALIZED ASC",
                "type_id", "title"));

        // Filtering right away with the stored text reloads the list now; without it, the old
        // cursor would stay until the next keystroke.
        mAdapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
        mAdapter.getFilter().filter(mCurrentSearchQuery);
    }

    private void findViews(View rootView) {
        txtTitle = (MFTextView) rootView.findViewById(R.id.txtTitle);
        actionAllOrMyGroups = (MFTextView) rootView.findViewById(R.id.actionAllOrMyGroups);
        actionNewGroup = (ImageView) rootView.findViewById(R.id.actionNewGroup);
        list = (ListView) rootView.findViewById(R.id.list);
    }

    // === GroupAdapter === //

    public static class GroupAdapter extends CursorAdapter {
        final GroupsContent mContent;
        final ViewPostsSettingsFragment mFragment;
        /**
         * Read once when the adapter is built, then used on every bind to decide membership.
         */
        private final long mUserId;
        private LayoutInflater inflater;
        /**
         * Cached in swapCursor so bindView does not look up the column for each row.
         */
        private int mColumnIndexMemberCount;

        public GroupAdapter(Context context, ViewPostsSettingsFragment fragment) {
            // Starts with no cursor and with auto-requery turned on.
            super(context, null, true);
            mFragment = fragment;
            mContent = mFragment.app.content.social.groups;
            mUserId = mFragment.app.getUserId_2();
            inflater = LayoutInflater.from(context);

            // Needs the fragment's app field to be set already, and fills the fragment's existing
            // set in place.
            refreshVisibleGroupIds();
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            if (newCursor != null) {
                // Recomputed for each new cursor, since column positions may differ between
                // queries; a null cursor keeps the old index.
                mColumnIndexMemberCount = newCursor.getColumnIndex("member_count");
            }

            return super.swapCursor(newCursor);
        }

        @Override
        public void bindView(final View view, final Context context, Cursor cursor) {
            // The holder is attached in newView, so recycled rows skip the view lookups.
            final ViewHolder vh = (ViewHolder) view.getTag();

            // Final so the click listeners below can use it; every bind replaces those listeners
            // because row views are reused.
            final DebatGroup group = DebatGroup.fromCursor(cursor);

            vh.txtTitle.setText(group.title);

            final boolean isMember = group.isUserMember(context, mUserId);

            // Only type 0 groups can be joined or left, or show a member count.
            final boolean isRegularGroup = group.typeId == 0;
            if (isRegularGroup) {
                // regular group
                vh.btnJoinLeave.setText(isMember ? R.string.view_posts_settings_action_leave
                        : R.string.view_posts_settings_action_join);
                vh.btnJoinLeave.setBackground(!isMember, true);
                vh.btnJoinLeave.setVisibility(View.VISIBLE);
                vh.btnJoinLeave.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After a join or leave, the ids are reloaded from GroupsContent rather
                        // than edited locally, then the host is told and the rows are rebound.
                        GroupOperationCallback goc = new GroupOperationCallback() {
                            @Override
                            public void operationCompleted(long groupId) {
                                // Reload the filtered groups after joining or leaving.
                                mFragment.mVisibleGroupIds = mContent.getFilteredGroupIds();
                                mFragment.mListener.groupFilterChanged(new HashSet<Long>(mFragment.mVisibleGroupIds));
                                notifyDataSetChanged();
                            }

                            @Override
                            public void error(WebserviceCallError error) {
                                mFragment.app.informUserOfError(context, error);
                            }
                        };

                        // Uses membership as it was at bind time to choose the action.
                        if (isMember) {
                            mContent.leaveGroup(context, group.id, goc);
                        } else {
                            mContent.joinGroup(context, group.id, goc);
                        }
                    }
                });
            } else {
                // in the case of a non-GROUP type group, show blank space
                // instead of the button
                vh.btnJoinLeave.setVisibility(View.INVISIBLE);
                // Clears the listener because a reused row may still hold one from a regular
                // group.
                vh.btnJoinLeave.setOnClickListener(null);
            }

            // If user is not a member of a regular group, hide the show/hide
            // button, but maintain spacing.

            if (isMember || !isRegularGroup) {
                // The user is a member or the group is a not a regular group
                vh.btnShowHide.setVisibility(View.VISIBLE);
                // Sets the label before adding the listener, so the row matches the current set
                // even if never clicked.
                updateShowHideButton(vh.btnShowHide, group);
                vh.btnShowHide.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the opposite of the current state; for a visible group this is
                        // false, which removes and saves it. groupFilterChanged is then called a
                        // second time below, after the reload.
                        groupVisibilityChanged(group, !mFragment.mVisibleGroupIds.contains(group.id));
                        // regardless of result, re-set the show/hide group
                        // button
                        updateShowHideButton(vh.btnShowHide, group);

                        mFragment.mVisibleGroupIds = mContent.getFilteredGroupIds();
                        mFragment.mListener.groupFilterChanged(new HashSet<Long>(mFragment.mVisibleGroupIds));
                        notifyDataSetChanged();
                    }
                });
            } else {
                // The user is not a member of a regular group, so hide the show/hide button
                vh.btnShowHide.setVisibility(View.INVISIBLE);
            }

            // open/close button
            vh.btnOpen.setVisibility(View.VISIBLE);
            // Shows close only on the row whose id equals mShowSingleGroupId.
            updateOpenCloseButton(vh.btnOpen, group.id);
            vh.btnOpen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebinding afterwards resets the button on the row that was open before back
                    // to open.
                    openCloseSingleGroup(group.id);
                    notifyDataSetChanged();
                }
            });

            // GONE removes the member icon and count from the layout for other group types, while
            // the buttons above use INVISIBLE to keep their spacing.
            vh.imgUser.setVisibility(isRegularGroup ? View.VISIBLE : View.GONE);
            vh.txtMemberCount.setVisibility(isRegularGroup ? View.VISIBLE : View.GONE);
            if (isRegularGroup) {
                // Relies on the index cached in swapCursor.
                vh.txtMemberCount.setText(Integer.toString(cursor.getInt(mColumnIndexMemberCount)));

                OnClickListener ocl = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, GroupMembersActivity.class);
                        // The members screen receives the group id as a long extra named groupId.
                        i.putExtra("groupId", group.id);
                        mFragment.startActivity(i);
                    }
                };

                // Both views share one listener, so tapping either opens the members screen.
                vh.imgUser.setOnClickListener(ocl);
                vh.txtMemberCount.setOnClickListener(ocl);
            }
        }

        final void updateShowHideButton(MFButton btn, DebatGroup group) {
            // Shown groups get the hide label and hidden groups the show label, and the background
            // flag flips to match.
            final boolean isShowing = mFragment.mVisibleGroupIds.contains(group.id);
            btn.setBackground(!isShowing, true);
            btn.setText(isShowing ? R.string.view_posts_settings_action_hide : R.string.view_posts_settings_action_show);
        }

        private void updateOpenCloseButton(MFButton btn, long groupId) {
            // The null check comes first because comparing a null Long with a long would unbox it
            // and throw NullPointerException.
            boolean isOpened = mFragment.mShowSingleGroupId != null && mFragment.mShowSingleGroupId == groupId;
            btn.setText(isOpened ? R.string.view_posts_settings_action_close
                    : R.string.view_posts_settings_action_open);
            btn.setBackground(!isOpened, true);
        }

        /**
         * Sets the visibility of a group and persists it.
         * 
         * @param group Group to set the visibility for.
         * @param visible True for setting the group to visible, false for
         *            setting the group to not visible.
         */
        final void groupVisibilityChanged(DebatGroup group, boolean visible) {
            // Set semantics make adding a present id or removing an absent one a no-op.
            if (visible)
                mFragment.mVisibleGroupIds.add(group.id);
            else
                mFragment.mVisibleGroupIds.remove(group.id);

            // The host gets a copy before the set is saved.
            mFragment.mListener.groupFilterChanged(new HashSet<Long>(mFragment.mVisibleGroupIds));

            saveVisibleGroups();
        }

        final void openCloseSingleGroup(Long groupId) {
            // Toggles: with group 5 open, tapping 5 closes it and sets null, while tapping 7 opens
            // 7 instead.
            if (groupId != null && groupId.equals(mFragment.mShowSingleGroupId))
                // close single group
                groupId = null;

            mFragment.mShowSingleGroupId = groupId;

            mFragment.mListener.singleGroupSelected(groupId);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.listitem_view_posts_settings_group, parent, false);
            // Views are looked up once here and reused in every later bind.
            view.setTag(ViewHolder.create((RelativeLayout) view));
            return view;
        }

        public void refreshVisibleGroupIds() {
            // Clearing and refilling keeps the same set object, unlike the other reloads, which
            // replace the fragment's reference.
            mFragment.mVisibleGroupIds.clear();
            mFragment.mVisibleGroupIds.addAll(mContent.getFilteredGroupIds());

            notifyDataSetChanged();
        }

        private void saveVisibleGroups() {
            // Saves the whole current set, not just the group that changed.
            mContent.setFilteredGroupIds(mFragment.mVisibleGroupIds);
        }

        static class ViewHolder {
            public final MFTextView txtTitle;
            public final ImageView imgUser;
            public final MFTextView txtMemberCount;
            public final MFButton btnShowHide;
            public final MFButton btnJoinLeave;
            public final MFButton btnOpen;

            private ViewHolder(MFTextView txtTitle, ImageView imgUser, MFTextView txtMemberCount, MFButton btnShowHide,
                    MFButton btnJoinLeave, MFButton btnOpen) {
                this.txtTitle = txtTitle;
                this.imgUser = imgUser;
                this.txtMemberCount = txtMemberCount;
                this.btnShowHide = btnShowHide;
                this.btnJoinLeave = btnJoinLeave;
                this.btnOpen = btnOpen;
            }

            /**
             * The casts assume the row layout uses these view types for the ids.
             */
            public static ViewHolder create(RelativeLayout rootView) {
                MFTextView txtTitle = (MFTextView) rootView.findViewById(R.id.txtTitle);
                ImageView imgUser = (ImageView) rootView.findViewById(R.id.imgUser);
                MFTextView txtMemberCount = (MFTextView) rootView.findViewById(R.id.txtMemberCount);
                MFButton btnShowHide = (MFButton) rootView.findViewById(R.id.btnShowHide);
                MFButton btnJoinLeave = (MFButton) rootView.findViewById(R.id.btnJoinLeave);
                MFButton btnOpen = (MFButton) rootView.findViewById(R.id.btnOpen);

                return new ViewHolder(txtTitle, imgUser, txtMemberCount, btnShowHide, btnJoinLeave, btnOpen);
            }
        }
    }

}
