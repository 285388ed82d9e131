/*
 * Runs one mailbox conversation between two users through the app and the test server. The first
 * user writes a message, and the second sees it unread in bold, opens it, replies to it and
 * deletes it. Each step's sync is asserted to run, and the list is checked before and after
 * syncing, so both the local change and its synced state are covered. Rows are found by subject
 * among the list's laid-out child views.
 */
package com.weltenex.modules.mailbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MailboxTest extends AppTestCase {
	private MailboxActivity openMailbox(Activity dashboard) throws Exception {
		((MFActivity) dashboard).startActivityInNewTask(MFMenuItems.MAILBOX);
		return (MailboxActivity) followStarted(dashboard);
	}

	private static View row(ListView list, String subject) {
		// Scans only the list's laid-out children, not the whole adapter. It returns null when no
		// row has the subject, and the delete checks rely on that.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView txtSubject = (TextView) list.getChildAt(i).findViewById(R.id.txtSubject);
			if (subject.equals(txtSubject.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	private static boolean isBold(View row) {
		Typeface typeface = ((TextView) row.findViewById(R.id.txtSubject)).getTypeface();
		// A null typeface counts as not bold, so a row without a style reads as a read message.
		return typeface != null && typeface.isBold();
	}

	private MailboxMessageActivity openMessage(MailboxActivity mailbox, String subject) throws Exception {
		ListView list = (ListView) mailbox.findViewById(R.id.list);
		View row = row(list, subject);
		// Passes the row's child index as the position and the adapter's id at that index. The two
		// positions agree only while the list is not scrolled.
		list.performItemClick(row, list.indexOfChild(row), list.getItemIdAtPosition(list.indexOfChild(row)));
		return (MailboxMessageActivity) followStarted(mailbox);
	}

	@Test
	public void messageToAColleagueIsReadAnsweredAndDeleted() throws Exception {
		MailboxActivity mailbox = openMailbox(loginAs("test", "test1234"));
		shadowOf(mailbox).clickMenuItem(R.id.mailbox_write);
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The recipient spinner comes with the other user already selected.
		assertEquals("Mette Jensen", ((Spinner) dialog.findViewById(R.id.spinnerRecipient)).getSelectedItem());
		((EditText) dialog.findViewById(R.id.edtSubject)).setText("Frokost");
		((EditText) dialog.findViewById(R.id.edtMessage)).setText("Skal vi spise sammen i morgen?");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(runRequestedSync());
		ListView list = (ListView) mailbox.findViewById(R.id.list);
		assertEquals("Mette Jensen", ((TextView) row(list, "Frokost").findViewById(R.id.txtName)).getText().toString());

		// The same checks now run as the recipient, in a fresh mailbox.
		mailbox = openMailbox(switchUser("mette", "mette1234"));
		list = (ListView) mailbox.findViewById(R.id.list);
		// An unread message's subject is shown in bold.
		assertTrue(isBold(row(list, "Frokost")));
		screenshot(mailbox, "mailbox_inbox");
		MailboxMessageActivity message = openMessage(mailbox, "Frokost");
		assertEquals("Test Testesen", ((TextView) message.findViewById(R.id.txtName)).getText().toString());
		assertTrue(shadowOf((WebView) message.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Skal vi spise sammen i morgen?"));
		screenshot(message, "mailbox_message");
		assertTrue(runRequestedSync());
		// The inbox list behind the opened message loses the bold once the message is opened and
		// synced, so it counts as read.
		assertFalse(isBold(row(list, "Frokost")));

		((EditText) message.findViewById(R.id.edtReply)).setText("Ja, kl. 12");
		message.findViewById(R.id.btnReply).performClick();
		settle();
		// Sending a reply closes the message screen.
		assertTrue(message.isFinishing());
		assertTrue(runRequestedSync());
		mailbox.findViewById(R.id.btnSent).performClick();
		settle();
		// In the sent folder the row names the reply's recipient, here the original sender, and
		// the subject carries the "Sv: " prefix.
		assertEquals("Test Testesen", ((TextView) row(list, "Sv: Frokost").findViewById(R.id.txtName)).getText().toString());

		mailbox.findViewById(R.id.btnInbox).performClick();
		settle();
		message = openMessage(mailbox, "Frokost");
		message.findViewById(R.id.btnDelete).performClick();
		settle();
		// Deleting removes the row at once, and it stays gone after the sync.
		assertNull(row(list, "Frokost"));
		assertTrue(runRequestedSync());
		assertNull(row(list, "Frokost"));
	}
}
