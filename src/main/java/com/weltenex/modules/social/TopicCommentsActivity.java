/*
 * Shows one post and its comments through a PostListFragment, with a field for writing a new
 * comment. onCreate reads the post row by id in a synchronous query, and if no row is found it
 * logs the error and finishes before any layout is set. An existing fragment is reused; otherwise
 * a new one is added and committed at once. Either way it is then pointed at the post and its rows
 * are made unclickable. Each resume refreshes the topics of the post's group. Sending disables the
 * send button until a callback turns it back on.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.webservice.WebserviceCallError;

/**
 * One post and its comments, oldest first, with a field to write a comment. The post is the one
 * in the extra "threadId".
 */
public class TopicCommentsActivity extends MFActivity implements PostListFragment.Callbacks, View.OnClickListener {
	public static final String EXTRA_THREAD_ID = "threadId";

	private GroupsContent.DebatTopic mTopic;
	private MFEditText edtComment;
	private MFButton btnSend;

	@Override
	public String getNameForStatistics() {
		return "Grupper: Kommentarer";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The id is -1 when the extra is missing, and the screen then closes unless a row with
		// that id is found.
		long threadId = getIntent().getLongExtra(EXTRA_THREAD_ID, -1);
		Cursor c = new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
				.select(TableSocialDebatTopicItems._ALL_FIELDS)
				.whereId(threadId)
				.query(this);
		// The query can return null, which leaves mTopic null and leads to the finish below.
		if (c != null) {
			if (c.moveToFirst())
				mTopic = GroupsContent.DebatTopic.fromCursor(c);
			c.close();
		}
		if (mTopic == null) {
			app.logError("TopicCommentsActivity: no topic with id %d", threadId);
			// The method returns before setContentView, so no view fields are set when no post was
			// found.
			finish();
			return;
		}

		setContentView(R.layout.activity_social_topic_comments);
		actionBarSetTitle(R.string.social_topic_comments_title);
		GroupsContent.DebatGroup group = app.content.social.groups.getGroup(mTopic.groupId);
		if (group != null)
			actionBarSetSubtitle(group.title);

		edtComment = (MFEditText) findViewById(R.id.edtComment);
		btnSend = (MFButton) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);

		PostListFragment posts = (PostListFragment) getSupportFragmentManager().findFragmentById(R.id.postsContainer);
		// After the activity is recreated the fragment manager may already hold the fragment, and
		// this lookup keeps a second one from being added.
		if (posts == null) {
			posts = (PostListFragment) Fragment.instantiate(this, PostListFragment.class.getName());
			getSupportFragmentManager().beginTransaction().add(R.id.postsContainer, posts).commit();
			// The fragment must have run onCreate, which shows the feed, before it is turned to this
			// post.
			getSupportFragmentManager().executePendingTransactions();
		}
		// These two calls run on every create, so a reused fragment is also pointed at this post.
		posts.setParentTopicId(mTopic.id);
		// Posts are not clickable here, and postClicked does nothing anyway.
		posts.setPostsClickable(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The check keeps onResume from using mTopic when onCreate found no post.
		if (mTopic != null) {
			app.content.social.groups.refreshTopics(this, mTopic.groupId, new GroupsContent.RefreshTopicCallback() {
				@Override
				public void topicRefreshed(long groupId) {
				}

				@Override
				public void error(WebserviceCallError error) {
					app.informUserOfError(TopicCommentsActivity.this, error);
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		if (view != btnSend)
			return;
		String comment = edtComment.getText().toString().trim();
		// A comment that is empty after trimming is refused with a toast.
		if (comment.length() < 1) {
			Toast.makeText(this, R.string.social_debat_write_more, Toast.LENGTH_SHORT).show();
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btnSend.getWindowToken(), 0);
		// The button stays disabled until a callback answers, so the same comment can't be sent
		// twice in the meantime. Both callbacks enable it again.
		btnSend.setEnabled(false);
		app.content.social.groups.sendComment(this, comment, mTopic.groupId, mTopic.id, mTopic.isPrivate, null,
				new GroupsContent.SendCommentCallback() {
					@Override
					public void commentSent() {
						// The field is cleared only on success, so a comment that failed to send
						// stays in the field and can be sent again.
						edtComment.setText("");
						btnSend.setEnabled(true);
					}

					@Override
					public void commentSendingFailed(WebserviceCallError error) {
						app.informUserOfError(TopicCommentsActivity.this, error);
						btnSend.setEnabled(true);
					}
				});
	}

	/* PostListFragment.Callbacks */
	@Override
	public void scrolled() {
		// Scrolling the posts hides the keyboard opened by the comment field.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtComment.getWindowToken(), 0);
	}

	@Override
	public void postClicked(GroupsContent.DebatTopic topic) {
		// The post and its comments are already shown.
	}

	@Override
	public void groupClicked(long id) {
		// A tap on the group opens that group's post list.
		Intent i = new Intent(this, TopicListActivity.class);
		i.putExtra(TopicListActivity.EXTRA_GROUP_ID, id);
		startActivity(i);
	}
}
