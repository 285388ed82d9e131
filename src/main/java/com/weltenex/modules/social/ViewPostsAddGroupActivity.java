/*
 * Trims the typed title, turns away titles shorter than two characters with a toast, and otherwise
 * asks the groups content to create the group. The button stays disabled while that request runs.
 * On success the screen shows a toast and closes; on error the button is enabled again and the
 * error is shown.
 */
package com.weltenex.modules.social;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.webservice.WebserviceCallError;

/**
 * Creates a new group with the user as its first member; the group then shows in the feed.
 */
public class ViewPostsAddGroupActivity extends MFActivity implements View.OnClickListener {
	private MFEditText edtTitle;
	private MFButton btnCreate;

	@Override
	public String getNameForStatistics() {
		return "Grupper: Ny gruppe";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_posts_add_group);
		actionBarSetTitle(R.string.social_add_group_title);

		edtTitle = (MFEditText) findViewById(R.id.edtTitle);
		btnCreate = (MFButton) findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		String title = edtTitle.getText().toString().trim();
		// The length is counted after trimming, so a title of spaces around one letter has length
		// 1 and is turned away, and an empty field gives 0.
		if (title.length() < 2) {
			Toast.makeText(this, R.string.social_add_group_name_too_short, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled before the request so a second tap cannot send a second create; only the error
		// path enables it again, since success finishes the screen.
		btnCreate.setEnabled(false);
		app.content.social.groups.createGroup(this, title, new GroupsContent.GroupOperationCallback() {
			@Override
			public void operationCompleted(long groupId) {
				Toast.makeText(ViewPostsAddGroupActivity.this, R.string.social_add_group_created, Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void error(WebserviceCallError error) {
				btnCreate.setEnabled(true);
				app.informUserOfError(ViewPostsAddGroupActivity.this, error);
			}
		});
	}
}
