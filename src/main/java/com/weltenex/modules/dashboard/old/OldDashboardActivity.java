package com.weltenex.modules.dashboard.old;

import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;

/**
 * The tile dashboard, the main screen when the app sets no dashboard of its own
 * (WelteNexApplication.getDashboardActivityClass). The screen is the facelifted tile dashboard.
 */
public class OldDashboardActivity extends FaceliftDashboardActivity {
}
