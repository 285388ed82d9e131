/*
 * Handles signup steps that happen before an account exists: checking a username against the
 * service and making sure the signup questions for a signup code are available in global file
 * storage. ensureSignupQuestionsExist fetches and caches the questions when the cached copy is too
 * old, and getSignupQuestions then reads that cached copy. The progress-dialog variant wraps
 * ensureSignupQuestionsExist with a waiting dialog. Both storage methods derive the file name from
 * ProfileDataSynchronizer.getSignupQuestionsObjectId, so one signup code maps to one cached file.
 */
package com.weltenex.content;

import android.app.AlertDialog;
import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer.SignupQuestionsResult;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.WebserviceStreamCallback;
import com.weltenex.webservice.json.JSONTask;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupContent
{
	private final WelteNexApplication app;

	public SignupContent(final WelteNexApplication app)
	{
		this.app = app;
	}

	public static interface CheckUsernameValidityCallback
	{
		public void onUsernameValidityResult(final String username, final boolean valid, final String errorMessage);
	}

	/**
	 * With no listener, no request is made. A reply without "errors" means valid; otherwise only
	 * the first error object is read, taking its "brugernavn" message, else its "username"
	 * message, else the app's unknown-error string. A failed call also reports the username as
	 * invalid, with the call's error message.
	 */
	public void checkUsernameValidity(final Context context, final String username, final String signupCode, final CheckUsernameValidityCallback callback)
	{
		if (callback != null)
		{
			app.webservice.call(context, new WebserviceCallback()
			{
				@Override
				public JSONObject getRequestObject(int requestid, Object requestTag)
				{
					return JSONTask.StandardRequest("validate", "username", username, "signup_code", signupCode);
				}

				@Override
				public Object parseResultOnBackgroundThread(JSONObject result, int requestid, Object requestTag)
				{
					return null;
				}

				@Override
				public void parseResult(JSONObject result, Object result2, int requestid, Object requestTag)
				{
					final boolean valid;
					final String errorMessage;

					if (result.has("errors"))
					{
						valid = false;

						final JSONObject error = result.optJSONArray("errors").optJSONObject(0);
						if (error.has("brugernavn")) errorMessage = error.optString("brugernavn");
						else if (error.has("username")) errorMessage = error.optString("username");
						else errorMessage = app.getString(R.string.error_unknown);
					}
					else
					{
						valid = true;
						errorMessage = null;
					}

					callback.onUsernameValidityResult(username, valid, errorMessage);
				}

				@Override
				public void onError(final WebserviceCallError error, int requestid, Object requestTag)
				{
					callback.onUsernameValidityResult(username, false, error.getErrorMessage());
				}
			});
		}
	}

	public static interface EnsureSignupQuestionsExistCallback
	{
		public void signupQuestionsExist();

		public void errorRetrievingSignupQuestions(final WebserviceCallError error);
	}

	/**
	 * Seven days is 604800 seconds, so a file that is 3 days (259200 s) old is used without any
	 * request.
	 */
	public void ensureSignupQuestionsExist(final Context context, final String signupCode, final EnsureSignupQuestionsExistCallback callback)
	{
		final String filename = ProfileDataSynchronizer.getSignupQuestionsObjectId(signupCode);

		/* if signup questions exist in global storage and are cached for less than 7 days, don't fetch them again */
		if (GlobalFilesManager.getFileAgeInSeconds(context, filename) < 60 * 60 * 24 * 7)
		{
			if (callback != null) callback.signupQuestionsExist();
		}
		else
		{
			app.webservice.callStream(context, new WebserviceStreamCallback()
			{
				@Override
				public JSONObject getRequestObject(int requestid, Object requestTag)
				{
					// "signup_code" is added only when a code is given; a JSONException there is
					// printed and the request goes out without it.
					final JSONObject request = JSONTask.StandardRequest("signupQuestions", "registration_requires_activation_code", false);
					if (signupCode != null)
					{
						try
						{
							request.put("signup_code", signupCode);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					return request;
				}

				@Override
				public Object parseResultOnBackgroundThread(JsonReader reader, int requestid, Object requestTag)
				{
					final SignupQuestionsResult result = app.content.gson.fromJson(reader, SignupQuestionsResult.class);
					// Only a non-null result without an alert is written to storage, so an alert
					// reply is never cached and the next call fetches again.
					if ((result != null) && (result.alert == null))
					{
						GlobalFilesManager.putFileContents(context, filename, app.content.gson.toJson(result));
					}
					return result;
				}

				@Override
				public void parseResult(Object result2, int requestid, Object requestTag)
				{
					if (callback != null)
					{
						// A null parse result is reported as InvalidResult, and a result carrying
						// an alert is reported as a RemoteError with the alert's message.
						if (result2 == null)
						{
							callback.errorRetrievingSignupQuestions(WebserviceCallError.InvalidResult);
						}
						else
						{
							final SignupQuestionsResult result = (SignupQuestionsResult) result2;

							if (result.alert != null) callback.errorRetrievingSignupQuestions(WebserviceCallError.RemoteError(result.alert.message));
							else
							{
								callback.signupQuestionsExist();
							}
						}
					}
				}

				@Override
				public void onError(WebserviceCallError error, int requestid, Object requestTag)
				{
					if (callback != null)
					{
						callback.errorRetrievingSignupQuestions(error);
					}
				}
			});
		}
	}

	/**
	 * Reads the copy cached by ensureSignupQuestionsExist, so it belongs after that call reports
	 * success. A missing file or malformed JSON is logged and yields null.
	 */
	public SignupQuestionsResult getSignupQuestions(final Context context, final String signupCode)
	{
		try
		{
			return app.content.gson.fromJson(GlobalFilesManager.getFileContents(context, ProfileDataSynchronizer.getSignupQuestionsObjectId(signupCode)), SignupQuestionsResult.class);
		}
		catch (JsonSyntaxException e)
		{
			app.logError(e);
		}
		catch (FileNotFoundException e)
		{
			app.logError(e);
		}
		return null;
	}

	/**
	 * The dialog is shown before the request starts and dismissed, if still showing, before either
	 * outcome is forwarded; the isShowing check skips a dialog that is already closed.
	 */
	public void ensureSignupQuestionsExistWithProgressDialog(final Context context, final String signupCode, final EnsureSignupQuestionsExistCallback callback)
	{
		final AlertDialog waitingForSignupQuestionsDialog = MFDialog.showInderminateProgressDialog(context, context.getString(R.string.vent_venligst), context.getString(R.string.henter_data));

		ensureSignupQuestionsExist(context, signupCode, new EnsureSignupQuestionsExistCallback()
		{
			@Override
			public void signupQuestionsExist()
			{
				if (waitingForSignupQuestionsDialog.isShowing()) waitingForSignupQuestionsDialog.dismiss();
				if (callback != null) callback.signupQuestionsExist();

			}

			@Override
			public void errorRetrievingSignupQuestions(WebserviceCallError error)
			{
				if (waitingForSignupQuestionsDialog.isShowing()) waitingForSignupQuestionsDialog.dismiss();
				if (callback != null) callback.errorRetrievingSignupQuestions(error);
			}
		});
	}
}
