/*
 * Uploads the quiz results the user finished on the device that the server does not have yet, and
 * marks each one as sent once the server accepts it. push reads the user's rows at remote_state 1,
 * builds a list of name/value parameters for each row and queues one request per row in the shared
 * BulkRequest. Each request carries the row's local _id as its tag. pushBulkCallback reads that
 * tag back when the answer arrives and sets that one row to remote_state 0.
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
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableQuizUserResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes the quiz and test results that the user finished on the device (QuizContent stores them
 * with remote state 1), one "reportQuizResult" per result. Nothing is pulled here: the results
 * come back with the quizzes (QuizSynchronizer).
 */
public class QuizResultsSynchronizer extends AbstractSynchronizer {

	/**
	 * Declares no fields of its own, so parsing into it fills only the base WebserviceResult
	 * fields, and the callback checks only alert.
	 */
	private static class ReportQuizResultResult extends ContentHelper.WebserviceResult {
	}

	/**
	 * The tag is the local _id of the result. An answer without an alert marks it as pushed.
	 */
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			final ReportQuizResultResult result = getHelper().getGsonObject(reader, ReportQuizResultResult.class);
			// A null parse or any alert leaves the row at remote_state 1, so the next push sends
			// it again.
			if (result == null || result.alert != null) {
				return;
			}

			final ContentValues values = new ContentValues(1);
			values.put("remote_state", 0);
			// The user filter plus the _id tag limit the update to the single row the request was
			// built from. The cast needs a Long tag, which push supplies from c.getLong(0).
			new QueryBuilder(TableQuizUserResults._CONTENT_URI)
					.whereUserId(getUserAccount().id)
					.whereId((Long) tag)
					.update(getProvider(), values);
		}
	};

	public QuizResultsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// The select order fixes the cursor indexes 0 to 5 read below. The ordering queues the
		// requests oldest finished result first.
		final Cursor c = new QueryBuilder(TableQuizUserResults._CONTENT_URI)
				.select(TableQuizUserResults.ID, TableQuizUserResults.QUIZ_ID, TableQuizUserResults.QUIZ_TYPE,
						TableQuizUserResults.ANSWERS, TableQuizUserResults.TIMESTAMP_FINISHED, TableQuizUserResults.SCORE)
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(1)
				.orderBy(TableQuizUserResults.TIMESTAMP_FINISHED)
				.query(getProvider());

		while (c.moveToNext()) {
			final long id = c.getLong(0);
			try {
				// Names and values alternate, as in "quiz_id", 12, "quiz_type", ..., and the list
				// is turned into the Object[] that addRequest takes.
				final List<Object> params = new ArrayList<>();
				params.add("quiz_id");
				// A NULL quiz_id is sent as JSON null, not as the 0 that getLong would return.
				params.add(c.isNull(1) ? JSONObject.NULL : c.getLong(1));
				params.add("quiz_type");
				params.add(c.getString(2));
				params.add("answers");
				// The stored answers text is parsed back into an object, and NULL becomes an empty
				// object. Text that is not valid JSON throws JSONException and drops the whole
				// row.
				params.add(c.isNull(3) ? new JSONObject() : new JSONObject(c.getString(3)));
				params.add("timestamp_finished");
				params.add(c.getLong(4));
				// With no score, the "score" pair is left out entirely rather than sent as null.
				if (!c.isNull(5)) {
					params.add("score");
					params.add(c.getDouble(5));
				}
				// The boxed _id is the tag that pushBulkCallback casts back to Long.
				bulkRequest.addRequest(this, "reportQuizResult", params.toArray(), pushBulkCallback, id);
			} catch (JSONException e) {
				// The row is skipped but keeps remote_state 1, so each later push tries it again.
				logError(e);
			}
		}
		c.close();
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Results are read back through QuizSynchronizer.
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.QuizResults;
	}
}
