package com.weltenex.modules.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.webservice.WebserviceCallError;

import java.util.HashSet;
import java.util.Set;

/**
 * The post feed of the shown groups (PostListFragment) with the group panel
 * (ViewPostsSettingsFragment) above it, opened from the menu. A group opened alone in the panel
 * narrows the feed to it, and a post can then be written to it.
 */
public class ViewPostsActivity extends MFActivity implements PostListFragment.Callbacks, ViewPostsSettingsFragment.Callbacks {
	/**
	 * Boolean extra: the panel lists the special groups too.
	 */
	public static final String EXTRA_SPECIAL_GROUPS = "special_groups";

	/**
	 * Read by ViewPostsSettingsFragment; set from EXTRA_SPECIAL_GROUPS when the screen opens.
	 */
	public static boolean specialGroups = false;

	private View settingsContainer;
	private PostListFragment mPostList;
	private ViewPostsSettingsFragment mSettings;
	private Long mSingleGroupId = null;

	@Override
	public String getNameForStatistics() {
		return "Grupper: Opslag";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		specialGroups = getIntent().getBooleanExtra(EXTRA_SPECIAL_GROUPS, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_posts);
		actionBarSetTitle(R.string.social_view_posts_title);

		settingsContainer = findViewById(R.id.settingsContainer);
		settingsContainer.setVisibility(View.GONE);

		// The feed and the panel start from the stored groups, so these are fetched first.
		app.content.social.groups.refreshGroups(this, null, new GroupsContent.RefreshGroupsCallback() {
			@Override
			public void groupsRefreshed() {
				addFragments();
			}

			@Override
			public void error(WebserviceCallError error) {
				app.informUserOfError(ViewPostsActivity.this, error);
				addFragments();
			}
		});
	}

	private void addFragments() {
		if (isFinishing())
			return;
		mPostList = (PostListFragment) getSupportFragmentManager().findFragmentById(R.id.postsContainer);
		mSettings = (ViewPostsSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
		if (mPostList != null && mSettings != null)
			return;
		mPostList = (PostListFragment) Fragment.instantiate(this, PostListFragment.class.getName());
		mSettings = (ViewPostsSettingsFragment) Fragment.instantiate(this, ViewPostsSettingsFragment.class.getName());
		getSupportFragmentManager().beginTransaction()
				.add(R.id.settingsContainer, mSettings)
				.add(R.id.postsContainer, mPostList)
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.view_posts, menu);
		menu.findItem(R.id.view_posts_write).setVisible(mSingleGroupId != null);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.view_posts_groups) {
			settingsContainer.setVisibility(settingsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		} else if (menuItem.getItemId() == R.id.view_posts_write) {
			if (mSingleGroupId != null)
				groupClicked(mSingleGroupId);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/* PostListFragment.Callbacks */
	@Override
	public void scrolled() {
		// Scrolling the feed gives it the whole screen.
		settingsContainer.setVisibility(View.GONE);
	}

	@Override
	public void postClicked(GroupsContent.DebatTopic topic) {
		Intent i = new Intent(this, TopicCommentsActivity.class);
		i.putExtra(TopicCommentsActivity.EXTRA_THREAD_ID, topic.id);
		startActivity(i);
	}

	@Override
	public void groupClicked(long id) {
		Intent i = new Intent(this, TopicListActivity.class);
		i.putExtra(TopicListActivity.EXTRA_GROUP_ID, id);
		startActivity(i);
	}

	/* ViewPostsSettingsFragment.Callbacks */
	@Override
	public void groupFilterChanged(Set<Long> groupIds) {
		// While one group is open the feed stays on it.
		if (mSingleGroupId == null)
			mPostList.setGroupIds(groupIds);
	}

	@Override
	public void singleGroupSelected(Long groupId) {
		mSingleGroupId = groupId;
		if (groupId != null) {
			Set<Long> ids = new HashSet<>();
			ids.add(groupId);
			mPostList.setGroupIds(ids);
			GroupsContent.DebatGroup group = app.content.social.groups.getGroup(groupId);
			actionBarSetSubtitle(group != null ? group.title : null);
		} else {
			mPostList.setGroupIds(mSettings.getGroupIds());
			actionBarSetSubtitle((CharSequence) null);
		}
		supportInvalidateOptionsMenu();
	}
}
