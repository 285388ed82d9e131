/*
 * Lists the members of the group given in the extra. Member user ids are read once from the local
 * group members table by an asynchronous query and added to an ArrayAdapter of ids. Each row then
 * fetches the user's display name asynchronously, falling back to the numeric id. Rows cannot be
 * selected.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UsersContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.ui.MFTextView;

/**
 * The members of the group in the extra "groupId".
 */
public class GroupMembersActivity extends MFActivity {
	public static final String EXTRA_GROUP_ID = "groupId";

	private MemberAdapter mAdapter;

	@Override
	public String getNameForStatistics() {
		return "Grupper: Medlemmer";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_group_members);
		actionBarSetTitle(R.string.social_group_members_title);

		// The id is -1 when the extra is missing; the subtitle is set only when the group is
		// found.
		long groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1);
		GroupsContent.DebatGroup group = app.content.social.groups.getGroup(groupId);
		if (group != null)
			actionBarSetSubtitle(group.title);

		ListView list = (ListView) findViewById(R.id.list);
		MFTextView listEmpty = (MFTextView) findViewById(R.id.listEmpty);
		listEmpty.setText(R.string.social_group_members_empty);
		list.setEmptyView(listEmpty);
		mAdapter = new MemberAdapter(this);
		list.setAdapter(mAdapter);

		new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
				.select("user_id")
				.whereColumnEquals("group_id", groupId)
				.ignoreNoIds()
				.queryAsync(this, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						// With a null cursor the adapter stays empty and the list shows its empty
						// view.
						if (cursor == null)
							return;
						while (cursor.moveToNext())
							mAdapter.add(cursor.getLong(0));
						// The cursor can be closed here because the adapter keeps only the Long
						// ids copied from it.
						cursor.close();
					}
				});
	}

	private class MemberAdapter extends ArrayAdapter<Long> {
		private final LayoutInflater mInflater;

		MemberAdapter(Context context) {
			// The resource is 0 because getView inflates its own row layout.
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false for every position makes the rows neither clickable nor selectable.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : mInflater.inflate(R.layout.listitem_social_group_member, parent, false);
			final MFTextView txtName = (MFTextView) view.findViewById(R.id.txtName);
			final long userId = getItem(position);
			// Recycled views get a new user id, so the tag records which user the view shows now.
			// A late callback for an earlier user sees a different tag and does not overwrite the
			// row.
			txtName.setTag(userId);
			// The name of the previous user is cleared until the lookup answers.
			txtName.setText("");
			app.content.users.getUserInfo(GroupMembersActivity.this, userId, new UsersContent.GetUserInfoCallback() {
				@Override
				public void userInfoReceived(UsersContent.UserInfo userInfo) {
					if (Long.valueOf(userId).equals(txtName.getTag()))
						txtName.setText(userInfo.displayName);
				}

				@Override
				public void noUserInfoReceived(long id) {
					// When no user info is found, the numeric id is shown instead of a name.
					if (Long.valueOf(userId).equals(txtName.getTag()))
						txtName.setText(Long.toString(id));
				}
			});
			return view;
		}
	}
}
