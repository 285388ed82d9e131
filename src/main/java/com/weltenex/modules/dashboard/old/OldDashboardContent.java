/*
 * Saves and restores the user's tile order for two dashboards as JSON user objects. The swipe
 * dashboard stores integer module ids and the list dashboard stores `Type` ids. Each order is
 * wrapped in an object whose key equals its storage id. When nothing is stored, reads fall back to
 * a default order. Non-smokers, where the profile explicitly says `smoker` is false, lose the
 * smoking module. A flag can also drop the mailbox tile from the list dashboard.
 */
package com.weltenex.modules.dashboard.old;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.dashboard_swipe.DashboardPagerAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldDashboardContent {

	/**
	 * This string is both the storage id and the field name inside the stored object, so changing
	 * it makes previously saved orders unreadable.
	 */
	private static final String OBJECT_ID_SWIPABLE_DASHBOARD_ORDER = "swiable_dashboardOrder";

	private static final String OBJECT_ID_DASHBOARD_ORDER = "dashboardOrder";

	private final WelteNexApplication app;

	public OldDashboardContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * A `JSONException` is only logged, and the object is still stored, possibly without the order
	 * field.
	 */
	public void storeSwipableDashboardOrder(int[] moduleIds) {

		JSONArray orderArray = new JSONArray();
		for (int i = 0; i < moduleIds.length; i++) {
			orderArray.put(moduleIds[i]);
		}
		app.logDebug("storeSwiableDashboardOrder %s", orderArray.toString());
		JSONObject orderObject = new JSONObject();
		try {
			orderObject.put(OBJECT_ID_SWIPABLE_DASHBOARD_ORDER, orderArray);
		} catch (JSONException e) {
			app.logError(e);
		}
		app.content.putUserObject(OBJECT_ID_SWIPABLE_DASHBOARD_ORDER, orderObject);

	}

	public int[] getSwipableDashboardOrder() {

		// The read blocks until the user object is returned; a missing object or field falls
		// through to the default order.
		JSONObject orderObject = app.content.getUserObjectBlocking(OBJECT_ID_SWIPABLE_DASHBOARD_ORDER);
		JSONArray orderArray = null;
		if (orderObject != null)
			orderArray = orderObject.optJSONArray(OBJECT_ID_SWIPABLE_DASHBOARD_ORDER);

		if (orderArray != null) {

			int[] result = new int[orderArray.length()];

			for (int i = 0; i < orderArray.length(); i++) {
				// `optInt` turns a non-numeric entry into 0, which the filter below drops unless 0
				// is a known module id.
				result[i] = orderArray.optInt(i);
			}
			result = swipableOrderRemoveNullAndAddUnknown(result);
			return result;

		} else {

			// The shared default array itself is returned for smokers, not a copy, so callers that
			// change it change the default.
			int[] result = DashboardPagerAdapter.originalModuleIds;
			// A missing profile, or one that has not told whether the user smokes, counts as a
			// smoker, so module 1 is kept in the default order.
			boolean smoker = (app.profileManager.getCurrentLoginProfile() == null)
					|| !Boolean.FALSE.equals(app.profileManager.getCurrentLoginProfile().smoker);
			// For example, a default of {1, 4, 2} becomes {4, 2} for a non-smoker.
			if (smoker == false) {
				ArrayList<Integer> withoutSmoking = new ArrayList<Integer>();
				for (int moduleId : result) {
					if (moduleId != 1) {
						withoutSmoking.add(moduleId);
					}
				}
				result = convertIntegers(withoutSmoking);
			}
			return result;
		}
	}

	/**
	 * Keeps only ids that appear in `DashboardPagerAdapter.originalModuleIds`, in stored order;
	 * duplicates stay and no ids are added.
	 */
	private int[] swipableOrderRemoveNullAndAddUnknown(int[] result) {

		ArrayList<Integer> newResult = new ArrayList<Integer>();
		for (int r : result) {
			newResult.add(r);
		}

		// Remove modules that are no longer known
		for (int i = newResult.size() - 1; i >= 0; i--) {
			if (isInArray(newResult.get(i), DashboardPagerAdapter.originalModuleIds) == false) {
				newResult.remove(i);
			}
		}

		return convertIntegers(newResult);
	}

	private boolean isInArray(Integer value, int[] moduleIds) {
		boolean result = false;
		for (int moduleId : moduleIds) {
			if (moduleId == value) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A null element in the list throws a `NullPointerException` on unboxing.
	 */
	public static int[] convertIntegers(List<Integer> integers) {
		int[] ret = new int[integers.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = integers.get(i).intValue();
		}
		return ret;
	}

	public void storeDashboardOrder(Type[] items) {

		JSONArray orderArray = new JSONArray();
		for (int i = 0; i < items.length; i++) {
			orderArray.put(items[i].id);
		}
		app.logDebug("storeDashboardOrder %s", orderArray.toString());
		JSONObject orderObject = new JSONObject();
		try {
			orderObject.put(OBJECT_ID_DASHBOARD_ORDER, orderArray);
		} catch (JSONException e) {
			app.logError(e);
		}
		app.content.putUserObject(OBJECT_ID_DASHBOARD_ORDER, orderObject);

	}

	public Type[] getDashboardOrder() {

		JSONObject orderObject = app.content.getUserObjectBlocking(OBJECT_ID_DASHBOARD_ORDER);
		JSONArray orderArray = null;
		if (orderObject != null)
			orderArray = orderObject.optJSONArray(OBJECT_ID_DASHBOARD_ORDER);

		if (orderArray != null) {

			Type[] result = new Type[orderArray.length()];

			for (int i = 0; i < orderArray.length(); i++) {
				// When the exclude-mailbox flag is set, mailbox entries leave a null slot;
				// `removeNull` then compacts the array. For example, [A, MAILBOX, B] becomes [A,
				// B].
				if ((!(ApplicationConfiguration.getBoolean("app.exlude_mailbox_in_dash", false)))
						|| Type.fromId(orderArray.optInt(i)) != Type.MAILBOX) {
					result[i] = Type.fromId(orderArray.optInt(i));
				}
			}

			return removeNull(result);

		} else {

			List<Type> typeList = new ArrayList<Type>();
			// Uses the same smoker rule as the swipe order: only an explicit false removes
			// `RYGESTOP` from the default.
			boolean rygestop = (app.profileManager.getCurrentLoginProfile() == null)
					|| !Boolean.FALSE.equals(app.profileManager.getCurrentLoginProfile().smoker);
			for (Type type : Type.getDefaultOrder(app)) {
				if (!((type == Type.RYGESTOP) && (rygestop == false))) {
					if (!((type == Type.MAILBOX) && (ApplicationConfiguration
							.getBoolean("app.exlude_mailbox_in_dash", false)))) {
						typeList.add(type);
					}
				}
			}
			return typeList.toArray(new Type[typeList.size()]);

		}

	}

	/**
	 * Keeps the order of the non-null entries; an empty or all-null input gives an empty array.
	 */
	public Type[] removeNull(Type[] types) {
		ArrayList<Type> removed = new ArrayList<Type>();
		for (Type type : types) {
			if (type != null)
				removed.add(type);
		}
		return removed.toArray(new Type[0]);

	}

}
