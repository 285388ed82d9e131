/*
 * Exercises the social screens with several seeded accounts, often logging in as one and switching
 * to another to see the first one's actions. The flows covered are challenges sent and completed,
 * the news list and its dashboard tile, joining and leaving a group, topics and comments, a
 * private audience and a refused post. The test also covers how members unknown to the server are
 * shown. Screens are opened through menu items or intents and followed with followStarted. The row
 * helpers search only the list children currently laid out, not every adapter item.
 */
package com.weltenex.modules.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.activities.HelpActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.modules.mailbox.MailboxActivity;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialTest extends AppTestCase {
	/**
	 * getChildAt counts visible children, so the position matches the adapter position only while
	 * the list is scrolled to the top.
	 */
	private static String rowText(ListView list, int position, int id) {
		return rowText(list.getChildAt(position), id);
	}

	/**
	 * Works on buttons as well as labels, because a Button is a TextView.
	 */
	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Starts the menu item's screen from the given activity and returns whatever it started;
	 * callers cast it to the screen they expect.
	 */
	private Activity open(Activity dashboard, MFMenuItem item) throws Exception {
		((MFActivity) dashboard).startActivityInNewTask(item);
		return followStarted(dashboard);
	}

	/**
	 * Rows without a txtTitle view are skipped; a missing title fails the test at once.
	 */
	private static View groupRow(ListView groups, String title) {
		for (int i = 0; i < groups.getChildCount(); i++) {
			TextView txtTitle = (TextView) groups.getChildAt(i).findViewById(R.id.txtTitle);
			if (txtTitle != null && title.equals(txtTitle.getText().toString()))
				return groups.getChildAt(i);
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Returns null rather than failing, so a test can assert that a row is gone.
	 */
	private static View challengeRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView txtName = (TextView) list.getChildAt(i).findViewById(R.id.txtName);
			if (txtName != null && text.equals(txtName.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void challengeSentByOneIsAcceptedAndCompletedByTheOther() throws Exception {
		ChallengesActivity challenges = (ChallengesActivity) open(loginAs("mette", "mette1234"), MFMenuItems.SOCIAL_CHALLENGES_LIST);
		shadowOf(challenges).clickMenuItem(R.id.social_challenge_new);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The receiver spinner holds plain strings and preselects the other seeded account.
		assertEquals("Test Testesen", ((Spinner) dialog.findViewById(R.id.spinnerReceiver)).getSelectedItem());
		((EditText) dialog.findViewById(R.id.edtText)).setText("Gå 10.000 skridt i dag");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		ListView list = (ListView) challenges.findViewById(R.id.list);
		// A challenge that has just been sent shows as awaiting an answer.
		assertEquals("Status: Afventer svar", rowText(challengeRow(list, "Gå 10.000 skridt i dag"), R.id.txtStatus));

		challenges = (ChallengesActivity) open(switchUser("test", "test1234"), MFMenuItems.SOCIAL_CHALLENGES_LIST);
		list = (ListView) challenges.findViewById(R.id.list);
		// The receiver's row names the sender and today's date in DateTools' number format.
		assertEquals("Fra Mette Jensen, " + DateTools.formatDateNumbers(System.currentTimeMillis()), rowText(challengeRow(list, "Gå 10.000 skridt i dag"), R.id.txtInfo));
		challengeRow(list, "Gå 10.000 skridt i dag").findViewById(R.id.btnAccept).performClick();
		settle();
		screenshot(challenges, "social_challenge_accepted");
		challengeRow(list, "Gå 10.000 skridt i dag").findViewById(R.id.radioComplete).performClick();
		settle();
		// A completed challenge is finished: it moves, locked, to the finished ones.
		assertNull(challengeRow(list, "Gå 10.000 skridt i dag"));
		// Clicking the last visible row brings the finished challenges into the list, where the
		// row can be found again.
		list.getChildAt(list.getChildCount() - 1).performClick();
		idle();
		RadioButton complete = (RadioButton) challengeRow(list, "Gå 10.000 skridt i dag").findViewById(R.id.radioComplete);
		assertTrue(complete.isChecked());
		// Locked means the completed radio stays checked but can no longer be changed.
		assertFalse(complete.isEnabled());
		screenshot(challenges, "social_challenge_completed");

		// The list is final so the anonymous callback can add to it; settle() then lets the
		// callback run.
		final List<ChallengesContent.MonthStatistics> months = new ArrayList<>();
		app.content.social.challenges.getMonthStatistics(app, new ChallengesContent.ChallegesMonthStatisticsCallback() {
			@Override
			public void userMonthStatisticsRetrieved(List<ChallengesContent.MonthStatistics> statistics) {
				months.addAll(statistics);
			}
		});
		settle();
		// The last entry is taken as the current month, and its month number is checked against
		// Copenhagen time.
		ChallengesContent.MonthStatistics thisMonth = months.get(months.size() - 1);
		assertEquals(DateTools.nowCopenhagen().getMonthOfYear(), thisMonth.month);
		// The single challenge sent this month counts once as a challenge and once as completed.
		assertEquals(1, thisMonth.challenges);
		assertEquals(1, thisMonth.completed);
	}

	@Test
	public void newsShowNewestFirstAndOpenWithTheirText() throws Exception {
		NewsActivity news = (NewsActivity) open(loginAs("test", "test1234"), MFMenuItems.SOCIAL_NEWS);
		ListView list = (ListView) news.findViewById(R.id.list);
		// Both seeded news items are shown, with the newer one first.
		assertEquals(2, list.getCount());
		assertEquals("Motionsdag i Aalborg", rowText(list, 0, R.id.txtTitle));
		assertEquals("Ny version af appen", rowText(list, 1, R.id.txtTitle));
		// The click goes through performItemClick so the list's item listener runs, not the row's
		// own.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		HelpActivity item = (HelpActivity) followStarted(news);
		// The news item opens in a WebView; its text is read from the last data loaded into it.
		String html = shadowOf((WebView) item.findViewById(R.id.helpText)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>Motionsdag i Aalborg</h3>Kom og gå med rundt om Østre Anlæg den 1. september."));

		// A three-slot array captures the callback's values, because the anonymous class can only
		// write to a final reference.
		final Object[] tile = new Object[3];
		app.content.social.getNewsStatisticsForDashboard(app, new SocialContent.GetNewsStatisticsForDashboardCallback() {
			@Override
			public void newsStatisticsReceived(int totalAmount, String title, DateTime timestamp) {
				tile[0] = totalAmount;
				tile[1] = title;
				// The timestamp is kept as epoch milliseconds, so it boxes to a Long.
				tile[2] = timestamp.getMillis();
			}
		});
		settle();
		assertEquals(2, tile[0]);
		assertEquals("Motionsdag i Aalborg", tile[1]);
		// The literal needs its L suffix: the stored value is a Long, and an Integer would not be
		// equal to it.
		assertEquals(1409522400000L, tile[2]);
	}

	@Test
	public void joiningAndLeavingAGroupChangesItsMemberCount() throws Exception {
		ViewPostsActivity feed = (ViewPostsActivity) open(loginAs("test", "test1234"), MFMenuItems.SOCIAL_VIEW_POSTS);
		// The groups menu item shows the group list inside settingsContainer of the same feed
		// screen.
		shadowOf(feed).clickMenuItem(R.id.view_posts_groups);
		idle();
		ListView groups = (ListView) feed.findViewById(R.id.settingsContainer).findViewById(R.id.list);
		((EditText) feed.findViewById(R.id.settingsContainer).findViewById(R.id.editListSearch)).setText("Mad");
		settle();
		// Before joining, the group has one member and its button offers to join.
		assertEquals("1", rowText(groupRow(groups, "Madpakker"), R.id.txtMemberCount));
		assertEquals(feed.getString(R.string.view_posts_settings_action_join), rowText(groupRow(groups, "Madpakker"), R.id.btnJoinLeave));
		// Joining raises the count from 1 to 2 and turns the button into leave.
		groupRow(groups, "Madpakker").findViewById(R.id.btnJoinLeave).performClick();
		settle();
		assertEquals("2", rowText(groupRow(groups, "Madpakker"), R.id.txtMemberCount));
		assertEquals(feed.getString(R.string.view_posts_settings_action_leave), rowText(groupRow(groups, "Madpakker"), R.id.btnJoinLeave));
		screenshot(feed, "social_groups_panel");

		// A separate groups screen shows the same count of 2, so the join is stored and not only
		// shown in the panel.
		GroupsActivity list = launch(GroupsActivity.class);
		assertEquals("2", rowText(groupRow((ListView) list.findViewById(R.id.list), "Madpakker"), R.id.txtMemberCount));

		// The row is looked up again by title because the list may have rebound its rows after the
		// earlier change.
		groupRow(groups, "Madpakker").findViewById(R.id.btnJoinLeave).performClick();
		settle();
		assertEquals("1", rowText(groupRow(groups, "Madpakker"), R.id.txtMemberCount));
	}

	@Test
	public void topicOfOneUserShowsInTheOthersFeedWithItsComment() throws Exception {
		ViewPostsActivity feed = (ViewPostsActivity) open(loginAs("test", "test1234"), MFMenuItems.SOCIAL_VIEW_POSTS);
		ListView posts = (ListView) feed.findViewById(R.id.postsContainer).findViewById(R.id.list);
		// The first row of the feed holds the newest seeded post.
		assertEquals("Hvem vil løbe med langs fjorden på torsdag kl. 16?", rowText(posts, 0, R.id.txtText));
		// Tapping a post's group name opens that group's topic list.
		posts.getChildAt(0).findViewById(R.id.txtGroup).performClick();
		TopicListActivity group = (TopicListActivity) followStarted(feed);
		((EditText) group.findViewById(R.id.edtNewTopic)).setText("Løb i Kildeparken lørdag?");
		// With text entered, this public group shows the audience chooser.
		assertEquals(View.VISIBLE, group.findViewById(R.id.relativeLayoutSendToSlideOut).getVisibility());
		((Spinner) group.findViewById(R.id.spinnerSendTo)).setSelection(0);
		group.findViewById(R.id.btnSend).performClick();
		settle();
		ListView topics = (ListView) group.findViewById(R.id.list);
		assertEquals("Løb i Kildeparken lørdag?", rowText(topics, 0, R.id.txtText));
		screenshot(group, "social_topic_list");

		feed = (ViewPostsActivity) open(switchUser("mette", "mette1234"), MFMenuItems.SOCIAL_VIEW_POSTS);
		posts = (ListView) feed.findViewById(R.id.postsContainer).findViewById(R.id.list);
		// The other account's feed shows the new topic first, under its writer's name.
		assertEquals("Løb i Kildeparken lørdag?", rowText(posts, 0, R.id.txtText));
		assertEquals("Test Testesen", rowText(posts, 0, R.id.txtName));
		screenshot(feed, "social_feed");
		posts.performItemClick(posts.getChildAt(0), 0, posts.getItemIdAtPosition(0));
		TopicCommentsActivity comments = (TopicCommentsActivity) followStarted(feed);
		ListView thread = (ListView) comments.findViewById(R.id.list);
		// Sending an empty comment only shows the write-more toast; the thread keeps its single
		// row.
		comments.findViewById(R.id.btnSend).performClick();
		settle();
		assertEquals(comments.getString(R.string.social_debat_write_more), ShadowToast.getTextOfLatestToast());
		assertEquals(1, thread.getCount());
		((EditText) comments.findViewById(R.id.edtComment)).setText("Ja, kl. 10");
		comments.findViewById(R.id.btnSend).performClick();
		settle();
		// The comment is added after the existing row, at position 1.
		assertEquals(2, thread.getCount());
		assertEquals("Ja, kl. 10", rowText(thread, 1, R.id.txtText));
		screenshot(comments, "social_topic_comments");
	}

	/**
	 * The group id is passed as a long extra, so int literals given here are widened before they
	 * are stored.
	 */
	private TopicListActivity openGroup(long groupId) throws Exception {
		Intent i = new Intent(app, TopicListActivity.class);
		i.putExtra(TopicListActivity.EXTRA_GROUP_ID, groupId);
		return launch(TopicListActivity.class, i);
	}

	@Test
	public void privatePostShowsOnlyToTheWritersTeam() throws Exception {
		open(loginAs("test", "test1234"), MFMenuItems.SOCIAL_VIEW_POSTS);
		// A private group has no choice of audience: its posts go to the team.
		TopicListActivity team = openGroup(34);
		((EditText) team.findViewById(R.id.edtNewTopic)).setText("Kage i kantinen");
		// In the private group the chooser is hidden, and a fixed audience text is shown in its
		// place.
		assertEquals(View.GONE, team.findViewById(R.id.spinnerSendTo).getVisibility());
		assertEquals("Kun Aalborg Kommune", ((TextView) team.findViewById(R.id.txtSendTo)).getText().toString());

		TopicListActivity group = openGroup(31);
		((EditText) group.findViewById(R.id.edtNewTopic)).setText("Kun for Rådhuset: løbetur fredag");
		((Spinner) group.findViewById(R.id.spinnerSendTo)).setSelection(1);
		group.findViewById(R.id.btnSend).performClick();
		settle();
		ListView topics = (ListView) group.findViewById(R.id.list);
		assertEquals("Kun for Rådhuset: løbetur fredag", rowText(topics, 0, R.id.txtText));

		switchUser("mette", "mette1234");
		group = openGroup(31);
		topics = (ListView) group.findViewById(R.id.list);
		// Checking that rows exist keeps the loop below from passing with nothing to check.
		assertTrue(topics.getChildCount() > 0);
		for (int i = 0; i < topics.getChildCount(); i++)
			assertFalse(rowText(topics, i, R.id.txtText).startsWith("Kun for Rådhuset"));
	}

	@Test
	public void postInAGroupOneIsNoMemberOfIsRefused() throws Exception {
		ViewPostsActivity feed = (ViewPostsActivity) open(loginAs("test", "test1234"), MFMenuItems.SOCIAL_VIEW_POSTS);
		shadowOf(feed).clickMenuItem(R.id.view_posts_groups);
		idle();
		((EditText) feed.findViewById(R.id.settingsContainer).findViewById(R.id.editListSearch)).setText("Mad");
		settle();
		ListView groups = (ListView) feed.findViewById(R.id.settingsContainer).findViewById(R.id.list);
		// The open button shows that group's posts in the feed; the write menu item then starts a
		// topic list for it.
		groupRow(groups, "Madpakker").findViewById(R.id.btnOpen).performClick();
		idle();
		shadowOf(feed).clickMenuItem(R.id.view_posts_write);
		TopicListActivity group = (TopicListActivity) followStarted(feed);
		((EditText) group.findViewById(R.id.edtNewTopic)).setText("Hvem har en god opskrift?");
		group.findViewById(R.id.btnSend).performClick();
		settle();
		// The refusal comes as an alert dialog naming the missing membership.
		assertEquals("Du er ikke medlem af gruppen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, ((ListView) group.findViewById(R.id.list)).getCount());
		// Nothing is posted, yet the send button stays enabled so another try is possible.
		assertTrue(group.findViewById(R.id.btnSend).isEnabled());
	}

	/**
	 * Collects the given text of each laid-out row in order, so a whole list can be compared as
	 * one string.
	 */
	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(rowText(list, i, id));
		return texts;
	}

	@Test
	public void otherUsersShowByNameBeforeTheyAreSynchronized() throws Exception {
		ViewPostsActivity feed = (ViewPostsActivity) open(loginAs("jens", "jens1234"), MFMenuItems.SOCIAL_VIEW_POSTS);
		// The writer of the seeded posts shows by name in this account's feed before any user
		// sync.
		assertEquals("[Sundhedsrådgiver Aalborg]", texts((ListView) feed.findViewById(R.id.postsContainer).findViewById(R.id.list), R.id.txtName).toString());

		// A member that the server does not know shows as its number.
		ContentValues member = new ContentValues();
		member.put("group_id", 31);
		member.put("user_id", 999999);
		// The member row is inserted straight into the local table, with a user id that no seeded
		// user has.
		app.getContentResolver().insert(TableSocialGroupMembers._CONTENT_URI, member);
		Intent i = new Intent(app, GroupMembersActivity.class);
		i.putExtra(GroupMembersActivity.EXTRA_GROUP_ID, 31L);
		ListView members = (ListView) launch(GroupMembersActivity.class, i).findViewById(R.id.list);
		// Known members show by name, while the inserted one falls back to its user id.
		assertEquals("[Test Testesen, Mette Jensen, 999999]", texts(members, R.id.txtName).toString());

		MailboxActivity mailbox = (MailboxActivity) open(feed, MFMenuItems.MAILBOX);
		// The mailbox shows its message sender by name as well.
		assertEquals("[Sundhedsrådgiver Aalborg]", texts((ListView) mailbox.findViewById(R.id.list), R.id.txtName).toString());
		shadowOf(mailbox).clickMenuItem(R.id.mailbox_write);
		settle();
		// The write dialog's recipient spinner lists the known contacts as plain strings.
		Spinner recipients = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinnerRecipient);
		assertEquals("Test Testesen", recipients.getItemAtPosition(0));
		assertEquals("Sundhedsrådgiver Aalborg", recipients.getItemAtPosition(1));
	}
}
