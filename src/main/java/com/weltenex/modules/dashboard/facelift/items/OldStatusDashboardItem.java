/*
 * Shows the status tile and opens the user's status screen when view id 1000 is clicked. `refresh`
 * takes one of two paths. When `useDescription()` holds, it fills the text view from a description
 * resource and finishes at once. Otherwise it waits for the latest registered timestamp, hides
 * both text blocks, and then reports that it is done. The text view used by the description path
 * is created in `populate`, so `populate` has to run before that path.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.modules.maalogstatus.MaalOgStatusContent;
import com.weltenex.ui.MFTextView;

public class OldStatusDashboardItem extends OldDashboardItem {

    /**
     * Set only in `populate`; the description branch of `refresh` writes into it, so it is null if
     * `refresh` runs first.
     */
    private MFTextView txt;

    public OldStatusDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
        super(activity, app, adapter);
        setTitle(R.string.dashboard_status_title);
        setBackgroundRes(R.drawable.dash_status);
    }

    @Override
    public int getModuleIconRes() {
        return R.drawable.dash_icon_status;
    }

    @Override
    public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {

        if (useDescription()) {

            // Fills `txt` from the description string resource, with "|" passed as the marker
            // argument. The holder's text blocks are left untouched on this path.
            setSpannableColorString(txt, "|", R.string.dashboard_status_description);
            callback.refreshed();

        } else {

            // The tile shows no text on this path. The timestamp is received, both containers are
            // hidden once the answer comes, and only then is `refreshed()` signalled.
            app.content.maal_og_status.getLatestRegisteredValueTimestamp(activity, new MaalOgStatusContent.GetLatestRegisteredValueTimestampCallback() {
                @Override
                public void latestRegisteredValueTimestamp(long timestamp) {
                    holder.topTextContainer.setVisibility(View.GONE);
                    holder.bottomTextContainer.setVisibility(View.GONE);

                    callback.refreshed();
                }
            });

        }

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
            activity.startActivityInNewTask(MFMenuItems.STATUS_MY_STATUS);
        }
    }

    @Override
    public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
        return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.STATUS;
    }

}
