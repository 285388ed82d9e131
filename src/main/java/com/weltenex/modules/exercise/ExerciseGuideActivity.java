/*
 * Shows one exercise guide article looked up by the id in the intent. onCreate reads the title,
 * text and video URL from a single row and closes the cursor before filling the layout. When no
 * row matches, it logs the id and finishes before any layout is set. The video button is either
 * hidden or opens the stored URL in a video app.
 */
package com.weltenex.modules.exercise;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;

/**
 * Shows one exercise guide article (extra "articleId"): its title, its text and, when it has one,
 * a button that plays its video.
 */
public class ExerciseGuideActivity extends MFActivity {

	public static final String EXTRA_ARTICLE_ID = "articleId";

	private String mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An intent without the extra yields -1L, and that value goes into the same lookup as any
		// other id.
		long articleId = getIntent().getLongExtra(EXTRA_ARTICLE_ID, -1L);
		Cursor c = new QueryBuilder(TableExerciseGuideArticles._CONTENT_URI).ignoreNoIds()
				.select("title", "text", "video_url").whereId(articleId).query(this);
		// With no row the activity ends here, before setContentView, so none of the view code
		// below runs.
		if (!c.moveToFirst()) {
			c.close();
			app.logDebug("exercise guide article doesn't exist (%d)", articleId);
			finish();
			return;
		}
		mTitle = c.getString(0);
		String text = c.getString(1);
		// Declared final so the click listener below can capture it.
		final String videoUrl = c.getString(2);
		c.close();

		setContentView(R.layout.activity_exercise_guide);
		actionBarSetTitle(R.string.exercise_guide_title);
		actionBarSetSubtitle(mTitle);

		((MFTextView) findViewById(R.id.txtTitle)).setText(mTitle);
		((MFWebView) findViewById(R.id.webView)).loadUTF8Body(text == null ? "" : text);

		MFButton btnVideo = (MFButton) findViewById(R.id.btnVideo);
		// A null or empty URL hides the button.
		if (TextUtils.isEmpty(videoUrl)) {
			btnVideo.setVisibility(View.GONE);
		} else {
			btnVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// ACTION_VIEW with a video MIME type lets the system choose an app that plays
					// video from that URL.
					i.setDataAndType(Uri.parse(videoUrl), "video/*");
					startActivity(i);
				}
			});
		}
		// The article title goes with the analytics event, so events can be told apart per
		// article.
		setAnalyticsEventParams("Øvelse", mTitle);
	}

	@Override
	public String getNameForStatistics() {
		return "Træningsøvelser: Vis øvelse";
	}
}
