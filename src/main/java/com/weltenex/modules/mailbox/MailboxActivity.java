/*
 * Shows one mailbox folder at a time in a list fed by a support cursor loader. The Inbox and Sent
 * buttons set mFolder and restart the loader, which queries that folder. Every onResume requests a
 * mailbox sync, and tapping a row opens MailboxMessageActivity with the row id. The write dialog
 * collects recipient ids, replaces each id with a name as user info arrives, and sends through the
 * messages content. Once the message is created it switches to the Sent folder.
 */
package com.weltenex.modules.mailbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.UsersContent;
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The inbox and the sent messages; a tap opens a message, the menu writes a new one.
 */
public class MailboxActivity extends MFActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {
	private static final int LOADER_MESSAGES = 1;

	private MFButton btnInbox;
	private MFButton btnSent;
	private MessageAdapter mAdapter;
	/**
	 * onCreateLoader reads this field, so it must be set before the loader is started or
	 * restarted.
	 */
	private MessagesContent.MailboxFolder mFolder = MessagesContent.MailboxFolder.Inbox;

	@Override
	public String getNameForStatistics() {
		return "Postkasse";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mailbox);
		actionBarSetTitle(R.string.mailbox_title);

		btnInbox = (MFButton) findViewById(R.id.btnInbox);
		btnSent = (MFButton) findViewById(R.id.btnSent);
		btnInbox.setOnClickListener(this);
		btnSent.setOnClickListener(this);

		ListView list = (ListView) findViewById(R.id.list);
		MFTextView listEmpty = (MFTextView) findViewById(R.id.listEmpty);
		listEmpty.setText(R.string.mailbox_empty);
		list.setEmptyView(listEmpty);
		mAdapter = new MessageAdapter(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		showFolder(MessagesContent.MailboxFolder.Inbox);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only on first launch.
		app.content.requestSync(SynchronizerType.Mailbox);
	}

	@Override
	public void onClick(View view) {
		if (view == btnInbox)
			showFolder(MessagesContent.MailboxFolder.Inbox);
		else if (view == btnSent)
			showFolder(MessagesContent.MailboxFolder.Sent);
	}

	private void showFolder(MessagesContent.MailboxFolder folder) {
		mFolder = folder;
		boolean inbox = folder == MessagesContent.MailboxFolder.Inbox;
		btnInbox.setBackground(inbox, true);
		btnSent.setBackground(!inbox, true);
		// restartLoader, rather than initLoader, drops the old query and runs onCreateLoader again
		// with the new mFolder.
		getSupportLoaderManager().restartLoader(LOADER_MESSAGES, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, MailboxMessageActivity.class);
		// id is the local row id from the cursor's _id column, which is what
		// MailboxMessageActivity looks up.
		i.putExtra(MailboxMessageActivity.EXTRA_MESSAGE_ID, id);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return app.content.mailbox.messages.queryFolder(mFolder).createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mailbox, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.mailbox_write) {
			showWriteDialog();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Recipients are the user's colleagues and everybody who wrote to the user.
	 */
	private void showWriteDialog() {
		// LinkedHashSet drops duplicates, such as a friend who also wrote to the user. It keeps
		// friend ids first, followed by inbox senders in cursor order.
		Set<Long> ids = new LinkedHashSet<>();
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		if (profile != null) {
			for (long id : profile.friendIds)
				ids.add(id);
		}
		// The inbox is queried synchronously here, and its supervisor_id column supplies each
		// sender's id.
		Cursor c = app.content.mailbox.messages.queryFolder(MessagesContent.MailboxFolder.Inbox).query(this);
		if (c != null) {
			int column = c.getColumnIndex("supervisor_id");
			while (c.moveToNext())
				ids.add(c.getLong(column));
			c.close();
		}
		// With no friend ids and no received messages there is nobody to write to, so the dialog
		// is not built.
		if (ids.isEmpty()) {
			MFDialog.showOKDialog(this, R.string.mailbox_no_recipients);
			return;
		}
		// recipientIds and names share the same indexes, so the spinner position picks the
		// matching id when the message is sent.
		final List<Long> recipientIds = new ArrayList<>(ids);
		final String[] names = new String[recipientIds.size()];

		View view = getLayoutInflater().inflate(R.layout.dialog_mailbox_write, null);
		final Spinner spinnerRecipient = (Spinner) view.findViewById(R.id.spinnerRecipient);
		final MFEditText edtSubject = (MFEditText) view.findViewById(R.id.edtSubject);
		final MFEditText edtMessage = (MFEditText) view.findViewById(R.id.edtMessage);
		// The adapter is built on the names array itself, so writing into names and calling
		// notifyDataSetChanged updates the spinner.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, R.id.txt, names);
		adapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerRecipient.setAdapter(adapter);
		// Each name replaces its id as it arrives.
		for (int i = 0; i < names.length; i++) {
			final int index = i;
			// The id is shown until a name arrives. An empty display name, or no user info at all,
			// leaves the id in place.
			names[i] = Long.toString(recipientIds.get(i));
			app.content.users.getUserInfo(this, recipientIds.get(i), new UsersContent.GetUserInfoCallback() {
				@Override
				public void userInfoReceived(UsersContent.UserInfo userInfo) {
					if (userInfo.displayName.length() > 0) {
						names[index] = userInfo.displayName;
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public void noUserInfoReceived(long userId) {
				}
			});
		}

		MFDialog dialog = new MFDialog(this);
		dialog.setTitle(R.string.mailbox_write_title);
		dialog.setView(view);
		dialog.setPositiveButton(R.string.mailbox_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				String message = edtMessage.getText().toString().trim();
				// A message that is empty or only whitespace is refused; the subject may be empty.
				if (message.length() < 1) {
					Toast.makeText(MailboxActivity.this, R.string.mailbox_write_more, Toast.LENGTH_SHORT).show();
					return;
				}
				// A spinner with items selects position 0 by default, so this always indexes one
				// of the recipients.
				long recipientId = recipientIds.get(spinnerRecipient.getSelectedItemPosition());
				app.content.mailbox.messages.createMessage(MailboxActivity.this, recipientId, edtSubject.getText().toString().trim(), message,
						new MessagesContent.MessageOperationCallback() {
							@Override
							public void operationCompleted() {
								Toast.makeText(MailboxActivity.this, R.string.mailbox_message_sent, Toast.LENGTH_SHORT).show();
								// Switching to Sent restarts the loader, so the new message shows
								// up in that list.
								showFolder(MessagesContent.MailboxFolder.Sent);
							}
						});
			}
		});
		dialog.setNegativeButton(R.string.mailbox_cancel, null);
		dialog.show();
	}

	/**
	 * Fills each row with the subject, the sender's name and the date; unread messages show their
	 * subject in bold.
	 */
	private class MessageAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		MessageAdapter(Context context) {
			// Starts without a cursor, which onLoadFinished supplies. The flag makes the adapter
			// watch its cursor for content changes.
			super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.listitem_mailbox_message, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final MessagesContent.Message message = MessagesContent.Message.fromCursor(cursor);
			MFTextView txtSubject = (MFTextView) view.findViewById(R.id.txtSubject);
			final MFTextView txtName = (MFTextView) view.findViewById(R.id.txtName);
			MFTextView txtDate = (MFTextView) view.findViewById(R.id.txtDate);

			txtSubject.setText(message.subject);
			txtSubject.setTypeface(null, message.read ? Typeface.NORMAL : Typeface.BOLD);
			// The name arrives later; a recycled row shows it only if it still shows this message.
			txtName.setTag(message.id);
			// Cleared first, so a recycled row does not keep the previous message's name while the
			// lookup runs.
			txtName.setText("");
			app.content.users.getUserInfo(context, message.supervisorId, new UsersContent.GetUserInfoCallback() {
				@Override
				public void userInfoReceived(UsersContent.UserInfo userInfo) {
					// The id is boxed so that equals compares it by value with the Long tag set
					// above.
					if (Long.valueOf(message.id).equals(txtName.getTag()))
						txtName.setText(userInfo.displayName);
				}

				@Override
				public void noUserInfoReceived(long userId) {
					if (Long.valueOf(message.id).equals(txtName.getTag()))
						txtName.setText(Long.toString(userId));
				}
			});
			txtDate.setText(DateTools.formatDateNumbers(message.timestampCreated));
		}
	}
}
