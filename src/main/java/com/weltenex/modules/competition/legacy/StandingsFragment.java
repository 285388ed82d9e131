/*
 * Fills a list with either the team or the individual scores from ScoresContent, chosen by a
 * boolean argument. refreshContent runs on every onResume and each time the SocialScores
 * synchronizer completes. Each run clears the adapter and adds the chosen array in the order
 * given. The place number comes from the list position, and rows flagged mine are drawn bold on a
 * marked background.
 */
package com.weltenex.modules.competition.legacy;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.content.ContentManager;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;

import java.text.NumberFormat;

/**
 * One tab of StandingsActivity: the team standings, or with the argument "is_individual_scores"
 * the individual ones, highest score first, the user's own row marked.
 */
public class StandingsFragment extends MFFragment implements ContentManager.SynchronizerObserver {
	public static final String EXTRA_IS_INDIVIDUAL_SCORES = "is_individual_scores";

	private ImageView imgTrophy;
	private ListView list;
	private MFTextView listEmpty;
	private StandingsAdapter mAdapter;
	private boolean mIsIndividual = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_legacy_competition_standings, container, false);
		imgTrophy = (ImageView) view.findViewById(R.id.imgTrophy);
		list = (ListView) view.findViewById(R.id.list);
		listEmpty = (MFTextView) view.findViewById(R.id.listEmpty);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Missing arguments and a missing key both mean team standings.
		mIsIndividual = getArguments() != null && getArguments().getBoolean(EXTRA_IS_INDIVIDUAL_SCORES, false);
		imgTrophy.setVisibility(StandingsActivity.hideTrophyImage() ? View.GONE : View.VISIBLE);

		mAdapter = new StandingsAdapter(getActivity());
		list.setAdapter(mAdapter);
		// The empty view shows the wait text until a result arrives, then the error text or the
		// empty-standings text.
		listEmpty.setText(R.string.vent_venligst);
		list.setEmptyView(listEmpty);
		// Registered only after mAdapter exists, because synchronizerComplete calls
		// refreshContent, which uses the adapter.
		app.content.registerSynchronizerObserver(SynchronizerType.SocialScores, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshContent();
	}

	@Override
	public void synchronizerComplete(SynchronizerType type) {
		refreshContent();
	}

	private void refreshContent() {
		app.content.competition.scores.getStandings(getActivity(), new ScoresContent.GetStandingsCallback() {
			@Override
			public void retrievedStandings(ScoresContent.Standings standings) {
				// The result can arrive after the fragment is detached; it then returns without
				// touching views or the adapter.
				if (!isAdded())
					return;
				mAdapter.clear();
				// With null standings the list stays empty and the empty view asks the user to
				// clear content.
				if (standings == null) {
					listEmpty.setText(R.string.error_try_clearing_content);
					return;
				}
				listEmpty.setText(R.string.competition_standings_empty);
				ScoresContent.Standings.Score[] scores = mIsIndividual ? standings.individualScores : standings.teamScores;
				// The array is shown exactly in its own order; for example, three scores show as
				// places 1., 2. and 3. even when two scores tie.
				for (ScoresContent.Standings.Score score : scores) {
					mAdapter.add(score);
				}
			}
		});
	}

	private static class StandingsAdapter extends ArrayAdapter<ScoresContent.Standings.Score> {
		private final LayoutInflater mInflater;
		/**
		 * Formats with the device's default locale, so 1234 may show as "1,234" or "1.234".
		 */
		private final NumberFormat mNumberFormat = NumberFormat.getNumberInstance();

		StandingsAdapter(android.content.Context context) {
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Rows are display only and cannot be clicked or selected.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every field, typeface and background is set on each call, so a recycled row never
			// keeps the marking of the score it showed before.
			View view = convertView != null ? convertView : mInflater.inflate(R.layout.listitem_legacy_competition_standing, parent, false);
			MFTextView txtPlace = (MFTextView) view.findViewById(R.id.txtPlace);
			MFTextView txtTitle = (MFTextView) view.findViewById(R.id.txtTitle);
			MFTextView txtScore = (MFTextView) view.findViewById(R.id.txtScore);

			ScoresContent.Standings.Score score = getItem(position);
			txtPlace.setText((position + 1) + ".");
			txtTitle.setText(score.title);
			txtScore.setText(getContext().getString(R.string.competition_points_format, mNumberFormat.format(score.score)));

			int style = score.mine ? Typeface.BOLD : Typeface.NORMAL;
			txtPlace.setTypeface(null, style);
			txtTitle.setTypeface(null, style);
			txtScore.setTypeface(null, style);
			view.setBackgroundResource(score.mine ? R.color.competition_standing_mine : android.R.color.transparent);
			return view;
		}
	}
}
