/*
 * Fills a dashboard overview view with six summary blocks: competition points, medal, quit-smoking
 * status, habit goals, week task and challenges. loadSubPage looks up every child view first and
 * hides the challenges block for private-partner apps. It then posts one Runnable that, for each
 * block, attaches a click listener and starts an asynchronous content request. Each click listener
 * opens a menu item in a new task. Each request callback writes text, marks or an arc percent into
 * that block's views. The blocks share no state beyond the captured views and the application
 * object, so their callbacks may arrive in any order.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.content.competition.legacy.TaskContent.GetCurrentTaskItemCallback;
import com.weltenex.content.competition.legacy.TaskContent.TaskItem;
import com.weltenex.content.social.ChallengesContent.ChallegesMonthStatisticsCallback;
import com.weltenex.content.social.ChallengesContent.MonthStatistics;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.dashboard_swipe.views.CompetitionPointsBarView;
import com.weltenex.modules.maalogstatus.MaalOgStatusContent;
import com.weltenex.modules.rygestop.RygestopContent.RetrieveSmokingStatusCallback;
import com.weltenex.modules.rygestop.RygestopContent.SmokingStatus;
import com.selrolor.tools.DateTools;

import java.util.List;

/**
 * Holds no state of its own; callers only use the static loadSubPage.
 */
public class OverviewSubPageLoader2
{
	/**
	 * Precondition: overView must contain every id looked up below, since findViewById returns
	 * null for a missing id and the later calls on that view would throw NullPointerException.
	 */
	public static void loadSubPage(final WelteNexApplication app, final View overView)
	{
		// The no-argument Handler binds to the calling thread's Looper, so this method must run on
		// a thread that has one, normally the main thread.
		final Handler handler = new Handler();

		final LinearLayout cont =  	    (LinearLayout) overView.findViewById(R.id.dash_item_content_container);

		// competition points
		final LinearLayout overviewMyPointsContainer = (LinearLayout) overView.findViewById(R.id.overview_my_points_container);
		final CompetitionPointsBarView barView = (CompetitionPointsBarView) overView.findViewById(R.id.bar_view);

		final RelativeLayout medalDashContainer = (RelativeLayout) overView.findViewById(R.id.medal_dash_container);
		ImageView medal_dash_image = (ImageView) overView.findViewById(R.id.medal_dash_image);
		TextView medal_status = (TextView) overView.findViewById(R.id.medal_status);

		final LinearLayout overviewSmokestopContainer = (LinearLayout) overView.findViewById(R.id.overview_smokestop_container);
		CircleTextView overviewSmokestopCircleInside = (CircleTextView) overView.findViewById(R.id.overview_smokestop_circle_inside);
		ArcImageView overviewSmokestopPercentView = (ArcImageView) overView.findViewById(R.id.overview_smokestop_percent_view);

		final LinearLayout weektaskContainer = (LinearLayout) overView.findViewById(R.id.weektask_container);
		CircleTextView overviewWeektaskCircleInside = (CircleTextView) overView.findViewById(R.id.overview_weektask_circle_inside);
		ArcImageView overviewWeektaskPercentView = (ArcImageView) overView.findViewById(R.id.overview_weektask_percent_view);

		final LinearLayout overviewHabitsContainer = (LinearLayout) overView.findViewById(R.id.overview_habits_container);
		CircleTextView overviewHabitsCircleInside = (CircleTextView) overView.findViewById(R.id.overview_habits_circle_inside);
		ArcImageView overviewHabitsPercentView = (ArcImageView) overView.findViewById(R.id.overview_habits_percent_view);

		View challengesOverviewDivider = 					(View) overView.findViewById(R.id.challenges_overview_divider);
		final LinearLayout challengesOverviewContainer = 	(LinearLayout) overView.findViewById(R.id.challenges_overview_container);
		CircleTextView overviewChallengesCircleInside = 	(CircleTextView) overView.findViewById(R.id.overview_challenges_circle_inside);
		ArcImageView overviewChallengesPercentView = 		(ArcImageView) overView.findViewById(R.id.overview_challenges_percent_view);


		// Only the challenges views are hidden here; the listener and the statistics request below
		// still run and fill the hidden views.
		if( app.isPrivatePartner() )
		{
			challengesOverviewDivider.setVisibility(View.GONE);
			challengesOverviewContainer.setVisibility(View.GONE);
		}

		// A zero delay queues the Runnable behind the current message on the same looper, so all
		// listeners and requests start after loadSubPage has returned.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				DecimalFormatter oneDecimal = new DecimalFormatter("#.#");





				// competition points bar
				overviewMyPointsContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The cast assumes the current activity is an MFActivity; any exception,
						// such as a failed cast or a null activity, is caught, so the click then
						// does nothing.
						try{
							((MFActivity) app.getCurrentActivity()).startActivityInNewTask(MFMenuItems.COMPETITION_SCOREBOARD);
						}catch(Exception e){}
					}
				});
				// The medals request is nested inside the points callback because the bar needs
				// both values; a null points result stops here, and the bar is never set.
				app.content.competition.scores.getPoints(app, new ScoresContent.GetPointsCallback() {

					@Override
					public void retrievedPoints(final ScoresContent.Points points) {
						if (points == null) return;

						final int usersPoints = points.userTotal;

						app.content.competition.scores.getMedals(app, new ScoresContent.GetMedalsCallback() {
							@Override
							public void retrievedMedals(ScoresContent.MedalsInfo medals) {
								// The annual current points are cast to int; setPoints takes them
								// as its first argument and the user's total as its second.
								int pointAnnually = (int) medals.annually.pointsCurrent;
								barView.setPoints(pointAnnually, usersPoints);
							}
						});
					}
				});










				// Medal
				medalDashContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try{
							((MFActivity) app.getCurrentActivity()).startActivityInNewTask(MFMenuItems.COMPETITION_MEDALS);
						}catch(Exception e){}

					}
				});





				// Medals are requested again, separately from the bar's request; the score is
				// mapped to both the status text and the image through ScoresContent's static
				// helpers.
				app.content.competition.scores.getMedals(app, new ScoresContent.GetMedalsCallback() {

					@Override
					public void retrievedMedals(ScoresContent.MedalsInfo medals) {

						medal_status.setText(ScoresContent.getMedalDefaultStringRes(medals.score));
						medal_dash_image.setImageResource(ScoresContent.getMedalDrawable(medals.score));

					}
				});
				// smoking status






				overviewSmokestopContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try{
							((MFActivity) app.getCurrentActivity()).startActivityInNewTask(MFMenuItems.RYGESTOP);
						}catch(Exception e){}

					}
				});





				// A null status leaves the block untouched, and so does any status value other
				// than 0, 1 or 2, since the switch has no default.
				app.content.rygestop.getSmokingStatus(app, new RetrieveSmokingStatusCallback()
				{
					@Override
					public void smokingStatusRetrieved(SmokingStatus smokingStatus)
					{
						if (smokingStatus != null)
						{
							switch (smokingStatus.status)
							{
								case 0:
									overviewSmokestopCircleInside.setDisplayedData("-", "");
									overviewSmokestopPercentView.setPercent(0);
									break;
								case 1:

									// True only when the quit day is strictly after today's
									// Copenhagen midnight, so a quit day of today already counts
									// as reached.
									boolean isDaysTill = (DateTools.midnightTodayCopenhagen().getMillis() < smokingStatus.timestampDay);

									// daysBetween runs from the quit day to today, so it is
									// negative for a future quit day; abs turns both directions
									// into a plain count. For example, a quit day three days ahead
									// gives -3, shown as 3.
									int nDays = Math.abs(org.joda.time.Days.daysBetween(DateTools.millisCopenhagen(smokingStatus.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());


									if(isDaysTill)
									{
										overviewSmokestopCircleInside.setDisplayedData(nDays + "", app.getString(R.string.dage_til));


										// share of the period from goal start until the quit day that has passed
										long currentTime = System.currentTimeMillis();
										// Doubles keep the division fractional. For example, 2
										// days since goal start over 4 days between goal start
										// and quit day gives 0.5.
										double millisSinceGoalStart = currentTime;
										millisSinceGoalStart -= smokingStatus.timestampGoalStarted;

										double millisGoalStartToQuitDay = smokingStatus.timestampDay;
										millisGoalStartToQuitDay -= smokingStatus.timestampGoalStarted;

										// If the goal started at the quit-day timestamp, the
										// divisor is 0, and double division then yields infinity
										// or NaN rather than an exception.
										double passedShare = millisSinceGoalStart / millisGoalStartToQuitDay;

										overviewSmokestopPercentView.setPercent((float) passedShare );
									}
									else
									{
										// Once the quit day has passed, the circle counts days
										// since it, labelled with the plain days string, and the
										// arc is full.
										overviewSmokestopCircleInside.setDisplayedData(nDays + "", app.getString(R.string.dage));
										overviewSmokestopPercentView.setPercent(1);
									}
									break;
								case 2:

									 // Status 2 reuses the variables declared under case 1 and
									 // repeats its day calculation; it differs only after the quit
									 // day.
									 isDaysTill = (DateTools.midnightTodayCopenhagen().getMillis() < smokingStatus.timestampDay);

									 nDays = Math.abs(org.joda.time.Days.daysBetween(DateTools.millisCopenhagen(smokingStatus.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());


									if(isDaysTill)
									{
										overviewSmokestopCircleInside.setDisplayedData(nDays + "", app.getString(R.string.dage_til));

										long currentTime = System.currentTimeMillis();
										double millisSinceGoalStart = currentTime;
										millisSinceGoalStart -= smokingStatus.timestampGoalStarted;

										double millisGoalStartToQuitDay = smokingStatus.timestampDay;
										millisGoalStartToQuitDay -= smokingStatus.timestampGoalStarted;

										double passedShare = millisSinceGoalStart / millisGoalStartToQuitDay;

										overviewSmokestopPercentView.setPercent((float) passedShare );
									}
									else
									{
										overviewSmokestopPercentView.setPercent(1);
										// After the quit day this status shows a check mark with a
										// full arc instead of a day count.
										overviewSmokestopCircleInside.setCheckmark(true);

									}

									break;
							}
						}
					}
				});









				// habits
				overviewHabitsContainer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try{
							((MFActivity) app.getCurrentActivity()).startActivityInNewTask(MFMenuItems.MAAL_OG_STATUS);
						}catch(Exception e){}

					}
				});



				app.content.maal_og_status.GetGoalPercents(app, new MaalOgStatusContent.GetGoalPercentsCallback() {

					@Override
					public void goalStatusesRetrieved(int totalGoals, int totalComplete, int totalpartiallyComplete) {

						// Zero goals return early, so the division below never divides by zero.
						if (totalGoals == 0)
						{
							overviewHabitsCircleInside.setDisplayedData("-", "");
							overviewHabitsPercentView.setPercent( 0 );
							return;
						}

						// partially completed goals count as half
						float perc3 = (float) ((totalComplete*1f + totalpartiallyComplete*0.5f) / (double) totalGoals);


						// Example: 10 goals with 4 complete and 2 partial give (4 + 1) / 10 = 0.5,
						// shown as 50. With 0 goals the block shows "-" and an empty arc, as
						// handled above.
						overviewHabitsPercentView.setPercent(perc3);
						// The cast truncates rather than rounds; for example, 2 complete out of 3
						// gives 0.666…, shown as 66.
						overviewHabitsCircleInside.setDisplayedData( "" + (int)(perc3*100) , app.getString(R.string.procent));

					}
				});














				// weektask
				weektaskContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try{
							((MFActivity) app.getCurrentActivity()).startActivityInNewTask(MFMenuItems.COMPETITION_WEEKTASK);
						}catch(Exception e){}

					}
				});


				// The switch needs a non-null item, because switching on a null enum reference
				// throws NullPointerException.
				app.content.competition.task.getCurrentTaskItem(app, new GetCurrentTaskItemCallback() {

					@Override
					public void getCurrentTaskItemCompleted(TaskItem currentTaskItem) {

						switch (currentTaskItem.status)
						{
							case AwaitingResponse:
								overviewWeektaskCircleInside.setDisplayedData("?", "");
								overviewWeektaskPercentView.setPercent( 0 );
								break;

							case Accepted:
								overviewWeektaskCircleInside.setDisplayedData("-", "");
								overviewWeektaskPercentView.setPercent( 0 );
								break;

							case Rejected:
								// Rejected and NotCompleted both show a cancel mark; they differ
								// only in the value passed to setPercent, 2 versus 0.
								overviewWeektaskCircleInside.setCancelmark(true);
								overviewWeektaskPercentView.setPercent( 2 );
								break;

							case NotCompleted:
								overviewWeektaskCircleInside.setCancelmark(true);
								overviewWeektaskPercentView.setPercent( 0 );
								break;

							case Completed:
								overviewWeektaskCircleInside.setCheckmark(true);
								overviewWeektaskPercentView.setPercent( 1 );
								break;

							case PartiallyCompleted:
								overviewWeektaskCircleInside.setCheckmark(true);
								// A partially completed task shows a check mark with a half-filled
								// arc.
								overviewWeektaskPercentView.setPercent( .5f );
								break;

							default:
								break;
						}
					}
				});








				// challenges
				challengesOverviewContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try{
							((MFActivity) app.getCurrentActivity()).startActivityInNewTask(MFMenuItems.SOCIAL_CHALLENGES_LIST);
						}catch(Exception e){}

					}
				});





				// The list must be non-null, since the for-each loop would otherwise throw.
				app.content.social.challenges.getMonthStatistics(app, new ChallegesMonthStatisticsCallback()
				{
					@Override
					public void userMonthStatisticsRetrieved(List<MonthStatistics> mStats)
					{
						int totalChallenges = 0;
						int completedChallenges = 0;

						// All month entries are summed before dividing; for example, months of 5
						// challenges with 3 completed and 5 with 2 completed give 5 of 10, shown
						// as 50.
						for (MonthStatistics mc : mStats)
						{
							totalChallenges += mc.challenges;
							completedChallenges += mc.completed;
						}

						if(totalChallenges > 0)
						{
							float perc4 = (float) completedChallenges / (float) totalChallenges;

							overviewChallengesPercentView.setPercent(perc4 );
							overviewChallengesCircleInside.setDisplayedData("" + (int)(perc4*100) , app.getString(R.string.procent));

						}
						else
						{
							// With no challenges in any month, the block shows "-" and an empty
							// arc instead of dividing by zero.
							overviewChallengesCircleInside.setDisplayedData("-", "");
							overviewChallengesPercentView.setPercent( 0 );

						}

					}
				});






















			}}, 0);

	}




}
