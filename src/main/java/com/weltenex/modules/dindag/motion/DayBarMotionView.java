/*
 * A day bar view that draws a day's bonus blocks as a fill rising from the bottom of the main
 * rect, with a minutes label, a bonus-block label with its suffix, and a tappable list-info hint.
 * refreshValue loads minutes, bonus blocks and the suffix from the per-day table. refreshView
 * turns those values into the fill rect, label texts, positions and colours, and onDraw only
 * paints those cached results, so refreshView has to run after the values or the main rect change.
 * setSelected switches the fill between full and half-alpha colour. A tap that both starts and
 * ends inside the list-info rect calls notifyActivated.
 */
package com.weltenex.modules.dindag.motion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.ui.BaseDayBarView;
import com.selrolor.ui.UITools;

import java.math.RoundingMode;

import org.joda.time.DateMidnight;

/**
 * Day bar showing the motion minutes and bonus blocks of a day
 */
public class DayBarMotionView extends BaseDayBarView {

	public static final int USED_FIELDS_LABEL_TEXT_SIZE_DP = 14;
	
	public static final int USED_FIELDS_MINUTES_LABEL_TEXT_SIZE_DP = 16;
	
	public static final int LIST_INFO_LABEL_TEXT_SIZE_DP = 11;
	
	private WelteNexApplication app;
	
	public DayBarMotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs, defStyle);
	}
	
	public DayBarMotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs, 0);
	}

	public DayBarMotionView(Context context) {
		super(context);
		init();
	}

	private void initAttrs(AttributeSet attrs, int defStyle) {
		init();
	}
	
	/**
	 * Text sizes are given in dp and converted to pixels. Init ends by loading values and applying
	 * the unselected colours, before refreshView has computed any geometry.
	 */
	private void init() {
		if (app == null) {
			app = (WelteNexApplication) getContext().getApplicationContext();
		}

		paintUsedLabel = new Paint();
		paintUsedLabel.setColor(Color.WHITE);
		paintUsedLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_LABEL_TEXT_SIZE_DP));
		paintUsedLabel.setAntiAlias(true);

		paintUsedMinutesLabel = new Paint();
		paintUsedMinutesLabel.setColor(Color.WHITE);
		paintUsedMinutesLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_MINUTES_LABEL_TEXT_SIZE_DP));
		paintUsedMinutesLabel.setAntiAlias(true);

		paintListInfoLabel = new Paint();
		paintListInfoLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), LIST_INFO_LABEL_TEXT_SIZE_DP));
		paintListInfoLabel.setAntiAlias(true);

		fillColorActive = WeekOverviewFragment.getBonusBlocksColor(getContext());
		// The inactive fill is the active colour with alpha 128 of 255, shown while the bar is not
		// selected.
		fillColorInactive = UITools.colorWithAlpha(fillColorActive, 128);
		
		paintFill = new Paint();
		paintFill.setColor(fillColorActive);

		if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null) {
			paintUsedMinutesLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintUsedLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintListInfoLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}
		refreshValue();
		setSelected(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Show main daily fill
		if (dailyUsedRect != null) {
			// The rect is null when there are no bonus blocks, so nothing is filled.
			canvas.drawRect(dailyUsedRect, paintFill);
		}
		
		// Show minutes text
		canvas.drawText(usedMinutesLabelText, usedMinutesLabelX, usedMinutesLabelY, paintUsedMinutesLabel);

		// Show used text
		canvas.drawText(usedLabelText, usedLabelX, usedLabelY, paintUsedLabel);
		
		// Show list info text
		canvas.drawText(listInfoText, listInfoX, listInfoY, paintListInfoLabel);
	}
	
	// Values

	private int minutes = 0;
	
	/**
	 * Bonus blocks for the day. This value sets the fill height, the bottom label, the list-info
	 * text and the minimum scale.
	 */
	private double dailyUsed = 0;

	private String dailyLabelSuffix = "";

	@Override
	public void refreshValue() {
		Cursor c = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)
				.select(TableActivitiesTakenDays._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", getDate().getMillis())
				.query(getContext());
		// When the day has no row, the values are reset to zero and the suffix falls back to the
		// default string.
		if (c.moveToFirst()) {
			minutes = c.getInt(c.getColumnIndex("total_minutes"));
			dailyUsed = c.getDouble(c.getColumnIndex("bonusblocks"));
			dailyLabelSuffix = c.getString(c.getColumnIndex("daily_label_suffix"));
		} else {
			minutes = 0;
			dailyUsed = 0;
			dailyLabelSuffix = this.getContext().getString(R.string.din_dag_motion_daily_label_suffix);
		}
		
		c.close();
	}
	
	// Rectangles etc for measurements
	
	private Paint paintFill;
	
	private Rect dailyUsedRect;
	
	private int dailyUsedYCoordinate = 0;

	@Override
	public void refreshView() {
		if (isInEditMode()) {
			return;
		}
		
		// There is no main rect before layout, so nothing can be positioned yet.
		if (getMainRect() == null) return;
		
		Rect mainArea;
		mainArea = getMainRect();
		
		// Daily used
		dailyUsedYCoordinate = (int) getYCoordinate(dailyUsed);
		if (dailyUsed > 0) {
			dailyUsedRect = new Rect(
					mainArea.left,
					(int) dailyUsedYCoordinate,
					mainArea.right,
					mainArea.bottom);
		} else {
			dailyUsedRect = null;
		}
		
		// List info text - set it here to enable measurements
		if (dailyUsed > 0) {
			listInfoText = getContext().getString(R.string.din_dag_motion_vertical_summary_click_for_list);
			paintListInfoLabel.setColor(getResources().getColor(R.color.default_text_color));
		} else {
			listInfoText = getContext().getString(R.string.din_dag_motion_vertical_summary_empty_list);
			paintListInfoLabel.setColor(Color.GRAY);
		}
		listInfoX = (int) ((mainArea.centerX() - paintListInfoLabel.measureText(listInfoText) / 2));
		// The baseline sits 38/50 of the main height above the bottom, plus two text heights.
		// Example: height 500 and text size 30 give bottom − 380 + 60 = bottom − 320.
		listInfoY = (int) (mainArea.bottom
				- (50f - 12f) * mainArea.height() / 50f
				+ paintListInfoLabel.getTextSize() * 2);
		// The touch area spans the full width and one text size above and below the list-info
		// baseline.
		listInfoTouchRect = new Rect(
				mainArea.left,
				(int) (listInfoY - paintListInfoLabel.getTextSize()),
				mainArea.right,
				(int) (listInfoY + paintListInfoLabel.getTextSize()));
		
		// Update labels at the exact bottom of the view
		DecimalFormatter df = new DecimalFormatter("#.#");
	    df.setRoundingMode(RoundingMode.HALF_UP);
		usedLabelText = String.format("%s %s", df.format(dailyUsed), dailyLabelSuffix);
		
		usedMinutesLabelText = String.format("%d min", minutes);
		
		// Daily used 
		usedLabelY = (int) (mainArea.bottom - paintUsedLabel.getTextSize());
		// Each label is centred horizontally by subtracting half of its measured width from the
		// centre x.
		usedLabelX = (int) (mainArea.centerX() - paintUsedLabel.measureText(usedLabelText) / 2);
		
		// Minutes label below the top of the fill, kept between the list info and the used label
		usedMinutesLabelY = (int) Math.max(Math.min(
					dailyUsedYCoordinate + paintUsedMinutesLabel.getTextSize() * 1.5,
					usedLabelY - paintUsedMinutesLabel.getTextSize() * 1.5),
				listInfoY + paintUsedMinutesLabel.getTextSize() * 1.5);
		
		// X coordinate for usedMinutes
		usedMinutesLabelX = (int) (mainArea.centerX() - paintUsedMinutesLabel.measureText(usedMinutesLabelText) / 2);
		
		// Set color of used minutes label
		if (dailyUsedYCoordinate < usedMinutesLabelY - paintUsedMinutesLabel.getTextSize() / 2) {
			paintUsedMinutesLabel.setColor(Color.WHITE);
		} else {
			paintUsedMinutesLabel.setColor(getResources().getColor(R.color.default_text_color));
		}

		// Set color of used label
		if (dailyUsedYCoordinate < usedLabelY - paintUsedLabel.getTextSize() / 2) {
			paintUsedLabel.setColor(Color.WHITE);
		} else {
			paintUsedLabel.setColor(getResources().getColor(R.color.default_text_color));
		}
	}
	
	@Override
	public double getMinimumValueToShow() {
		// Keeps the scale at least 20 so that small values still leave room above the fill.
		return Math.max(20.0, dailyUsed);
	}

	// Fill color stuff
	
	private int fillColorActive;
	
	private int fillColorInactive;
	
	// Labels
	private Paint paintUsedLabel;
	private String usedLabelText = "";
	private int usedLabelX = 0;
	private int usedLabelY = 0;
	
	private Paint paintUsedMinutesLabel;
	private String usedMinutesLabelText = "";
	private int usedMinutesLabelX = 0;
	private int usedMinutesLabelY = 0;

	private Paint paintListInfoLabel;
	private String listInfoText = "";
	private int listInfoX = 0;
	private int listInfoY = 0;
	
	public void setDate(DateMidnight date) {
		super.setDate(date);
		refreshView();
	};
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// The selected state uses the full fill colour and the unselected state uses the
		// half-alpha copy.
		paintFill.setColor(selected ? fillColorActive : fillColorInactive);
		
		// Color the list info label
		if (dailyUsed > 0) {
			// The label is white only when the fill reaches above the label, the bar is selected
			// and the fill colour is dark. Otherwise the default text colour keeps it readable.
			if ((dailyUsedYCoordinate < listInfoY - 0.4 * paintListInfoLabel.getTextSize()) && isSelected() && (!UITools.isColorLight(fillColorActive))) {
				paintListInfoLabel.setColor(Color.WHITE);
			} else {
				paintListInfoLabel.setColor(getResources().getColor(R.color.default_text_color));
			}
		} else {
			paintListInfoLabel.setColor(Color.GRAY);
		}
	}

	/** Touch tracking for the list info text */
	private boolean touchDownInListInfoRect = false;
	/**
	 * The rect stays null until refreshView has run with a main rect, and touches are ignored
	 * until then.
	 */
	private Rect listInfoTouchRect = null;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each new press clears the flag, so a tap only counts if it both starts and ends inside
		// the rect.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownInListInfoRect = false;
			if ((listInfoTouchRect != null)
					&& (listInfoTouchRect.contains((int) event.getX(), (int) event.getY()))) {
				touchDownInListInfoRect = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if ((touchDownInListInfoRect) && (listInfoTouchRect.contains((int) event.getX(), (int) event.getY()))) {
				notifyActivated();
			}
			touchDownInListInfoRect = false;
		}
		// Every event is still passed to the superclass, whether or not it hit the list info.
		return super.onTouchEvent(event);
	}
	
}
