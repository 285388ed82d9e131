package com.weltenex.modules.exercise;

import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableExerciseGuideCategories;

/**
 * Exercise guide content: the categories of guide articles, as stored by the exercise guide sync.
 * Activity logging is in com.weltenex.content.dindag.ExerciseContent.
 */
public class ExerciseContent {

	private final WelteNexApplication app;

	public ExerciseContent(WelteNexApplication application) {
		this.app = application;
	}

	/**
	 * One category of exercise guide articles.
	 */
	public static class ExerciseGuideCategory {
		public final int id;
		public final String name;

		ExerciseGuideCategory(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Null when no category has the id.
		 */
		public static ExerciseGuideCategory fromId(Context context, int id) {
			Cursor c = new QueryBuilder(TableExerciseGuideCategories._CONTENT_URI).select("_id", "name").ignoreNoIds()
					.whereId(id).query(context);
			ExerciseGuideCategory result = null;
			if (c.moveToFirst()) {
				result = new ExerciseGuideCategory(c.getInt(0), c.getString(1));
			}
			c.close();
			return result;
		}
	}
}
