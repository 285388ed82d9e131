/*
 * Shows today's, this week's, this month's and total points for either the user or the team, as
 * chosen by a boolean argument, plus an HTML text in a web view at the bottom. Configuration flags
 * can hide the four coin images, read through PointsActivity, and the whole bottom area. Each
 * resume and each completed SocialScores sync fetches the points again. A null result requests a
 * new sync and shows a toast instead of updating the views. That sync's completion then triggers
 * another fetch.
 */
package com.weltenex.modules.competition.legacy;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;

import java.text.NumberFormat;

/**
 * Fragment that display details regarding points.
 */
public class PointsFragment extends MFFragment implements ContentManager.SynchronizerObserver {
	/**
	 * Argument key: true selects the team figures, while false or a missing value selects the
	 * user's own.
	 */
	public static final String EXTRA_IS_TEAMS = "is_teams";
	/**
	 * When this is true, the bottom layout is hidden and the web view is never loaded, neither
	 * with the waiting text nor with the HTML from the points.
	 */
	public static final String CONFIG_HIDE_BOTTOM_TEXT = "competition.points.hide_bottom_text";

	private RelativeLayout relativeLayoutBottom;
	private MFWebView webView;
	private ImageView imgCoins1;
	private MFTextView txtPointsToday;
	private ImageView imgCoins2;
	private MFTextView txtPointsThisWeek;
	private ImageView imgCoins3;
	private MFTextView txtPointsThisMonth;
	private ImageView imgCoins4;
	private MFTextView txtPointsTotal;

	/**
	 * Uses the default locale's grouping: for example, 1234567 is shown as "1,234,567" in an
	 * English locale.
	 */
	private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
	private boolean mIsTeams = false;
	private boolean mHideBottomText = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_legacy_competition_points, container, false);

		findViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fragment created without an arguments bundle falls back to the individual view.
		mIsTeams = getArguments() != null && getArguments().getBoolean(EXTRA_IS_TEAMS, false);
		mHideBottomText = ApplicationConfiguration.getBoolean(CONFIG_HIDE_BOTTOM_TEXT, false);

		// Uses the same configuration key as PointsActivity, so the activity and every fragment
		// agree on whether coins are shown.
		int visibility = PointsActivity.getHideCoinImages() ? View.GONE : View.VISIBLE;
		imgCoins1.setVisibility(visibility);
		imgCoins2.setVisibility(visibility);
		imgCoins3.setVisibility(visibility);
		imgCoins4.setVisibility(visibility);

		if (mHideBottomText) {
			relativeLayoutBottom.setVisibility(View.GONE);
		} else {
			// Placeholder text until updatePoints replaces it with the HTML from the points.
			webView.loadUTF8Body(getString(R.string.vent_venligst));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshContent();
		// The fetch runs before this registration, so a sync that ends in between is still caught
		// by the fetch itself.
		app.content.registerSynchronizerObserver(SynchronizerType.SocialScores, this);
	}

	@Override
	public void synchronizerComplete(SynchronizerType type) {
		refreshContent();
	}

	private void findViews(View view) {
		relativeLayoutBottom = (RelativeLayout) view.findViewById(R.id.relativeLayoutBottom);
		webView = (MFWebView) view.findViewById(R.id.webView);
		imgCoins1 = (ImageView) view.findViewById(R.id.imgCoins1);
		txtPointsToday = (MFTextView) view.findViewById(R.id.txtPointsToday);
		imgCoins2 = (ImageView) view.findViewById(R.id.imgCoins2);
		txtPointsThisWeek = (MFTextView) view.findViewById(R.id.txtPointsThisWeek);
		imgCoins3 = (ImageView) view.findViewById(R.id.imgCoins3);
		txtPointsThisMonth = (MFTextView) view.findViewById(R.id.txtPointsThisMonth);
		imgCoins4 = (ImageView) view.findViewById(R.id.imgCoins4);
		txtPointsTotal = (MFTextView) view.findViewById(R.id.txtPointsTotal);
	}

	private void refreshContent() {
		app.content.competition.scores.getPoints(getActivity(), new ScoresContent.GetPointsCallback() {
			@Override
			public void retrievedPoints(ScoresContent.Points points) {
				// A null result means nothing is cached; the sync requested here reaches
				// synchronizerComplete when it finishes, which fetches again.
				if (points == null) {
					// We did not have content available, so we'll request a sync and notify the user
					app.content.requestSync(SynchronizerType.SocialScores);
					
					// And we'll let the user know...
					try {
                        Toast.makeText(getActivity(), R.string.error_try_clearing_content, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Any exception from showing the toast is logged and dropped, so the
                        // callback still returns normally.
                        Log.e("", "", e);
                    }
				} else {
					updatePoints(points);
				}
			}
		});
	}

	private void updatePoints(ScoresContent.Points points) {
		// getString needs the fragment to be attached to an activity, so a result that arrives
		// after detaching is ignored.
		if (isAdded()) {
			int toDayPoints;
			int weekPoints;
			int monthPoints;
			int totalPoints;
			String bottomText;
			
			if (mIsTeams) {
				toDayPoints = points.teamToday;
				weekPoints = points.teamThisWeek;
				monthPoints = points.teamThisMonth;
				totalPoints = points.teamTotal;
				bottomText = points.teamHtmlText;
			} else {
				toDayPoints = points.userToday;
				weekPoints = points.userThisWeek;
				monthPoints = points.userThisMonth;
				totalPoints = points.userTotal;
				bottomText = points.userHtmlText;
			}
	
			// Each count is formatted with grouping first and then placed into the shared points
			// format string.
			txtPointsToday.setText(getString(R.string.competition_points_format, mNumberFormat.format(toDayPoints)));
			txtPointsThisWeek.setText(getString(R.string.competition_points_format, mNumberFormat.format(weekPoints)));
			txtPointsThisMonth.setText(getString(R.string.competition_points_format, mNumberFormat.format(monthPoints)));
			txtPointsTotal.setText(getString(R.string.competition_points_format, mNumberFormat.format(totalPoints)));
	
			// Matches onActivityCreated: when the bottom area is hidden, the web view is never
			// written to.
			if (!mHideBottomText) {
				webView.loadUTF8Body(bottomText);
			}
		}
	}
}
