/*
 * Shows one week as seven day bars made by a caller's factory, placed in a horizontal scroller
 * next to a shared vertical ruler, and tracks one selected day. init builds the ruler, scroller
 * and row; bars exist only once a factory is set through setDayBarViewFactory. refreshDates gives
 * the bars Monday to Sunday, reapplies the selection, then refresh has each bar reload its value
 * and updateScale picks a round maximum that the ruler and every bar share. Selecting a bar
 * centres it in the scroller and reports its date through Callbacks, and a bar's activation is
 * passed on as onDateActivated.
 */
package com.weltenex.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weltenex.R;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.UITools;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.base.BaseDateTime;

public class WeekDayBarsView extends RelativeLayout {

	public static final int DAY_BAR_VIEW_WIDTH_DP = 75;
	public static final int DAY_BAR_VIEW_MARGIN_DP = 1;

	private static final int TOP_PADDING_DP = 8;
	private static final int RULER_WIDTH_DP = 35;

	/**
	 * Fixed ids let the scroll view's RIGHT_OF rule point at the ruler.
	 */
	private static final int ID_RULER = 1193046;
	private static final int ID_SCROLLVIEW = 1193047;
	
	// Listener
	private Callbacks mListener;
	// Factory
	private DayBarViewFactory mViewFactory;
	// Date
	private DateMidnight mMondayMidnight;
	// Children
	private LinearLayout mDayBarsLinearLayout;
	/**
	 * Null until a factory is set, then seven entries with index 0 as Monday.
	 */
	private BaseDayBarView[] mViews;
	private HorizontalScrollView mScrollView;
	private VerticalRuler mRuler;
	// Measurements
	private int mRulerWidth = 0;
	private int mDayBarViewWidth = 0;
	private int mDayBarViewMargin = 0;
	private int mTopPadding = 0;
	/**
	 * Offset 0 to 6 from Monday; it carries over between weeks, so changing week keeps the same
	 * weekday selected.
	 */
	private int mSelectedView = 0;

	public Callbacks getListener() {
		return mListener;
	}

	public void setListener(Callbacks listener) {
		this.mListener = listener;
	}

	public DateMidnight getMondayMidnight() {
		return mMondayMidnight;
	}

	public void setMondayMidnight(BaseDateTime date) {
		// Update monday
		mMondayMidnight = date.toDateTime().toDateMidnight().withDayOfWeek(DateTimeConstants.MONDAY);

		refreshDates();
	}

	public void goToNextWeek() {
		// Forward moves stop at the current week, while moving backward has no limit.
		if (canAdvanceToNextWeek()) {
			setMondayMidnight(mMondayMidnight.plusWeeks(1));
		}
	}

	public void goToPreviousWeek() {
		setMondayMidnight(mMondayMidnight.minusWeeks(1));
	}

	public boolean canAdvanceToNextWeek() {
		DateMidnight mondayCurrentWeek = DateTools.midnightTodayCopenhagen().withDayOfWeek(DateTimeConstants.MONDAY);
		// True only while the shown week starts before the Monday of today's week.
		return mMondayMidnight.isBefore(mondayCurrentWeek);
	}

	public WeekDayBarsView(Context context) {
		super(context);
		init();
	}

	public WeekDayBarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WeekDayBarsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mMondayMidnight = DateTools.midnightTodayCopenhagen().withDayOfWeek(DateTimeConstants.MONDAY);
		// Offset of today from Monday, so the first selection is today.
		mSelectedView = Days.daysBetween(mMondayMidnight, DateTools.midnightTodayCopenhagen()).getDays();
		
		mRulerWidth = (int) UITools.DpToPixelsScreenSize(getContext(), RULER_WIDTH_DP);
		mDayBarViewWidth = (int) UITools.DpToPixelsScreenSize(getContext(), DAY_BAR_VIEW_WIDTH_DP);
		mDayBarViewMargin = (int) UITools.DpToPixelsScreenSize(getContext(), DAY_BAR_VIEW_MARGIN_DP);
		mTopPadding = (int) UITools.DpToPixelsScreenSize(getContext(), TOP_PADDING_DP);
		// Ruler
		mRuler = new VerticalRuler(getContext());
		mRuler.setId(ID_RULER);
		mRuler.setPadding(mRuler.getPaddingLeft(), mTopPadding, mRuler.getPaddingRight(), (int) UITools.DpToPixelsScreenSize(getContext(), 45));
		// Fixed width on the left across the full height; the scroll view fills the rest.
		addView(mRuler, new RelativeLayout.LayoutParams(mRulerWidth, LayoutParams.MATCH_PARENT));
		// Bar views
		mScrollView = new HorizontalScrollView(getContext());
		mScrollView.setId(ID_SCROLLVIEW);
		mScrollView.setHorizontalScrollBarEnabled(false);
		mScrollView.setVerticalScrollBarEnabled(false);
		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.RIGHT_OF, ID_RULER);
		// Matches the ruler's top padding so the bars start level with the top tick.
		lp.topMargin = mTopPadding;
		addView(mScrollView, lp);
		// Bar views horizontal layout
		mDayBarsLinearLayout = new LinearLayout(getContext());
		mDayBarsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mScrollView.addView(mDayBarsLinearLayout);

		// With no factory yet this only clears the row.
		createDayBars();
	}

	private void updateScale() {
		double max = getMaximumValue();
		// Power of ten
		int magnitude = Math.max(1, (int) Math.pow(10, (int) Math.log10(max)));
		// Paired with candidates by index, so the chosen maximum also picks its tick count.
		int[] stepCounts = { 6, 5, 7, 9, 6, 7, 8, 9, 10, 6 };
		int[] candidates = { magnitude * 1, magnitude * 2, magnitude * 3, magnitude * 4, magnitude * 5, magnitude * 6, magnitude * 7,
				magnitude * 8, magnitude * 9, magnitude * 10 };
		// Default to the largest candidate if none fits
		int i;
		int stepCount = stepCounts[stepCounts.length - 1];
		int candidate = candidates[candidates.length - 1];
		for (i = 0; i < candidates.length; i++) {
			if (max <= candidates[i]) {
				stepCount = stepCounts[i];
				candidate = candidates[i];
				break;
			}
		}
		// Update ruler
		mRuler.setMaxValue(candidate);
		mRuler.setStepCount(stepCount);
		// Bars get the same maximum as the ruler so bar heights line up with its labels.
		for (BaseDayBarView bdbv : mViews) {
			bdbv.setMaxValue(candidate);
		}
	}

	private double getMaximumValue() {
		// Double.MIN_VALUE is the smallest positive double, so the result stays above zero even if
		// every bar reports 0 or less.
		double max = Double.MIN_VALUE;
		for (BaseDayBarView bdbv : mViews) {
			max = Math.max(max, bdbv.getMinimumValueToShow());
		}
		return max;
	}

	public void setDayBarViewFactory(DayBarViewFactory factory) {
		mViewFactory = factory;
		// Create bars
		createDayBars();
	}

	private void createDayBars() {
		mDayBarsLinearLayout.removeAllViews();
		// Cleared first so refreshDates and refresh do nothing until a full new array is in place.
		mViews = null;

		if (mViewFactory != null) {
			mViews = new BaseDayBarView[DateTimeConstants.DAYS_PER_WEEK];

			for (int i = 0; i < mViews.length; i ++) {
				final int no = i;
				final BaseDayBarView bdbv = mViewFactory.createDayBarView(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mDayBarViewWidth, LayoutParams.MATCH_PARENT);
				// Every bar but the last gets the margin, matching the width plus margin stride
				// that scrollToView assumes.
				if (i < DateTimeConstants.DAYS_PER_WEEK - 1) {
					lp.rightMargin = mDayBarViewMargin;
				}
				mDayBarsLinearLayout.addView(bdbv, lp);

				bdbv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setSelectedView(no);
					}
				});

				// Setup the listener
				bdbv.setListener(new BaseDayBarView.DayBarViewListener() {
					@Override
					public void onDayBarActivated(DateMidnight date) {
						if (mListener != null) {
							mListener.onDateActivated(date);
						}
					}
				});

				// Add to views
				mViews[i] = bdbv;
			}

			// Refresh the views
			refreshDates();

			// Scroll to the selected day
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					setSelectedView(mSelectedView);
				}
			});
		}
	}

	private void refreshDates() {
		if (mViews == null) {
			return;
		}
		// Labels
		String currentWeek = getContext().getString(R.string.time_week_no_format, mMondayMidnight.getWeekOfWeekyear());
		if (mMondayMidnight.getWeekyear() != DateTools.midnightTodayCopenhagen().getWeekyear()) {
			currentWeek = String.format("%s (%d)", currentWeek, mMondayMidnight.getWeekyear());
		}
		// Views
		DateMidnight midnight = mMondayMidnight;
		// Walks from Monday one day at a time, so bar i always gets Monday plus i days.
		for (int i = 0; i < DateTimeConstants.DAYS_PER_WEEK; i++) {
			BaseDayBarView bdbv = mViews[i];
			
			bdbv.setDate(midnight);
			
			midnight = midnight.plusDays(1);
		}

		// Reapplying the selection also sends onDateSelected with the matching day of the new
		// week.
		setSelectedView(mSelectedView);
		
		// Update the contents of the view
		refresh();
	}

	/**
	 * Request to refresh the data shown. This should only be called if the data
	 * sources changed, fx when the factory or delegate is changed.
	 */
	public void refresh() {
		// Without a factory there are no bars, so the refresh and rescale are skipped.
		if (mViews != null) {
			for (BaseDayBarView bdbv : mViews) {
				bdbv.refreshValue();
			}

			updateScale();
		}
	}

	public DateMidnight getCurrentDate() {
		return getDateMidnight(mSelectedView);
	}
	
	/**
	 * no counts days from Monday; 6 is Sunday.
	 */
	private DateMidnight getDateMidnight(int no) {
		DateMidnight midnight = mMondayMidnight.plusDays(no);
		return midnight;
	}

	/**
	 * Needs mViews to be non-null, since it loops over the bars without checking.
	 */
	private void setSelectedView(int no) {
		int i = 0;
		for (BaseDayBarView v : mViews) {
			v.setSelected(no == i);
			i++;
		}
		// Stored before the scroll and the callback, so getCurrentDate called from the listener
		// already returns the new date.
		mSelectedView = no;

		// Scroll to the selected view
		scrollToView(no);

		DateMidnight date = getDateMidnight(no);
		if (mListener != null) {
			mListener.onDateSelected(date);
		}
	}

	private void scrollToView(int no) {
		// Centres the bar in the scroll view. If 75 dp and 1 dp come to 150 and 2 px, day 3 starts at
		// 456, and in a 720 px wide scroll view the scroll target is 456 - 285 = 171.
		int leftEdgeX = no * (mDayBarViewWidth + mDayBarViewMargin);
		int idealSpaceOnEachSide = (mScrollView.getWidth() - mDayBarViewWidth) / 2;

		// Near either end the target falls outside the content, e.g. day 0 gives -285, and
		// HorizontalScrollView keeps the scroll within its range.
		mScrollView.smoothScrollTo(leftEdgeX - idealSpaceOnEachSide, 0);
	}

	public static interface Callbacks {
		/**
		 * Called on every selection change, including those made by refreshDates and the posted
		 * scroll, not only on taps.
		 */
		public void onDateSelected(DateMidnight date);
		
		/**
		 * Forwarded unchanged from each bar's DayBarViewListener.
		 */
		public void onDateActivated(DateMidnight date);
	}
	
	public static interface DayBarViewFactory {
		/**
		 * Should return an instance of the {@link BaseDayBarView} subclassed
		 * view.
		 */
		public BaseDayBarView createDayBarView(Context context);
	}
}
