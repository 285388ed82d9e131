/*
 * Keeps each signed-in user's credentials and stored login profile in the user-accounts table and
 * pairs each row with an AccountManager account of the app's own type. Storing upserts the user
 * row after making sure its partner and team-group rows exist. Loading rebuilds a UserAccount from
 * the stored JSON and returns it only when the matching AccountManager account is present.
 * Removing deletes both the row and the AccountManager account.
 */
package com.weltenex.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.database.tables.TablePartners;
import com.weltenex.database.tables.TableTeamGroups;
import com.weltenex.database.tables.TableUserAccounts;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountContent
{
	public static class UserAccount
	{
		public final long id;
		public final String username;
		public final String hashedPassword;
		public final int partnerId;
		public final long teamGroupId;
		/**
		 * Not final, unlike the other fields, so the Account can be replaced after construction.
		 */
		public Account account;
		public final LoginProfile loginProfile;

		/**
		 * partnerId and teamGroupId are copied from loginProfile here, so loginProfile must be
		 * non-null.
		 */
		public UserAccount(final long id, final String username, final String hashedPassword, final Account account, final LoginProfile loginProfile)
		{
			this.id = id;
			this.partnerId = loginProfile.partner.id;
			this.teamGroupId = loginProfile.teamGroupId;
			this.username = username;
			this.hashedPassword = hashedPassword;
			this.account = account;
			this.loginProfile = loginProfile;
		}

		@Override
		public String toString()
		{
			return String.format("UserAccount<%d,%s>", id, username);
		}
	}

	private final Context mContext;
	private final AccountManager mAccountManager;

	public UserAccountContent(final Context context)
	{
		mContext = context;
		mAccountManager = AccountManager.get(mContext);
	}

	/**
	 * Partner and team-group rows are written first, through the Context given to the constructor,
	 * while the user row goes through the context argument. The user row is an upsert: an update
	 * matched by user id, and only when it changes zero rows is user_id added and a row inserted.
	 * For example, a first login for user 42 updates nothing and inserts a row with user_id 42.
	 */
	public void storeUserAccount(final Context context, final UserAccount account)
	{
		ensurePartnerRowExists(account.loginProfile.partner);
		ensureTeamGroupRowExists(account.loginProfile.teamGroupId, account.loginProfile.partner.id);

		final long userId = account.id;
		final ContentValues values = new ContentValues(4);
		values.put("username", account.username);
		values.put("hashed_password", account.hashedPassword);
		values.put("partner_id", account.loginProfile.partner.id);
		values.put("login_profile_json", account.loginProfile.raw.toString());
		if (new QueryBuilder(TableUserAccounts._CONTENT_URI).whereUserId(Long.valueOf(userId)).update(context, values) == 0)
		{
			values.put("user_id", userId);
			context.getContentResolver().insert(TableUserAccounts._CONTENT_URI, values);
		}
	}

	private void ensurePartnerRowExists(final LoginProfile.Partner partner)
	{
		final ContentValues values = new ContentValues(3);
		values.put("name", partner.name);
		values.put("private", partner.isPrivate ? 1 : 0);
		if (new QueryBuilder(TablePartners._CONTENT_URI).whereId(partner.id).update(mContext, values) == 0)
		{
			values.put("_id", partner.id);
			mContext.getContentResolver().insert(TablePartners._CONTENT_URI, values);
		}
	}

	/**
	 * Only partner_id is updated on an existing team group; _id is added just for the insert.
	 */
	private void ensureTeamGroupRowExists(final long teamgroupid, final int partnerid)
	{
		final ContentValues values = new ContentValues(3);
		values.put("partner_id", partnerid);
		if (new QueryBuilder(TableTeamGroups._CONTENT_URI).whereId(Long.valueOf(teamgroupid)).update(mContext, values) == 0)
		{
			values.put("_id", teamgroupid);
			mContext.getContentResolver().insert(TableTeamGroups._CONTENT_URI, values);
		}
	}

	public void removeUserAccount(final Context context, final UserAccount userAccount)
	{
		new QueryBuilder(TableUserAccounts._CONTENT_URI).whereUserId(userAccount.id).delete(context);
		mAccountManager.removeAccount(userAccount.account, null, null);
	}

	/**
	 * Only the first matching row is used. Returns null when no row matches, the stored profile
	 * JSON fails to parse, or no AccountManager account has the stored username. The finally block
	 * closes the cursor on every path, including the early return.
	 */
	private UserAccount getUserAccountBlocking(final Context context, final String selection, final String[] selectionArgs)
	{
		final Cursor c = new QueryBuilder(TableUserAccounts._CONTENT_URI)
				.select(TableUserAccounts._ALL_FIELDS)
				.ignoreNoIds()
				.addSelection(selection, selectionArgs)
				.query(context);

		try
		{
			if (c.moveToNext())
			{
				final long userId = c.getLong(c.getColumnIndex("user_id"));
				final String username = c.getString(c.getColumnIndex("username"));
				final String hashedPassword = c.getString(c.getColumnIndex("hashed_password"));
				final String loginProfileJson = c.getString(c.getColumnIndex("login_profile_json"));

				try
				{
					final JSONObject profileObject = new JSONObject(loginProfileJson);
					final LoginProfile loginProfile = new LoginProfile(profileObject, hashedPassword);
					final Account account = findAccountWithName(username);
					if (account != null) return new UserAccount(userId, username, hashedPassword, account, loginProfile);
				}
				catch (JSONException e)
				{
					WelteNexApplication.LogError(e);
				}
			}
			return null;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Scans the accounts of the app's type and matches the name with case-sensitive equals; the
	 * first match wins.
	 */
	private Account findAccountWithName(final String name)
	{
		final Account[] accountsByType = mAccountManager.getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE);
		for (final Account account : accountsByType)
		{
			if (account.name.equals(name)) return account;
		}
		return null;
	}

	/**
	 * Both public lookups build a "column=?" selection with the value passed as a selection
	 * argument, by user_id here and by username below.
	 */
	public UserAccount getUserAccountBlocking(final Context context, final long userId)
	{
		return getUserAccountBlocking(context, String.format("%s=?", "user_id"), new String[] { Long.toString(userId) });
	}

	public UserAccount getUserAccountBlocking(final Context context, final String username)
	{
		return getUserAccountBlocking(context, String.format("%s=?", "username"), new String[] { username });
	}
}
