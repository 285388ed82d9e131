/*
 * Lets the user set the hour and minute of one cigarette on the day carried by the intent, or on
 * today when no timestamp is given. Saving stores it through the rygestop content, asks for the
 * smoking pattern and wellbeing data to be pushed, and returns the chosen timestamp to the caller.
 */
package com.weltenex.modules.rygestop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.ContentManager;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

/**
 * Registers one cigarette at a chosen time of the day given by the extra "timestamp". Returns
 * RESULT_OK with the extra "timestamp" of the stored cigarette.
 */
public class AddCigaretteActivity extends MFActivity {

	/**
	 * Used both for the incoming time and for the result, so callers read and write the same key.
	 */
	public static final String EXTRA_TIMESTAMP = "timestamp";

	private DateTime mTime;
	private TimePicker timePicker;
	private MFButton btnGem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rygestop_add_cigarette);
		actionBarSetTitle(R.string.menu_dindag_rygestop);
		actionBarSetSubtitle(R.string.rygestop_add_cigarette_title);

		// The date part of mTime stays fixed. The picker below only changes the time of day.
		mTime = DateTools.millisCopenhagen(getIntent().getLongExtra(EXTRA_TIMESTAMP, DateTools.nowCopenhagen().getMillis()));

		MFTextView txtDate = (MFTextView) findViewById(R.id.txtDate);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		btnGem = (MFButton) findViewById(R.id.btnGem);

		txtDate.setText(DateTools.formatDateFullShort(mTime));
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(mTime.getHourOfDay());
		timePicker.setCurrentMinute(mTime.getMinuteOfHour());

		btnGem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops a second tap from storing a second cigarette while the first is saved. The
				// button is not enabled again because the screen finishes on success.
				btnGem.setEnabled(false);
				// Keeps mTime's day and swaps in the picked hour and minute, with seconds and
				// millis set to zero. For example, mTime 14:37:52 with 09:05 picked gives
				// 09:05:00.000 on the same day.
				final long timestamp = mTime.withTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0, 0).getMillis();
				app.content.rygestop.addCigarette(AddCigaretteActivity.this, timestamp, new ContentManager.StoreContentCallback() {
					@Override
					public void storeContentFinished() {
						// The pushes are requested only after the store finishes, so the new
						// smoking pattern row and the raised daily count already exist locally
						// when sync runs.
						app.content.requestPush(SynchronizerType.SmokingPattern);
						app.content.requestPush(SynchronizerType.Wellbeings);
						Intent result = new Intent();
						// Returns the stored time, not the incoming one, so the caller sees the
						// hour and minute the user picked.
						result.putExtra(EXTRA_TIMESTAMP, timestamp);
						setResult(RESULT_OK, result);
						finish();
					}
				});
			}
		});
	}

	@Override
	public String getNameForStatistics() {
		return "Rygestop: Tilføj cigaret";
	}
}
