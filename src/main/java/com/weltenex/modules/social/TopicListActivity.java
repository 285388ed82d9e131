/*
 * Screen for one social group that lists the group's top-level topics, newest first, and lets the
 * user post a new topic, optionally with one attached entity. onCreate resolves the group from the
 * intent extras, finishes when it cannot, and then builds the views. onResume refreshes topics
 * from the service and only then restarts the loader, which the topic filter dialog also restarts
 * when it reports a choice. The send-to spinner and the filter share positions 0 (public) and 1
 * (private), and a private group always posts privately. Tapping a topic opens
 * TopicCommentsActivity for that thread.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.adapters.TopicAdapter;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.social.AttachmentsContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.StringTools;

public class TopicListActivity extends MFActivity implements LoaderManager.LoaderCallbacks<Cursor>, SocialTools.ShowFilterDialogCallback, View.OnClickListener {
	/**
	 * Intent extra keys read in onCreate: the group comes from EXTRA_TEAM_PRIVATE_GROUP when it is
	 * true and from EXTRA_GROUP_ID otherwise, and the attachment is read only when both attachment
	 * keys are present.
	 */
	public static final String EXTRA_GROUP_ID = "groupId";
	public static final String EXTRA_TEAM_PRIVATE_GROUP = "teamPrivateGroup";
	public static final String EXTRA_ATTACHMENT_ENTITY_CODE = "attachment_entity_code";
	public static final String EXTRA_ATTACHMENT_ENTITY_ID = "attachment_entity_id";
	
	private static final int LOADER_TOPICS = 1;

	/**
	 * Spinner positions that must match the item order built in initializeSendToSpinner and the
	 * 0/1 selection set in filterSelected.
	 */
	private static final int SEND_TO_ITEM_PUBLIC_POSITION = 0;

	private static final int SEND_TO_ITEM_PRIVATE_POSITION = 1;
	
	private TopicAdapter topicAdapter;

	private RelativeLayout relativeLayoutSendToSlideOut;

	private LinearLayout layoutAttachmentLinks;

	private RelativeLayout layoutAttachments;

	private ArrayAdapter<String> sendToAdapter;
	
	private ListView list;
	private MFTextView listEmpty;
	
	/**
	 * Stays null, with no views looked up, when onCreate finishes the activity early.
	 */
	private GroupsContent.DebatGroup group = null;
	private boolean isDebat;
	
	/**
	 * Entity attached to the next new topic; cleared after a successful send.
	 */
	private EntityContent.Entity mNewThreadAttachment = null;
	
	private MFButton btnSend;
	private MFEditText edtNewTopic;
	private Spinner spinnerSendTo;
	
	private MFTextView txtLabelSendTo;
	private MFTextView txtSendTo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_topic_list);

		// get extras
		Intent data = getIntent();
		// Without extras there is no group to show, so the activity closes.
		if(data.getExtras() == null) {
			finish();
		} else {
			// get group id
			if(data.getExtras().getBoolean(EXTRA_TEAM_PRIVATE_GROUP, false))
				group = app.content.social.groups.getTeamPrivateGroup();
			else 
				group = app.content.social.groups.getGroup(
						data.getLongExtra(EXTRA_GROUP_ID, -1));
			if(group == null) {
				finish();
			} else {
				app.logDebug("DATA: %s (%s)", data, data.getExtras());
				if(data.hasExtra(EXTRA_ATTACHMENT_ENTITY_CODE) && data.hasExtra(EXTRA_ATTACHMENT_ENTITY_ID)) {
					mNewThreadAttachment = app.content.entities.getEntityFromId(
							data.getIntExtra(EXTRA_ATTACHMENT_ENTITY_CODE, -1),
							data.getLongExtra(EXTRA_ATTACHMENT_ENTITY_ID, -1)
						);
				}

				// A group whose typeId is 1 sets debate mode, which picks the titles, the
				// analytics label, the statistics name and the help text.
				isDebat = 
						group.typeId == 1;
				setAnalyticsEventParams(
						isDebat ? "Kategori" : "Gruppe", 
						group.title
					);
				setTitleAndSubtitle();
				
				findViews();
				initializeViews();
			}
		}
	}
	
	private void setTitleAndSubtitle() {
		if(isDebat) {
			actionBarSetTitle(R.string.social_debat);
			actionBarSetSubtitle(group.title);
		} else {
			actionBarSetTitle(group.title);
			actionBarSetSubtitle(R.string.social_groups_gruppe_opdateringer);
		}
	}
	
	private void findViews() {
		// get views
		btnSend = (MFButton)findViewById(R.id.btnSend);
		edtNewTopic = (MFEditText)findViewById(R.id.edtNewTopic);
		layoutAttachments = (RelativeLayout)findViewById(R.id.layoutAttachments);
		layoutAttachmentLinks = (LinearLayout)findViewById(R.id.layoutAttachmentLinks);
		relativeLayoutSendToSlideOut = (RelativeLayout)findViewById(R.id.relativeLayoutSendToSlideOut);
		txtLabelSendTo = (MFTextView)findViewById(R.id.txtLabelSendTo);
		spinnerSendTo = (Spinner)findViewById(R.id.spinnerSendTo);
		txtSendTo = (MFTextView)findViewById(R.id.txtSendTo);
		listEmpty = (MFTextView)findViewById(R.id.listEmpty);
		list = (ListView)findViewById(R.id.list);
	}
	
	@Override
	public void onClick(View view) {
		// check button send
		if(view == btnSend) {
			// disable
			btnSend.setEnabled(false);
			
			// hide keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btnSend.getWindowToken(), 0);
			
			// validate text length
			String comment = edtNewTopic.getText().toString().trim();
			// Whitespace-only input trims to length 0 and is rejected here.
			if(comment.length() < 1) {
				Toast.makeText(this, R.string.social_debat_write_more, Toast.LENGTH_SHORT).show();
				
				btnSend.setEnabled(true);
			} else {
				// Any attachment goes as a one-element array, and null is passed when there is
				// none.
				app.content.social.groups.sendComment(
						this, 
						comment,
						group.id,
						-1L,
						isSendToPrivateSelected(),
						mNewThreadAttachment != null ? new EntityContent.Entity[] { mNewThreadAttachment } : null,
						new GroupsContent.SendCommentCallback() {
							@Override
							public void commentSent() {
								edtNewTopic.setText("");
								mNewThreadAttachment = null;
								updateAttachments();
								// Defers the jump to the top of the list to a later pass of the
								// main thread's message queue; because the loader sorts by added
								// DESC, row 0 is the newest topic.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										list.setSelection(0);
									}
								}, 0);
								btnSend.setEnabled(true);
							}

							@Override
							public void commentSendingFailed(WebserviceCallError error) {
								app.informUserOfError(TopicListActivity.this, error);
								btnSend.setEnabled(true);
							}
						}
					);
			}
		}
	}
	
	private void updateAttachments() {
		// Resets to hidden and empty first, so a call with no attachment removes a previous link;
		// if getAttachmentLink returns null, the container is shown without a link.
		layoutAttachments.setVisibility(View.GONE);
		layoutAttachmentLinks.removeAllViews();
		if(mNewThreadAttachment != null) {
			layoutAttachments.setVisibility(View.VISIBLE);
			View link = 
					AttachmentsContent.getAttachmentLink(
							this, 
							app, 
							getLayoutInflater(), 
							mNewThreadAttachment, 
							true, 
							layoutAttachmentLinks
						);
			if(link != null)
				layoutAttachmentLinks.addView(link);
		}
	}
	
	private void initializeViews() {
		// configure button send
		btnSend.setEnabled(false);
		btnSend.setOnClickListener(this);
		
		// configure text edit
		edtNewTopic.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean empty = edtNewTopic.getText().toString().trim().equals("");
				btnSend.setEnabled(!empty);
				// The send-to row appears only while there is non-blank text and the user is not a
				// private partner.
				relativeLayoutSendToSlideOut.setVisibility((empty || app.isPrivatePartner()) ? View.GONE : View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// update displayed information
		updateAttachments();
		
		// initalize send to dropdown
		initializeSendToSpinner();
		
		// initialize list
		initializeList();
	}

	private boolean isSendToPrivateSelected() {
		// A private group always sends privately; in a public group the spinner position decides,
		// and position 1 means private.
		return (group.isPrivate || (spinnerSendTo.getSelectedItemPosition() == SEND_TO_ITEM_PRIVATE_POSITION));
	}

	private void initializeSendToSpinner() {
		// get spinner container
		relativeLayoutSendToSlideOut = 
				(RelativeLayout)findViewById(R.id.relativeLayoutSendToSlideOut);
		
		// get filters
		LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();

		// initialize selection dropdown and text
		if(group.isPrivate) {
			txtSendTo.setText(loginProfile.forumFilterPrivateName);

			spinnerSendTo.setVisibility(View.GONE);
			
			txtSendTo.setVisibility(View.VISIBLE);
		} else {
			// The order, public then private, matches SEND_TO_ITEM_PUBLIC_POSITION and
			// SEND_TO_ITEM_PRIVATE_POSITION.
			String[] sendToItems = 
					new String[] { 
						loginProfile.forumFilterPublicName,
						loginProfile.forumFilterPrivateName 
					};
			
			sendToAdapter = 
					new ArrayAdapter<String>(
							this, 
							R.layout.spinneritem_simple, 
							R.id.txt, 
							sendToItems
						);
			sendToAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
			
			spinnerSendTo.setAdapter(sendToAdapter);

			spinnerSendTo.setVisibility(View.VISIBLE);
			
			txtSendTo.setVisibility(View.GONE);
		}
	}
	
	private void initializeList() {
		AdapterView.OnItemClickListener clickListener =
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent topicIntent = new Intent(TopicListActivity.this, TopicCommentsActivity.class);
						// The row id the adapter reports for the clicked topic is passed on as the
						// thread id.
						topicIntent.putExtra("threadId", id);
						startActivity(topicIntent);
					}
				};
		
		topicAdapter = new TopicAdapter(this, app, group.title);
		list.setAdapter(topicAdapter);
		list.setEmptyView(listEmpty);
		list.setOnItemClickListener(clickListener);
	}
	
	@Override
	public String getNameForStatistics() {
		return isDebat ? "Debat: Opdateringer" : "Grupper: Opdateringer";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// in case user has manually scrolled list, then save current state
		final Parcelable listState = list.onSaveInstanceState();
		
		// refresh topics
		app.content.social.groups.refreshTopics(
				this, 
				group.id, 
				new GroupsContent.RefreshTopicCallback() {
					@Override
					public void topicRefreshed(long groupId) {
						// The loader is started only here, after a successful refresh, and in
						// filterSelected; on error the adapter keeps whatever cursor it has, which
						// on the first resume is none.
						getSupportLoaderManager().restartLoader(LOADER_TOPICS, null, TopicListActivity.this);
						list.onRestoreInstanceState(listState);
					}

					@Override
					public void error(WebserviceCallError error) {
						app.informUserOfError(TopicListActivity.this, error);
					}
				}
			);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// if we are not a private partner - show options
		getSupportMenuInflater().inflate(R.menu.help, menu);
		// The filter item is added only for users who are not private partners; help is always
		// added.
		if(!app.isPrivatePartner())
			getSupportMenuInflater().inflate(R.menu.social_debat_filter, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean b = true;
		
		// if pressing help item
		if(menuItem.getItemId() == R.id.help) {
			showHelp();
		} else if(menuItem.getItemId() == R.id.social_debat_filter) {
			// show filter dialog
			app.content.social.tools.showTopicFilterDialog(this, this);
		} else {
			// Unhandled items go to the superclass, and the two handled items return true.
			b = super.onOptionsItemSelected(menuItem);
		} 
		
		return b;
	}
	
	private void showHelp() {
		HelpContent.HelpTextType type = isDebat ? 
				HelpContent.HelpTextType.SocialDebatListViewController :
				HelpContent.HelpTextType.SocialGroupsStatusesViewController;
		app.content.help.ShowHelpText(this, type);
	}

	@Override
	public void filterSelected(boolean isPrivate) {
		// reload
		getSupportLoaderManager().restartLoader(
				LOADER_TOPICS, 
				null, 
				this
			);
		
		// update send to spinner too, if available
		if(this.spinnerSendTo != null) {
			// Mirrors the filter choice in the spinner: private selects position 1 and public
			// selects 0.
			this.spinnerSendTo.setSelection(
					isPrivate ? 1 : 0
				);
		}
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
    					.ignoreNoIds()
	    				.whereColumnEquals(
	    						"parent_topic_item", 
	    						-1
	    					)
	    				.whereColumnEquals(
	    						"parent_group", 
	    						group.id
	    					)
	    				.orderBy("added DESC");
    		
			// add filters
			if(app.content.social.isTopicFilterSetToPrivate()) {
				LoginProfile profile = app.profileManager.getCurrentLoginProfile();
				query
					.addSelection(
							String.format(
									"%s=? OR %s IN (%s) OR %s=?",
									"team_id",
									"user_id",
									StringTools.Join(profile.friendIds, ","),
									"user_id"
								),
							profile.teamId,
							profile.id
						);
			}
			
    		loader = query.createCursorLoader(this);
    		break;
    		
    	default:
    		break;
    	}
    	
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch(loader.getId()) {
		case LOADER_TOPICS:
			topicAdapter.swapCursor(data);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch(loader.getId()) {
		case LOADER_TOPICS:
			// Passing null drops the adapter's reference to the cursor the loader is releasing.
			topicAdapter.swapCursor(null);
			break;
		}
	}
}
