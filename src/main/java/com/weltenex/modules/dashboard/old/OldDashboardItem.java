package com.weltenex.modules.dashboard.old;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the kinds of tile on the tile dashboard. The tiles themselves are
 * com.weltenex.modules.dashboard.facelift.OldDashboardItem and its subclasses.
 */
public final class OldDashboardItem {

	private OldDashboardItem() {
	}

	/**
	 * One kind of tile. The id is what a stored order holds, so ids must never change; 0 is no
	 * tile (a stored entry that is not a number reads as 0). titleRes names the tile in the
	 * dashboard settings.
	 */
	public enum Type {
		KOST(1, R.string.dashboard_kost_title),
		EXERCISE(2, R.string.dashboard_exercise_title),
		WELLBEING(3, R.string.dashboard_wellbeing_title),
		COMPETITON_TASK(4, R.string.dashboard_competition_task_title),
		GOALS(5, R.string.dashboard_goals_title),
		COMPETITON_STANDINGS(6, R.string.dashboard_competition_standings_title),
		COMPETITON_MEDALS(7, R.string.dashboard_competition_medals_title),
		COMPETITON_POINTS(8, R.string.dashboard_competition_points_title),
		STATUS(9, R.string.dashboard_status_title),
		SOCIAL_CHALLENGES(10, R.string.dashboard_social_challenge_title),
		SOCIAL_GROUPS(11, R.string.dashboard_social_groups_title),
		MAILBOX(12, R.string.dashboard_mailbox_title),
		RYGESTOP(13, R.string.dashboard_rygestop_title),
		NEWS(14, R.string.dashboard_news_title);

		public static final List<Type> _ALL_TYPES = Collections.unmodifiableList(Arrays.asList(values()));

		public final int id;
		public final int titleRes;

		Type(int id, int titleRes) {
			this.id = id;
			this.titleRes = titleRes;
		}

		/**
		 * null for an id that is no tile.
		 */
		public static Type fromId(int id) {
			for (Type type : _ALL_TYPES) {
				if (type.id == id) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Every tile in the order a new user sees them. Challenges are left out for a private
		 * partner, as the swipe dashboard's overview hides them for one.
		 */
		public static Type[] getDefaultOrder(WelteNexApplication app) {
			List<Type> order = new ArrayList<Type>(_ALL_TYPES.size());
			for (Type type : _ALL_TYPES) {
				if (type == SOCIAL_CHALLENGES && app.isPrivatePartner()) {
					continue;
				}
				order.add(type);
			}
			return order.toArray(new Type[order.size()]);
		}
	}
}
