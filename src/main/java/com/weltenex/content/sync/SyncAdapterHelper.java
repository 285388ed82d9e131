/*
 * Builds the synchronizers for a sync request, either one per SynchronizerType for a full sync or
 * only the named one, and drives them through two webservice round trips. In each round every
 * synchronizer adds its actions to a shared BulkRequest, sendBulkRequest posts it with the
 * account's credentials and hands the streamed answer back to it, and then each synchronizer's
 * after-bulk step runs. The pull round starts only once the push round succeeded. A
 * RemoteException from any synchronizer call ends the sync as a database error. The four public
 * entry points differ only in whether they pull and which synchronizers they build.
 */
package com.weltenex.content.sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.appdata.ActivityBurnSynchronizer;
import com.weltenex.content.sync.appdata.ActivitySynchronizer;
import com.weltenex.content.sync.appdata.ArticleSynchronizer;
import com.weltenex.content.sync.appdata.DidYouKnowSynchronizer;
import com.weltenex.content.sync.appdata.ExerciseGuideSynchronizer;
import com.weltenex.content.sync.appdata.FoodSynchronizer;
import com.weltenex.content.sync.appdata.GoalsPredefinedSynchronizer;
import com.weltenex.content.sync.appdata.HelpTextSynchronizer;
import com.weltenex.content.sync.appdata.NewsSynchronizer;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.content.sync.appdata.QuizSynchronizer;
import com.weltenex.content.sync.appdata.RatingsSynchronizer;
import com.weltenex.content.sync.appdata.RecipeSynchronizer;
import com.weltenex.content.sync.appdata.ResourceSynchronizer;
import com.weltenex.content.sync.appdata.RouteSynchronizer;
import com.weltenex.content.sync.appdata.TestsSynchronizer;
import com.weltenex.content.sync.appdata.UsersSynchronizer;
import com.weltenex.content.sync.appdata.VideosSynchronizer;
import com.weltenex.content.sync.userdata.DiarySynchronizer;
import com.weltenex.content.sync.userdata.ExerciseSynchronizer;
import com.weltenex.content.sync.userdata.FavoritesSynchronizer;
import com.weltenex.content.sync.userdata.GoalsSynchronizer;
import com.weltenex.content.sync.userdata.KostSynchronizer;
import com.weltenex.content.sync.userdata.MailboxSynchronizer;
import com.weltenex.content.sync.userdata.MeasurementsSynchronizer;
import com.weltenex.content.sync.userdata.NotificationSynchronizer;
import com.weltenex.content.sync.userdata.QuizResultsSynchronizer;
import com.weltenex.content.sync.userdata.SmokingPatternSynchronizer;
import com.weltenex.content.sync.userdata.SocialScoresSynchronizer;
import com.weltenex.content.sync.userdata.TaskSynchronizer;
import com.weltenex.content.sync.userdata.UserRouteSynchronizer;
import com.weltenex.content.sync.userdata.WellbeingSynchronizer;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the synchronizers for SyncAdapter: every push goes to the webservice in one bulk request,
 * then every pull in a second one. The bulk request is a standard request with action "bulk" and
 * the array of actions under "actions"; the answer is one object holding each action's result
 * under its response_key (see BulkRequest).
 * 
 * The states are broadcast with SyncAdapter.SyncBroadcast: STARTING, PUSHING/PULLING per result,
 * PULLING again after each synchronizer's pullAfterBulk, and COMPLETE, or FAILED when a bulk
 * request got no answer or the database failed.
 */
public class SyncAdapterHelper {
	public static final String BULK_ACTION = "bulk";
	public static final String BULK_ACTIONS = "actions";

	/**
	 * Context, extras, account and provider are passed unchanged to every synchronizer that
	 * createSynchronizer builds.
	 */
	private final Context mContext;
	private final Bundle mExtras;
	private final UserAccountContent.UserAccount mUserAccount;
	private final ContentProviderClient mProvider;

	public SyncAdapterHelper(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		mContext = context;
		mExtras = extras;
		mUserAccount = userAccount;
		mProvider = provider;
	}

	/**
	 * syncAll and onlyPushAll build one synchronizer per SynchronizerType, while the Single
	 * variants build one for the given type and tag their broadcasts with it; the only-push
	 * variants pass pull=false, so run stops after pushAfterBulk.
	 */
	public void syncAll(SyncResult syncResult) {
		run(syncResult, createAllSynchronizers(syncResult), true, SyncAdapter.SyncBroadcast.SYNC_TYPE_FULL, null);
	}

	public void onlyPushAll(SyncResult syncResult) {
		run(syncResult, createAllSynchronizers(syncResult), false, SyncAdapter.SyncBroadcast.SYNC_TYPE_FULL, null);
	}

	public void syncSingle(SyncResult syncResult, SynchronizerType type) {
		run(syncResult, createSingleSynchronizer(syncResult, type), true, SyncAdapter.SyncBroadcast.SYNC_TYPE_SINGLE, type);
	}

	public void onlyPushSingle(SyncResult syncResult, SynchronizerType type) {
		run(syncResult, createSingleSynchronizer(syncResult, type), false, SyncAdapter.SyncBroadcast.SYNC_TYPE_SINGLE, type);
	}

	/**
	 * The list follows the declaration order of SynchronizerType, and run pushes, pulls and
	 * post-processes in that order, so Users comes last in each round.
	 */
	private List<AbstractSynchronizer> createAllSynchronizers(SyncResult syncResult) {
		final List<AbstractSynchronizer> synchronizers = new ArrayList<>();
		for (SynchronizerType type : SynchronizerType.values()) {
			synchronizers.add(createSynchronizer(syncResult, type));
		}
		return synchronizers;
	}

	private List<AbstractSynchronizer> createSingleSynchronizer(SyncResult syncResult, SynchronizerType type) {
		final List<AbstractSynchronizer> synchronizers = new ArrayList<>();
		synchronizers.add(createSynchronizer(syncResult, type));
		return synchronizers;
	}

	/**
	 * Each synchronizer gets the shared context, extras, account and provider plus the SyncResult
	 * it records its stats in.
	 */
	private AbstractSynchronizer createSynchronizer(SyncResult sr, SynchronizerType type) {
		switch (type) {
		case ProfileData:
			return new ProfileDataSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Activities:
			return new ActivitySynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case ActivityBurn:
			return new ActivityBurnSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case ExerciseGuide:
			return new ExerciseGuideSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Foods:
			return new FoodSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Articles:
			return new ArticleSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case DidYouKnow:
			return new DidYouKnowSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case GoalsPredefined:
			return new GoalsPredefinedSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case HelpTexts:
			return new HelpTextSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case News:
			return new NewsSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Quizzes:
			return new QuizSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Tests:
			return new TestsSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Recipes:
			return new RecipeSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Ratings:
			return new RatingsSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Resources:
			return new ResourceSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Routes:
			return new RouteSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Videos:
			return new VideosSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Diary:
			return new DiarySynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Exercise:
			return new ExerciseSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Favorites:
			return new FavoritesSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Goals:
			return new GoalsSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Kost:
			return new KostSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Mailbox:
			return new MailboxSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Measurements:
			return new MeasurementsSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Notifications:
			return new NotificationSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case QuizResults:
			return new QuizResultsSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case SmokingPattern:
			return new SmokingPatternSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case SocialScores:
			return new SocialScoresSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Task:
			return new TaskSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case UserRoutes:
			return new UserRouteSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Wellbeings:
			return new WellbeingSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		case Users:
			return new UsersSynchronizer(mContext, mExtras, mUserAccount, mProvider, sr);
		}
		// Java does not treat a switch over an enum as exhaustive, so this throw is needed to
		// compile; it is also what a SynchronizerType constant without a case here reaches at run
		// time.
		throw new IllegalArgumentException("No synchronizer for " + type);
	}

	/**
	 * Pushes with every synchronizer, then (unless onlyPush) pulls with those that did not ask to
	 * abort the pull. A single-type sync names its type in every broadcast; a full sync names the
	 * type only in the per-synchronizer broadcasts.
	 */
	private void run(SyncResult syncResult, List<AbstractSynchronizer> synchronizers, boolean pull, int syncType, SynchronizerType type) {
		final String contentType = type == null ? null : type.toString();
		final long userId = mUserAccount.id;

		// Progress 0 marks the start; the final broadcast always uses 100, whether the sync
		// completed or failed.
		SyncAdapter.SyncBroadcast.send(mContext, 0, syncType, SyncAdapter.SyncBroadcast.STATE_STARTING, userId, contentType);

		boolean ok;
		try {
			// Push
			final BulkRequest pushRequest = new BulkRequest(mContext, syncResult, mUserAccount, true, syncType);
			// Every synchronizer adds its push actions to the one shared request before anything
			// is sent; some, such as FoodSynchronizer, add none.
			for (AbstractSynchronizer synchronizer : synchronizers) {
				synchronizer.push(syncResult, pushRequest);
			}
			// If no synchronizer added an action, sendBulkRequest returns true without a call, so
			// a sync with nothing to push still goes on to pull.
			ok = sendBulkRequest(syncResult, pushRequest);
			// pushAfterBulk runs only after the answer was handed to the request, and it is
			// skipped when the push failed; a failed push also skips the whole pull round, so the
			// sync ends FAILED.
			if (ok) {
				for (AbstractSynchronizer synchronizer : synchronizers) {
					synchronizer.pushAfterBulk(syncResult);
				}
			}

			// Pull
			if (ok && pull) {
				// Records which synchronizers took part in the pull, so only those get
				// pullAfterBulk and a progress broadcast.
				final List<AbstractSynchronizer> pulling = new ArrayList<>();
				final BulkRequest pullRequest = new BulkRequest(mContext, syncResult, mUserAccount, false, syncType);
				for (AbstractSynchronizer synchronizer : synchronizers) {
					// Checked after pushAfterBulk, so a flag set during the push round can keep a
					// synchronizer out of the pull round.
					if (!synchronizer.isAbortPullAfterPushRequested()) {
						// A synchronizer whose pull adds no action, such as a static catalogue
						// that is not yet stale, is still counted in pulling.
						synchronizer.pull(syncResult, pullRequest);
						pulling.add(synchronizer);
					}
				}
				ok = sendBulkRequest(syncResult, pullRequest);
				if (ok) {
					for (int i = 0; i < pulling.size(); i++) {
						final AbstractSynchronizer synchronizer = pulling.get(i);
						synchronizer.pullAfterBulk(syncResult);
						// Progress runs from 97 to 99 with integer division: with 4 pulling
						// synchronizers, i = 0..3 gives 97 + 2/4 = 97, 97 + 4/4 = 98, 97 + 6/4 =
						// 98 and 97 + 8/4 = 99. The last one always gets 99, and the division
						// never sees zero because the loop body only runs when pulling has
						// entries.
						SyncAdapter.SyncBroadcast.send(mContext, 97 + (i + 1) * 2 / pulling.size(), syncType,
								SyncAdapter.SyncBroadcast.STATE_PULLING, userId, synchronizer.getType().toString());
					}
				}
			}
		} catch (RemoteException e) {
			WelteNexApplication.LogError(e);
			// The exception aborts the remaining steps, is logged and marked as a database error
			// on the SyncResult, and the sync ends FAILED.
			syncResult.databaseError = true;
			ok = false;
		}

		SyncAdapter.SyncBroadcast.send(mContext, 100, syncType,
				ok ? SyncAdapter.SyncBroadcast.STATE_COMPLETE : SyncAdapter.SyncBroadcast.STATE_FAILED,
				userId, contentType);
	}

	/**
	 * Sends the actions of the bulk request in one call and hands the streamed answer to it.
	 * Returns false only when the webservice gave no answer.
	 */
	private boolean sendBulkRequest(SyncResult syncResult, BulkRequest bulkRequest) {
		// Nothing was added, so no network call is made and the round counts as a success.
		if (bulkRequest.getRequestCount() == 0) {
			return true;
		}

		try {
			final JSONObject request = JSONTask.StandardRequest(BULK_ACTION, BULK_ACTIONS, bulkRequest.createActionsArray());
			// The account's username and hashed password go on the outer request; a JSONException
			// while building it is logged and returns false without touching the stats.
			request.put("username", mUserAccount.username);
			request.put("password", mUserAccount.hashedPassword);

			// Blocks the sync thread until the webservice answers and returns a reader over the
			// streamed body; a failed call surfaces as JSONCallException.
			final JsonReader reader = WebserviceManager.callBlockingStream(mContext, request);
			// The result callbacks that the synchronizers passed to addRequest get their data
			// through this call, so they run before it returns.
			bulkRequest.onResultReceived(reader);
			try {
				// A failure to close is only logged; the answer was already consumed, so the round
				// still counts as a success.
				reader.close();
			} catch (IOException e) {
				WelteNexApplication.LogError(e);
			}
			return true;
		} catch (JSONCall.JSONCallException e) {
			WelteNexApplication.LogError(e);
			// InvalidResult is counted in SyncResult.stats as a parse error, and every other
			// JSONCallException error as an I/O error.
			switch (e.getError()) {
			case InvalidResult:
				syncResult.stats.numParseExceptions++;
				break;
			default:
				syncResult.stats.numIoExceptions++;
				break;
			}
		} catch (JSONException e) {
			WelteNexApplication.LogError(e);
		}
		return false;
	}
}
