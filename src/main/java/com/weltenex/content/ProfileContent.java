/*
 * Runs profile operations for the signed-in user. These are a two-step profile picture upload,
 * picture deletion, login-profile edits (personal data, password, goal and motivation), and
 * reading the partner's goal and motivation choices from local tables. Each remote operation hands
 * app.webservice a WebserviceCallback: getRequestObject supplies the JSON request, the background
 * hook returns a value that parseResult receives as result2, and parseResult or onError reports to
 * a caller's listener. All login-profile edits share createLoginProfileUpdateCallback, which
 * stores the server's new LoginProfile in app.profileManager before the listener hears of success.
 */
package com.weltenex.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.auth.ProfileManager;
import com.weltenex.database.tables.TableProfileGoalPossibilities;
import com.weltenex.database.tables.TableProfileMotivationAnswers;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.HttpTools;
import com.selrolor.tools.StringTools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileContent
{
	private final WelteNexApplication app;

	public ProfileContent(final WelteNexApplication app)
	{
		this.app = app;
	}

	/* UPLOAD PROFILE PICTURE */
	public interface UploadProfilePictureCallback
	{
		void profilePictureUploaded();

		void profilePictureUploadError();
	}

	/**
	 * Works in two steps. The "profileUpload" request sends the full bitmap size as the area, with
	 * x and y at 0, so a 640×480 image sends width 640 and height 480; the reply's upload_url then
	 * receives the compressed JPEG bytes by HTTP post. Success is reported only after that second
	 * post succeeds, while a failed service call or a failed post both report
	 * profilePictureUploadError.
	 */
	public void uploadProfilePicture(final Context context, final Bitmap image, final UploadProfilePictureCallback callback)
	{
		app.webservice.call(context, new WebserviceCallback()
		{
			@Override
			public JSONObject getRequestObject(int requestid, Object requestTag)
			{
				return JSONTask.StandardRequest("profileUpload", "x", 0, "y", 0, "width", image.getWidth(), "height", image.getHeight());
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int requestid, Object requestTag)
			{
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				// Compression at JPEG quality 90 happens in the background hook, so parseResult
				// receives ready-made bytes as result2 instead of encoding the bitmap itself.
				image.compress(Bitmap.CompressFormat.JPEG, 90, os);
				return os.toByteArray();
			}

			@Override
			public void parseResult(JSONObject result, Object result2, int requestid, Object requestTag)
			{
				final byte[] compressedImage = (byte[]) result2;

				final String uploadUrl = result.optString("upload_url");
				HttpTools.post(uploadUrl, compressedImage, "image/jpeg", new HttpTools.HttpPostCallback()
				{
					@Override
					public void postSuccess()
					{
						if (callback != null) callback.profilePictureUploaded();
					}

					@Override
					public void postError()
					{
						if (callback != null) callback.profilePictureUploadError();
					}
				});
			}

			@Override
			public void onError(final WebserviceCallError error, int requestid, Object requestTag)
			{
				if (callback != null) callback.profilePictureUploadError();
			}
		});
	}

	/* DELETE PROFILE PICTURE */
	public interface DeleteProfilePictureCallback
	{
		void profilePictureDeleted();

		void profilePictureDeleteError();
	}

	public void deleteProfilePicture(final Context context, final DeleteProfilePictureCallback callback)
	{
		app.webservice.call(context, new WebserviceCallback()
		{
			@Override
			public JSONObject getRequestObject(int requestid, Object requestTag)
			{
				// Reuses the "profileUpload" action, with operation "delete" selecting removal;
				// the reply body is not inspected.
				return JSONTask.StandardRequest("profileUpload", "operation", "delete");
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int requestid, Object requestTag)
			{
				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object result2, int requestid, Object requestTag)
			{
				if (callback != null) callback.profilePictureDeleted();
			}

			@Override
			public void onError(final WebserviceCallError error, int requestid, Object requestTag)
			{
				if (callback != null) callback.profilePictureDeleteError();
			}
		});
	}

	/**
	 * Builds the shared callback for every "loginProfileUpdate" request. newHashedPassword is
	 * non-null only for password changes; otherwise the current profile's hash is carried into the
	 * new LoginProfile so the stored hash stays as it was.
	 */
	public WebserviceCallback createLoginProfileUpdateCallback(final JSONObject request, final UpdateProfileDataCallback callback, final String newHashedPassword)
	{
		// The request field holding the new login name depends on the login mode: "new_username"
		// when users log in by username, otherwise "email". The flag is true only when that field
		// is present, non-empty and differs from the current username, for example when the email
		// is changed to a different value in email mode.
		final String newUsername = request.optString(ProfileManager.getLoginCredentials() == ProfileManager.LoginCredentials.Username ? "new_username" : "email", "");
		boolean createNewSyncAccount = !newUsername.isEmpty() && !newUsername.equals(app.profileManager.getCurrentUsername());

		return new WebserviceCallback()
		{
			@Override
			public JSONObject getRequestObject(int requestid, Object requestTag)
			{
				return request;
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int requestid, Object requestTag)
			{
				// A reply with an "errors" key changes nothing locally; parseResult turns it into
				// an error for the listener.
				if (!result.has("errors"))
				{
					final LoginProfile newLoginProfile;

					if (newHashedPassword != null) newLoginProfile = new LoginProfile(result, newHashedPassword);
					else newLoginProfile = new LoginProfile(result, app.profileManager.getCurrentLoginProfile().hashedPassword);

					// The old sync account is looked up and removed before
					// updateCurrentLoginProfile runs, so the lookup sees the profile state from
					// before the change.
					if (createNewSyncAccount)
					{
						// the username changed, so remove the existing sync account
						final AccountManager am = AccountManager.get(app);
						final Account syncAccount = app.profileManager.getCurrentUserAccount().account;
						am.removeAccount(syncAccount, null, null);
					}

					app.profileManager.updateCurrentLoginProfile(newLoginProfile);

				}
				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object result2, int requestid, Object requestTag)
			{
				if (callback != null)
				{
					if (result.has("errors"))
					{
						// Every value of every key in every error object is collected. For errors
						// [{"email":"in use"},{"firstname":"missing"}] the listener gets a
						// RemoteError with "in use\nmissing", and an "errors" array that yields no
						// messages is reported as InvalidResult.
						final List<String> err = new ArrayList<>();

						final JSONArray errors = result.optJSONArray("errors");
						for (int i = 0; i < errors.length(); i++)
						{
							final JSONObject error = errors.optJSONObject(i);
							final Iterator<String> it = error.keys();
							while (it.hasNext())
							{
								final String key = it.next();
								err.add(error.optString(key));
							}
						}

						if (err.size() > 0)
						{
							final String errorString = StringTools.Join(err.toArray(new String[err.size()]), "\n");
							callback.profileDataUpdateError(WebserviceCallError.RemoteError(errorString));
						}
						else callback.profileDataUpdateError(WebserviceCallError.InvalidResult);
					}
					else callback.profileDataUpdated();
				}
			}

			@Override
			public void onError(final WebserviceCallError error, int requestid, Object requestTag)
			{
				if (callback != null) callback.profileDataUpdateError(error);
			}
		};
	}

	public interface UpdateProfileDataCallback
	{
		void profileDataUpdated();

		void profileDataUpdateError(final WebserviceCallError error);
	}

	/**
	 * firstname, lastname, birthday and email are always sent, while username, mobile and smoker
	 * are added only when non-null, so null leaves those fields out. A JSONException while adding
	 * them is logged, and the request is still sent with the fields added so far.
	 */
	public void updateProfileData(final Context context, final String username, final String firstname, final String lastname, final long birthdate, final String mobile, final String email, final Boolean smoker,
			final UpdateProfileDataCallback callback)
	{
		final JSONObject request = JSONTask.StandardRequest("loginProfileUpdate", "firstname", firstname, "lastname", lastname, "birthday", birthdate,
				"email", email);
		try
		{
			if (username != null) request.put("new_username", username);

			if (mobile != null) request.put("mobile", mobile);

			if (smoker != null) request.put("smoking", smoker);
		}
		catch (final JSONException e)
		{
			app.logError(e);
		}

		app.webservice.call(context, createLoginProfileUpdateCallback(request, callback, null));
	}

	/**
	 * Passing newHashedPassword into the shared callback makes the stored LoginProfile keep the
	 * new hash once the server accepts the change.
	 */
	public void changePassword(final Context context, final String newHashedPassword, final UpdateProfileDataCallback callback)
	{
		final JSONObject request = JSONTask.StandardRequest("loginProfileUpdate", "new_password", newHashedPassword);

		app.webservice.call(context, createLoginProfileUpdateCallback(request, callback, newHashedPassword));
	}

	/**
	 * With neither goal nor motivation given, no request is made and success is reported at once.
	 * A goal with requires_weight_details also sends desired_weight and timeframe. If either of
	 * those is null, the IllegalArgumentException is not a JSONException, so it leaves this method
	 * before any request is sent.
	 */
	public void changeGoalAndMotivation(final Context context, final GoalPossibility goal, final MotivationAnswer motivation, final Double desiredWeight, final Integer desiredTimeperiod, final UpdateProfileDataCallback callback)
	{
		if ((goal == null) && (motivation == null)) callback.profileDataUpdated();
		else
		{
			final JSONObject request = JSONTask.StandardRequest("loginProfileUpdate");
			try
			{
				if (goal != null)
				{
					request.put("goal", goal.id);
					if (goal.requires_weight_details)
					{
						if ((desiredWeight == null) || (desiredTimeperiod == null))
							throw new IllegalArgumentException("Goal requires weight details and desired weight and/or timeframe is null!");
						request.put("desired_weight", desiredWeight);
						request.put("timeframe", desiredTimeperiod);
					}
				}

				if (motivation != null) request.put("motivation", motivation.id);
			}
			catch (final JSONException e)
			{
				app.logError(e);
			}

			app.webservice.call(context, createLoginProfileUpdateCallback(request, callback, null));
		}
	}

	/* GET GOAL POSSIBILITIES */
	public interface GetGoalPossibilitiesCallback
	{
		void goalPossibilitiesRetrieved(final GoalPossibility[] goals);
	}

	/**
	 * One selectable goal as read from the goal table; toString returns label, so widgets that
	 * render items through toString show the label.
	 */
	public static class GoalPossibility
	{
		public final int id;
		public final boolean requires_weight_details;
		public final String label;

		public GoalPossibility(final int id, final boolean requires_weight_details, final String label)
		{
			this.id = id;
			this.requires_weight_details = requires_weight_details;
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	/**
	 * Without a listener nothing is queried. Rows are filtered by the app's partner id and read
	 * asynchronously; the array is sized from the cursor count and filled in cursor order, with a
	 * non-zero requires_weight_details column read as true.
	 */
	public void getGoalPossibilities(final Context context, final GetGoalPossibilitiesCallback callback)
	{
		if (callback != null)
		{
			new QueryBuilder(TableProfileGoalPossibilities._CONTENT_URI).select(TableProfileGoalPossibilities._ALL_FIELDS).wherePartnerId(app.getPartnerId()).queryAsync(context, new QueryBuilder.AsyncQueryCallback()
			{
				@Override
				public void queryCompleted(Cursor cursor)
				{
					final GoalPossibility[] result = new GoalPossibility[cursor.getCount()];
					for (int i = 0; cursor.moveToNext(); i++)
					{
						result[i] = new GoalPossibility(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("requires_weight_details")) != 0,
								cursor.getString(cursor.getColumnIndex("label")));
					}

					callback.goalPossibilitiesRetrieved(result);
				}
			});
		}
	}

	/* GET MOTIVATION ANSWERS */
	public interface GetMotivationAnswersCallback
	{
		void motivationAnswersRetrieved(final MotivationAnswer[] answers);
	}

	public static class MotivationAnswer
	{
		public final int id;
		public final String answer;

		public MotivationAnswer(final int id, final String answer)
		{
			this.id = id;
			this.answer = answer;
		}

		@Override
		public String toString()
		{
			return answer;
		}
	}

	/**
	 * Same pattern as getGoalPossibilities, reading the id and answer text from the motivation
	 * table for the app's partner id.
	 */
	public void getMotivationAnswers(final Context context, final GetMotivationAnswersCallback callback)
	{
		if (callback != null)
		{
			new QueryBuilder(TableProfileMotivationAnswers._CONTENT_URI).select(TableProfileMotivationAnswers._ALL_FIELDS).wherePartnerId(app.getPartnerId()).queryAsync(context, new QueryBuilder.AsyncQueryCallback()
			{
				@Override
				public void queryCompleted(Cursor cursor)
				{
					final MotivationAnswer[] result = new MotivationAnswer[cursor.getCount()];
					for (int i = 0; cursor.moveToNext(); i++)
					{
						result[i] = new MotivationAnswer(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("answer")));
					}

					callback.motivationAnswersRetrieved(result);
				}
			});
		}
	}
}
