/*
 * Binds list rows from a cursor over TableSocialDebatTopicItems. newView inflates a row and caches
 * its views in a ViewHolder. bindView turns the cursor row into a DebatTopic and fills those views
 * from it. Author names arrive through an asynchronous user-info callback. Group titles are looked
 * up once per group id and kept in mGroupTitles for as long as the adapter lives. Comment counts
 * are queried each time a post row is bound.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UsersContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.social.AttachmentsContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows of social posts and comments from TableSocialDebatTopicItems: author, date, group, text,
 * attachments and the number of comments. Row ids are the topics' _id.
 */
public class TopicAdapter extends CursorAdapter {
	public interface OnGroupNameClickListener {
		void onGroupNameClicked(long groupId);
	}

	private final WelteNexApplication app;
	private final LayoutInflater mInflater;
	/**
	 * Set when all rows belong to one group; that group's name is then not repeated per row.
	 */
	private final String mGroupTitle;
	/**
	 * A group that cannot be found is cached as "", so its lookup is not repeated. The map is
	 * never cleared.
	 */
	private final Map<Long, String> mGroupTitles = new HashMap<>();
	private OnGroupNameClickListener mOnGroupNameClickListener = null;

	public TopicAdapter(Context context, WelteNexApplication app) {
		this(context, app, null);
	}

	public TopicAdapter(Context context, WelteNexApplication app, String groupTitle) {
		// The adapter starts without a cursor. The flag makes it watch the content of the cursor
		// it is given later.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		this.app = app;
		this.mInflater = LayoutInflater.from(context);
		this.mGroupTitle = groupTitle;
	}

	public void setOnGroupNameClickListener(OnGroupNameClickListener listener) {
		mOnGroupNameClickListener = listener;
		// The rows are bound again so that each group name gets or loses its click handler, which
		// bindView decides.
		notifyDataSetChanged();
	}

	@Override
	public GroupsContent.DebatTopic getItem(int position) {
		// The parent returns the cursor moved to the position, or null when no cursor is set.
		Cursor c = (Cursor) super.getItem(position);
		return c != null ? GroupsContent.DebatTopic.fromCursor(c) : null;
	}

	private String getGroupTitle(long groupId) {
		String title = mGroupTitles.get(groupId);
		if (title == null) {
			GroupsContent.DebatGroup group = app.content.social.groups.getGroup(groupId);
			title = group != null ? group.title : "";
			mGroupTitles.put(groupId, title);
		}
		return title;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.listitem_social_topic, parent, false);
		ViewHolder vh = new ViewHolder();
		vh.txtName = (MFTextView) view.findViewById(R.id.txtName);
		vh.txtDate = (MFTextView) view.findViewById(R.id.txtDate);
		vh.txtGroup = (MFTextView) view.findViewById(R.id.txtGroup);
		vh.txtText = (MFTextView) view.findViewById(R.id.txtText);
		vh.txtComments = (MFTextView) view.findViewById(R.id.txtComments);
		vh.layoutAttachmentLinks = (LinearLayout) view.findViewById(R.id.layoutAttachmentLinks);
		view.setTag(vh);
		return view;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ViewHolder vh = (ViewHolder) view.getTag();
		final GroupsContent.DebatTopic topic = GroupsContent.DebatTopic.fromCursor(cursor);
		vh.topicId = topic.id;

		vh.txtText.setText(topic.text);
		vh.txtDate.setText(DateTools.formatDateNumbers(topic.added));

		// The name arrives later; a recycled row shows it only if it still shows this topic.
		vh.txtName.setText("");
		app.content.users.getUserInfo(context, topic.userId, new UsersContent.GetUserInfoCallback() {
			@Override
			public void userInfoReceived(UsersContent.UserInfo userInfo) {
				if (vh.topicId == topic.id)
					vh.txtName.setText(userInfo.displayName);
			}

			@Override
			public void noUserInfoReceived(long userId) {
				// When no user info is found, the row shows the numeric user id instead of a name.
				if (vh.topicId == topic.id)
					vh.txtName.setText(Long.toString(userId));
			}
		});

		// A parentTopicId of -1 marks a top-level post. The group name is hidden for comments, and
		// for lists of one group where mGroupTitle is set.
		if (mGroupTitle != null || topic.parentTopicId != -1) {
			vh.txtGroup.setVisibility(View.GONE);
			vh.txtGroup.setOnClickListener(null);
		} else {
			vh.txtGroup.setVisibility(View.VISIBLE);
			vh.txtGroup.setText(getGroupTitle(topic.groupId));
			if (mOnGroupNameClickListener != null) {
				vh.txtGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The field is read at click time, so the listener called is the one
						// current at the click.
						if (mOnGroupNameClickListener != null)
							mOnGroupNameClickListener.onGroupNameClicked(topic.groupId);
					}
				});
			} else {
				vh.txtGroup.setOnClickListener(null);
				// setOnClickListener marks the view clickable even when given null. This line
				// undoes that, so a tap on the name is not taken by the name view.
				vh.txtGroup.setClickable(false);
			}
		}

		// Comments are counted for posts only.
		if (topic.parentTopicId == -1) {
			// Counts the rows whose parent_topic_item is this topic's id. The query runs on every
			// bind of a post row.
			int comments = new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
					.ignoreNoIds()
					.whereColumnEquals("parent_topic_item", topic.id)
					.queryCount(context);
			vh.txtComments.setVisibility(View.VISIBLE);
			// The count picks the plural form and also fills the format. For example, 1 selects
			// the "one" form and 3 the "other" form.
			vh.txtComments.setText(context.getResources().getQuantityString(R.plurals.social_topic_comments_format, comments, comments));
		} else {
			vh.txtComments.setVisibility(View.GONE);
		}

		// The row may be recycled from a topic that had attachments, so old links are cleared. The
		// area stays hidden until at least one link is added.
		vh.layoutAttachmentLinks.removeAllViews();
		vh.layoutAttachmentLinks.setVisibility(View.GONE);
		if (topic.attachments != null && topic.attachments.length() > 0) {
			try {
				// attachments holds a JSON array of objects, each with entity_code and entity_id.
				JSONArray attachments = new JSONArray(topic.attachments);
				for (int i = 0; i < attachments.length(); i++) {
					JSONObject a = attachments.getJSONObject(i);
					EntityContent.Entity entity = app.content.entities.getEntityFromId(a.getInt("entity_code"), a.getLong("entity_id"));
					// Entities that cannot be resolved are skipped without a link.
					if (entity == null)
						continue;
					View link = AttachmentsContent.getAttachmentLink(context, app, mInflater, entity, false, vh.layoutAttachmentLinks);
					if (link != null) {
						vh.layoutAttachmentLinks.addView(link);
						vh.layoutAttachmentLinks.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				// A parse or lookup error ends the loop. Links added before the error stay shown.
				app.logError(e);
			}
		}
	}

	private static class ViewHolder {
		/**
		 * The id of the topic last bound to this row, which the user-info callbacks compare
		 * against.
		 */
		long topicId;
		MFTextView txtName;
		MFTextView txtDate;
		MFTextView txtGroup;
		MFTextView txtText;
		MFTextView txtComments;
		LinearLayout layoutAttachmentLinks;
	}
}
