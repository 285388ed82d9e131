package com.weltenex.content.dindag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableDiary;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

/**
 * This class handles database interaction with the "Din dag" diary. It limits itself to removals, updates, and
 * insertions of diary items.
 */
public class DiaryContent {
    private final WelteNexApplication app;

    public DiaryContent(WelteNexApplication app) {
        this.app = app;
    }

    /**
     * Updates a diary item, marking it as changed if it has a remote counterpart. Note that this method does not bring
     * up a progress dialog, as it only touches local data.
     * @param context The activity context used to query and modify the database.
     * @param diaryId The diary item ID.
     * @param text The new diary item text.
     */
    public void updateDiaryEntry(Context context, long diaryId, String text) {
        boolean hasRemote;

        // First of all, we need to find out whether we have to mark the local change or not.
        Cursor cDiaryItem = new QueryBuilder(TableDiary._CONTENT_URI).select("remote_id").whereUserId(app.getUserId_2())
                .whereId(diaryId).query(context);

        // Only the first matching row is read. A null remote_id means the item was never stored
        // remotely, so no change has to be marked.
        if (cDiaryItem.moveToNext()) {
            hasRemote = !cDiaryItem.isNull(0);
        } else {
            // If we have a corrupted or non-existing diary item, then it does not have a remote.
            hasRemote = false;
        }
        cDiaryItem.close();

        // Then we store the changes locally.
        ContentValues values = new ContentValues(2);
        values.put("text", text);
        // Items without a remote id keep their current remote_state, so an item not yet uploaded
        // stays in the state it was created with.
        if (hasRemote) {
            values.put("remote_state", 2);
        }
        // Scoped to the current user as well as the id. A missing id, or one owned by another
        // user, updates zero rows without an error.
        new QueryBuilder(TableDiary._CONTENT_URI).whereUserId(app.getUserId_2()).whereId(diaryId).update(context, values);
    }

    /**
     * Creates a new diary item. Note that this method does not bring up a progress dialog, as it only touches local
     * data.
     * @param context The activity context used to query and modify the database.
     * @param text The text to be associated with the new diary item.
     */
    public void createDiaryEntry(Context context, String text) {
        ContentValues values = new ContentValues(5);
        values.put("user_id", app.getUserId_2());
        // The two timestamps come from separate clock reads, so timestamp_modified can be slightly
        // later than timestamp_created.
        values.put("timestamp_created", DateTools.nowCopenhagen().getMillis());
        values.put("text", text);
        values.put("timestamp_modified", DateTools.nowCopenhagen().getMillis());
        // New items always start with remote_state 1.
        values.put("remote_state", 1);
        context.getContentResolver().insert(TableDiary._CONTENT_URI, values);
    }

    /**
     * Deletes a diary item, either directly (if it has no remote counterpart) or indirectly (if it has a remote
     * conterpart). If the latter is the case, then the local item will remain and be marked as remotely deleted.
     * Note that this method does not bring up a progress dialog, as it only touches local data.
     * @param context The activity context used to query and modify the database.
     * @param diaryId The ID of the diary item that is to be deleted.
     */
    public void deleteDiaryEntry(Context context, long diaryId) {
        boolean hasRemote;

        // First of all, we need to find out whether we have to delete the item or just mark it for deletion.
        Cursor cDiaryItem = new QueryBuilder(TableDiary._CONTENT_URI).select("remote_id").whereUserId(app.getUserId_2())
                .whereId(diaryId).query(context);

        if (cDiaryItem.moveToNext()) {
            hasRemote = !cDiaryItem.isNull(0);
        } else {
            // If we have a corrupted or non-existing diary item, then it does not have a remote.
            hasRemote = false;
        }
        cDiaryItem.close();

        // A remotely known item must stay in the table with remote_state 4. Deleting it outright
        // would also delete the row that carries the mark.
        if (hasRemote) {
            ContentValues values = new ContentValues(2);
            values.put("remote_state", 4);
            new QueryBuilder(TableDiary._CONTENT_URI).whereUserId(app.getUserId_2()).whereId(diaryId).update(context, values);
        } else {
            // Items never stored remotely are removed at once. A missing id deletes nothing.
            new QueryBuilder(TableDiary._CONTENT_URI).whereUserId(app.getUserId_2()).whereId(diaryId).delete(context);
        }
    }

    /**
     * Contains information about a single diary entry.
     */
    public static class DiaryEntryItem {
        public final long id;
        public final long remoteId;
        public final String text;
        public final DateTime created;
        public final DateTime modified;

        public DiaryEntryItem(long id, long remoteId, String text, DateTime created, DateTime modified) {
            this.id = id;
            this.remoteId = remoteId;
            this.text = text;
            this.created = created;
            this.modified = modified;
        }

        /**
         * Accepts a cursor already on a row, or one before the first row, which is advanced once.
         * Returns null when a fresh cursor is empty.
         */
        public static DiaryEntryItem FromCursor(Cursor c) {

            // Ensure the cursor points to a valid entry.
            if (c.getPosition() != -1 || c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex("_id"));
                long remoteId = c.getLong(c.getColumnIndex("remote_id"));
                String text = c.getString(c.getColumnIndex("text"));
                DateTime created = DateTools.millisCopenhagen(c.getLong(c.getColumnIndex("timestamp_created")));
                DateTime modified = DateTools.millisCopenhagen(c.getLong(c.getColumnIndex("timestamp_modified")));

                return new DiaryEntryItem(id, remoteId, text, created, modified);
            }
            return null;
        }

        public static DiaryEntryItem FromCursorAdapter(CursorAdapter adapter, int position) {
            // CursorAdapter.getItem moves the shared cursor to the position and returns it, so
            // FromCursor reads that row without advancing.
            return FromCursor((Cursor) adapter.getItem(position));
        }
    }
}
