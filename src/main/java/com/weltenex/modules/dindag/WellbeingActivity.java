/*
 * Lets the current login profile rate each wellbeing question for a chosen day and save those
 * ratings. onCreate closes the screen when there is no profile. Otherwise it starts timePointer at
 * the current moment, builds one row per question and wires the date controls and the save and
 * status buttons. timePointer is shared state: the arrows and the date picker move it, then rerun
 * setupDateChoosing and fillWellbeings so the label, the right arrow and the stored values match
 * the new day. Saving turns the selected 0-based radio indices into 1-based values, stores them
 * for timePointer's day and requests a push sync.
 */
package com.weltenex.modules.dindag;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.modules.maalogstatus.MinStatusActivity;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.WellbeingRadioGroup;
import com.weltenex.ui.dialogs.MFDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WellbeingActivity extends MFActivity {
    /**
     * Holds one question's details together with its inflated row views, and the radio group's tag
     * points back to it.
     */
    private static class WellbeingLayout {
        public LoginProfile.WellbeingDetails details;
        public RelativeLayout outerLayout;
        public MFTextView label;
        public WellbeingRadioGroup radioGroup;
    }
    private LoginProfile loginProfile;
    private LinearLayout linearLayoutWellbeings;
    /**
     * Replaced by each fillWellbeings call; its identity lets a late value callback notice that it
     * is stale.
     */
    private WellbeingLayout[] wellbeingLayouts;
    /**
     * now is set once in onCreate and is the upper limit for timePointer, the day being viewed or
     * edited.
     */
    Time now = new Time();
    Time timePointer = new Time();

    SimpleDateFormat dateFormatter = new SimpleDateFormat("E, dd-MMM-yyyy");

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginProfile = app.profileManager.getCurrentLoginProfile();
        if (loginProfile == null) {
            finish();
            return;
        }

        /* set content and title */
        actionBarSetTitle(R.string.menu_dindag_velvaere);
        setContentView(R.layout.activity_din_dag_wellbeing);
        linearLayoutWellbeings = (LinearLayout) findViewById(R.id.linearLayoutWellbeings);

        now.setToNow();
        // Both clocks start on the same instant, so the first screen shows today. Later checks
        // compare Julian day numbers, each using its own gmtoff.
        timePointer.set(now.toMillis(true));

        fillWellbeings();
        setupDateChoosing();
        setupSaveAndStatusButtons();
    }

    private void setupDateChoosing() {
        TextView dateText = (TextView) findViewById(R.id.date_textview);
        if (Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff) == Time.getJulianDay(now.toMillis(true), now.gmtoff)) {
            dateText.setText(dateFormatter.format(new Date(timePointer.toMillis(true))));
        }
        else {
            dateText.setText(dateFormatter.format(new Date(timePointer.toMillis(true))));
        }

        // Hides the forward arrow on today or later, so the arrows cannot step into the future.
        if (Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff) >= Time.getJulianDay(now.toMillis(true), now.gmtoff)) {
            findViewById(R.id.wellbeing_day_arrow_right).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.wellbeing_day_arrow_right).setVisibility(View.VISIBLE);
        }

        // Runs again each time setupDateChoosing is called; each setOnClickListener call replaces
        // the view's earlier listener rather than adding another.
        findViewById(R.id.wellbeing_day_arrow_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back by exactly one Julian day, then refreshes the label and reloads that
                // day's values.
                timePointer.setJulianDay(Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff) -1);
                setupDateChoosing();
                fillWellbeings();
            }
        });

        findViewById(R.id.wellbeing_day_arrow_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePointer.setJulianDay(Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff) + 1);
                setupDateChoosing();
                fillWellbeings();
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePicker = new DatePickerDialog(WellbeingActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Keeps the prior instant so a rejected future date can be undone.
                        long tempStamp = timePointer.toMillis(true);
                        // DatePicker months are 0-based like Time.month, so they pass through
                        // unchanged; the time of day is midnight.
                        timePointer.set(0, 0, 0, dayOfMonth, monthOfYear, year);
                        timePointer.normalize(true);

                        // For example, if today's Julian day is J and the user picks J+1, a toast
                        // is shown, timePointer reverts to tempStamp and the old day is redrawn.
                        if (Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff) > Time.getJulianDay(now.toMillis(true), now.gmtoff))  {
                            Toast.makeText(WellbeingActivity.this, "Vælg en dag i fortiden", Toast.LENGTH_SHORT).show();
                            timePointer.set(tempStamp);
                            setupDateChoosing();
                            fillWellbeings();
                        }
                        else {
                            setupDateChoosing();
                            fillWellbeings();
                        }
                    }
                }, timePointer.year, timePointer.month, timePointer.monthDay);

                datePicker.show();
            }
        });
    }

    @Override
    public String getNameForStatistics() {
        return "Velvære";
    }

    private void setupSaveAndStatusButtons() {
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onSaveOptionClicked();
            }
        });
        findViewById(R.id.btnStatus).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the status screen on the wellbeing graph, passing the enum constant's name
                // as the graphType extra.
                startActivity(
                        new Intent(WellbeingActivity.this, MinStatusActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("graphType", MinStatusActivity.GraphType.Wellbeing.toString())
                );
            }
        });
    }
    /**
     * Rebuilds every row from the profile's questions. It then asks the content layer for the
     * stored values of timePointer's day, and these arrive through a callback.
     */
    private void fillWellbeings() {
        final LoginProfile.WellbeingDetails[] details = loginProfile.getWellbeingDetails();

        linearLayoutWellbeings.removeAllViews();
        wellbeingLayouts = new WellbeingLayout[details.length];
        // The local copy is captured by the callback so it can be compared with the field later.
        final WellbeingLayout[] layouts = wellbeingLayouts;
        for (int i = 0; i < details.length; i++) {
            WellbeingLayout layout = new WellbeingLayout();
            layout.details = details[i];
            layout.outerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.wellbeing_category, linearLayoutWellbeings, false);
            layout.label = (MFTextView) layout.outerLayout.findViewById(R.id.textWellbeingLabel);
            layout.label.setText(details[i].question);
            layout.radioGroup = (WellbeingRadioGroup) layout.outerLayout.findViewById(R.id.wellbeingRadioGroup);
            layout.radioGroup.setTag(layout);
            linearLayoutWellbeings.addView(layout.outerLayout);
            wellbeingLayouts[i] = layout;

            // Every row except the last gets bottom spacing; the margin is written into the row's
            // existing layout params.
            if (i < details.length-1) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout.outerLayout.getLayoutParams();
                lp.bottomMargin = (int)getResources().getDimension(R.dimen.din_dag_wellbeing_category_spacing);
            }
        }

        app.content.din_dag.wellbeing.getDaysWellbeingValues(this, timePointer, new WellbeingContent.GetDaysWellbeingValuesCallback() {
            @Override public void wellbeingValuesRetrieved(Map<Integer, Integer> valueMap) {
                // If fillWellbeings ran again before this result arrived, for example after two
                // quick arrow taps, the field holds a newer array and these values belong to an
                // older day.
                if (layouts != wellbeingLayouts) {
                    return;
                }
                for (Map.Entry<Integer, Integer> wellbeing : valueMap.entrySet()) {
                    for (int i = 0; i < details.length; i++) {
                        // Stored values are 1-based and radio indices are 0-based, so a stored 3
                        // selects index 2. Keys with no matching question are ignored.
                        if (details[i].valueId == wellbeing.getKey())
                        wellbeingLayouts[i].radioGroup.setSelectedNumber(wellbeing.getValue()-1);
                    }
                }
            }
        });
    }

    /**
     * Lint prefers SparseArray for Integer keys, but the store call takes a Map.
     */
    @SuppressLint("UseSparseArrays")
    public void onSaveOptionClicked() {
        Map<Integer, Integer> valueMap = new HashMap<Integer, Integer>();
        for (WellbeingLayout layout : wellbeingLayouts) {
            int selection = layout.radioGroup.getSelectedNumber();
            // A negative selection means the question was left unanswered, so it is omitted; index
            // 4 is stored as 5.
            if (selection >= 0) {
                valueMap.put(layout.details.valueId, selection+1);
            }
        }

        // With nothing selected, nothing is stored and no dialog appears.
        if (valueMap.size() == 0) {
            return;
        }

        app.content.din_dag.wellbeing.storeWellbeingValuesForDay(this, valueMap, timePointer, new WellbeingContent.StoreWellbeingValuesCallback() {
            @Override public void wellbeingValuesStored() {
                // The sync push is requested only after the store callback reports success.
                app.content.requestPush(SynchronizerType.Wellbeings);
                // The OK dialog's action is empty, so closing it does nothing further.
                MFDialog.showOKDialog(WellbeingActivity.this, null, getString(R.string.din_dag_wellbeing_updated), new Runnable() {
                    @Override public void run() {
                    }
                });
            }
        });
    }
}
