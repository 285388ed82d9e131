/*
 * Sends local favorite additions and removals to the backend and pulls each supported entity
 * type's favorites back into the same table. push clears favoritesPushed, then queues "favorite"
 * delete requests for rows in remote_state 4 and create requests for rows in state 1, tagged with
 * the local _id. pushBulkCallback adds the tag of each acknowledged row to favoritesPushed.
 * pushAfterBulk reads that set, so it only has effect after the callbacks have run. pull queues
 * one "list" request per supported entity code that is due, passing that code's last update time,
 * and pullBulkCallback deletes, updates or inserts rows and stores the server's new timestamp.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableFavorites;
import com.selrolor.tools.StringTools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class is responsible for synchronizing User Favorites data with the backend.
 * The class mostly deals with the content of the table that manages Favorites.
 */
public class FavoritesSynchronizer extends AbstractSynchronizer
{
	/**
	 * 86400 seconds: a code's favorites are pulled when its stored update time is older than this,
	 * even without a pull request.
	 */
	private final static int SECONDS_BEFORE_STALE = 24 * 3600; // 1 day

    /**
     * Local _ids of rows the server acknowledged during the current push; pushAfterBulk uses them
     * to finish the local state changes.
     */
    private Set<Integer> favoritesPushed = new HashSet<>();


    /**
	 * Constructor for Favorites based Synchronizer.
	 */
	public FavoritesSynchronizer(
		Context context,
		Bundle extras,
		UserAccountContent.UserAccount userAccount,
		ContentProviderClient provider,
		SyncResult syncResult)
	{
		super(context, extras, userAccount, provider, syncResult);
	}


	@Override
	public SynchronizerType getType()
	{
		return SynchronizerType.Favorites;
	}


	/**
	 * Push changes made to Favorites on local device.
	 * Pushes both _NEW and _REMOVED favorite objects to the backend.
	 */
	@Override
	public void push(final SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException
	{
        // Make sure 'pushed' set is empty
        favoritesPushed.clear();

		// One cursor is reused for both queries and closed after each one.
		Cursor cursor;

        // STEP 1: Favorite items removed locally (remote state 4)
        cursor = new QueryBuilder(TableFavorites._CONTENT_URI)
                .select("_id", "entity_code", "entity_id")
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(4)
                .query(getProvider());
        // Rows in remote_state 4 were removed locally but still wait for the server's
        // confirmation.
        while (cursor.moveToNext())
        {
            int id = cursor.getInt(0);
            int entityCode = cursor.getInt(1);
            long entityId = cursor.getLong(2);

            // Rows with an unsupported entity code are not sent and keep their state.
            if(!isEntityCodeSupported(entityCode)) continue;

            bulkRequest.addRequest(
                    this,
                    "favorite",
                    new Object[]
                            {
                                    "operation",
                                    "delete",
                                    "entitycode",
                                    entityCode,
                                    "entityid",
                                    entityId
                            },
                    pushBulkCallback,
                    id
            );
        }
        // Deletions are queued before creations.
        cursor.close();

        // STEP 2: New favorite items on local

        // Push new created items with remote state 1
        cursor = new QueryBuilder(TableFavorites._CONTENT_URI)
                .select("_id", "entity_code", "entity_id")
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(1)
                .query(getProvider());
        // Rows in remote_state 1 were added locally and are not yet on the server.
        while (cursor.moveToNext())
        {
            int id = cursor.getInt(0);
            int entityCode = cursor.getInt(1);
            long entityId = cursor.getLong(2);

            if(!isEntityCodeSupported(entityCode)) continue;

            bulkRequest.addRequest(
                    this,
                    "favorite",
                    new Object []
                            {
                                    "operation",
                                    "create",
                                    "entitycode",
                                    entityCode,
                                    "entityid",
                                    entityId
                            },
                    pushBulkCallback,
                    id
            );
        }
        cursor.close();
	}


    @Override
    public void pushAfterBulk(final SyncResult syncResult) throws RemoteException
    {
        // Confirmed creations are reset to state 0 here.
        ContentValues values = new ContentValues(1);
        // Acknowledged rows that remain after the deletion below are set back to state 0.
        values.put("remote_state", 0);

        // Confirmed deletions are removed here, so they do not show as favorites again.
        new QueryBuilder(TableFavorites._CONTENT_URI).whereUserId(getUserAccount().id).whereRemoteStateEquals(4)
                .addSelection(String.format("%s IN (%s)", "_id", StringTools.Join(favoritesPushed.toArray(new Integer[0]), ",")))
                .delete(getProvider());

        // This runs after the delete, so only acknowledged creations are still left. For example,
        // with favoritesPushed {3, 7}, row 3 in state 4 is deleted and row 7 in state 1 is reset.
        // In the reverse order, row 3 would be reset to 0 and stay as a favorite.
        new QueryBuilder(TableFavorites._CONTENT_URI)
                .whereUserId(getUserAccount().id)
                .addSelection(String.format("%s IN (%s)", "_id", StringTools.Join(favoritesPushed.toArray(new Integer[0]), ",")))
                .update(getProvider(), values);
    }


	/**
	 * Pull all Favorites from the backend.
	 */
	@Override
	public void pull(final SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException
	{
        // Each supported entity code has its own staleness record and its own request.
        for(int entityCode: EntityContent._ENTITY_CODES_FAVORITES)
        {
            // Per-code key, for example "favorites_5" for code 5.
            String contentId = String.format("favorites_%d", entityCode);

            if (!shouldPull() && !getHelper().userContentIsOlderThan(contentId, SECONDS_BEFORE_STALE))
            {
                continue;
            }

            // Sends the stored update time for this code and tags the request with contentId,
            // which the callback uses to save the new time.
            bulkRequest.addRequest(
                    this,
                    "favorite",
                    new Object[]
                            {
                                    "operation",
                                    "list",
                                    "entitycode",
                                    entityCode,
                                    "timestamp_updated_last",
                                    getHelper().getUserContentLastUpdated(contentId)
                            },
                    pullBulkCallback,
                    contentId
            );
        }
	}


    /**
     * Linear search over the supported codes.
     */
    private boolean isEntityCodeSupported(int entityCode)
    {
        boolean valid = false;

        for(int supportedEntityCode: EntityContent._ENTITY_CODES_FAVORITES)
        {
            if(supportedEntityCode == entityCode)
            {
                valid = true;
                break;
            }
        }

        return valid;
    }


	/**
	 * A class for storing a single Favorites item.
	 */
	private static class Favorite extends ContentHelper.WebserviceResult
	{
		/**
		 * Defaults to 0; pushBulkCallback treats 0 as no acknowledgement.
		 */
		public long id = 0;
		public int entitycode;
		public long entityid;
		public long timestamp_created;
		public long timestamp_modified;
		/**
		 * Boxed so that absence is null; a non-null value means the server deleted the favorite.
		 */
		public Long timestamp_deleted;
	}


    /**
     * The timestamp_updated_last read from this result in pullBulkCallback is inherited from
     * WebserviceResult.
     */
    private static class FavoriteListResult extends ContentHelper.WebserviceResult
    {
        public List<Favorite> favorites;
    }


    // @formatter:off
	/**
	 * A callback method for result to new or removed favorite item
	 */
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback()
	{
        @Override
		public void onResultReceived(final JSONObject requestArguments, final Object tag, final JsonReader jsonReader) throws RemoteException
		{
			// Open the json object
			Favorite favorite = getHelper().getGsonObject(jsonReader, Favorite.class);

			// Unacknowledged rows stay out of favoritesPushed, so they keep their state and are
			// sent again on the next push.
			if (favorite == null || favorite.id == 0)
			{
				return;
			}

            // The tag is the Integer id that push passed in.
            favoritesPushed.add((Integer)tag);
        }
	};
	// @formatter:on


	// @formatter:off
	/**
	 * A callback method for pulling Favorites from server.
	 * This method handles the pulled results.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback()
	{
		// Applies one entity code's list of server changes to the local table.
		@Override
		public void onResultReceived(final JSONObject requestArguments, final Object tag, final JsonReader jsonReader) throws RemoteException
		{
			// Open the json object
			FavoriteListResult favoriteListResult = getHelper().getGsonObject(jsonReader, FavoriteListResult.class);

			if (favoriteListResult == null || favoriteListResult.favorites == null)
			{
				return;
			}

			// Prepare list to hold new favorites
			List<ContentValues> favoritesValuesToInsert = new LinkedList<>();

            // Per-code key that was passed as the tag in pull.
            String contentId = (String)tag;

            // Handle received items
			for(Favorite favorite : favoriteListResult.favorites)
			{
                // A server deletion removes the matching local rows whatever their remote_state
                // is.
                if(favorite.timestamp_deleted != null)
                {
                    // Delete item
                    new QueryBuilder(TableFavorites._CONTENT_URI)
                            .whereUserId(getUserAccount().id)
                            .whereColumnEquals("entity_code", favorite.entitycode)
                            .whereColumnEquals("entity_id", favorite.entityid)
                            .delete(getProvider());
                }
                else
                {
                    // Update or insert object
                    ContentValues values = new ContentValues(7);
                    values.put("user_id", Long.valueOf(getUserAccount().id));
                    values.put("entity_code", favorite.entitycode);
                    values.put("entity_id", favorite.entityid);
                    values.put("timestamp_created", favorite.timestamp_created);
                    values.put("timestamp_modified", favorite.timestamp_modified);
                    // An update touches only rows in state 0, so a pending local change is not
                    // overwritten.
                    values.put("remote_state", 0);

                    // Update matching exists
                    int res = new QueryBuilder(TableFavorites._CONTENT_URI)
                            .whereUserId(Long.valueOf(getUserAccount().id))
                            .whereColumnEquals("entity_code", Integer.valueOf(favorite.entitycode))
                            .whereColumnEquals("entity_id", Long.valueOf(favorite.entityid))
                            .whereRemoteStateEquals(0)
                            .update(getProvider(), values);

                    // Insert if no match, also none with a pending local change
                    if (res == 0 && new QueryBuilder(TableFavorites._CONTENT_URI)
                            .whereUserId(Long.valueOf(getUserAccount().id))
                            .whereColumnEquals("entity_code", Integer.valueOf(favorite.entitycode))
                            .whereColumnEquals("entity_id", Long.valueOf(favorite.entityid))
                            .queryCount(getProvider()) == 0)
                    {
                        // Inserted only when no row for this entity exists in any state, so
                        // pending local rows are never duplicated.
                        favoritesValuesToInsert.add(values);
                    }
                }
			}

			// Save when content was last updated
            getHelper().setUserContentLastUpdated(contentId, favoriteListResult.timestamp_updated_last);

			// Insert the new items
			getProvider().bulkInsert(TableFavorites._CONTENT_URI, favoritesValuesToInsert.toArray(new ContentValues[0]));
		}

	};
	// @formatter:on

}
