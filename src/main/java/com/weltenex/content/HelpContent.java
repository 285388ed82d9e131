package com.weltenex.content;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.HelpActivity;
import com.weltenex.database.tables.TableHelpTexts;

/**
 * Help texts of the partner (TableHelpTexts, filled by HelpTextSynchronizer), one per screen. The
 * screen is named by its controller name, which is the name of its HelpTextType.
 */
public class HelpContent {

	public enum HelpTextType {
		ChosenActivititesViewController,
		ChosenFoodViewController,
		CompetitionRules,
		CompetitionViewController,
		FoodItemViewController,
		GoalListViewController,
		GoalViewController,
		MedalsViewController,
		OpskriftViewController,
		OpskrifterFavoritesViewController,
		OpskrifterInCategoryViewController,
		PointsViewController,
		RygestopPatternRegistration,
		RygestopPatternTimeline,
		SocialDebatListViewController,
		SocialGroupsStatusesViewController
	}

	public static class HelpText {
		public final String title;
		public final String text;

		public HelpText(String title, String text) {
			this.title = title;
			this.text = text;
		}
	}

	public interface GetHelpTextCallback {
		void helpTextReceived(HelpText helpText);
	}

	private final WelteNexApplication app;

	public HelpContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Answers on the main thread. Without a stored text the answer says so in its text.
	 */
	public void getHelpText(final Context context, final HelpTextType type, final GetHelpTextCallback callback) {
		new QueryBuilder(TableHelpTexts._CONTENT_URI)
				.select(TableHelpTexts.TITLE, TableHelpTexts.CONTENT)
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals(TableHelpTexts.CONTROLLER_NAME, type.name())
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						HelpText helpText = null;
						if (cursor != null) {
							if (cursor.moveToFirst() && cursor.getString(1) != null) {
								helpText = new HelpText(cursor.getString(0), cursor.getString(1));
							}
							cursor.close();
						}
						if (helpText == null) {
							helpText = new HelpText("", context.getString(R.string.help_text_missing));
						}
						callback.helpTextReceived(helpText);
					}
				});
	}

	/**
	 * Shows the help text of the screen, its title as heading.
	 */
	public void ShowHelpText(final Context context, HelpTextType type) {
		getHelpText(context, type, new GetHelpTextCallback() {
			@Override
			public void helpTextReceived(HelpText helpText) {
				String html = helpText.text;
				if (helpText.title != null && helpText.title.length() > 0) {
					html = String.format("<h2>%s</h2>%s", TextUtils.htmlEncode(helpText.title), helpText.text);
				}
				HelpActivity.show(context, html, R.string.help_title);
			}
		});
	}
}
