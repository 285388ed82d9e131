/*
 * Saves and loads the dashboard's item order as a user object under the key "dashboardOrder". The
 * object holds a JSON array of type ids. storeDashboardOrder writes the ids in list order, and
 * getDashboardOrder maps them back to types. When nothing is stored, getDashboardOrder builds the
 * default order and drops the RYGESTOP type for a logged-in non-smoker.
 */
package com.weltenex.modules.dashboard.facelift;

import com.weltenex.WelteNexApplication;
import com.weltenex.modules.dashboard.old.OldDashboardItem.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all stuff related to the old dashboard and its items
 * 
 */
public class OldDashboardContent {

	private static final String OBJECT_ID_DASHBOARD_ORDER = "dashboardOrder";

	private final WelteNexApplication app;

	public OldDashboardContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Store a new dashboard order
	 * 
	 * @param types
	 */
	public void storeDashboardOrder(Type[] types) {
		final JSONArray idsList = new JSONArray();
		for (int i = 0; i < types.length; i++) {
			// Stores each type's id, so the types [X (id 3), Y (id 1)] are written as
			// {"dashboardOrder":[3,1]}.
			idsList.put(types[i].id);
		}
		app.logDebug("storeDashboardOrder %s", idsList.toString());

		final JSONObject o = new JSONObject();

		try {
			o.put(OBJECT_ID_DASHBOARD_ORDER, idsList);
		}
		catch (JSONException e) {
			// On failure the error is logged and the object is still stored, possibly without the
			// array.
			app.logError(e);
		}

		app.content.putUserObject(OBJECT_ID_DASHBOARD_ORDER, o);
	}

	/**
	 * Get the dashboard order
	 */
	public Type[] getDashboardOrder() {
		// Blocks until the stored object is read; a missing object or array leads to the default
		// order.
		final JSONObject o = app.content.getUserObjectBlocking(OBJECT_ID_DASHBOARD_ORDER);
		JSONArray array = null;
		if (o != null) {
			array = o.optJSONArray(OBJECT_ID_DASHBOARD_ORDER);
		}
		final Type[] orderedTypes;
		if (array != null) {
			orderedTypes = new Type[array.length()];
			for (int i = 0; i < array.length(); i++) {
				// Ids are mapped back in their stored order; optInt gives 0 for an entry that is
				// not a number.
				orderedTypes[i] = Type.fromId(array.optInt(i));
			}
		}
		else {
			final List<Type> types = new ArrayList<Type>();

			boolean isCurrentUserSmoker = false;
			if (app.profileManager.getCurrentLoginProfile() != null) {
				isCurrentUserSmoker = app.profileManager.getCurrentLoginProfile().smoker;
			}
			else {
				// With no logged-in profile the user counts as a smoker, so RYGESTOP is kept.
				isCurrentUserSmoker = true;
			}
			for (Type type : Type.getDefaultOrder(app)) {
				// The filter applies only to the default order; a stored order is used exactly as
				// saved.
				if (type != Type.RYGESTOP || isCurrentUserSmoker) {
					types.add(type);
				}
			}
			orderedTypes = types.toArray(new Type[types.size()]);
		}
		return orderedTypes;
	}
}
