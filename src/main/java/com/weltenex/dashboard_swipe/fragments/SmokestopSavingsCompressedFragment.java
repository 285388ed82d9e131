/*
 * Shows the number of cigarettes not smoked since the quit day. onCreateView first sets the
 * defaults, a dash and an empty arc. It goes on only when status is 2 with a quit day set.
 * setSavings then queries asynchronously for the last cigarettes-per-day value registered before
 * the quit day, and multiplies it by the smoke-free days. The result replaces the defaults only if
 * the fragment is still attached.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.modules.rygestop.RygestopContent;
import com.selrolor.tools.DateTools;

import org.joda.time.Days;

/**
 * Dashboard card for the cigarettes not smoked since the quit day: the smoke-free days times the
 * daily number last registered before the quit day. Tapping it opens smoke stop.
 */
@SuppressLint("ValidFragment")
public class SmokestopSavingsCompressedFragment extends ClickableDashFragment {

	private RygestopContent.SmokingStatus status;

	private CircleTextView circleView;
	private ArcImageView arcImageView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	MFActivity rootActivity;

	public SmokestopSavingsCompressedFragment() {
	}

	public SmokestopSavingsCompressedFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
		super(app);
		this.status = status;
	}

	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (app == null) {
			app = (WelteNexApplication) getActivity().getApplication();
		}

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);
		findViews(outerLayout);

		circletextText1.setText(R.string.sparet);
		circletextText2.setText("");
		circletextText3.setVisibility(View.GONE);
		circleView.setDisplayedData("-", getString(R.string.cigaretter));
		arcImageView.setPercent(0);

		if (status != null && status.status == 2 && status.timestampDay > 0) {
			setSavings();
		}

		return outerLayout;
	}

	private void setSavings() {
		// The day count is taken once, before the query, and it is clamped at 0 for a quit day
		// still ahead.
		final int days = Math.max(0, Days.daysBetween(DateTools.millisCopenhagen(status.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());

		// Requiring timestamp_day at or below quit day minus 1 ms keeps only registrations
		// strictly before the quit day. Sorting DESC with a limit of 1 picks the latest of them.
		new QueryBuilder(TableWellbeings._CONTENT_URI)
				.select("value")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("value_id", RygestopContent.VALUE_ID_CIGARETTES)
				.whereColumnLessThanEquals("timestamp_day", status.timestampDay - 1)
				.orderBy("timestamp_day DESC")
				.limit("1")
				.queryAsync(rootActivity, new QueryBuilder.AsyncQueryCallback() {

					@Override
					public void queryCompleted(Cursor cursor) {
						// With no matching row, perDay stays 0 and the defaults remain.
						int perDay = cursor.moveToFirst() ? cursor.getInt(0) : 0;
						cursor.close();
						// The result arrives asynchronously, so the views are touched only while
						// the fragment is still attached.
						if (!isAdded() || perDay <= 0) {
							return;
						}
						// For example, 10 smoke-free days times 15 a day shows 150.
						circleView.setDisplayedData(String.valueOf(days * perDay), getString(R.string.cigaretter));
						circletextText2.setText(getString(R.string.s_om_dagen_foer, perDay));
						arcImageView.setPercent(1);
					}
				});
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.RYGESTOP);
	}
}
