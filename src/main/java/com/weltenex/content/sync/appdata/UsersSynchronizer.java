/*
 * Keeps the local users table stocked with profiles for the user IDs that this partner's local
 * data refers to. pullAfterBulk asks getAllUserIds for the IDs, which it builds once from the
 * login profile's friends, the team's social groups and debate topics, social challenges,
 * comments, routes and competition tables. When shouldPull() is false, the download is skipped
 * while the static-content stamp is under two hours old, or while the stored rows cover every ID
 * and the oldest is under two hours old. Otherwise all IDs go to the loginProfiles webservice, and
 * each returned profile is insert-or-replaced with the current time as its download stamp.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableComments;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableRoutes;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.database.tables.TableUserAccounts;
import com.weltenex.database.tables.TableUsers;
import com.selrolor.tools.DateTools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class UsersSynchronizer extends AbstractSynchronizer {
    public static final String CONTENT_ID = "users";
    /**
     * Two hours in seconds (7200), used both for the static-content stamp and for the per-row
     * download age.
     */
    public static final int SECONDS_BEFORE_STALE = 60 * 60 * 2;

    /**
     * Cache filled on the first getAllUserIds call and reused for the rest of this instance's
     * life, so pullAfterBulk's later query filters on the same IDs it sends.
     */
    private long[] userIds = null;

    public UsersSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    /**
     * push and pull add nothing to the bulk request; all of this synchronizer's work runs in
     * pullAfterBulk as a separate webservice call.
     */
    @Override
    public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
    }

    @Override
    public void pullAfterBulk(SyncResult syncResult) throws RemoteException {
        long[] idsArray = getAllUserIds();

        // No referenced users means nothing to request, so neither the webservice nor the stamp is
        // touched.
        if (idsArray.length == 0) {
            return;
        }

        // Read once so the age check and every inserted row's timestamp_downloaded share the same
        // instant.
        long nowTimestamp = DateTools.nowCopenhagen().getMillis();

        // A forced pull skips both freshness checks and always downloads.
        if (!shouldPull()) {
            if (!getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
                return;
            }

            // One aggregate row: how many of the wanted IDs are stored for this partner, and the
            // oldest download time among them.
            Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .select(
                            "COUNT(*) as count",
                            String.format("MIN(%s) as oldest", "timestamp_downloaded")
                    )
                    .whereColumnValueInSet("_id", userIds)
                    .query(getProvider());

            c.moveToNext();

            int count = c.getInt(0);
            long oldestTimestamp = c.getLong(1);
            // Milliseconds to seconds, e.g. now 10,800,000 ms after the oldest download gives
            // 10800 s, which is not below 7200, so the profiles are fetched again.
            long ageOfOldestEntryInSeconds = (nowTimestamp - oldestTimestamp) / 1000;

            c.close();

            logDebug("UsersSynchronizer count: %d, oldest: %d, age: %d", count, oldestTimestamp, ageOfOldestEntryInSeconds);
            logDebug("%d >= %d && %d < %d", count, userIds.length, ageOfOldestEntryInSeconds, SECONDS_BEFORE_STALE);

            // Skipping needs both conditions, e.g. 50 wanted IDs with only 48 stored rows triggers
            // a download even if those rows are fresh.
            if (count >= userIds.length) {
                if (ageOfOldestEntryInSeconds < SECONDS_BEFORE_STALE) {
                    return; //Every user is downloaded and less than 2 hours old
                }
            }
        }

        JSONArray ids = new JSONArray();
        for (long id : idsArray) {
            ids.put(id);
        }

        // Every ID is sent, not only the missing or old ones.
        LoginProfilesResult result = callWebserviceStream(syncResult, LoginProfilesResult.class, "loginProfiles", "ids", ids);

        if (result != null) {
            if (result.profiles != null) {
                ContentValues[] usersToInsert = new ContentValues[result.profiles.size()];
                int i = 0;

                for (LoginProfilesSingleResult profile : result.profiles) {
                    ContentValues values = new ContentValues(12);

                    // Marker for the provider to replace an existing row with the same _id rather
                    // than fail on the duplicate.
                    values.put("__sql_insert_or_replace", true);
                    values.put("_id", profile.id);
                    values.put("birthday", profile.birthday);
                    values.put("partner_id", getUserAccount().partnerId);
                    values.put("image_url", profile.image_url);
                    values.put("username", profile.username);
                    values.put("firstname", profile.firstname);
                    values.put("lastname", profile.lastname);
                    values.put("cccid", profile.cccid);
                    values.put("gender", profile.gender);
                    values.put("display_name", profile.display_name);
                    values.put("timestamp_downloaded", nowTimestamp);

                    usersToInsert[i++] = values;
                }

                // Rows are only inserted or replaced; users no longer referenced stay in the
                // table.
                getProvider().bulkInsert(TableUsers._CONTENT_URI, usersToInsert);
            }

            // The stamp is refreshed whenever a result object came back, even one without a
            // profiles list.
            getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class LoginProfilesResult extends ContentHelper.WebserviceResult {
        public List<LoginProfilesSingleResult> profiles;

        @Override
        public String toString() {
            // Reports 0 profiles when the list is null, so logging a result never dereferences it.
            return String.format("%s (%d profiles)", this.getClass().getSimpleName(), profiles != null ? profiles.size() : 0);
        }
    }

    /**
     * Gson target for one entry of profiles; the field names must match the webservice's JSON
     * keys.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static class LoginProfilesSingleResult {
        public long id;
        public long birthday;
        public String image_url;
        public String username;
        public String firstname;
        public String lastname;
        public int cccid;
        public String gender;
        public String display_name;
    }

    /**
     * Gathers IDs into a set so that a user referenced from several tables is requested once; the
     * result is cached in userIds.
     */
    private long[] getAllUserIds() throws RemoteException {
        if (userIds == null) {
            //IDs of the user accounts for this partner
            Cursor c = new QueryBuilder(TableUserAccounts._CONTENT_URI)
                    .select("user_id")
                    .wherePartnerId(getUserAccount().partnerId)
                    .query(getProvider());

            // These account user IDs serve only as the filter for the challenge lookups below; the
            // returned array is rebuilt from idSet alone.
            long[] ids = new long[c.getCount()];
            int i = 0;

            while (c.moveToNext()) {
                ids[i++] = c.getLong(0);
            }

            c.close();

            //Friend IDs from the login profile
            Set<Long> idSet = new HashSet<Long>();

            // Friend IDs seed the set before the table lookups add to it.
            for (long id : getUserAccount().loginProfile.friendIds) {
                idSet.add(id);
            }

            addDistinctUserIdsFromGroupsAndTopics(idSet);
            addDistinctUserIdsWithUsers(idSet, ids, TableSocialChallenges._CONTENT_URI, "sender_id");
            addDistinctUserIdsWithUsers(idSet, ids, TableSocialChallenges._CONTENT_URI, "receiver_id");

            // These four tables are filtered by partner, not by user.
            addDistinctUserIdsWithPartner(idSet, TableComments._CONTENT_URI, "poster_id");
            addDistinctUserIdsWithPartner(idSet, TableRoutes._CONTENT_URI, "creator_id");
            addDistinctUserIdsWithPartner(idSet, TableCompetitionEntries._CONTENT_URI, "user_id");
            addDistinctUserIdsWithPartner(idSet, TableCompetitionTeamMembers._CONTENT_URI, "user_id");

            ids = new long[idSet.size()];
            i = 0;

            for (long id : idSet) {
                ids[i++] = id;
            }

            userIds = ids;
        }

        return userIds;
    }

    /**
     * Adds every distinct value of column among this partner's rows of contentUri.
     */
    private void addDistinctUserIdsWithPartner(Set<Long> idSet, Uri contentUri, String column) throws RemoteException {
        //Get all unique values in the specified table where the column's value is a user ID and add them to the set
        Cursor c = new QueryBuilder(contentUri)
                .wherePartnerId(getUserAccount().partnerId)
                .select(String.format("DISTINCT %s", column))
                .query(getProvider());

        while (c.moveToNext()) {
            idSet.add(c.getLong(0));
        }

        c.close();
    }

    /**
     * Adds the distinct values of column from rows of contentUri whose user_id is one of
     * existingUserIds, e.g. the sender and receiver of challenges involving this partner's
     * accounts.
     */
    private void addDistinctUserIdsWithUsers(Set<Long> idSet, long[] existingUserIds, Uri contentUri, String column) throws RemoteException {
        //Get all unique values in the specified table where the column's value is a user ID and add them to the set
        Cursor c = new QueryBuilder(contentUri)
                .ignoreNoIds()
                .whereColumnValueInSet("user_id", existingUserIds)
                .select(String.format("DISTINCT %s", column))
                .query(getProvider());

        while (c.moveToNext()) {
            idSet.add(c.getLong(0));
        }

        c.close();
    }

    /**
     * Collects the social groups belonging to the login profile's team group, then adds the
     * distinct members of those groups and the distinct authors of debate topic items posted in
     * them.
     */
    private void addDistinctUserIdsFromGroupsAndTopics(Set<Long> idSet) throws RemoteException {
        Cursor c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
                .whereTeamGroupId(getUserAccount().loginProfile.teamGroupId)
                .select("_id")
                .query(getProvider());

        // Group IDs are read as ints here, while user IDs are read as longs.
        int[] groupIds = new int[c.getCount()];
        int i = 0;

        while (c.moveToNext()) {
            groupIds[i++] = c.getInt(0);
        }

        c.close();

        c = new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
                .ignoreNoIds()
                .select(String.format("DISTINCT %s", "user_id"))
                .whereColumnValueInSet("group_id", groupIds)
                .query(getProvider());

        while (c.moveToNext()) {
            idSet.add(c.getLong(0));
        }

        c.close();

        c = new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
                .ignoreNoIds()
                .select(String.format("DISTINCT %s", "user_id"))
                .whereColumnValueInSet("parent_group", groupIds)
                .query(getProvider());

        while (c.moveToNext()) {
            idSet.add(c.getLong(0));
        }

        c.close();
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Users;
    }
}
