/*
 * Shows the user's average wellbeing score on a dashboard tile and opens the wellbeing screen on
 * click. `refresh` takes the wellbeing items from the current login profile and fetches the latest
 * values asynchronously. It averages the values whose ids match those items and writes the result,
 * or "-", into the bottom text. Every path ends in `callback.refreshed()`, including the one with
 * no profile.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.ui.MFTextView;

import java.util.Map;

public class OldWellbeingDashboardItem extends OldDashboardItem {

    private MFTextView txt;
    /**
     * Formats the average with the pattern "#.#"; the same formatter instance is reused on every
     * refresh.
     */
    private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");

    public OldWellbeingDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
        super(activity, app, adapter);
        setTitle(R.string.dashboard_wellbeing_title);
        setBackgroundRes(R.drawable.dash_velvaere);
    }

    @Override
    public int getModuleIconRes() {
        return R.drawable.dash_icon_velvaere;
    }

    @Override
    public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {

        final LoginProfile profile = app.profileManager.getCurrentLoginProfile();

        // With no logged-in profile, the tile's text is left as it is and the refresh is still
        // reported as finished.
        if (profile == null) {
            // No profile...
            callback.refreshed();
        } else {

            holder.topTextContainer.setVisibility(View.GONE);

            // The item list is read before the asynchronous call and captured, so the average uses
            // the items as they were when the refresh started.
            final LoginProfile.WellbeingDetails[] details = profile.getWellbeingDetails();

            app.content.din_dag.wellbeing.getLatestWellbeingValues(activity, new WellbeingContent.GetLatestWellbeingValuesCallback() {

                @Override
                public void latestWellbeingValuesRetrieved(Map<Integer, Integer> values) {
                    holder.topTextContainer.setVisibility(View.GONE);
                    holder.bottomTextContainer.setVisibility(View.VISIBLE);
                    holder.bottomTopText.setText(R.string.mit_velv_re_);

                    // Either side being missing yields "-" rather than an average.
                    if ((details == null) || (values == null)) {

                        holder.bottomMainText.setText("-");
                        callback.refreshed();

                    } else {

                        try {

                            // Only items whose `valueId` has an entry in `values` count. For
                            // example, ids 7, 9 and 12 with values {7: 3, 9: 4} give a sum of 7
                            // over 2 entries, so the average is 3.5.
                            double avgWellbeing = 0.0;
                            int valuesNum = 0;
                            for (int i = 0; i < details.length; i++) {
                                if (values.containsKey(details[i].valueId)) {
                                    avgWellbeing += values.get(details[i].valueId);
                                    valuesNum++;
                                }
                            }

                            // With no matching entries this is a double division 0.0/0, which
                            // gives NaN instead of throwing. The next line then replaces the text
                            // with "-".
                            String wellbeing = oneDecimal.format(avgWellbeing / valuesNum);
                            if (valuesNum == 0) wellbeing = "-";
                            holder.bottomMainText.setText(wellbeing);

                        } catch (Exception ex) {
                            // Invalid input, just continue.
                        }

                        // Runs whether or not the block above threw. On an exception the old text
                        // remains, but the dashboard is still told the refresh finished.
                        callback.refreshed();

                    }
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
            activity.startActivityInNewTask(MFMenuItems.DINDAG_VELVAERE);
        }
    }

    @Override
    public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
        return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.WELLBEING;
    }

}
