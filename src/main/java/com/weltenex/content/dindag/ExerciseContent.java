package com.weltenex.content.dindag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.database.tables.TableActivityArticleCategories;
import com.weltenex.database.tables.TableActivityArticles;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Writes activity rows and keeps the per-day totals in TableActivitiesTakenDays in step with them.
 * Every read and write is limited to the current user id.
 */
public class ExerciseContent {

    private final WelteNexApplication app;

    public ExerciseContent(WelteNexApplication application) {
        this.app = application;
    }

    /**
     * This method will remove a given activity from the table of activities taken. If the activity has no remote
     * counterpart it is deleted directly, otherwise it is marked for deletion so that it can be synchronized. The
     * totals of the affected day in {@link com.weltenex.database.tables.TableActivitiesTakenDays} are then
     * recalculated in the background. However, there is no way to determine whether some error has occurred.
     *
     * @param context       The activity context used to query and modify the database.
     * @param activityTaken The activity taken that is to be removed.
     * @param callback      Called when the day has been updated; may be null.
     */
    public void removeActivitiesTaken(final Context context, final ActivityTakenDetails activityTaken, final ContentManager.StoreContentCallback callback) {
        QueryBuilder qb = new QueryBuilder(TableActivitiesTaken._CONTENT_URI).whereId(activityTaken.id).whereUserId(app.getUserId_2());
        // A null remoteId means the row was never stored remotely, so it can be dropped at once.
        if (activityTaken.remoteId == null) {
            // Deleted synchronously. Only the day recalculation below runs in the background.
            qb.delete(context);
            updateActivitiesTakenDay(context, activityTaken.timestamp_day.getMillis(), new ContentManager.StoreContentCallback() {
                @Override
                public void storeContentFinished() {
                    if (callback != null) {
                        callback.storeContentFinished();
                    }
                }
            });
        } else {
            ContentValues values = new ContentValues();
            // The marked row stays in the table, and updateActivitiesTakenDay sums every row of
            // the day. Its minutes are therefore zeroed so it drops out of the totals straight
            // away.
            values.put("minutes", 0);
            values.put("remote_state", 4);
            // The day is recalculated only after the update completes, so the new totals already
            // see zero minutes.
            qb.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
                @Override
                public void updateCompleted(int rowsAffected) {
                    updateActivitiesTakenDay(context, activityTaken.timestamp_day.getMillis(), new ContentManager.StoreContentCallback() {
                        @Override
                        public void storeContentFinished() {
                            if (callback != null) {
                                callback.storeContentFinished();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * This method will update the minutes of a given activity taken in the table activitiesTaken, marking it as
     * modified if it has a remote counterpart. The update is
     * done in the background and table {@link com.weltenex.database.tables
     * .TableActivitiesTakenDays} will be updated accordingly. However, there is no way to determine whether some error
     * has occurred.
     *
     * @param context The activity context used to query and modify the database.
     */
    public void alterActivitiesTaken(final Context context, final ActivityTakenDetails activityTaken, final int newMinutes, final ContentManager.StoreContentCallback callback) {
        ContentValues values = new ContentValues();
        values.put("minutes", newMinutes);
        // timestamp_added is reset to the time of the edit rather than kept from the original
        // registration.
        values.put("timestamp_added", DateTools.nowCopenhagen().getMillis());
        // Rows without a remote id keep their current remote_state, so a pending insert is not
        // turned into an edit.
        if (activityTaken.remoteId != null) {
            values.put("remote_state", 2);
        }
        new QueryBuilder(TableActivitiesTaken._CONTENT_URI).whereId(activityTaken.id).whereUserId(app.getUserId_2())
                .updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
                    @Override
                    public void updateCompleted(int rowsAffected) {
                        updateActivitiesTakenDay(context, activityTaken.timestamp_day.getMillis(), new ContentManager.StoreContentCallback() {
                            @Override
                            public void storeContentFinished() {
                                if (callback != null) {
                                    callback.storeContentFinished();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * This method will add the given activity for the given day to the activities taken table. The
     * insertion is done asynchronously, so the caller may provide a callback method to be called upon
     * completion.
     *
     * @param currentActivityItem The item selected by the user in the "add activity" activity.
     * @param timestampDay        The timestamp of the day.
     * @param minutes             The number of minutes registered by the user.
     * @param context             The activity context used to query and modify the database.
     */
    public void addActivitiesTaken(final Context context, final ActivityArticleItem currentActivityItem,
                                   final long timestampDay, final int minutes, final ContentManager.StoreContentCallback callback) {
        // Prepare all parameters ..
        long timestampMillis = DateTools.nowCopenhagen().getMillis();
        // For today, timestamp_added is the current instant; for any other day it is timestampDay
        // unchanged. Example: adding at 14:00 for today stores today 14:00, while adding for
        // yesterday stores yesterday's timestampDay.
        long pdo = (timestampDay != (DateTools.midnightTodayCopenhagen().getMillis()) ? timestampDay : timestampMillis);

        // Then start right off with asynchronously inserting the values.
        ContentValues values = new ContentValues();
        values.put("user_id", app.getUserId_2());
        values.put("minutes", minutes);
        values.put("level", currentActivityItem.level);
        values.put("timestamp_day", timestampDay);
        values.put("timestamp_modified", timestampMillis);
        values.put("timestamp_added", pdo);
        values.put("activity_id", currentActivityItem.id);

        // New rows always start with remote_state 1.
        values.put("remote_state", 1);

        // The day totals are recalculated only once the insert has completed, so the new row is
        // included.
        app.content.asyncInsert(TableActivitiesTaken._CONTENT_URI, values, new ContentManager.AsyncInsertCallback() {
            @Override
            public void insertCompleted() {
                updateActivitiesTakenDay(context, timestampDay,new ContentManager.StoreContentCallback() {
                    @Override
                    public void storeContentFinished() {
                        if(callback!=null){
                            callback.storeContentFinished();
                        }
                    }
                });
            }
        });
    }

    /**
     * This method recalculates the total minutes and bonus blocks of a given day, creating the day if it does not
     * exist yet.<br/> <br/> The work is done in the background and the callback is called on completion.
     *
     * @param context The activity context used to query and modify the database.
     * @param timestampDay The time stamp of the day.
     */
    private void updateActivitiesTakenDay(final Context context, final long timestampDay, final ContentManager.StoreContentCallback callback) {
        // Runs on a background thread. onPostExecute calls the callback on the main thread after
        // the day row is written.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int totalMinutes; // Used to calculate total minutes.
                // Indexed by activity level; only levels 0, 1 and 2 are counted.
                int[] minutes = new int[]{0, 0, 0}; // Minutes per activity level.
                double bonusblocks; // Used to calculate total bonusblocks for the given day.
                double dailyBlocks = 0.0; // Daily blocks used when the day has to be created.
                String dailyLabel = null; // Daily label suffix used when the day has to be created.
                int dayDailyLabelShow = 0; // Daily label show used when the day has to be created.
                double weightJ;

                // First, you must go through all activities taken for the day to extract
                // the total number of minutes that were spent on the given activities.
                Cursor c = new QueryBuilder(TableActivitiesTaken._CONTENT_URI).select(TableActivitiesTaken._ALL_FIELDS).whereUserId(app.getUserId_2())
                        .whereColumnEquals("timestamp_day", timestampDay).query(context);

                // Includes rows marked for deletion. They add nothing only because their minutes
                // were set to 0.
                while (c.moveToNext()) {
                    // Then get the activity article id and lookup the level associated with the activity.
                    int articleId = c.getInt(c.getColumnIndex("activity_id"));
                    // The level comes from the article of the current partner, not from the level
                    // stored in the activities-taken row. If the article is not found for this
                    // partner, the row's minutes are not counted.
                    Cursor articleCursor = new QueryBuilder(TableActivityArticles._CONTENT_URI).select(TableActivityArticles._ALL_FIELDS)
                            .wherePartnerId(app.getPartnerId()).whereId(articleId).query(context);

                    while (articleCursor.moveToNext()) {
                        int level = articleCursor.getInt(articleCursor.getColumnIndex("level"));
                        // Levels outside 0..2 are ignored, both for minutes and for blocks.
                        if (level >= 0 && level <= 2) {
                            minutes[level] += c.getInt(c.getColumnIndex("minutes"));
                        }
                    }
                    articleCursor.close();
                }
                c.close();

                // Then either extract or create the current day from the
                // database.
                c = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select(TableActivitiesTakenDays._ALL_FIELDS).whereUserId(app
                        .getUserId_2())
                        .whereColumnEquals("timestamp_day", timestampDay).query(context);

                // Only the first matching day row is used. An existing day keeps its own stored
                // weightj for the recalculation.
                boolean dayExists = c.moveToFirst();
                if (dayExists) {
                    weightJ = c.getDouble(c.getColumnIndex("weightj"));
                } else {
                    c.close();

                    // If no day exists the latest weight, daily label, daily label show and daily blocks should
                    // be extracted from the days table and used.
                    c = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("weightj",
                            "daily_label_suffix", "daily_label_show", "daily")
                            .whereUserId(app.getUserId_2()).orderBy(String.format("%s DESC", "timestamp_day")).query(context);

                    // The newest day row by timestamp_day supplies weight, label suffix, label
                    // show and daily blocks for the new day. That row can be dated after
                    // timestampDay.
                    if (c.moveToNext()) {
                        weightJ = c.getDouble(0);
                        dailyLabel = c.getString(1);
                        dayDailyLabelShow = c.getInt(2);
                        dailyBlocks = c.getDouble(3);
                    } else {
                        // With no day rows at all, the profile weight is used. The label stays
                        // null, label show 0 and daily blocks 0.0.
                        weightJ = app.profileManager.getCurrentLoginProfile().weight;
                    }
                }
                c.close();

                // Then calculate the bonus blocks for each activity type.
                totalMinutes = 0;
                bonusblocks = 0.0;
                for (int i = 0; i < minutes.length; ++i) {
                    // Level 0 uses 189, level 1 uses 290 and level 2 uses 400.
                    float factor = 189.0f;
                    switch (i) {
                        case 1:
                            factor = 290.0f;
                            break;
                        case 2:
                            factor = 400.0f;
                            break;
                        default:
                    }
                    // Example: 30 minutes at level 1 with weightJ 75 gives 30 * 290 * 75 / 187500
                    // = 3.48 blocks. A weightJ of 0 gives 0 blocks whatever the minutes.
                    bonusblocks += minutes[i] * factor * weightJ / 187500.0;
                    totalMinutes += minutes[i];
                }

                // If the day exists then update, otherwise create it.
                ContentValues values = new ContentValues();
                values.put("total_minutes", totalMinutes);
                values.put("bonusblocks", bonusblocks);
                // An existing day only has its totals rewritten; its label, daily blocks and
                // weight are left as they are.
                if (dayExists) {
                    new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampDay)
                            .update(context, values);
                } else {
                    // A new day row carries the values found above, taken from the latest day or
                    // the profile.
                    values.put("user_id", app.getUserId_2());
                    values.put("timestamp_day", timestampDay);
                    values.put("daily_label_suffix", dailyLabel);
                    values.put("daily_label_show", dayDailyLabelShow);
                    values.put("daily", dailyBlocks);
                    values.put("weightj", weightJ);
                    context.getContentResolver().insert(TableActivitiesTakenDays._CONTENT_URI, values);
                }

                // Do not return anything.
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
     * This method retrieves the bonus blocks for a given day.
     */
    public void getBonusBlocksForDay(Context context, long timestampMillis, final GetBonusBlocksForDayCallback callback) {

        new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("bonusblocks").whereUserId(app.getUserId_2())
                .whereColumnEquals("timestamp_day", timestampMillis).queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
            @Override
            public void queryCompleted(Cursor result) {
                double bonusBlocksForDay = 0;
                // A missing day row reports 0 rather than no value.
                if (result.moveToFirst()) {
                    bonusBlocksForDay = result.getDouble(result.getColumnIndex("bonusblocks"));
                }
                if (callback != null) {
                    callback.bonusBlocksForDayRetrieved(bonusBlocksForDay);
                }
            }
        });

    }

    /**
     * This method retrieves the bonus blocks for a range from the Monday of the current week until a week later.
     */
    public void getBonusBlocksForWeek(Context context, final GetBonusBlocksForDayCallback callback) {
        long firstDayMillis = DateTools.midnightTodayCopenhagen().getMillis();
        DateTime dayOfWeek = DateTools.millisCopenhagen(firstDayMillis);
        // Joda day of week 1 is Monday; the loop steps back at most six days. Example: on a
        // Thursday it lands on the Monday three days earlier.
        while (dayOfWeek.getDayOfWeek() != 1) {
            dayOfWeek = dayOfWeek.minusDays(1);
        }

        // lastDayMillis holds this week's Monday midnight and nextDayMillis the last millisecond
        // before the Monday seven days later.
        long lastDayMillis = dayOfWeek.getMillis();
        long nextDayMillis = dayOfWeek.plusDays(7).getMillis() - 1;

        // Both bounds are inclusive, so a day row stamped exactly at the following Monday is not
        // summed.
        new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("bonusblocks").whereUserId(app.getUserId_2())
                .whereColumnGreaterThanEquals("timestamp_day", lastDayMillis)
                .whereColumnLessThanEquals("timestamp_day", nextDayMillis)
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    @Override
                    public void queryCompleted(Cursor result) {
                        double bonusBlocksForTimespan = 0;
                        // An empty range reports 0.
                        if (result.moveToFirst()) {
                            do {
                                bonusBlocksForTimespan += result.getDouble(result.getColumnIndex("bonusblocks"));
                            } while (result.moveToNext());
                        }
                        if (callback != null) {
                            callback.bonusBlocksForDayRetrieved(bonusBlocksForTimespan);
                        }
                    }
                });

    }

    /**
     * Interface used when retrieving bonus blocks for a specified day.
     */
    public interface GetBonusBlocksForDayCallback {
        /**
         * Call to specify that bonus blocks have been retrieved for a given day.
         *
         * @param bonusBlocksForDay the retrieved bonus blocks.
         */
        void bonusBlocksForDayRetrieved(double bonusBlocksForDay);
    }

    /**
     * This method retrieves the planned blocks for a given day.
     */
    public void getPlannedBlocksForDay(Context context, long timestampMillis, final GetPlannedBlocksForDayCallback callback) {

        new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("daily_planned").whereUserId(app.getUserId_2())
                .whereColumnEquals("timestamp_day", timestampMillis).queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
            @Override
            public void queryCompleted(Cursor result) {
                double plannedBlocksForDay = 0;
                // A missing day row reports 0 planned blocks.
                if (result.moveToFirst()) {
                    plannedBlocksForDay = result.getDouble(result.getColumnIndex("daily_planned"));
                }
                if (callback != null) {
                    callback.plannedBlocksForDayRetrieved(plannedBlocksForDay);
                }
            }
        });

    }

    /**
     * Interface used when retrieving planned blocks for a specified day.
     */
    public interface GetPlannedBlocksForDayCallback {
        /**
         * Call to specify that planned blocks have been retrieved for a given day.
         *
         * @param plannedBlocksForDay the retrieved planned blocks.
         */
        void plannedBlocksForDayRetrieved(double plannedBlocksForDay);
    }


    /**
     * Reports bonus blocks and total minutes of one day, both 0 when no day row exists.
     * total_minutes is read as a double.
     */
    public void getActivityForDay(Context context, long timestampMillis, final GetActivityForDayCallback callback) {
        new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("bonusblocks", "total_minutes")
                .whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampMillis)
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    @Override
                    public void queryCompleted(Cursor result) {
                        double bonusBlocksForDay = 0;
                        double totalMinutesForDay = 0;
                        if (result.moveToFirst()) {
                            bonusBlocksForDay = result.getDouble(result.getColumnIndex("bonusblocks"));
                            totalMinutesForDay = result.getDouble(result.getColumnIndex("total_minutes"));
                        }
                        if (callback != null) {
                            callback.activityForDayRetrieved(bonusBlocksForDay, totalMinutesForDay);
                        }
                    }
                });
    }

    /**
     * Interface used when retrieving the activity for a specified day.
     */
    public interface GetActivityForDayCallback {
        /**
         * Call to specify that bonus blocks and total minutes have been retrieved for a given day.
         *
         * @param totalBlocks  the bonus blocks of the day.
         * @param totalMinutes the total minutes of the day.
         */
        void activityForDayRetrieved(double totalBlocks, double totalMinutes);
    }

    /**
     * This method retrieves all statistics that are relevant for the activity widget on the dashboard.
     *
     * @param context  the context that can be used for retrieving the content.
     * @param callback the callback to call when statistics have been retrieved.
     */
    public void getDashboardStatistics(Context context, final GetDashboardStatisticsCallback callback) {
        // Extract the current day.
        final DateMidnight today = DateTools.midnightTodayCopenhagen();
        // Start searching for the beginning of the week.
        DateMidnight firstDayOfWeek = today;
        // Steps back from today to the Monday of the current week, or stays on today when today is
        // Monday.
        while (firstDayOfWeek.getDayOfWeek() != DateTimeConstants.MONDAY) {
            firstDayOfWeek = firstDayOfWeek.minusDays(1);
        }

        final long todayMidnightMillis = today.getMillis();
        final long weekStartMidnightMillis = firstDayOfWeek.getMillis();

        // Then query for all activities taken days from the beginning of the
        // week onwards.
        new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("bonusblocks", "timestamp_day").whereUserId(app.getUserId_2())
                .whereColumnGreaterThanEquals("timestamp_day", weekStartMidnightMillis)
                .orderBy(String.format("%s ASC", "timestamp_day")).queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
            @Override
            public void queryCompleted(Cursor result) {
                float todayBlocks, weekBlocks;
                // Fixed goals, passed to the callback unchanged.
                int goal = 70, maxPerDay = 10;

                // Initialize the weekBlocks and todayBlocks to zero.
                weekBlocks = todayBlocks = 0f;

                // Then for each day since the beginning of the week, extract
                // blocks earned for the day.
                while (result.moveToNext()) {
                    // bonusblocks is read as a float here, although it is written as a double.
                    float dayBlocks = result.getFloat(0);
                    long dayTimestampMillis = result.getLong(1);

                    // The query has no upper bound, so rows dated after today are also summed into
                    // weekBlocks. Only the row stamped exactly at today's midnight counts as
                    // today.
                    weekBlocks += dayBlocks;
                    if (dayTimestampMillis == todayMidnightMillis) {
                        todayBlocks = dayBlocks;
                    }
                }

                // Unlike the other getters, the callback is called without a null check, so it
                // must not be null.
                callback.dashboardStatisticsRetrieved(todayBlocks, maxPerDay, weekBlocks, goal);
            }
        });

    }

    /**
     * Interface that must be implemented in order to use this callback class.
     */
    public interface GetDashboardStatisticsCallback {

        /**
         * Called when the dashboard statistics have been retrieved.
         *
         * @param blocksToday      activity blocks earned for the current day.
         * @param blocksGoalPerDay activity blocks goal per day.
         * @param blocksWeek       activity blocks earned for the current week.
         * @param blocksGoalWeek   activity blocks goal for the current week.
         */
        void dashboardStatisticsRetrieved(float blocksToday, int blocksGoalPerDay, float blocksWeek, int blocksGoalWeek);
    }


    /**
     * This method requests a synchronization of exercise with the remote backend.
     */
    public void synchronize() {
        app.content.requestSync(SynchronizerType.Exercise);
    }

    /**
     * Contains the information required to display an activity item in a list display.
     */
    public static class ActivityArticleItem {
        public final int id;
        public final String name;
        public final int level;

        ActivityArticleItem(int id, String name, int level) {
            this.id = id;
            this.name = name;
            this.level = level;
        }

        /**
         * Same cursor rule as the diary item: a positioned cursor is read as is, a fresh one is
         * advanced once. An empty cursor gives null.
         */
        public static ActivityArticleItem fromCursor(Cursor cursor) {
            // Ensure the cursor points to a valid entry.
            if (cursor.getPosition() != -1 || cursor.moveToNext()) {
                // Extract the relevant data from the cursor.
                int activityId = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int level = cursor.getInt(cursor.getColumnIndex("level"));

                return new ActivityArticleItem(activityId, name, level);
            }
            return null;
        }

        public static ActivityArticleItem fromId(Context context, int articleId, int partnerId) {
            Cursor c = new QueryBuilder(TableActivityArticles._CONTENT_URI).select(TableActivityArticles._ALL_FIELDS).wherePartnerId(partnerId)
                    .whereId(articleId).query(context);
            // Null when the article id does not exist for the given partner.
            ActivityArticleItem result = ActivityArticleItem.fromCursor(c);
            c.close();
            return result;
        }
    }


    /**
     * This class contains the information for a particular row in TableActivitiesTaken.
     * This is useful when e.g. removing/updating as we won't have to re-query the database.
     */
    public static class ActivityTakenDetails {
        public final long id;
        public final Long remoteId;
        public final ActivityArticleItem activityArticleItem;
        public final int minutes;
        public final DateMidnight timestamp_day;

        public ActivityTakenDetails(long id, Long remoteId, ActivityArticleItem activity, int minutes, DateMidnight timestamp_day) {
            this.id = id;
            this.remoteId = remoteId;
            this.activityArticleItem = activity;
            this.minutes = minutes;
            this.timestamp_day = timestamp_day;
        }

        /**
         * Returns null when the id does not exist for the current user.
         */
        public static ActivityTakenDetails fromId(WelteNexApplication app, long id) {
            Cursor c = new QueryBuilder(TableActivitiesTaken._CONTENT_URI).select("_id", "list_id",
                    "activity_id", "minutes", "timestamp_day").whereId(id)
                    .whereUserId(app.getUserId_2()).query(app);
            ActivityTakenDetails result = null;
            if (c.moveToNext()) {
                // remoteId comes from the list_id column and is null when that column is SQL NULL.
                // The article is null if it is not found for the current partner.
                result = new ActivityTakenDetails(c.getLong(0), (c.isNull(1) ? null : c.getLong(1)), ActivityArticleItem.fromId(app, c.getInt(2),
                        app.getPartnerId()), c.getInt(3), DateTools.midnightMillisCopenhagen(c.getLong(4)));
            }
            c.close();
            return result;
        }
    }

    /**
     * This method is used when finding out whether the partner has more than one category worth of activities.
     *
     * @return true if the current partner has more than one activity article category.
     */
    public boolean hasMultipleCategories() {
        int partnerId = app.getPartnerId();

        // Counts category rows for the partner; one category or none gives false.
        return (new QueryBuilder(TableActivityArticleCategories._CONTENT_URI).wherePartnerId(partnerId).queryCount(app) > 1);
    }
}
