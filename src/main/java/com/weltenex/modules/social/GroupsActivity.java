/*
 * Lists the groups of the current team group from the social groups view, with their member
 * counts, through one loader feeding a SimpleCursorAdapter. Each resume refreshes the groups from
 * the server, and on success restarts the loader so the list is queried again. Errors are shown to
 * the user. A tap opens TopicListActivity with the tapped row's id as the group id.
 */
package com.weltenex.modules.social;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.views.ViewSocialGroups;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;

/**
 * The groups and debate categories of the user's team group; a tap opens the group's posts in
 * TopicListActivity.
 */
public class GroupsActivity extends MFActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	private static final int LOADER_GROUPS = 1;

	private SimpleCursorAdapter mAdapter;

	@Override
	public String getNameForStatistics() {
		return "Grupper";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_groups);
		actionBarSetTitle(R.string.social_groups_title);

		ListView list = (ListView) findViewById(R.id.list);
		MFTextView listEmpty = (MFTextView) findViewById(R.id.listEmpty);
		listEmpty.setText(R.string.social_groups_empty);
		list.setEmptyView(listEmpty);

		// The adapter starts without a cursor and stays empty until the loader delivers one. Flags
		// 0 turn off the adapter's own requery, so updates come only through the loader.
		mAdapter = new SimpleCursorAdapter(this, R.layout.listitem_social_group, null,
				new String[] { "title", "member_count" },
				new int[] { R.id.txtTitle, R.id.txtMemberCount }, 0);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		// initLoader reuses a running loader with the same id instead of querying again.
		getSupportLoaderManager().initLoader(LOADER_GROUPS, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		app.content.social.groups.refreshGroups(this, null, new GroupsContent.RefreshGroupsCallback() {
			@Override
			public void groupsRefreshed() {
				// The refreshed groups are in the local data by now, so restarting runs the query
				// again and picks them up.
				getSupportLoaderManager().restartLoader(LOADER_GROUPS, null, GroupsActivity.this);
			}

			@Override
			public void error(WebserviceCallError error) {
				app.informUserOfError(GroupsActivity.this, error);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, TopicListActivity.class);
		// The id passed to onItemClick is the row's _id from the cursor, which is handed on as the
		// group id.
		i.putExtra(TopicListActivity.EXTRA_GROUP_ID, id);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new QueryBuilder(ViewSocialGroups._CONTENT_URI)
				.select(ViewSocialGroups._ALL_FIELDS)
				.whereTeamGroupId(app.getTeamGroupId())
				.orderBy(String.format("%s DESC, %s COLLATE LOCALIZED ASC", "type_id", "title"))
				.createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
