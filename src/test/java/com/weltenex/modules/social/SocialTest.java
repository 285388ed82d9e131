package com.weltenex.modules.social;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SocialTest extends AppTestCase {
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void topicOfOneUserShowsInTheOthersFeedWithItsComment() throws Exception {
		loginAs("test", "test1234");
		ViewPostsActivity feed = launch(ViewPostsActivity.class);
		ListView posts = (ListView) feed.findViewById(R.id.postsContainer).findViewById(R.id.list);
		assertEquals("Hvem vil løbe med langs fjorden på torsdag kl. 16?", rowText(posts, 0, R.id.txtText));
		posts.getChildAt(0).findViewById(R.id.txtGroup).performClick();
		TopicListActivity group = (TopicListActivity) followStarted(feed);
		((EditText) group.findViewById(R.id.edtNewTopic)).setText("Løb i Kildeparken lørdag?");
		assertEquals(View.VISIBLE, group.findViewById(R.id.relativeLayoutSendToSlideOut).getVisibility());
		((Spinner) group.findViewById(R.id.spinnerSendTo)).setSelection(0);
		group.findViewById(R.id.btnSend).performClick();
		settle();
		ListView topics = (ListView) group.findViewById(R.id.list);
		assertEquals("Løb i Kildeparken lørdag?", rowText(topics, 0, R.id.txtText));
		screenshot(group, "social_topic_list");

		switchUser("mette", "mette1234");
		feed = launch(ViewPostsActivity.class);
		posts = (ListView) feed.findViewById(R.id.postsContainer).findViewById(R.id.list);
		assertEquals("Løb i Kildeparken lørdag?", rowText(posts, 0, R.id.txtText));
		assertEquals("Test Testesen", rowText(posts, 0, R.id.txtName));
		screenshot(feed, "social_feed");
		posts.performItemClick(posts.getChildAt(0), 0, posts.getItemIdAtPosition(0));
		TopicCommentsActivity comments = (TopicCommentsActivity) followStarted(feed);
		ListView thread = (ListView) comments.findViewById(R.id.list);
		comments.findViewById(R.id.btnSend).performClick();
		settle();
		assertEquals(comments.getString(R.string.social_debat_write_more), ShadowToast.getTextOfLatestToast());
		assertEquals(1, thread.getCount());
		((EditText) comments.findViewById(R.id.edtComment)).setText("Ja, kl. 10");
		comments.findViewById(R.id.btnSend).performClick();
		settle();
		assertEquals(2, thread.getCount());
		assertEquals("Ja, kl. 10", rowText(thread, 1, R.id.txtText));
		screenshot(comments, "social_topic_comments");
	}
}
