package com.weltenex.modules.social;

import android.app.Activity;
import android.content.DialogInterface;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.ui.dialogs.MFDialog;

/**
 * Dialogs shared by the social screens.
 */
public class SocialTools {
	private final WelteNexApplication app;
	private final SocialContent social;

	public interface ShowFilterDialogCallback {
		void filterSelected(boolean isPrivate);
	}

	public SocialTools(WelteNexApplication app, SocialContent social) {
		this.app = app;
		this.social = social;
	}

	/**
	 * Lets the user choose between all posts (public) and the posts of the own team and friends
	 * (private). The choice is saved and handed to the callback.
	 */
	public void showTopicFilterDialog(Activity activity, final ShowFilterDialogCallback callback) {
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		String publicName = profile != null && profile.forumFilterPublicName != null ? profile.forumFilterPublicName : activity.getString(R.string.social_topic_filter_public);
		String privateName = profile != null && profile.forumFilterPrivateName != null ? profile.forumFilterPrivateName : activity.getString(R.string.social_topic_filter_private);

		// Same order as the send-to spinner of TopicListActivity: public 0, private 1.
		CharSequence[] items = new CharSequence[] { publicName, privateName };
		MFDialog.showSingleChoiceDialog(activity, activity.getString(R.string.social_topic_filter_title), items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean isPrivate = which == 1;
				social.setTopicFilterPrivate(isPrivate);
				dialog.dismiss();
				callback.filterSelected(isPrivate);
			}
		});
	}
}
