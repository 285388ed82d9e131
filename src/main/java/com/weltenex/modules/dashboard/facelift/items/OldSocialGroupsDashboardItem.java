/*
 * Shows a dashboard tile with the number of social groups the user belongs to and opens the groups
 * area when tapped. `refresh` asks the groups content for a count and a member count, then writes
 * "member of N group(s)" into the bottom text of the view holder. It tells the dashboard it is
 * done only from inside that answer. `click` reacts to view id 1000 and opens either the legacy
 * groups menu or the posts view, depending on the social configuration.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.ui.MFTextView;

public class OldSocialGroupsDashboardItem extends OldDashboardItem {

    public static final String CONFIG_USE_NEW_GROUPS_MODULE = "dashboard.old.items.socialgroups.use_new_groups_module";
    private static final int SWIPE_VIEW_MY_GROUPS = 100;

    private MFTextView txtMyGroups;
    private MFTextView txt;

    private boolean useNewGroupsModule() {
        return ApplicationConfiguration.getBoolean(CONFIG_USE_NEW_GROUPS_MODULE, true);
    }

    public OldSocialGroupsDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
        super(activity, app, adapter);
        setTitle(R.string.dashboard_social_groups_title);
    }

    @Override
    public int getBackgroundImageRes() {
        return R.drawable.dash_grupper;
    }

    @Override
    public int getModuleIconRes() {
        return R.drawable.dash_icon_grupper;
    }

    @Override
    public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {

        // The lookup answers through a callback, so `holder` and `callback` are captured as
        // finals, and `callback.refreshed()` runs only after the text has been written.
        app.content.social.groups.getGroupInfo(activity, new GroupsContent.GetGroupInfoCallback() {

            @Override
            public void groupsInfoRetrieved(int groupCount, int groupMemberCount) {
                // Only the bottom text block is used by this tile; the top block is hidden so that
                // leftover content from a recycled holder does not show.
                holder.bottomTextContainer.setVisibility(View.VISIBLE);
                holder.topTextContainer.setVisibility(View.GONE);

                holder.bottomTopText.setText(R.string.du_er_medlem_af_);
                // Picks the singular string only for exactly one group; 0 and 3 both use the
                // plural form. The member count is not shown.
                if (groupCount == 1) {
                    holder.bottomMainText.setText(activity.getString(R.string._s_gruppe, groupCount));
                } else {
                    holder.bottomMainText.setText(activity.getString(R.string._s_grupper, groupCount));
                }

                callback.refreshed();

            }

        });

    }

    //////////////////////////////////////////////////////////////////
    //
    // Dashboard module setup and presentation.
    //
    //////////////////////////////////////////////////////////////////

    @Override
    public void populate(RelativeLayout layout, LayoutInflater inflater) {
        txt = new MFTextView(activity);
        layout.addView(txt);
    }

    @Override
    public void click(int viewId) {
        if (viewId == 1000) {
            // When `SocialContent.useLegacyGroupsAndDebate()` is true this opens `SOCIAL_GROUPS`;
            // otherwise it opens `SOCIAL_VIEW_POSTS`.
            activity.startActivityInNewTask(SocialContent.useLegacyGroupsAndDebate() ? MFMenuItems.SOCIAL_GROUPS : MFMenuItems.SOCIAL_VIEW_POSTS);
        }
    }

    /**
     * The returned enum belongs to the `old` dashboard package, which `OldDashboardContent` uses
     * to store and restore the tile order. This is what places this tile in that order.
     */
    @Override
    public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
        return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.SOCIAL_GROUPS;
    }


}
