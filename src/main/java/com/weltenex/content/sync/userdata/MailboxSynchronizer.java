/*
 * Keeps the user's mailbox table in step with the server. push queues sends, replies, deletes and
 * read-marks based on each row's remote_state bits. The shared pushBulkCallback uses a
 * PushBulkData tag to decide how to apply each reply. pull requests the inbox and sent folders
 * separately, passing the folder as requestData. pullBulkCallback then replaces that folder's
 * synchronized rows with the server list while keeping rows that still have pending changes.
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
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableMailboxMessages;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MailboxSynchronizer extends AbstractSynchronizer {
	private final static String CONTENT_ID = "mailbox";
	/**
	 * 60 * 60 = 3600 seconds, so mailbox data is treated as stale after one hour.
	 */
	private final static int SECONDS_BEFORE_STALE = 60 * 60;

	public MailboxSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}
	
	/**
	 * Handles three groups of rows. Rows with remote_state 1 are sent, a row with 4 is deleted on
	 * the server by its list_id, and a row whose state equals exactly 65536 is marked read there.
	 */
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		Cursor dataset = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
				.select(TableMailboxMessages._ALL_FIELDS)
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(1)
				.query(getProvider());
		
		while (dataset.moveToNext()) {
			// Columns are looked up by name because the query selects _ALL_FIELDS, so their
			// positions are not fixed here.
			long localId = dataset.getLong(dataset.getColumnIndex("_id"));
			String message = dataset.getString(dataset.getColumnIndex("message"));
			Long replyToId = dataset.getLong(dataset.getColumnIndex("reply_to_id"));
			long supervisorId = dataset.getLong(dataset.getColumnIndex("supervisor_id"));
			String subject = dataset.getString(dataset.getColumnIndex("subject"));
			int remoteState = dataset.getInt(dataset.getColumnIndex("remote_state"));
			
			// Whether reply_to_id is NULL decides the call. A reply goes to "messageReply" under
			// the parent id, otherwise "messageCreate" sends subject and supervisor. Both carry
			// the local _id so the callback can attach the new server id.
			if (!dataset.isNull(dataset.getColumnIndex("reply_to_id"))) {
				bulkRequest.addRequest(this, "messageReply",
						new Object[] {
								"id", replyToId,
								"message", message
						},
						pushBulkCallback,
						new PushBulkData(PushType.Send, remoteState, 0, localId));
			} else {
				bulkRequest.addRequest(this, "messageCreate",
						new Object[] {
								"subject", subject,
								"message", message,
								"supervisorid", supervisorId
						},
						pushBulkCallback,
						new PushBulkData(PushType.Send, remoteState, 0, localId));
			}
		}
		
		dataset.close();
		
		dataset = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
				.select("list_id")
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(4)
				.query(getProvider());
		
		while (dataset.moveToNext()) {
			long id = dataset.getLong(0);
			
			bulkRequest.addRequest(this, "messageDelete",
					new Object[] { "id", id },
					pushBulkCallback,
					new PushBulkData(PushType.Delete, 0, id, 0));
		}
		
		dataset.close();
		
		dataset = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
				.select("list_id", "remote_state")
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(65536)
				.query(getProvider());
		
		while (dataset.moveToNext()) {
			long id = dataset.getLong(0);
			int remoteState = dataset.getInt(1);
			
			bulkRequest.addRequest(this, "messageRead",
					new Object[] {
							"id", id
					},
					pushBulkCallback,
					new PushBulkData(PushType.Read, remoteState, id, 0));
		}
		
		dataset.close();
	}
	
	/**
	 * Applies a push reply based on the PushBulkData type. Any non-null parsed result triggers
	 * requestForcePullAfterPush before the local row is changed.
	 */
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object requestData,
				JsonReader resultReader) throws RemoteException {
			final MessageOperationResult result = getHelper().getGsonObject(resultReader, MessageOperationResult.class);

			if (result != null) {
				requestForcePullAfterPush();
				
				final PushBulkData data = (PushBulkData)requestData;
				
				switch (data.type) {
				case Send:
					// Example: remoteState 1 gives 1 & ~1 = 0, and 65537 gives 65536, so a pending
					// read flag survives the send. The new server id is saved as list_id.
					ContentValues args = new ContentValues(2);
					
					args.put("list_id", result.id);
					// Clear the pending send flag.
					args.put("remote_state", data.remoteState & ~1);
					
					new QueryBuilder(TableMailboxMessages._CONTENT_URI)
							.whereId(data.messageId)
							.update(getProvider(), args);
					break;
					
				// A confirmed delete removes the local row, matched by server id within the
				// current user.
				case Delete:
					new QueryBuilder(TableMailboxMessages._CONTENT_URI)
							.whereUserId(getUserAccount().id)
							.whereColumnEquals("list_id", data.remoteId)
							.delete(getProvider());
					break;
					
				case Read:
					// Example: 65536 & ~0x10000 = 0, which leaves the row fully synchronized.
					args = new ContentValues(1);
					
					// Clear the pending read flag.
					args.put("remote_state", data.remoteState & ~0x10000);
					
					new QueryBuilder(TableMailboxMessages._CONTENT_URI)
							.whereUserId(getUserAccount().id)
							.whereColumnEquals("list_id", data.remoteId)
							.update(getProvider(), args);
					break;
				}
			}
		}
	};

	/**
	 * Queues both folder list requests only when a pull is requested or the data is over an hour
	 * old. Each request carries its folder so the shared callback knows which rows to replace.
	 */
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest)
			throws RemoteException {
		final boolean shouldUpdate = shouldPull() || getHelper().userContentIsOlderThan(
				CONTENT_ID, SECONDS_BEFORE_STALE);
		
		if (shouldUpdate) {
			bulkRequest.addRequest(this, "messagesListInbox", null,
					pullBulkCallback, MessagesContent.MailboxFolder.Inbox);
			
			bulkRequest.addRequest(this, "messagesListSent", null,
					pullBulkCallback, MessagesContent.MailboxFolder.Sent);
		}
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object requestData,
				JsonReader resultReader) throws RemoteException {
			final MessageListResult result = getHelper().getGsonObject(resultReader, MessageListResult.class);
			
			if (result == null || result.messages == null) {
				return;
			}
			
			// Every later query and insert is limited to this folder's folder_id, so the inbox and
			// sent replies do not overwrite each other.
			final MessagesContent.MailboxFolder folder = ((MessagesContent.MailboxFolder)requestData);
			final List<ContentValues> messages = new LinkedList<ContentValues>();
			
			// Server ids of rows in this folder that still have local changes to push.
			final Set<Long> pendingIds = new HashSet<Long>();
			// These ids must be read before the delete below. The delete keeps those rows, so the
			// server copies are skipped to avoid a second row beside the local one.
			Cursor pending = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
					.select("list_id")
					.whereUserId(getUserAccount().id)
					.whereColumnEquals("folder_id", folder.id)
					.whereRemoteStateNotEquals(0)
					.query(getProvider());
			while (pending.moveToNext()) {
				pendingIds.add(pending.getLong(0));
			}
			pending.close();
			
			for (Message message : result.messages) {
				if (pendingIds.contains(message.id)) {
					continue;
				}
				final ContentValues args = new ContentValues(10);
				
				args.put("user_id", getUserAccount().id);
				args.put("list_id", message.id);
				args.put("timestamp", message.timestamp);
				args.put("timestamp_created", message.timestamp_created);
				
				args.put("subject", message.subject);
				// Stored as 1 or 0 in the read column.
				args.put("read", message.read ? 1 : 0);
				args.put("supervisor_id", message.supervisorid);
				args.put("type", message.type);
				args.put("folder_id", folder.id);
				args.put("message", message.message);
				args.put("text", message.text);
				args.put("remote_state", 0);
				
				messages.add(args);
			}
			
			// Every synchronized row of this folder for the user is removed, then replaced by the
			// response. Rows with pending local changes are kept.
			new QueryBuilder(TableMailboxMessages._CONTENT_URI)
					.whereUserId(getUserAccount().id)
					.whereColumnEquals("folder_id", folder.id)
					.whereRemoteStateEquals(0)
					.delete(getProvider());
			
			// Runs once per folder response, so the last-updated time is stamped after each of the
			// two replies.
			getProvider().bulkInsert(TableMailboxMessages._CONTENT_URI, messages.toArray(new ContentValues[0]));
			getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
		}
	};
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Mailbox;
	}
	
	private enum PushType {
		Send,
		Delete,
		Read,
	}
	
	/**
	 * Tag carried with each push request. Send uses messageId (local _id) and remoteState, Delete
	 * uses remoteId, and Read uses remoteId and remoteState.
	 */
	private static class PushBulkData {
		public final PushType type;
		public final int remoteState;
		
		public final long remoteId;
		public final long messageId;
		
		public PushBulkData(PushType type, int remoteState, long remoteId, long messageId) {
			this.type = type;
			this.remoteState = remoteState;
			this.remoteId = remoteId;
			this.messageId = messageId;
		}
	}
	
	private static class MessageOperationResult extends ContentHelper.WebserviceResult {
		public long id;
	}
	
	private static class MessageListResult extends ContentHelper.WebserviceResult {
		public List<Message> messages;
	}
	
	/**
	 * One message in a list reply. id becomes list_id, and timestamp arrives as text while
	 * timestamp_created is numeric.
	 */
	private static class Message {
		public long id;
		public String timestamp;
		public long timestamp_created;
		public String subject;
		public int supervisorid;
		public boolean read;
		public int type;
		public String message;
		public String text;
	}
}
