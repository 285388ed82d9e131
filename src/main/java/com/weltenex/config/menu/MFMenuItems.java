/*
 * Declares each menu target once as a constant, with a distinct fixed id, a title, an icon and the
 * activity class it opens. ApplicationConfiguration's two menu builders pick from these constants,
 * and _ALL_MENU_ITEMS lists all thirty for lookup by id. Several constants open the same activity
 * class and are kept apart by id, title and object identity, so the sliding menu can mark the one
 * the user chose. Ids are grouped in tens: 1 for SUMMARY, 10s for DINDAG and RYGESTOP, 20s for
 * status, 30s for RECIPES, EXERCISE_GUIDE and VIDEN_OM, 40s for tests, 50s for competition, 60s
 * for social and MAILBOX, and 90 for SETTINGS.
 */
package com.weltenex.config.menu;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.modules.competition.CompetitionViewTeamsActivity;
import com.weltenex.modules.competition.legacy.MedalsActivity;
import com.weltenex.modules.competition.legacy.PointsActivity;
import com.weltenex.modules.competition.legacy.RulesActivity;
import com.weltenex.modules.competition.legacy.StandingsActivity;
import com.weltenex.modules.competition.legacy.TaskActivity;
import com.weltenex.modules.dindag.WellbeingActivity;
import com.weltenex.modules.dindag.kost.KostActivity;
import com.weltenex.modules.dindag.motion.MotionActivity;
import com.weltenex.modules.exercise.ExerciseGuideCategoryListActivity;
import com.weltenex.modules.mailbox.MailboxActivity;
import com.weltenex.modules.maalogstatus.GoalsActivity;
import com.weltenex.modules.maalogstatus.MinStatusActivity;
import com.weltenex.modules.maalogstatus.VaegtOgCmActivity;
import com.weltenex.modules.recipes.RecipeListActivity;
import com.weltenex.modules.rygestop.PaaVejActivity;
import com.weltenex.modules.settings.SettingsActivity;
import com.weltenex.modules.social.ChallengesActivity;
import com.weltenex.modules.social.GroupsActivity;
import com.weltenex.modules.social.NewsActivity;
import com.weltenex.modules.social.ViewPostsActivity;
import com.weltenex.modules.tests.BodyageTestActivity;
import com.weltenex.modules.tests.SundhedstestActivity;
import com.weltenex.modules.videnom.VidenOmActivity;

/**
 * Every screen the menu, the dashboards and the notifications can open. The ids are fixed, as
 * notifications store them.
 */
public class MFMenuItems {

	/**
	 * The configured dashboard (app.custom_dashboard), so the application class must have filled
	 * ApplicationConfiguration before this class loads.
	 */
	public static final MFMenuItem SUMMARY = new MFMenuItem(1, R.string.menu_summary, R.drawable.menu_icon_summary,
			WelteNexApplication.getDashboardActivityClass());

	/**
	 * DINDAG_KOST, DINDAG_MOTION and DINDAG_VELVAERE (10 to 12) appear in both menus, right after
	 * SUMMARY.
	 */
	public static final MFMenuItem DINDAG_KOST = new MFMenuItem(10, R.string.menu_dindag_kost, R.drawable.menu_icon_kost,
			KostActivity.class);
	public static final MFMenuItem DINDAG_MOTION = new MFMenuItem(11, R.string.menu_dindag_motion, R.drawable.menu_icon_motion,
			MotionActivity.class);
	public static final MFMenuItem DINDAG_VELVAERE = new MFMenuItem(12, R.string.menu_dindag_velvaere, R.drawable.menu_icon_velvaere,
			WellbeingActivity.class);
	/**
	 * DINDAG_RYGESTOP (13) and RYGESTOP (14) both open PaaVejActivity with the same icon. The
	 * old-style menu lists 13 and the new-style menu lists 14, so the title and id shown depend on
	 * which menu was set up.
	 */
	public static final MFMenuItem DINDAG_RYGESTOP = new MFMenuItem(13, R.string.menu_dindag_rygestop, R.drawable.menu_icon_rygestop,
			PaaVejActivity.class);
	public static final MFMenuItem RYGESTOP = new MFMenuItem(14, R.string.menu_rygestop_module, R.drawable.menu_icon_rygestop,
			PaaVejActivity.class);

	/**
	 * MAAL_OG_STATUS (20) and STATUS_GOALS (22) both open GoalsActivity; the new-style menu uses
	 * 20 and the old-style menu uses 22. SlidingMenuHelper tells such pairs apart by object
	 * identity, not by class.
	 */
	public static final MFMenuItem MAAL_OG_STATUS = new MFMenuItem(20, R.string.menu_maal_og_status, R.drawable.menu_icon_goals,
			GoalsActivity.class);
	/**
	 * STATUS_MY_STATUS and STATUS_VAEGT_OG_CM are in both menus.
	 */
	public static final MFMenuItem STATUS_MY_STATUS = new MFMenuItem(21, R.string.menu_status_my_status, R.drawable.menu_icon_status,
			MinStatusActivity.class);
	public static final MFMenuItem STATUS_GOALS = new MFMenuItem(22, R.string.menu_status_goals, R.drawable.menu_icon_goals,
			GoalsActivity.class);
	public static final MFMenuItem STATUS_VAEGT_OG_CM = new MFMenuItem(23, R.string.menu_status_vaegt_og_cm, R.drawable.menu_icon_vaegt,
			VaegtOgCmActivity.class);

	/**
	 * RECIPES, EXERCISE_GUIDE and VIDEN_OM (30 to 32), followed by the two tests (40, 41), appear
	 * in both menus in this order.
	 */
	public static final MFMenuItem RECIPES = new MFMenuItem(30, R.string.menu_recipes, R.drawable.menu_icon_recipes,
			RecipeListActivity.class);
	public static final MFMenuItem EXERCISE_GUIDE = new MFMenuItem(31, R.string.menu_exercise_guide, R.drawable.menu_icon_exercise,
			ExerciseGuideCategoryListActivity.class);
	public static final MFMenuItem VIDEN_OM = new MFMenuItem(32, R.string.menu_viden_om, R.drawable.menu_icon_viden_om,
			VidenOmActivity.class);

	public static final MFMenuItem TESTS_SUNDHEDSTEST = new MFMenuItem(40, R.string.menu_tests_sundhedstest, R.drawable.menu_icon_tests,
			SundhedstestActivity.class);
	public static final MFMenuItem TESTS_BODYAGE = new MFMenuItem(41, R.string.menu_tests_bodyage, R.drawable.menu_icon_bodyage,
			BodyageTestActivity.class);

	/**
	 * Ids 50 to 54 are the legacy competition screens, listed only by the old-style menu.
	 */
	public static final MFMenuItem COMPETITION_LEGACY_STANDINGS = new MFMenuItem(50, R.string.menu_competition_legacy_standings, R.drawable.menu_icon_competition,
			StandingsActivity.class);
	public static final MFMenuItem COMPETITION_LEGACY_POINTS = new MFMenuItem(51, R.string.menu_competition_legacy_points, R.drawable.menu_icon_points,
			PointsActivity.class);
	public static final MFMenuItem COMPETITION_LEGACY_MEDALS = new MFMenuItem(52, R.string.menu_competition_legacy_medals, R.drawable.menu_icon_medals,
			MedalsActivity.class);
	public static final MFMenuItem COMPETITION_LEGACY_TASK = new MFMenuItem(53, R.string.menu_competition_legacy_task, R.drawable.menu_icon_task,
			TaskActivity.class);
	public static final MFMenuItem COMPETITION_LEGACY_RULES = new MFMenuItem(54, R.string.menu_competition_legacy_rules, R.drawable.menu_icon_rules,
			RulesActivity.class);
	/**
	 * Ids 55 to 57 are used by the new-style menu. COMPETITION_MEDALS and COMPETITION_WEEKTASK
	 * open the same legacy MedalsActivity and TaskActivity classes as ids 52 and 53, under other
	 * titles.
	 */
	public static final MFMenuItem COMPETITION_SCOREBOARD = new MFMenuItem(55, R.string.menu_competition_scoreboard, R.drawable.menu_icon_competition,
			CompetitionViewTeamsActivity.class);
	public static final MFMenuItem COMPETITION_MEDALS = new MFMenuItem(56, R.string.menu_competition_medals, R.drawable.menu_icon_medals,
			MedalsActivity.class);
	public static final MFMenuItem COMPETITION_WEEKTASK = new MFMenuItem(57, R.string.menu_competition_weektask, R.drawable.menu_icon_task,
			TaskActivity.class);

	/**
	 * SOCIAL_GROUPS and SOCIAL_CHALLENGES (60, 62) belong to the old-style menu, and
	 * SOCIAL_VIEW_POSTS and SOCIAL_CHALLENGES_LIST (61, 63) to the new one. Ids 62 and 63 both
	 * open ChallengesActivity.
	 */
	public static final MFMenuItem SOCIAL_GROUPS = new MFMenuItem(60, R.string.menu_social_groups, R.drawable.menu_icon_groups,
			GroupsActivity.class);
	public static final MFMenuItem SOCIAL_VIEW_POSTS = new MFMenuItem(61, R.string.menu_social_view_posts, R.drawable.menu_icon_groups,
			ViewPostsActivity.class);
	public static final MFMenuItem SOCIAL_CHALLENGES = new MFMenuItem(62, R.string.menu_social_challenges, R.drawable.menu_icon_challenges,
			ChallengesActivity.class);
	public static final MFMenuItem SOCIAL_CHALLENGES_LIST = new MFMenuItem(63, R.string.menu_social_challenges_list, R.drawable.menu_icon_challenges,
			ChallengesActivity.class);
	/**
	 * SOCIAL_NEWS and MAILBOX appear in both menus.
	 */
	public static final MFMenuItem SOCIAL_NEWS = new MFMenuItem(64, R.string.menu_social_news, R.drawable.menu_icon_news,
			NewsActivity.class);
	public static final MFMenuItem MAILBOX = new MFMenuItem(65, R.string.menu_mailbox, R.drawable.menu_icon_mailbox,
			MailboxActivity.class);

	/**
	 * Static fields are initialized in textual order, so a new item must be declared above
	 * _ALL_MENU_ITEMS and added to it; one declared below would still be null when the array is
	 * built. A new id must also differ from all thirty used here, since items are looked up by id
	 * in that array.
	 */
	public static final MFMenuItem SETTINGS = new MFMenuItem(90, R.string.menu_settings, R.drawable.menu_icon_settings,
			SettingsActivity.class);

	/**
	 * Every item, for looking one up by id.
	 */
	public static final MFMenuItem[] _ALL_MENU_ITEMS = {
		SUMMARY,
		DINDAG_KOST, DINDAG_MOTION, DINDAG_VELVAERE, DINDAG_RYGESTOP, RYGESTOP,
		MAAL_OG_STATUS, STATUS_MY_STATUS, STATUS_GOALS, STATUS_VAEGT_OG_CM,
		RECIPES, EXERCISE_GUIDE, VIDEN_OM,
		TESTS_SUNDHEDSTEST, TESTS_BODYAGE,
		COMPETITION_LEGACY_STANDINGS, COMPETITION_LEGACY_POINTS, COMPETITION_LEGACY_MEDALS, COMPETITION_LEGACY_TASK,
		COMPETITION_LEGACY_RULES, COMPETITION_SCOREBOARD, COMPETITION_MEDALS, COMPETITION_WEEKTASK,
		SOCIAL_GROUPS, SOCIAL_VIEW_POSTS, SOCIAL_CHALLENGES, SOCIAL_CHALLENGES_LIST, SOCIAL_NEWS, MAILBOX,
		SETTINGS,
	};
}
