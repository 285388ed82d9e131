/*
 * Hosts two tabs, the goal list at index 0 and the new-goal form at index 1, and goes back to the
 * list when the form reports a created goal.
 */
package com.weltenex.modules.maalogstatus;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;

public class GoalsActivity extends MFTabActivity implements GoalNewFragment.Callbacks {
    public String getNameForStatistics() {
        return "Mine vaner";
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addTab(R.string.maal_og_status_goals_tab_goals, GoalListFragment.class, null);
        this.addTab(R.string.maal_og_status_goals_tab_new_goal, GoalNewFragment.class, null);

        this.actionBarSetTitle(R.string.maal_og_status_goals);
    }


    /**
     * Index 0 is the list because it is the first tab added in onCreate.
     */
    public void newGoalCreated() {
        // Select the first tab
        this.selectTab(0, true);
    }
}
