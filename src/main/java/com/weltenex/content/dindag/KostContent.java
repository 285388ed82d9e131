package com.weltenex.content.dindag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

/**
 * Writes food eaten rows and keeps the per-day totals in TableFoodEatenDays in step with them.
 * The fields of a row are the article's fields times the amount. Every read and write is limited
 * to the current user id.
 */
public class KostContent {

	/**
	 * Used for a day when the user has no day row at all yet; the same values the week overview
	 * falls back to.
	 */
	private static final int DEFAULT_DAILY = 30;
	private static final int DEFAULT_MINIMUM_BLUE = 5;
	private static final int DEFAULT_MAXIMUM_RED_PURPLE = 10;

	private final WelteNexApplication app;

	public KostContent(WelteNexApplication application) {
		this.app = application;
	}

	/**
	 * Adds the amount of an article as eaten on the given day (remote_state 1), then recalculates
	 * the day in the background. The callback is called on the main thread when the day is done.
	 */
	public void addFoodEaten(final Context context, final FoodArticleItem foodArticleItem, final long timestampDay,
			final double amount, final ContentManager.StoreContentCallback callback) {
		long timestampMillis = DateTools.nowCopenhagen().getMillis();
		// Today's entries get the current instant, entries for other days the day itself.
		long timestampAdded = (timestampDay != DateTools.midnightTodayCopenhagen().getMillis()) ? timestampDay : timestampMillis;

		ContentValues values = new ContentValues();
		values.put("user_id", app.getUserId_2());
		values.put("food_id", foodArticleItem.id);
		values.put("amount", amount);
		putFields(values, foodArticleItem, amount);
		values.put("timestamp_day", timestampDay);
		values.put("timestamp_added", timestampAdded);
		values.put("timestamp_modified", timestampMillis);
		values.put("remote_state", 1);

		app.content.asyncInsert(TableFoodEaten._CONTENT_URI, values, new ContentManager.AsyncInsertCallback() {
			@Override
			public void insertCompleted() {
				updateFoodEatenDay(context, timestampDay, callback);
			}
		});
	}

	/**
	 * Changes the amount of an eaten entry and its fields. Rows that exist remotely are marked as
	 * changed (remote_state 2); rows not yet pushed keep their state.
	 */
	public void alterFoodEaten(final Context context, final FoodEatenDetails foodEaten, final double newAmount,
			final ContentManager.StoreContentCallback callback) {
		ContentValues values = new ContentValues();
		values.put("amount", newAmount);
		if (foodEaten.foodArticleItem != null) {
			putFields(values, foodEaten.foodArticleItem, newAmount);
		}
		values.put("timestamp_modified", DateTools.nowCopenhagen().getMillis());
		if (foodEaten.remoteId != null) {
			values.put("remote_state", 2);
		}
		new QueryBuilder(TableFoodEaten._CONTENT_URI).whereId(foodEaten.id).whereUserId(app.getUserId_2())
				.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
					@Override
					public void updateCompleted(int rowsAffected) {
						updateFoodEatenDay(context, foodEaten.timestamp_day.getMillis(), callback);
					}
				});
	}

	/**
	 * Removes an eaten entry. A row that was never pushed is deleted at once; a row that exists
	 * remotely is marked for deletion (remote_state 4) so the sync can delete it there.
	 */
	public void removeFoodEaten(final Context context, final FoodEatenDetails foodEaten,
			final ContentManager.StoreContentCallback callback) {
		QueryBuilder qb = new QueryBuilder(TableFoodEaten._CONTENT_URI).whereId(foodEaten.id).whereUserId(app.getUserId_2());
		if (foodEaten.remoteId == null) {
			qb.delete(context);
			updateFoodEatenDay(context, foodEaten.timestamp_day.getMillis(), callback);
		} else {
			ContentValues values = new ContentValues();
			values.put("remote_state", 4);
			values.put("timestamp_modified", DateTools.nowCopenhagen().getMillis());
			qb.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
				@Override
				public void updateCompleted(int rowsAffected) {
					updateFoodEatenDay(context, foodEaten.timestamp_day.getMillis(), callback);
				}
			});
		}
	}

	/**
	 * Reports the fields of one day. Without a day row the allowance of the newest day row is
	 * used, and all eaten fields are 0.
	 */
	public void getFieldsForDay(final Context context, final long timestampDay, final GetFieldsForDayCallback callback) {
		new AsyncTask<Void, Void, double[]>() {
			@Override
			protected double[] doInBackground(Void... params) {
				// daily, left, used, blue, red, purple, yellow, green, minimumBlue, maximumRedPurple
				double[] result = new double[10];
				Cursor c = new QueryBuilder(TableFoodEatenDays._CONTENT_URI).select(TableFoodEatenDays._ALL_FIELDS)
						.whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampDay).query(context);
				if (c.moveToFirst()) {
					double blue = c.getDouble(c.getColumnIndex("fieldBlue"));
					double red = c.getDouble(c.getColumnIndex("fieldRed"));
					double yellow = c.getDouble(c.getColumnIndex("fieldYellow"));
					double green = c.getDouble(c.getColumnIndex("fieldGreen"));
					double purple = c.getDouble(c.getColumnIndex("fieldPurple"));
					result[0] = c.getInt(c.getColumnIndex("daily"));
					result[1] = c.getDouble(c.getColumnIndex("dailyLeft"));
					result[2] = blue + red + yellow + green + purple;
					result[3] = blue;
					result[4] = red;
					result[5] = purple;
					result[6] = yellow;
					result[7] = green;
					result[8] = c.getInt(c.getColumnIndex("minimumBlue"));
					result[9] = c.getInt(c.getColumnIndex("maximumRedPurple"));
					c.close();
				} else {
					c.close();
					int[] limits = getNewestLimits(context);
					result[0] = limits[0];
					result[1] = limits[0];
					result[8] = limits[1];
					result[9] = limits[2];
				}
				return result;
			}

			@Override
			protected void onPostExecute(double[] r) {
				if (callback != null) {
					callback.fieldsForDayRetrieved((int) r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], (int) r[8], (int) r[9]);
				}
			}
		}.execute();
	}

	/**
	 * daily, minimumBlue and maximumRedPurple of the user's newest day row, or the defaults when
	 * there is none. Runs on the calling thread.
	 */
	private int[] getNewestLimits(Context context) {
		int[] limits = new int[] { DEFAULT_DAILY, DEFAULT_MINIMUM_BLUE, DEFAULT_MAXIMUM_RED_PURPLE };
		Cursor c = new QueryBuilder(TableFoodEatenDays._CONTENT_URI).select("daily", "minimumBlue", "maximumRedPurple")
				.whereUserId(app.getUserId_2()).orderBy(String.format("%s DESC", "timestamp_day")).query(context);
		if (c.moveToFirst()) {
			limits[0] = c.getInt(0);
			limits[1] = c.getInt(1);
			limits[2] = c.getInt(2);
		}
		c.close();
		return limits;
	}

	private static void putFields(ContentValues values, FoodArticleItem item, double amount) {
		values.put("blue", item.blue * amount);
		values.put("red", item.red * amount);
		values.put("yellow", item.yellow * amount);
		values.put("green", item.green * amount);
		values.put("purple", item.purple * amount);
	}

	/**
	 * Sums the day's entries that are not marked deleted into the day row, creating the row with
	 * the newest allowance when it does not exist. Runs in the background; the callback is called
	 * on the main thread.
	 */
	private void updateFoodEatenDay(final Context context, final long timestampDay, final ContentManager.StoreContentCallback callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				double blue = 0, red = 0, yellow = 0, green = 0, purple = 0;
				Cursor c = new QueryBuilder(TableFoodEaten._CONTENT_URI).select("blue", "red", "yellow", "green", "purple")
						.whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampDay)
						.whereRemoteStateNotEquals(4).query(context);
				while (c.moveToNext()) {
					blue += c.getDouble(0);
					red += c.getDouble(1);
					yellow += c.getDouble(2);
					green += c.getDouble(3);
					purple += c.getDouble(4);
				}
				c.close();

				int daily, minimumBlue, maximumRedPurple;
				c = new QueryBuilder(TableFoodEatenDays._CONTENT_URI).select("daily", "minimumBlue", "maximumRedPurple")
						.whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampDay).query(context);
				boolean dayExists = c.moveToFirst();
				if (dayExists) {
					daily = c.getInt(0);
					minimumBlue = c.getInt(1);
					maximumRedPurple = c.getInt(2);
					c.close();
				} else {
					c.close();
					int[] limits = getNewestLimits(context);
					daily = limits[0];
					minimumBlue = limits[1];
					maximumRedPurple = limits[2];
				}

				ContentValues values = new ContentValues();
				values.put("fieldBlue", blue);
				values.put("fieldRed", red);
				values.put("fieldYellow", yellow);
				values.put("fieldGreen", green);
				values.put("fieldPurple", purple);
				values.put("dailyLeft", daily - (blue + red + yellow + green + purple));
				values.put("minimumBlueLeft", minimumBlue - blue);
				values.put("maximumRedPurpleLeft", maximumRedPurple - (red + purple));
				if (dayExists) {
					new QueryBuilder(TableFoodEatenDays._CONTENT_URI).whereUserId(app.getUserId_2())
							.whereColumnEquals("timestamp_day", timestampDay).update(context, values);
				} else {
					values.put("user_id", app.getUserId_2());
					values.put("timestamp_day", timestampDay);
					values.put("daily", daily);
					values.put("minimumBlue", minimumBlue);
					values.put("maximumRedPurple", maximumRedPurple);
					values.put("bonusBlocks", 0d);
					context.getContentResolver().insert(TableFoodEatenDays._CONTENT_URI, values);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void ignore) {
				if (callback != null) {
					callback.storeContentFinished();
				}
			}
		}.execute();
	}

	/**
	 * Callback of getFieldsForDay. fieldsUsed is the sum of the five fields.
	 */
	public interface GetFieldsForDayCallback {
		void fieldsForDayRetrieved(int fieldsDaily, double fieldsLeft, double fieldsUsed, double blue, double red,
				double purple, double yellow, double green, int minimumBlue, int maximumRedPurple);
	}

	/**
	 * One food article of the current partner, with its fields per unit.
	 */
	public static class FoodArticleItem {
		public final int id;
		public final String name;
		public final String ingredients;
		public final Double grams;
		public final double blue;
		public final double green;
		public final double red;
		public final double purple;
		public final double yellow;

		FoodArticleItem(int id, String name, String ingredients, Double grams, double blue, double green, double red,
				double purple, double yellow) {
			this.id = id;
			this.name = name;
			this.ingredients = ingredients;
			this.grams = grams;
			this.blue = blue;
			this.green = green;
			this.red = red;
			this.purple = purple;
			this.yellow = yellow;
		}

		public double getTotalFields() {
			return blue + green + red + purple + yellow;
		}

		/**
		 * Reads the cursor's current row, or its first row when it is not positioned yet. An empty
		 * cursor gives null.
		 */
		public static FoodArticleItem fromCursor(Cursor c) {
			if (c.getPosition() != -1 || c.moveToNext()) {
				int gramsIndex = c.getColumnIndex("grams");
				return new FoodArticleItem(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")),
						c.getString(c.getColumnIndex("ingredients")), c.isNull(gramsIndex) ? null : c.getDouble(gramsIndex),
						c.getDouble(c.getColumnIndex("field_blue")), c.getDouble(c.getColumnIndex("field_green")),
						c.getDouble(c.getColumnIndex("field_red")), c.getDouble(c.getColumnIndex("field_purple")),
						c.getDouble(c.getColumnIndex("field_yellow")));
			}
			return null;
		}

		/**
		 * Null when the article does not exist for the partner.
		 */
		public static FoodArticleItem fromId(Context context, int foodId, int partnerId) {
			Cursor c = new QueryBuilder(TableFoodArticles._CONTENT_URI).select(TableFoodArticles._ALL_FIELDS)
					.wherePartnerId(partnerId).whereId(foodId).query(context);
			FoodArticleItem result = fromCursor(c);
			c.close();
			return result;
		}
	}

	/**
	 * One row of TableFoodEaten, so it can be changed or removed without querying again.
	 */
	public static class FoodEatenDetails {
		public final long id;
		public final Long remoteId;
		public final FoodArticleItem foodArticleItem;
		public final double amount;
		public final DateMidnight timestamp_day;

		public FoodEatenDetails(long id, Long remoteId, FoodArticleItem foodArticleItem, double amount, DateMidnight timestamp_day) {
			this.id = id;
			this.remoteId = remoteId;
			this.foodArticleItem = foodArticleItem;
			this.amount = amount;
			this.timestamp_day = timestamp_day;
		}

		/**
		 * Null when the id does not exist for the current user. The article is null when it is not
		 * found for the current partner.
		 */
		public static FoodEatenDetails fromId(WelteNexApplication app, long id) {
			Cursor c = new QueryBuilder(TableFoodEaten._CONTENT_URI).select("_id", "list_id", "food_id", "amount", "timestamp_day")
					.whereId(id).whereUserId(app.getUserId_2()).query(app);
			FoodEatenDetails result = null;
			if (c.moveToNext()) {
				result = new FoodEatenDetails(c.getLong(0), c.isNull(1) ? null : c.getLong(1),
						FoodArticleItem.fromId(app, c.getInt(2), app.getPartnerId()), c.getDouble(3),
						DateTools.midnightMillisCopenhagen(c.getLong(4)));
			}
			c.close();
			return result;
		}
	}
}
