package com.weltenex.dashPageLoaders;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.activities.base.MFActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fills the swipe dashboard for one module page: the title, the subtitle and the bottom area
 * with its cards. The dashboard calls stopPage before it loads another page, and the click
 * actions when the title, the subtitle or the page image is tapped.
 */
public abstract class DashboardLoader {

	/**
	 * @param moduleId the module shown, one of ModuleIds
	 * @param fragmentCache fragments kept per module, shared by all loaders
	 * @param bottomContentContainer the area below the title that the page fills
	 */
	public abstract void loadPage(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentCache, ViewGroup bottomContentContainer, TextView title, TextView subtitle) throws Exception;

	/**
	 * Stops what the page runs on its own, such as timers.
	 */
	public abstract void stopPage();

	public abstract void runTitleClickAction();

	public abstract void runSubtitleClickAction();

	public abstract void runImageClickAction();
}
