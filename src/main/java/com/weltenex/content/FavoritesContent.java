/*
 * Keeps the current user's favorite rows and marks every local change so a later push can send it.
 * addFavorite first revives a row that is pending removal, and inserts a new row only when nothing
 * was revived and no live row exists. removeFavorite deletes rows that were never pushed before
 * marking the rest as removed. Both then request a favorites push, and both reads skip rows marked
 * as removed.
 */
package com.weltenex.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableFavorites;
import com.selrolor.tools.DateTools;

import java.util.HashSet;
import java.util.Set;

/**
 * The current user's favorites (entity code + entity id) in TableFavorites. Local changes are
 * marked for FavoritesSynchronizer: remote state 1 = new, 4 = removed.
 */
public class FavoritesContent {
	private final WelteNexApplication app;

	public FavoritesContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * The filter every method here starts from. whereUserId sets the id filter that QueryBuilder
	 * needs before any terminal call will run.
	 */
	private QueryBuilder favoriteQuery(int entityCode, long entityId) {
		return new QueryBuilder(TableFavorites._CONTENT_URI)
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("entity_code", entityCode)
				.whereColumnEquals("entity_id", entityId);
	}

	public boolean isEntityFavorite(Context context, int entityCode, long entityId) {
		// Rows in state 4 are excluded, so a favorite that is waiting to be removed on the server
		// already reads as not a favorite.
		return favoriteQuery(entityCode, entityId)
				.whereRemoteStateNotEquals(4)
				.queryCount(context) > 0;
	}

	/**
	 * A favorite removed but not yet pushed is simply kept (state 0); otherwise a new row is
	 * added.
	 */
	public void addFavorite(Context context, int entityCode, long entityId) {
		final ContentValues values = new ContentValues();
		values.put("remote_state", 0);
		values.put("timestamp_modified", DateTools.nowCopenhagen().getMillis());
		// Sets state 0 only on rows in state 4, because the server still holds those rows.
		// Reviving them cancels the pending removal.
		final int restored = favoriteQuery(entityCode, entityId)
				.whereRemoteStateEquals(4)
				.update(context, values);

		// Prevents duplicates. For example, a row already in state 1 gives restored 0 and
		// isEntityFavorite true, so nothing is inserted.
		if (restored == 0 && !isEntityFavorite(context, entityCode, entityId)) {
			// The same values object is reused. The puts below overwrite timestamp_modified and
			// remote_state from the revive step, so a new row gets state 1.
			final long now = DateTools.nowCopenhagen().getMillis();
			values.put("user_id", app.getUserId_2());
			values.put("entity_code", entityCode);
			values.put("entity_id", entityId);
			values.put("timestamp_created", now);
			values.put("timestamp_modified", now);
			values.put("remote_state", 1);
			context.getContentResolver().insert(TableFavorites._CONTENT_URI, values);
		}

		app.content.requestPush(SynchronizerType.Favorites);
	}

	/**
	 * A favorite never pushed is deleted at once; a synced one is marked as removed.
	 */
	public void removeFavorite(Context context, int entityCode, long entityId) {
		// Rows in state 1 never reached the server, so deleting them leaves nothing to push.
		favoriteQuery(entityCode, entityId)
				.whereRemoteStateEquals(1)
				.delete(context);

		final ContentValues values = new ContentValues();
		values.put("remote_state", 4);
		values.put("timestamp_modified", DateTools.nowCopenhagen().getMillis());
		// This must run after the delete. If it ran first, an unpushed row would be marked 4 and
		// pushed as a removal of something the server never had.
		favoriteQuery(entityCode, entityId).update(context, values);

		app.content.requestPush(SynchronizerType.Favorites);
	}

	public Set<Long> getSetOfFavoriteIds(Context context, int entityCode) {
		final Set<Long> ids = new HashSet<>();
		final Cursor c = new QueryBuilder(TableFavorites._CONTENT_URI)
				.select("entity_id")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("entity_code", entityCode)
				.whereRemoteStateNotEquals(4)
				.query(context);
		// A HashSet, so duplicate rows for one entity give a single id.
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}
}
