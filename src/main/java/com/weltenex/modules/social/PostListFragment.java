/*
 * Shows a list of social posts through a cursor loader in one of two modes: the top-level posts of
 * a set of groups, newest first, or one topic together with its replies, oldest first. setGroupIds
 * and setParentTopicId each pick a mode, clear the other mode's state and restart the loader.
 * onCreateLoader builds its query from mGroupIds and mParentTopicId. Scrolls, row clicks and
 * group-name clicks are passed to the host activity, which must implement Callbacks, and
 * mPostsClickable gates both click paths.
 */
package com.weltenex.modules.social;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.adapters.TopicAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.fragments.base.MFListFragment;

import java.util.HashSet;
import java.util.Set;

public class PostListFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, android.widget.AbsListView.OnScrollListener,
		TopicAdapter.OnGroupNameClickListener {

	/**
	 * Single loader id; onLoadFinished and onLoaderReset act only on this id.
	 */
	private static final int LOADER_TOPICS = 1;
	
	private TopicAdapter mAdapter;
	private Callbacks mListener;
	/**
	 * When false, the row click listener and the adapter's group-name listener are both detached,
	 * and the click handlers also check it before calling out.
	 */
	private boolean mPostsClickable = true;
	/**
	 * Last first-visible index seen by onScroll, so that only real position changes are reported.
	 */
	private int mFirstVisibleItem = 0;
	private Set<Long> mGroupIds = new HashSet<Long>();
	private Long mParentTopicId = null;
	
	public interface Callbacks {
		public void scrolled();
		public void postClicked(GroupsContent.DebatTopic topic);
		public void groupClicked(long id);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement Callbacks;
		// every later notification goes through mListener.
		mListener = (Callbacks)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// create adapter
		mAdapter = new TopicAdapter(getActivity(), app);
		// Here the field still holds its initial true; setPostsClickable(true) below attaches the
		// listeners again.
		if(mPostsClickable)
			mAdapter.setOnGroupNameClickListener(this);
		
		// set adapter
		setListAdapter(mAdapter);

		// configure list
		setEmptyViewText(R.string.social_view_posts_list_empty);
		setPostsClickable(true);
		
		// clear previous group ids
		setGroupIds(app.content.social.groups.getFilteredGroupIds());
	}
	
	public void setPostsClickable(boolean bClickState) {
		mPostsClickable = bClickState;
		if(bClickState) {
			setOnItemClickListener(this);
			if(mAdapter != null)
				mAdapter.setOnGroupNameClickListener(this);
		} else {
			setOnItemClickListener(null);
			if(mAdapter != null)
				mAdapter.setOnGroupNameClickListener(null);
		}
	}
	
	/**
	 * Switches to group mode: nulling mParentTopicId leaves only the group filter in
	 * onCreateLoader. The ids are copied into the fragment's own set, so later changes to the
	 * caller's set do not alter the query.
	 */
	public void setGroupIds(Set<Long> groupIds) {
		mGroupIds.clear();
		mParentTopicId = null;
		mGroupIds.addAll(groupIds);

		app.content.social.groups.refreshGroups(
				activity, 
				groupIds,
				null);
		
		// reload
		activity.getSupportLoaderManager().restartLoader(
				LOADER_TOPICS, 
				null, 
				this
			);

		// create adapter
		mAdapter = new TopicAdapter(getActivity(), app);
		if(mPostsClickable)
			mAdapter.setOnGroupNameClickListener(this);
		
		// set adapter
		setListAdapter(mAdapter);
	}
	
	/**
	 * Switches to thread mode: clearing mGroupIds drops the group filter, so the query matches
	 * only the row whose _id is topicId and the rows whose parent_topic_item is topicId.
	 */
	public void setParentTopicId(long topicId) {
		mGroupIds.clear();
		mParentTopicId = topicId;
		
		// reload
		activity.getSupportLoaderManager().restartLoader(
				LOADER_TOPICS, 
				null, 
				this
			);
	}
	
	@Override
	public void customizeViews(ListView lv, TextView emptyView) {
		lv.setOnScrollListener(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
    	
    	switch(id) {
    	// topics
    	case LOADER_TOPICS:
    		QueryBuilder query = 
    				new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
    					.select(TableSocialDebatTopicItems._ALL_FIELDS)
						.ignoreNoIds();
    		// The posts of the groups given to setGroupIds are shown. If there are no group ids
    		// and no parent topic, neither filter is added.
    		if(!mGroupIds.isEmpty()) {
    			// Group mode keeps only top-level posts (parent_topic_item -1) whose parent_group
    			// is one of mGroupIds, newest added first.
    			query
    				.whereColumnEquals(
    						"parent_topic_item", 
    						-1
    					)
    				.whereColumnValueInSet(
    						"parent_group", 
    						mGroupIds
    					)
    				.orderBy(String.format(
    						"%s DESC", 
    						"added"
    					));
    		}
    		if(mParentTopicId != null) {
    			// The same id is bound twice: once to match replies by parent_topic_item and once
    			// to match the topic row by _id; the rows are listed oldest added first.
    			query
    				.addSelection(
    						String.format(
    								"%s=? OR %s=?", 
    								"parent_topic_item", 
    								"_id"
    							), 
    						mParentTopicId,
    						mParentTopicId
    					)
    				.orderBy(String.format(
    						"%s ASC", 
    						"added"
    					));
    		}
    		
    		loader = query.createCursorLoader(getActivity());
    		break;
    		
    	default:
    		break;
    	}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId()) {
		case LOADER_TOPICS:
			mAdapter.swapCursor(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch(loader.getId()) {
		case LOADER_TOPICS:
			mAdapter.swapCursor(null);
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only a change of the first visible row notifies the listener; for example, calls with 0,
		// 0, 1, 1, 2 report twice, at 1 and at 2.
		if(firstVisibleItem != mFirstVisibleItem) {
			mFirstVisibleItem = firstVisibleItem; 
			mListener.scrolled();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mPostsClickable)
			mListener.postClicked(mAdapter.getItem(position));
	}

	@Override
	public void onGroupNameClicked(long groupId) {
		if(mPostsClickable)
			mListener.groupClicked(groupId);
	}
}
