/*
 * Shows the user's challenges in one of two directions, received or sent, using two cursor loaders
 * over the local challenges table that both feed one ChallengeAdapter. One loader reads the active
 * statuses and the other reads every other status. The two buttons call showDirection, which
 * builds a fresh adapter and restarts both loaders so that onCreateLoader reads the new
 * mShowReceived. Each resume asks the server to refresh the challenges and reports any error to
 * the user. The menu opens a dialog that sends a challenge to one of the login profile's friends
 * and then switches to the sent view.
 */
package com.weltenex.modules.social;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UsersContent;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

/**
 * The challenges the user received, or with the extra "start_with_sent_challenges" the ones the
 * user sent, each split in active and finished (ChallengeAdapter). A new challenge is sent to a
 * colleague from the menu.
 */
public class ChallengesActivity extends MFActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	public static final String EXTRA_START_WITH_SENT_CHALLENGES = "start_with_sent_challenges";

	private static final int LOADER_ACTIVE = 1;
	private static final int LOADER_INACTIVE = 2;

	/**
	 * LOADER_ACTIVE keeps rows whose status is in this set and LOADER_INACTIVE keeps rows whose
	 * status is not, so the two loaders split the rows between them by status.
	 */
	private static final Integer[] ACTIVE_STATUSES = {
			ChallengesContent.ChallengeStatus.AwaitingResponse.statusCode,
			ChallengesContent.ChallengeStatus.Accepted.statusCode };

	private ListView list;
	private MFButton btnReceived;
	private MFButton btnSent;
	private ChallengeAdapter mAdapter;
	/**
	 * onCreateLoader reads this whenever a loader is created or restarted, so it has to be set
	 * before restartLoader runs; true means the received view.
	 */
	private boolean mShowReceived = true;

	@Override
	public String getNameForStatistics() {
		return "Udfordringer";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_challenges);
		actionBarSetTitle(R.string.social_challenges_title);

		list = (ListView) findViewById(R.id.list);
		btnReceived = (MFButton) findViewById(R.id.btnReceived);
		btnSent = (MFButton) findViewById(R.id.btnSent);
		btnReceived.setOnClickListener(this);
		btnSent.setOnClickListener(this);

		// If the extra is missing or false, the received view opens first; if it is true, the sent
		// view opens first.
		showDirection(!getIntent().getBooleanExtra(EXTRA_START_WITH_SENT_CHALLENGES, false));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The success callback is empty because the list shows only what the two loaders read from
		// the local table.
		app.content.social.challenges.refreshChallenges(this, new ChallengesContent.ChallengeOperationCallback() {
			@Override
			public void operationCompleted() {
			}

			@Override
			public void error(WebserviceCallError error) {
				app.informUserOfError(ChallengesActivity.this, error);
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view == btnReceived)
			showDirection(true);
		else if (view == btnSent)
			showDirection(false);
	}

	/**
	 * The chosen button is drawn as selected and the other as not. A new adapter replaces the old
	 * one so rows of the other direction are dropped. Both loaders need restartLoader rather than
	 * initLoader, because the query depends on mShowReceived and an existing loader would keep its
	 * old query.
	 */
	private void showDirection(boolean received) {
		mShowReceived = received;
		btnReceived.setBackground(received, true);
		btnSent.setBackground(!received, true);
		mAdapter = new ChallengeAdapter(this, received);
		list.setAdapter(mAdapter);
		getSupportLoaderManager().restartLoader(LOADER_ACTIVE, null, this);
		getSupportLoaderManager().restartLoader(LOADER_INACTIVE, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The user id filters twice: once by owner and once by the receiver or sender column. For
		// example, user 42 in the received view gets rows owned by 42 with receiver_id 42.
		long userId = app.getUserId_2();
		QueryBuilder query = new QueryBuilder(TableSocialChallenges._CONTENT_URI)
				.select("_id", "text", "remote_id", "receiver_id", "sender_id", "timestamp_created", "status")
				.whereUserId(userId)
				.whereColumnEquals(mShowReceived ? "receiver_id" : "sender_id", userId)
				.orderBy("timestamp_created DESC");
		// The same base query is narrowed per loader, so the active and finished halves share the
		// direction filter and the newest-first order.
		if (id == LOADER_ACTIVE)
			query.whereColumnValueInSet("status", ACTIVE_STATUSES);
		else
			query.whereColumnValueNotInSet("status", ACTIVE_STATUSES);
		return query.createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader id decides which half of the adapter gets the cursor.
		if (loader.getId() == LOADER_ACTIVE)
			mAdapter.swapActiveChallengesCursor(cursor);
		else
			mAdapter.swapInactiveChallengesCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Null is passed on reset so the adapter stops using a cursor the loader is about to
		// close.
		if (loader.getId() == LOADER_ACTIVE)
			mAdapter.swapActiveChallengesCursor(null);
		else
			mAdapter.swapInactiveChallengesCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.social_challenges, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.social_challenge_new) {
			showNewChallengeDialog();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The receiver is chosen among the user's colleagues (the friends of the login profile).
	 */
	private void showNewChallengeDialog() {
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		// A missing profile counts as having no friends, so the OK dialog is shown and nothing can
		// be sent.
		final long[] friendIds = profile != null ? profile.friendIds : new long[0];
		if (friendIds.length == 0) {
			MFDialog.showOKDialog(this, R.string.social_challenge_new_no_colleagues);
			return;
		}
		String[] names = new String[friendIds.length];
		for (int i = 0; i < friendIds.length; i++) {
			String name = UsersContent.getDisplaynameFromId(this, friendIds[i]);
			// An empty display name falls back to the id, so friend 1057 with no name is listed as
			// "1057". names[i] always matches friendIds[i].
			names[i] = name.length() > 0 ? name : Long.toString(friendIds[i]);
		}

		View view = getLayoutInflater().inflate(R.layout.dialog_social_challenge_new, null);
		final Spinner spinnerReceiver = (Spinner) view.findViewById(R.id.spinnerReceiver);
		final MFEditText edtText = (MFEditText) view.findViewById(R.id.edtText);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, R.id.txt, names);
		adapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerReceiver.setAdapter(adapter);

		MFDialog dialog = new MFDialog(this);
		dialog.setTitle(R.string.social_challenge_new_title);
		dialog.setView(view);
		dialog.setPositiveButton(R.string.social_challenge_new_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				String text = edtText.getText().toString().trim();
				// Text that is empty after trimming is refused with a toast, and nothing is sent.
				if (text.length() < 1) {
					Toast.makeText(ChallengesActivity.this, R.string.social_challenge_new_write_text, Toast.LENGTH_SHORT).show();
					return;
				}
				// Spinner positions index names, which was built in the same order as friendIds,
				// so the position maps straight back to the friend's id.
				long receiverId = friendIds[spinnerReceiver.getSelectedItemPosition()];
				app.content.social.challenges.sendChallenge(ChallengesActivity.this, receiverId, text, new ChallengesContent.ChallengeOperationCallback() {
					@Override
					public void operationCompleted() {
						Toast.makeText(ChallengesActivity.this, R.string.social_challenge_new_sent, Toast.LENGTH_SHORT).show();
						// After a send the screen switches to the sent view, where the new
						// challenge belongs.
						showDirection(false);
					}

					@Override
					public void error(WebserviceCallError error) {
						app.informUserOfError(ChallengesActivity.this, error);
					}
				});
			}
		});
		dialog.setNegativeButton(R.string.social_cancel, null);
		dialog.show();
	}
}
