/*
 * Draws one day of food intake as a vertical bar: a filled part up to the amount eaten, a second
 * fill for the amount over the daily allowance, a grey line at the allowance, and centred text
 * labels. refreshValue loads the day's allowance and amount used from the eaten-days table.
 * refreshView turns them into rectangles, label positions and label colours, and onDraw only
 * paints those stored results. So refreshValue must run before refreshView whenever the data
 * changes. setSelected switches between the active and half-transparent fill colours. onTouchEvent
 * reports a tap on the list-info text through notifyActivated.
 */
package com.weltenex.modules.dindag.kost;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.ui.BaseDayBarView;
import com.selrolor.tools.NumberTools;
import com.selrolor.ui.UITools;

import java.math.RoundingMode;

import org.joda.time.DateMidnight;

public class DayBarFoodView extends BaseDayBarView {
	public static final int RECOMMENDED_DAILY_LINE_COLOR = Color.parseColor("#C0C0C0");
	public static final int RECOMMENDED_DAILY_LINE_WIDTH_DP = 2;

	
	/**
	 * Sizes and margins in dp; every use converts them to pixels with
	 * UITools.DpToPixelsScreenSize.
	 */
	public static final int USED_FIELDS_LABEL_TEXT_SIZE_DP = 14;
	public static final int USED_FIELDS_PERCENT_LABEL_TEXT_SIZE_DP = 16;
	public static final int USED_TEXT_MARGIN_TOP_DP = 4;

	public static final int LIST_INFO_LABEL_TEXT_SIZE_DP = 11;
	public static final int LIST_INFO_TEXT_MARGIN_TOP_DP = 4;

	public static final int MAX_DAILY_LABEL_TEXT_SIZE_DP = 18;
	public static final int RECOMMENDED_TEXT_MARGIN_TOP_DP = 4;
	
	private WelteNexApplication app;
	private Paint paintUsedFieldsLabel;
	private Paint paintUsedEnergyLabel;
	private Paint paintUsedPercentLabel;
	private Paint paintListInfoLabel;
	
	private Paint paintDailyRecommendedLabel;
	
	private Paint paintDailyRecommendedLine;
	private DecimalFormatter oneDecimal;
	private Paint paintFillAboveMax;
	private Paint paintFillBelowMax;
	/**
	 * Allowance used when the table has no row for the day; only the constructor that takes it
	 * sets it, so it stays 0 otherwise.
	 */
	private int defaultRecommended = 0;
	private int dailyRecommended = 0;
	private int dailyRecommendedYCoordinate = 0;
	/**
	 * Amount eaten in the same unit as dailyRecommended, derived as daily minus dailyLeft, so it
	 * can be fractional.
	 */
	private double dailyUsed = 0;
	private int dailyUsedYCoordinate = 0;
	private int usedLabelX = 0;
	private int usedLabelY = 0;
	private String usedLabelText = "";
	private int energyLabelX = 0;
	private int energyLabelY = 0;
	private String energyLabelText = "";
	private int usedPercentLabelX = 0;
	private int usedPercentLabelY = 0;
	private String usedPercentLabelText = "";
	private int listInfoX = 0;
	private int listInfoY = 0;
	private String listInfoText = "";
	private Rect listInfoTouchRect = null;
	private int dailyRecommendedLabelX = 0;
	private int dailyRecommendedLabelY = 0;
	private String dailyRecommendedLabelText = "";
	private boolean touchDownInListInfoRect = false;
	
	/**
	 * Stays null when nothing was eaten, and onDraw then skips it; dailyUsedAboveMax likewise
	 * stays null unless the amount eaten exceeds the allowance.
	 */
	private Rect dailyUsedBelowMax;

	private Rect dailyUsedAboveMax;

	private int mFillBelowMaximumActiveColor;

	private int mFillBelowMaximumInactiveColor;

	/**
	 * Color of bar area above maximum when selected.
	 */
	private int mFillAboveMaximumActiveColor;

	/**
	 * Color of bar area above maximum when not selected.
	 */
	private int mFillAboveMaximumInactiveColor;
	
	public DayBarFoodView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs, 0);
	}

	public DayBarFoodView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs, defStyle);
	}
	
	/**
	 * app is assigned before init() so that init keeps it instead of reading the application
	 * context.
	 */
	public DayBarFoodView(Context context, WelteNexApplication app, int defaultRecommended) {
		super(context);
		this.app = app;
		this.defaultRecommended = defaultRecommended;
		init();
	}


	private void initAttrs(AttributeSet attrs, int defStyle) {
		init();
	}

	private void init() {
		if (app == null) {
			app = (WelteNexApplication) getContext().getApplicationContext();
		}
		
		paintUsedFieldsLabel = new Paint();
		paintUsedFieldsLabel.setColor(Color.WHITE);
		paintUsedFieldsLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_LABEL_TEXT_SIZE_DP));
		paintUsedFieldsLabel.setAntiAlias(true);
		
		paintUsedEnergyLabel = new Paint(paintUsedFieldsLabel);
		
		paintUsedPercentLabel = new Paint();
		paintUsedPercentLabel.setColor(Color.WHITE);
		paintUsedPercentLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_PERCENT_LABEL_TEXT_SIZE_DP));
		paintUsedPercentLabel.setAntiAlias(true);
		

		paintListInfoLabel = new Paint();
		paintListInfoLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), LIST_INFO_LABEL_TEXT_SIZE_DP));
		paintListInfoLabel.setAntiAlias(true);
		// The list-info baseline is fixed here at the top margin plus one text height; refreshView
		// and setSelected both measure against this value.
		listInfoY = (int) (UITools.DpToPixelsScreenSize(getContext(), LIST_INFO_TEXT_MARGIN_TOP_DP) + paintListInfoLabel.getTextSize());

		paintDailyRecommendedLine = new Paint();
		paintDailyRecommendedLine.setColor(RECOMMENDED_DAILY_LINE_COLOR);
		paintDailyRecommendedLine.setStrokeWidth(UITools.DpToPixelsScreenSize(getContext(), RECOMMENDED_DAILY_LINE_WIDTH_DP));

		paintDailyRecommendedLabel = new Paint();
		paintDailyRecommendedLabel.setTypeface(Typeface.DEFAULT_BOLD);
		paintDailyRecommendedLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), MAX_DAILY_LABEL_TEXT_SIZE_DP));
		paintDailyRecommendedLabel.setColor(getResources().getColor(R.color.default_text_color));
		paintDailyRecommendedLabel.setAntiAlias(true);
		
		// Bar colors come from the week overview; inactive variants are half transparent
		mFillBelowMaximumActiveColor = WeekOverviewFragment.getEatenColor(getContext());
		mFillBelowMaximumInactiveColor = UITools.colorWithAlpha(mFillBelowMaximumActiveColor, 128);

		mFillAboveMaximumActiveColor = WeekOverviewFragment.getOverconsumptionColor(getContext());
		mFillAboveMaximumInactiveColor = UITools.colorWithAlpha(mFillAboveMaximumActiveColor, 128);

		paintFillBelowMax = new Paint();
		paintFillBelowMax.setColor(mFillBelowMaximumInactiveColor);
		
		paintFillAboveMax = new Paint();
		paintFillAboveMax.setColor(mFillAboveMaximumInactiveColor);
		
		if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null) {
			paintUsedPercentLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintUsedFieldsLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintUsedEnergyLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintListInfoLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}

		if (WelteNexApplication.FONT_TYPEFACE_BOLD != null) {
			paintDailyRecommendedLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
		}

		// Formats the amount eaten with at most one decimal, rounding halves up.
		oneDecimal = new DecimalFormatter("#.#");
		oneDecimal.setRoundingMode(RoundingMode.HALF_UP);

		// The call to setSelected is needed to set the mFill paints to the right color
		setSelected(false);
	}

	/**
	 * Fills are painted first so the labels and the allowance line stay visible on top of the bar.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (this.dailyUsedBelowMax != null) {
			canvas.drawRect(this.dailyUsedBelowMax, this.paintFillBelowMax);
		}
		if (this.dailyUsedAboveMax != null) {
			canvas.drawRect(this.dailyUsedAboveMax, this.paintFillAboveMax);
		}
		canvas.drawText(usedPercentLabelText, usedPercentLabelX, usedPercentLabelY, paintUsedPercentLabel);
		canvas.drawText(usedLabelText, usedLabelX, usedLabelY, paintUsedFieldsLabel);
		canvas.drawText(energyLabelText, energyLabelX, energyLabelY, paintUsedEnergyLabel);		
		canvas.drawText(listInfoText, listInfoX, listInfoY, paintListInfoLabel);		
		canvas.drawText(dailyRecommendedLabelText, dailyRecommendedLabelX, dailyRecommendedLabelY, paintDailyRecommendedLabel);
		
		Rect mainArea = this.getMainRect();
		canvas.drawLine(mainArea.left, dailyRecommendedYCoordinate, mainArea.right, dailyRecommendedYCoordinate, paintDailyRecommendedLine);
	}

	/**
	 * Reads the row for the current user and this view's day. Without a row, the allowance falls
	 * back to defaultRecommended and the amount eaten is 0. Example: daily 8 and dailyLeft 1.5
	 * give dailyUsed 6.5; daily 8 and dailyLeft -2 give 10, which is over the allowance.
	 */
	@Override
	public void refreshValue() {
		Cursor c = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
				.select(TableFoodEatenDays._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", this.getDate().getMillis())
				.query(getContext());

		this.dailyRecommended = this.defaultRecommended;
		this.dailyUsed = 0;
		if (c.moveToFirst()) {
			this.dailyRecommended = c.getInt(c.getColumnIndex("daily"));
			this.dailyUsed = this.dailyRecommended - c.getDouble(c.getColumnIndex("dailyLeft"));
		}
		c.close();
	}

	@Override
	public void refreshView() {
		// The layout needs the main rectangle from the base view, so nothing is computed until it
		// exists.
		if (isInEditMode() || getMainRect() == null) {
			return;
		}

		Rect mainArea = getMainRect();
		
		if (this.dailyUsed > 0) {
			this.listInfoText = getContext().getString(R.string.din_dag_kost_vertical_summary_click_for_list);
			this.paintListInfoLabel.setColor(getResources().getColor(R.color.default_text_color));
		}
		else {
			this.listInfoText = getContext().getString(R.string.din_dag_kost_vertical_summary_empty_list);
			this.paintListInfoLabel.setColor(Color.GRAY);
		}
		this.listInfoX = (int) (mainArea.centerX() - this.paintListInfoLabel.measureText(this.listInfoText)/2);
		// The touch area spans the full bar width and one text height above and below the
		// baseline, so a tap hits more easily than on the text alone.
		listInfoTouchRect = new Rect(mainArea.left, 
				(int)(this.listInfoY - this.paintListInfoLabel.getTextSize()),
				mainArea.right, 
				(int)(this.listInfoY + this.paintListInfoLabel.getTextSize()));
		
		this.dailyRecommendedYCoordinate = getYCoordinate(dailyRecommended);
		this.dailyUsedYCoordinate = getYCoordinate(dailyUsed);
		this.dailyUsedBelowMax = null;
		this.dailyUsedAboveMax = null;
		// The code treats a larger value as a smaller y. The lower fill therefore stops at
		// whichever of the two lines is lower on screen, which caps it at the allowance line when
		// the amount eaten is over it.
		if (dailyUsed > 0) {
			dailyUsedBelowMax = new Rect(
					mainArea.left, 
					Math.max(dailyUsedYCoordinate, dailyRecommendedYCoordinate),
					mainArea.right, 
					mainArea.bottom);
		}
		// The excess part runs from the line for the amount eaten down to the allowance line. Both
		// rectangles are rebuilt on every call, and the earlier nulling clears the previous state.
		if (dailyUsed > dailyRecommended) {
			dailyUsedAboveMax = new Rect(
					mainArea.left, 
					dailyUsedYCoordinate,
					mainArea.right, 
					dailyRecommendedYCoordinate);
		}
		this.dailyRecommendedLabelText = Integer.toString(this.dailyRecommended);
		this.dailyRecommendedLabelX = (int) (mainArea.centerX() - this.paintDailyRecommendedLabel.measureText(this.dailyRecommendedLabelText)/2);
		this.dailyRecommendedLabelY = (int) (this.dailyRecommendedYCoordinate + this.paintDailyRecommendedLabel.getTextSize() + UITools.DpToPixelsScreenSize(getContext(), RECOMMENDED_TEXT_MARGIN_TOP_DP));
		
		// Example: 6.5 eaten of 8 gives 81.25, shown as "81%".
		this.usedPercentLabelText = String.format("%d%%", Math.round((this.dailyUsed / (float) this.dailyRecommended) * 100.0));
		// The percent label sits below the allowance label, which sits one text height plus a
		// margin below the allowance line, so both move with the line.
		this.usedPercentLabelY = (int) (this.dailyRecommendedLabelY + this.paintUsedPercentLabel.getTextSize() + UITools.DpToPixelsScreenSize(getContext(), USED_TEXT_MARGIN_TOP_DP));
		this.usedPercentLabelX = (int) (mainArea.centerX() - this.paintUsedPercentLabel.measureText(this.usedPercentLabelText)/2);

		LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();
		// Without a profile the label falls back to kJ. One unit is taken as 250 kJ, and kcal
		// divides by 4.184 kJ per kcal. Example: 6.5 gives 1625 kJ, or 388 kcal after truncation
		// to int, before NumberTools.round.
		if (loginProfile == null || loginProfile.energyUnitUseKJ) {
			this.energyLabelText = String.format("%d kJ", NumberTools.round((int)(this.dailyUsed * 250.0), 1));
		}
		else {
			this.energyLabelText = String.format("%d kcal", NumberTools.round((int)(this.dailyUsed / 4.184 * 250.0), 1));
		}
		
		String usedNumber = oneDecimal.format(this.dailyUsed);
		// The count passed is 1 only when the formatted text is exactly "1". Any other value
		// passes 9 to pick the non-singular plural form.
		this.usedLabelText = getContext().getResources().getQuantityString(R.plurals.din_dag_kost_vertical_summary_fields_format, 
				(usedNumber.equals("1") ? 1:9), 
				usedNumber);
		
		// The energy label sits one text height above the bar bottom, and the amount label sits
		// 1.2 text heights above it.
		this.energyLabelY = (int)(mainArea.bottom - this.paintUsedEnergyLabel.getTextSize());
		this.energyLabelX = (int) (mainArea.centerX() - this.paintUsedEnergyLabel.measureText(this.energyLabelText)/2);

		this.usedLabelY = (int)(this.energyLabelY - this.paintUsedFieldsLabel.getTextSize()*1.2);
		this.usedLabelX = (int) (mainArea.centerX() - this.paintUsedFieldsLabel.measureText(this.usedLabelText)/2);

		// A label turns white when the top of the filled bar is above its vertical middle, that
		// is, when the fill covers it; otherwise it uses the default text colour.
		if (this.dailyUsedYCoordinate < this.usedPercentLabelY - this.paintUsedPercentLabel.getTextSize()/2) {
			this.paintUsedPercentLabel.setColor(Color.WHITE);
		}
		else {
			this.paintUsedPercentLabel.setColor(getResources().getColor(R.color.default_text_color));
		}

		if (this.dailyUsedYCoordinate < this.usedLabelY - this.paintUsedFieldsLabel.getTextSize()/2) {
			this.paintUsedFieldsLabel.setColor(Color.WHITE);
		}
		else {
			this.paintUsedFieldsLabel.setColor(getResources().getColor(R.color.default_text_color));
		}

		if (this.dailyUsedYCoordinate < this.energyLabelY - this.paintUsedEnergyLabel.getTextSize()/2) {
			this.paintUsedEnergyLabel.setColor(Color.WHITE);
		}
		else {
			this.paintUsedEnergyLabel.setColor(getResources().getColor(R.color.default_text_color));
		}
	}

	/**
	 * Ensure that y coordinate of line marking the DRV is not off the top of the view.
	 */
	@Override
	public double getMinimumValueToShow() {
		// Example: an allowance of 10 gives 20 because of the floor, and 25 gives 30, leaving 20%
		// headroom above the line.
		return Math.max(20.0, this.dailyRecommended * 1.2);
	}
	
	@Override
	public void setDate(DateMidnight mDate) {
		super.setDate(mDate);
		// Only the layout is redone here; the stored values belong to the previous day until
		// refreshValue is called.
		refreshView();
	}

	/**
	 * Besides swapping the fills between active and half-transparent colours, this sets the colour
	 * of the list-info and allowance labels. Either turns white only when the bar is selected, the
	 * fill reaches above about 40% of the label's height from its baseline, and the matching
	 * active fill colour is not light. With nothing eaten, the list info stays grey.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		paintFillBelowMax.setColor(selected?mFillBelowMaximumActiveColor:mFillBelowMaximumInactiveColor);
		paintFillAboveMax.setColor(selected?mFillAboveMaximumActiveColor:mFillAboveMaximumInactiveColor);
		if (this.dailyUsed > 0) {
			if (this.dailyUsedYCoordinate < this.listInfoY - this.paintListInfoLabel.getTextSize() * 0.4
					&& isSelected() 
					&& !UITools.isColorLight(mFillBelowMaximumActiveColor)) {
				paintListInfoLabel.setColor(Color.WHITE);
			}
			else {
				paintListInfoLabel.setColor(getResources().getColor(R.color.default_text_color));
			}
			if (this.dailyUsedYCoordinate < this.dailyRecommendedLabelY - this.paintDailyRecommendedLabel.getTextSize() * 0.4
					&& isSelected() 
					&& !UITools.isColorLight(mFillAboveMaximumActiveColor)) {
				paintDailyRecommendedLabel.setColor(Color.WHITE);
			}
			else {
				paintDailyRecommendedLabel.setColor(getResources().getColor(R.color.default_text_color));
			}
		}
		else {
			paintListInfoLabel.setColor(Color.GRAY);
			paintDailyRecommendedLabel.setColor(getResources().getColor(R.color.default_text_color));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap counts only if it both starts and ends inside the list-info area; the flag records
		// a down inside that area. Since the flag is set only when the rectangle existed at the
		// down event, the contains call on up never runs on a null rectangle.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.touchDownInListInfoRect = false;
			if (this.listInfoTouchRect != null && this.listInfoTouchRect.contains((int)event.getX(), (int)event.getY())) {
				this.touchDownInListInfoRect = true;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (this.touchDownInListInfoRect && this.listInfoTouchRect.contains((int)event.getX(), (int)event.getY())) {
				notifyActivated();
			}				
			this.touchDownInListInfoRect = false;
		}
		
		// The event is always passed on, so the base view still receives every touch after the
		// list-info check.
		return super.onTouchEvent(event);
	}
}
