/*
 * Shows the day's food-field counts on a dashboard card. In description mode, refresh writes a
 * fixed description into the text view that populate adds. Otherwise it asks the kost content for
 * today's fields and writes the remaining and eaten totals into the holder's top and bottom text
 * areas. A second page, shown on swipe, is inflated by populateSwipeView, which keeps its text
 * views in fields. refresh fills that page only if it has already been built, so populateSwipeView
 * must run first for the per-colour values to appear.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.ShadowHelper;
import com.selrolor.tools.DateTools;

import java.math.RoundingMode;

public class OldKostDashboardItem extends OldDashboardItem
{
	/**
	 * Configuration keys read each time the swipe page is inflated: bold defaults to false, and a
	 * size of 0 or less keeps the size set in the layout.
	 */
	public static final String CONFIG_RECOMMENDATIONS_USE_BOLD_FONT = "dashboard.kost.recommendations_bold";
	public static final String CONFIG_RECOMMENDATIONS_FONT_SIZE_DP = "dashboard.kost.recommendations_font_size_dp";
	/**
	 * Page id registered in the constructor and matched in populateSwipeView; any other id is
	 * passed to the base class.
	 */
	private static final int SWIPE_VIEW_FIELDS = 1;

	private MFTextView txt;
	private MFTextView txtFieldsRed;
	private MFTextView txtFieldsPurple;
	private MFTextView txtFieldsYellow;
	private MFTextView txtFieldsGreen;
	private MFTextView txtFieldsBlue;
	private MFTextView txtFieldsRecommendedBlue;
	private MFTextView txtFieldsRecommendedRedPurple;
	private MFTextView txtFieldsRecommendedYellow;
	private MFTextView txtFieldsRecommendedGreen;

	/**
	 * Shared by every number this card shows; the constructor switches it to half-up rounding for
	 * the one-decimal pattern.
	 */
	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");

	public OldKostDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);
		setTitle(R.string.dashboard_kost_title);
		// Registers the fields page so the base item can request it through populateSwipeView with
		// this id.
		addSwipeRightView(SWIPE_VIEW_FIELDS);

		oneDecimal.setRoundingMode(RoundingMode.HALF_UP);
	}

	@Override
	public int getBackgroundImageRes()
	{
		return R.drawable.dash_kost;
	}

	@Override
	public int getModuleIconRes()
	{
		return R.drawable.dash_icon_kost;
	}

	@Override
	public View populateSwipeView(int view, ViewGroup parent, LayoutInflater layoutInflater)
	{
		if(view == SWIPE_VIEW_FIELDS)
		{
			// Inflated without a parent because the layout is returned inside the shadow wrapper
			// rather than attached here.
			RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.facelift_dashboard_kost_fields, null);

			txtFieldsBlue = (MFTextView)layout.findViewById(R.id.txtFieldsBlue);
			txtFieldsRed = (MFTextView)layout.findViewById(R.id.txtFieldsRed);
			txtFieldsPurple = (MFTextView)layout.findViewById(R.id.txtFieldsPurple);
			txtFieldsYellow = (MFTextView)layout.findViewById(R.id.txtFieldsYellow);
			txtFieldsGreen = (MFTextView)layout.findViewById(R.id.txtFieldsGreen);
			txtFieldsRecommendedBlue = (MFTextView)layout.findViewById(R.id.txtFieldsRecommendedBlue);
			txtFieldsRecommendedRedPurple = (MFTextView)layout.findViewById(R.id.txtFieldsRecommendedRedPurple);
			txtFieldsRecommendedYellow = (MFTextView)layout.findViewById(R.id.txtFieldsRecommendedYellow);
			txtFieldsRecommendedGreen = (MFTextView)layout.findViewById(R.id.txtFieldsRecommendedGreen);

			// Styling applies only to the four recommendation views, not to the per-colour counts.
			if(ApplicationConfiguration.getBoolean(CONFIG_RECOMMENDATIONS_USE_BOLD_FONT, false))
			{
				txtFieldsRecommendedBlue.setTypeface(Typeface.DEFAULT_BOLD);
				txtFieldsRecommendedRedPurple.setTypeface(Typeface.DEFAULT_BOLD);
				txtFieldsRecommendedYellow.setTypeface(Typeface.DEFAULT_BOLD);
				txtFieldsRecommendedGreen.setTypeface(Typeface.DEFAULT_BOLD);
			}

			// The size is read a second time inside the branch; its unit is dp, so the text scales
			// with screen density and not with pixels.
			if(ApplicationConfiguration.getInt(CONFIG_RECOMMENDATIONS_FONT_SIZE_DP, 0) > 0)
			{
				final int newFontSizeDp = ApplicationConfiguration.getInt(CONFIG_RECOMMENDATIONS_FONT_SIZE_DP, 0);

				txtFieldsRecommendedBlue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSizeDp);
				txtFieldsRecommendedRedPurple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSizeDp);
				txtFieldsRecommendedYellow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSizeDp);
				txtFieldsRecommendedGreen.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSizeDp);
			}
			// The shadow wrapper is returned instead of the bare layout, with the shared item
			// shadow dimension on three sides and 0 on the remaining one.
			return ShadowHelper.applyShadow(layout, R.dimen.dashboard_facelift_item_shadow, R.dimen.dashboard_facelift_item_shadow, 0, R.dimen.dashboard_facelift_item_shadow);
		}
		// Ids not handled here fall back to the base item.
		return super.populateSwipeView(view, parent, layoutInflater);
	}

	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback)
	{
		// Description mode makes no data request and reports completion at once, on the calling
		// thread.
		if(useDescription())
		{
			setSpannableColorString(txt, "|", R.string.dashboard_kost_description);
			callback.refreshed();
		}
		else
		{
			// Requests fields for today's midnight in Copenhagen time; all view updates and the
			// completion call happen inside the callback.
			app.content.din_dag.kost.getFieldsForDay(activity, DateTools.midnightTodayCopenhagen().getMillis(), new KostContent.GetFieldsForDayCallback()
			{
				@Override
				public void fieldsForDayRetrieved(int fieldsDaily, double fieldsLeft, double fieldsUsed, double fieldsUsedBlueGreen, double fieldsUsedRedPurple, double fieldsUsedYellow, double fieldsUsedBlue, double fieldsUsedGreen, int fieldsRecommendedBlue, int fieldsRecommendedRedPurple)
				{
					holder.bottomTextContainer.setVisibility(View.VISIBLE);
					holder.topTextContainer.setVisibility(View.VISIBLE);
					holder.bottomTopText.setText(R.string.felter_tilbage_);
					// Clamps the display: a remaining value such as -1.5 shows as 0 fields instead
					// of a negative count.
					if(fieldsLeft <= 0)
					{
						holder.bottomMainText.setText(activity.getString(R.string._s_felter, 0));
					}
					else
					{
						holder.bottomMainText.setText(activity.getString(R.string._s_felter, oneDecimal.format(fieldsLeft)));
					}
					holder.topTopText.setText(R.string.du_har_spist_);
					holder.topMainText.setText(activity.getString(R.string._s_felter, oneDecimal.format(fieldsUsed)));

					// All swipe-page views are assigned together in populateSwipeView, so one null
					// check stands for all of them; before the page is inflated, only the card
					// totals are updated.
					if(txtFieldsBlue != null) // swipe view fields
					{
						txtFieldsBlue.setText(oneDecimal.format(fieldsUsedBlueGreen));
						txtFieldsRed.setText(oneDecimal.format(fieldsUsedRedPurple));
						txtFieldsPurple.setText(oneDecimal.format(fieldsUsedYellow));
						txtFieldsYellow.setText(oneDecimal.format(fieldsUsedBlue));
						txtFieldsGreen.setText(oneDecimal.format(fieldsUsedGreen));
						txtFieldsRecommendedBlue.setText(activity.getString(R.string.dashboard_kost_protein_recommended_format, fieldsRecommendedBlue));
						txtFieldsRecommendedRedPurple.setText(activity.getString(R.string.dashboard_kost_fat_alcohol_recommended_format, fieldsRecommendedRedPurple));
					}

					// Completion is reported only after every view has been written.
					callback.refreshed();
				}
			});
		}
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater layoutInflater)
	{
		// Used only in description mode, where refresh writes the coloured description into it.
		txt = new MFTextView(activity);
		layout.addView(txt);
	}

	@Override
	public void click(int viewId)
	{
		// Only view id 1000 opens the module; every other id is ignored.
		if(viewId == 1000)
		{
			activity.startActivityInNewTask(MFMenuItems.DINDAG_KOST);
		}
	}

	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType()
	{
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.KOST;
	}
}
