/*
 * Keeps the local mailbox table and records the user's mailbox actions as row changes with
 * remote_state flags. Reads cover listing a folder, fetching one message and counting all and
 * unread messages. markAsRead and deleteMessage update an existing row. reply and createMessage
 * both go through insertMessage, which adds a row to the Sent folder. A non-null listId is how the
 * code tells a message known to the server; it decides between deleting locally and marking the
 * row. Every query and write is limited to the current user id, and each write callback runs after
 * its write.
 */
package com.weltenex.content.mailbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableMailboxMessages;
import com.selrolor.tools.DateTools;

/**
 * The user's mailbox. MailboxSynchronizer fills the inbox and sent folders and pushes what is
 * marked here: remote_state 1 a message to send, 4 a message to delete, 0x10000 a message read.
 * The sync requested after a change pushes it, then pulls both folders again.
 */
public class MessagesContent {
	public static final int REMOTE_STATE_SEND = 1;
	public static final int REMOTE_STATE_DELETE = 4;
	public static final int REMOTE_STATE_READ = 0x10000;

	private final WelteNexApplication app;

	public MessagesContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Values stored in the folder_id column.
	 */
	public enum MailboxFolder {
		Inbox(1),
		Sent(2);

		public final int id;

		MailboxFolder(int id) {
			this.id = id;
		}
	}

	public interface GetMessageStatisticsCallback {
		void mailboxStatisticsRetrieved(MailboxFolder folder, int messages, int unreadMessages);
	}

	public interface MessageOperationCallback {
		void operationCompleted();
	}

	public static class Message {
		public long id;
		public Long listId;
		public MailboxFolder folder;
		public String subject;
		public String text;
		public long timestampCreated;
		public boolean read;
		public long supervisorId;

		public static Message fromCursor(Cursor c) {
			Message m = new Message();
			m.id = c.getLong(c.getColumnIndex("_id"));
			int i = c.getColumnIndex("list_id");
			m.listId = c.isNull(i) ? null : c.getLong(i);
			// Any folder_id other than 2 is read as Inbox.
			m.folder = c.getInt(c.getColumnIndex("folder_id")) == MailboxFolder.Sent.id ? MailboxFolder.Sent : MailboxFolder.Inbox;
			m.subject = c.getString(c.getColumnIndex("subject"));
			String text = c.getString(c.getColumnIndex("text"));
			// The text column is preferred; when it is null or empty, the message column is used.
			// insertMessage fills both.
			m.text = text != null && text.length() > 0 ? text : c.getString(c.getColumnIndex("message"));
			m.timestampCreated = c.getLong(c.getColumnIndex("timestamp_created"));
			m.read = c.getInt(c.getColumnIndex("read")) != 0;
			m.supervisorId = c.getLong(c.getColumnIndex("supervisor_id"));
			return m;
		}
	}

	/**
	 * The messages of the folder that are not marked for deletion.
	 */
	public QueryBuilder queryFolder(MailboxFolder folder) {
		// Returns the builder rather than a cursor so callers can run it sync or async.
		// GetMessageStatistics uses it, so its counts exclude rows marked for deletion.
		return new QueryBuilder(TableMailboxMessages._CONTENT_URI)
				.select(TableMailboxMessages._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("folder_id", folder.id)
				.whereRemoteStateNotEquals(REMOTE_STATE_DELETE)
				.orderBy("timestamp_created DESC");
	}

	/**
	 * Null when the id has no row for the current user.
	 */
	public Message getMessage(Context context, long id) {
		Cursor c = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
				.select(TableMailboxMessages._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.whereId(id)
				.query(context);
		Message m = null;
		if (c != null) {
			if (c.moveToFirst())
				m = Message.fromCursor(c);
			c.close();
		}
		return m;
	}

	/**
	 * Counts by walking the whole cursor. For example, three rows with read 1, 0, 0 give messages
	 * 3 and unread 2; a null cursor reports 0 and 0. The callback is called without a null check.
	 */
	public void GetMessageStatistics(Context context, final MailboxFolder folder, final GetMessageStatisticsCallback callback) {
		queryFolder(folder).queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
			@Override
			public void queryCompleted(Cursor cursor) {
				int messages = 0;
				int unread = 0;
				if (cursor != null) {
					int readColumn = cursor.getColumnIndex("read");
					while (cursor.moveToNext()) {
						messages++;
						if (cursor.getInt(readColumn) == 0)
							unread++;
					}
					cursor.close();
				}
				callback.mailboxStatisticsRetrieved(folder, messages, unread);
			}
		});
	}

	/**
	 * Marks the message read here and, for a message that came from the server, on the server.
	 */
	public void markAsRead(Context context, Message message, final MessageOperationCallback callback) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		if (message.listId != null)
			values.put("remote_state", REMOTE_STATE_READ);
		// Only a message in step with the server is marked for the read push; a pending send keeps
		// its state.
		QueryBuilder qb = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
				.whereUserId(app.getUserId_2())
				.whereId(message.id);
		// With this filter, a server message whose row has another pending state matches no row,
		// so neither read nor remote_state is written and rows is 0.
		if (message.listId != null)
			qb.whereRemoteStateEquals(0);
		qb.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
			@Override
			public void updateCompleted(int rows) {
				// The sync is requested only when a row changed; a local-only message (listId
				// null) that updates also triggers it.
				if (rows > 0)
					app.content.requestSync(SynchronizerType.Mailbox);
				if (callback != null)
					callback.operationCompleted();
			}
		});
	}

	/**
	 * A message that never reached the server is removed at once; others are marked for deletion.
	 */
	public void deleteMessage(Context context, Message message, final MessageOperationCallback callback) {
		QueryBuilder qb = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
				.whereUserId(app.getUserId_2())
				.whereId(message.id);
		// A message without a listId is deleted synchronously, and the callback runs immediately.
		if (message.listId == null) {
			qb.delete(context);
			if (callback != null)
				callback.operationCompleted();
			return;
		}
		ContentValues values = new ContentValues();
		values.put("remote_state", REMOTE_STATE_DELETE);
		// The row stays in the table; queryFolder hides it from now on because of the deletion
		// state.
		qb.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
			@Override
			public void updateCompleted(int rows) {
				// Here the sync is requested whatever the row count.
				app.content.requestSync(SynchronizerType.Mailbox);
				if (callback != null)
					callback.operationCompleted();
			}
		});
	}

	/**
	 * Answers a message that came from the server.
	 */
	public void reply(Context context, Message original, String text, MessageOperationCallback callback) {
		// A null subject counts as empty, and the prefix is added only once: "Hej" becomes "Sv:
		// Hej", while "Sv: Hej" stays unchanged. The reply goes to the original's supervisorId and
		// references its listId, which may be null.
		String subject = original.subject != null ? original.subject : "";
		if (!subject.startsWith("Sv: "))
			subject = "Sv: " + subject;
		insertMessage(context, original.supervisorId, subject, text, original.listId, callback);
	}

	public void createMessage(Context context, long recipientId, String subject, String text, MessageOperationCallback callback) {
		insertMessage(context, recipientId, subject, text, null, callback);
	}

	/**
	 * The new row is placed in Sent with read set to 1, so it never counts as unread. The same
	 * instant is stored in "timestamp" as a string and in "timestamp_created" as a long.
	 */
	private void insertMessage(Context context, long supervisorId, String subject, String text, Long replyToId, final MessageOperationCallback callback) {
		long now = DateTools.nowCopenhagen().getMillis();
		ContentValues values = new ContentValues();
		values.put("user_id", app.getUserId_2());
		values.put("folder_id", MailboxFolder.Sent.id);
		values.put("timestamp", Long.toString(now));
		values.put("timestamp_created", now);
		values.put("subject", subject);
		values.put("message", text);
		values.put("text", text);
		values.put("read", 1);
		values.put("supervisor_id", supervisorId);
		values.put("type", 0);
		// Without a reply target, the column is set to SQL NULL explicitly.
		if (replyToId != null)
			values.put("reply_to_id", replyToId);
		else
			values.putNull("reply_to_id");
		values.put("remote_state", REMOTE_STATE_SEND);
		app.content.asyncInsert(TableMailboxMessages._CONTENT_URI, values, new com.weltenex.content.ContentManager.AsyncInsertCallback() {
			@Override
			public void insertCompleted() {
				// The sync is requested only after the insert has finished, so it finds the row to
				// send.
				app.content.requestSync(SynchronizerType.Mailbox);
				if (callback != null)
					callback.operationCompleted();
			}
		});
	}
}
