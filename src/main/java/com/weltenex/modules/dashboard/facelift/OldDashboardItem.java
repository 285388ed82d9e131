/*
 * Base class for the cards on the old facelift dashboard, plus a factory that maps each dashboard
 * `Type` to its concrete card. The factory falls back to a creator object read once from
 * application configuration. `createView` inflates the shared tile layout and wraps it in a
 * `DashItemViewHolder`. It then lets the subclass fill the content container through `populate`,
 * applies the stored title, background and icon, and triggers `refresh`. Subclasses render their
 * data through `refresh(holder, callback)`, the coloured-span text helpers and `click`.
 */
package com.weltenex.modules.dashboard.facelift;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.adapters.swipe.SwipeableItem;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.modules.dashboard.facelift.items.OldCompetitionMedalsDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldCompetitionPointsDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldCompetitionStandingsDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldCompetitionTaskDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldExerciseDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldGoalsDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldKostDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldMailboxDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldNewsDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldRygestopDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldSocialChallengesDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldSocialGroupsDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldStatusDashboardItem;
import com.weltenex.modules.dashboard.facelift.items.OldWellbeingDashboardItem;
import com.weltenex.modules.dashboard.old.OldDashboardItem.Type;

import java.util.LinkedList;

public abstract class OldDashboardItem extends SwipeableItem {
	
	/**
	 * Configuration key whose value, if it implements `OldCustomDashboardItemCreator`, builds
	 * cards for types the built-in factory does not handle.
	 */
	public static final String CONFIG_CUSTOM_ITEM_CREATOR = "dashboard.old.item.custom_creator";
	
	protected static final int VIEW_ID_MAIN = 1000;
	
	/**
	 * Resolved once, when the class is initialised, so a creator put into configuration after that
	 * point is not seen by `create`.
	 */
	private static OldCustomDashboardItemCreator mCustomItemCreator = getCustomItemCreator();
	
	//Public methods
	
	public static OldCustomDashboardItemCreator getCustomItemCreator() {
		// Absent keys come back as null, and any object of the wrong type is also turned into
		// null, so callers only need a null check.
		Object creator = ApplicationConfiguration.get(
				CONFIG_CUSTOM_ITEM_CREATOR, null);
		if (creator != null && creator instanceof OldCustomDashboardItemCreator) {
			WelteNexApplication.LogInfo("OH YEAH WE GOT CUSTOM CREATOR!");
			creator = (OldCustomDashboardItemCreator) creator;
		} else {
			creator = null;
		}
		return (OldCustomDashboardItemCreator) creator;
	}
	
	/**
	 * Returns the built-in card for each known type; any other type goes to the configured custom
	 * creator, and the result is null when there is none.
	 */
	public static OldDashboardItem create(Type type, FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		return type == Type.KOST ? new OldKostDashboardItem(activity, app, adapter) :
			type == Type.EXERCISE ? new OldExerciseDashboardItem(activity, app, adapter) :
				type == Type.WELLBEING ? new OldWellbeingDashboardItem(activity, app, adapter) :
					type == Type.COMPETITON_TASK ? new OldCompetitionTaskDashboardItem(activity, app, adapter) :
						type == Type.GOALS ? new OldGoalsDashboardItem(activity, app, adapter) :
							type == Type.COMPETITON_STANDINGS ? new OldCompetitionStandingsDashboardItem(activity, app, adapter) :
								type == Type.COMPETITON_MEDALS ? new OldCompetitionMedalsDashboardItem(activity, app, adapter) : 
									type == Type.COMPETITON_POINTS ? new OldCompetitionPointsDashboardItem(activity, app, adapter) :
										type == Type.STATUS ? new OldStatusDashboardItem(activity, app, adapter) : 
											type == Type.SOCIAL_CHALLENGES ? new OldSocialChallengesDashboardItem(activity, app, adapter) :
												type == Type.SOCIAL_GROUPS ? new OldSocialGroupsDashboardItem(activity, app, adapter) :
													type == Type.MAILBOX ? new OldMailboxDashboardItem(activity, app, adapter) :
														type == Type.RYGESTOP ? new OldRygestopDashboardItem(activity, app, adapter) :
															type == Type.NEWS ? new OldNewsDashboardItem(activity, app, adapter) :
															mCustomItemCreator != null ? mCustomItemCreator.create(type, activity, app, adapter) : null;
	}
	
	//Members
	
	protected final FaceliftDashboardActivity activity;
	
	protected WelteNexApplication app;
	
	private final OldDashboardAdapter adapter;
	
	/**
	 * Set only by `createView` for the main view; until then `refresh` and `setTitle` skip
	 * touching views.
	 */
	private DashItemViewHolder holder;
	
	/**
	 * Kept so a title set before the view exists is still applied when `createView` inflates it.
	 */
	private String title = null;
	
	/**
	 * 0 means no override, so the layout's own background stays.
	 */
	int backgroundRes = 0;
	
	
	//Constructor
	
	protected OldDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		// Registers the main view id with the swipe base class, and `createView` uses it to tell
		// the main tile from swipe views.
		super(VIEW_ID_MAIN);
		this.activity = activity;
		this.app = app;
		this.adapter = adapter;
	}
	
	//abstract methods
	
	public abstract Type getType();
	
	public abstract void populate(RelativeLayout content, LayoutInflater layoutInflater);
	
	protected abstract void refresh(DashItemViewHolder holder, RefreshDashboardItemCallback callback);

	protected abstract void click(int position);
	
	/**
	 * Resolves the string with format args right away; if the tile is already inflated its title
	 * text is updated in place, otherwise `createView` applies it later.
	 */
	public void setTitle(int titleRes, Object... args) {
		title = activity.getString(titleRes, args);
		if (holder != null && holder.txtTitle != null)
			holder.txtTitle.setText(title);
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setBackgroundRes(int resId) {
		backgroundRes = resId;
	}
	
	@Override
	public final View createView(int position, ViewGroup parent,
			LayoutInflater inflater) {
		View v;
		// The main id gets the standard tile; any other id is delegated to `populateSwipeView`,
		// which returns null unless a subclass overrides it.
		if (position == VIEW_ID_MAIN) {
			RelativeLayout dashBase = (RelativeLayout) inflater.inflate(
					R.layout.listitem_facelift_dashboard_main_base, parent,
					false);
			holder = DashItemViewHolder.create(dashBase);
			// The subclass fills only the inner `populate_container`, while the holder keeps
			// references to the shared title, background and text slots.
			populate((RelativeLayout) dashBase.findViewById(R.id.populate_container), inflater);
			if (title != null)
				holder.txtTitle.setText(title);
			// Zero resource ids mean "keep what the layout defines", so only non-zero values
			// replace the images.
			int backgroundImageRes = getBackgroundImageRes();
			if (backgroundImageRes != 0) {
				holder.itemsBackground.setImageResource(backgroundImageRes);
			}
			int dashIconRes = getModuleIconRes();
			if (dashIconRes != 0) {
				holder.dashIcon.setImageResource(dashIconRes);
			}
			// The holder's root view is the inflated base layout, so this returns the whole tile.
			v = holder.relativeLayoutContent; 
		} else {
			v = populateSwipeView(position, parent, inflater);
		}
		// Runs after every `createView` call; it does nothing if no main view has been created
		// yet, because the holder is still null.
		refresh();
		return v;
	}
	
	protected boolean useDescription() {
		return false;
	}
	
	/**
	 * Picks the plural form for `quantity`, then hands the text to the separator-based
	 * highlighter.
	 */
	protected void setSpannableColorPluralString(TextView textView,
			String separator, int quantity, int stringId, Object... args) {
		setSpannableColorString(textView, separator, activity.getResources().getQuantityString(stringId, quantity, args));
	}

	protected void setSpannableColorString(TextView textView, String separator,
			int stringId, Object... args) {
		setSpannableColorString(textView, separator, activity.getString(stringId, args));
	}
	
	/**
	 * The scale factor is densityDpi / 160, so on a 480 dpi screen 10 dp gives 10 × 3 = 30 px.
	 */
	public static float convertDpToPixel(float dp, Context ctx) {
		Resources r = ctx.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	// Text between a pair of separators is coloured and bold; an unpaired separator marks up to the end.
	protected void setSpannableColorString(TextView textView, String separator,
			String string) {
		// Separator offsets are recorded in the string after earlier separators are removed, so
		// they index straight into the final text.
		LinkedList<Integer> positions = new LinkedList<Integer>();
		int color = activity.getResources().getColor(
				R.color.dashboard_colored_text);

		// For "a|b|c" with "|", the first match is at 1 and the text becomes "ab|c"; the next
		// match is at 2 and the text becomes "abc"; the positions are [1, 2], so only "b" is
		// highlighted.
		int pos = string.indexOf(separator);
		while (pos >= 0) {
			positions.add(pos);
			string = string.substring(0, pos)
					+ string.substring(pos + separator.length());
			pos = string.indexOf(separator);
		}

		SpannableString str = new SpannableString(string);
		// Consumes the offsets two at a time, giving each opening and closing pair both a colour
		// span and a bold span.
		while (positions.size() >= 2) {
			str.setSpan(new ForegroundColorSpan(color), positions.get(0),
					positions.get(1), 0);
			str.setSpan(new StyleSpan(Typeface.BOLD), positions.get(0),
					positions.get(1), 0);
			positions.removeFirst();
			positions.removeFirst();
		}
		// An odd count leaves one offset, and the text from there to the end is highlighted.
		if (positions.size() == 1) {
			str.setSpan(new ForegroundColorSpan(color), positions.get(0),
					string.length(), 0);
			str.setSpan(new StyleSpan(Typeface.BOLD), positions.get(0),
					string.length(), 0);
		}
		// A null view still builds the spans but shows nothing.
		if (textView != null)
			textView.setText(str);
	}
	
	/**
	 * Passes a callback that does nothing, so subclasses can run their refresh logic without the
	 * caller waiting on the result.
	 */
	public void refresh() {
		if (holder != null) {
			refresh(holder, new RefreshDashboardItemCallback() {

				@Override
				public void refreshed() {
				}

			});
		}
	}
	
	public View populateSwipeView(int position, ViewGroup content, LayoutInflater layoutInflater) {
		return null;
	}
	
	/**
	 * Turns the current swipe position into a view id; -1 means there is no view for it, and no
	 * click is sent.
	 */
	public void performClick() {
		int viewId = getViewId(getCurrentPosition());
		if (viewId != -1) {
			click(viewId);
		}
	}
	
	public int getModuleIconRes() {
		return 0;
	}

	/**
	 * The tile's background image; 0 keeps the layout's own.
	 */
	public int getBackgroundImageRes() {
		return backgroundRes;
	}
	
	
	//Subclasses
	
	public static class DashItemViewHolder {
		
		private DashItemViewHolder(RelativeLayout contentView, TextView txtTitle, ImageView itemsBackground, RelativeLayout topTextContainer, RelativeLayout bottomTextContainer, TextView bottomTopText, TextView bottomMainText, TextView topTopText, TextView topMainText, ImageView dashImageView) {
			this.relativeLayoutContent = contentView;
			this.txtTitle = txtTitle;
			this.itemsBackground = itemsBackground; 
			this.topTextContainer = topTextContainer;
			this.bottomTextContainer = bottomTextContainer;
			this.bottomTopText = bottomTopText;
			this.bottomMainText = bottomMainText;
			this.topTopText = topTopText;
			this.topMainText = topMainText;
			this.dashIcon = dashImageView;
		}
		
		public final RelativeLayout relativeLayoutContent;
		public final TextView txtTitle;
		public final ImageView itemsBackground;
		
		public final RelativeLayout topTextContainer;
		public final RelativeLayout bottomTextContainer;
		
		public final TextView bottomTopText;
		public final TextView bottomMainText;
		
		public final TextView topTopText;
		public final TextView topMainText;
		
		public final ImageView dashIcon;
		
		/**
		 * Looks up each shared slot by id inside the inflated base layout; a slot missing from the
		 * layout becomes a null field.
		 */
		public static DashItemViewHolder create(RelativeLayout contentRelativeLayout) {
			TextView txtTitle = (TextView) contentRelativeLayout.findViewById(R.id.txtTitle);
			ImageView itemsBackground = (ImageView) contentRelativeLayout.findViewById(R.id.items_background);
			RelativeLayout topTextContainer = (RelativeLayout) contentRelativeLayout.findViewById(R.id.top_text_container);
			RelativeLayout bottomTextContainer = (RelativeLayout) contentRelativeLayout.findViewById(R.id.bottom_text_container);
			TextView bottomTopText = (TextView) contentRelativeLayout.findViewById(R.id.bottom_top_headline);
			TextView bottomMainText = (TextView) contentRelativeLayout.findViewById(R.id.bottom_content_line);
			TextView topTopText = (TextView) contentRelativeLayout.findViewById(R.id.top_top_headline);
			TextView topMainText = (TextView) contentRelativeLayout.findViewById(R.id.top_content_line);
			ImageView dashIcon = (ImageView) contentRelativeLayout.findViewById(R.id.dash_module_icon);
			// Applies the regular app typeface to every text view in the tile before any subclass
			// content is added.
			applyFonts(contentRelativeLayout);
			return new DashItemViewHolder(contentRelativeLayout, txtTitle, itemsBackground, topTextContainer, bottomTextContainer, bottomTopText, bottomMainText, topTopText, topMainText, dashIcon);
		}
		
		/**
		 * Recurses through nested view groups, so text views at any depth get the font.
		 */
		private static void applyFonts(View view) {
			if (view instanceof ViewGroup) {
				for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++) {
					applyFonts(((ViewGroup) view).getChildAt(idx));
				}
			} else if (view instanceof TextView) {
				((TextView) view).setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			}
		}
	}
	
	/**
	 * Passed to `refresh(holder, callback)`; the base class's own `refresh()` supplies an empty
	 * implementation.
	 */
	public interface RefreshDashboardItemCallback {
		void refreshed();
	}
	
	/**
	 * Supplied through `CONFIG_CUSTOM_ITEM_CREATOR`, and consulted by `create` only after all
	 * built-in types fail to match.
	 */
	public interface OldCustomDashboardItemCreator {
		
		OldDashboardItem create(Type type, FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter);
		
	}

}
