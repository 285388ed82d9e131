/*
 * Loads one message by its local id and finishes at once when there is none. Subject, date and
 * text are shown directly. The sender's name appears when user info arrives, and the sender id is
 * shown if none comes. Reply sends the typed text and Delete removes the message; each shows a
 * toast and closes the screen when its callback reports completion.
 */
package com.weltenex.modules.mailbox;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.UsersContent;
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;
import com.selrolor.tools.DateTools;

/**
 * One message of the mailbox (extra "messageId", the local row id). Opening a received message
 * marks it read; it can be answered and deleted.
 */
public class MailboxMessageActivity extends MFActivity implements View.OnClickListener {
	public static final String EXTRA_MESSAGE_ID = "messageId";

	private MessagesContent.Message mMessage;
	private MFEditText edtReply;
	private MFButton btnReply;
	private MFButton btnDelete;

	@Override
	public String getNameForStatistics() {
		return "Postkasse: Besked";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1, which goes into the same lookup; a null result ends the
		// activity before any layout is set.
		mMessage = app.content.mailbox.messages.getMessage(this, getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1));
		if (mMessage == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_mailbox_message);
		actionBarSetTitle(R.string.mailbox_title);

		MFTextView txtSubject = (MFTextView) findViewById(R.id.txtSubject);
		final MFTextView txtName = (MFTextView) findViewById(R.id.txtName);
		MFTextView txtDate = (MFTextView) findViewById(R.id.txtDate);
		MFWebView webView = (MFWebView) findViewById(R.id.webView);
		edtReply = (MFEditText) findViewById(R.id.edtReply);
		btnReply = (MFButton) findViewById(R.id.btnReply);
		btnDelete = (MFButton) findViewById(R.id.btnDelete);

		txtSubject.setText(mMessage.subject);
		app.content.users.getUserInfo(this, mMessage.supervisorId, new UsersContent.GetUserInfoCallback() {
			@Override
			public void userInfoReceived(UsersContent.UserInfo userInfo) {
				txtName.setText(userInfo.displayName);
			}

			@Override
			public void noUserInfoReceived(long userId) {
				txtName.setText(Long.toString(userId));
			}
		});
		txtDate.setText(DateTools.formatDateNumbers(mMessage.timestampCreated));
		// A null text is shown as an empty body.
		webView.loadUTF8Body(mMessage.text != null ? mMessage.text : "");

		// Only a received message that the server knows can be answered.
		boolean canReply = mMessage.folder == MessagesContent.MailboxFolder.Inbox && mMessage.listId != null;
		edtReply.setVisibility(canReply ? View.VISIBLE : View.GONE);
		btnReply.setVisibility(canReply ? View.VISIBLE : View.GONE);
		btnReply.setOnClickListener(this);
		btnDelete.setOnClickListener(this);

		// Only an unread message is marked; the null callback means nothing waits for the result.
		if (!mMessage.read)
			app.content.mailbox.messages.markAsRead(this, mMessage, null);
	}

	@Override
	public void onClick(View view) {
		if (view == btnReply) {
			String text = edtReply.getText().toString().trim();
			if (text.length() < 1) {
				Toast.makeText(this, R.string.mailbox_write_more, Toast.LENGTH_SHORT).show();
				return;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard opened for the reply field.
			imm.hideSoftInputFromWindow(btnReply.getWindowToken(), 0);
			// Disabled so a second tap cannot send the reply again while the first is under way;
			// the screen closes on completion.
			btnReply.setEnabled(false);
			app.content.mailbox.messages.reply(this, mMessage, text, new MessagesContent.MessageOperationCallback() {
				@Override
				public void operationCompleted() {
					Toast.makeText(MailboxMessageActivity.this, R.string.mailbox_message_sent, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		} else if (view == btnDelete) {
			// The same guard keeps a second tap from starting another delete.
			btnDelete.setEnabled(false);
			app.content.mailbox.messages.deleteMessage(this, mMessage, new MessagesContent.MessageOperationCallback() {
				@Override
				public void operationCompleted() {
					Toast.makeText(MailboxMessageActivity.this, R.string.mailbox_message_deleted, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}
}
