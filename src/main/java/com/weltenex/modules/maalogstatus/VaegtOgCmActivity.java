/*
 * Collects new body measurements (weight, waist, hip, and optionally kondital and fat percent)
 * from number fields, checks them against plausibility ranges and reports them through the app's
 * measurement content. Each field's text is parsed into a nullable pending value on every edit and
 * again on focus loss. Save walks those values through a resumable chain of confirmation dialogs,
 * then reports them, clears the fields and reloads the last entered values shown beside each
 * field. Leaving by Back or by the status button first asks for confirmation while any pending
 * value is non-null.
 */
package com.weltenex.modules.maalogstatus;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.MeasurementsContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.text.DigitsKeyListener;
import com.selrolor.ui.UITools;

import org.json.JSONException;

public class VaegtOgCmActivity extends MFActivity {
	/**
	 * Plausibility ranges: a value outside them is not rejected but raises a yes/no dialog, and
	 * confirming it lets saving continue. Weight has only an upper bound.
	 */
	private static final int WAIST_LOW_THRESHOLD = 40;
	private static final int WAIST_HIGH_THRESHOLD = 160;
	
	private static final int HIP_LOW_THRESHOLD = 40;
	private static final int HIP_HIGH_THRESHOLD = 250;
	
	private static final int KONDITAL_LOW_THRESHOLD = 15;
	private static final int KONDITAL_HIGH_THRESHOLD = 70;
	
	private static final int FAT_PERCENT_LOW_THRESHOLD = 5;
	private static final int FAT_PERCENT_HIGH_THRESHOLD = 60;
	
	private static final int WEIGHT_HIGH_THRESHOLD = 300;
	
	private static final int LAST_VALUE_ENTERED_SPACING_DP = 4;
	
	private static final int EDITTEXT_TOP_MARGIN = -5;
	
	private static final int EDITTEXT_WIDTH_DP = 80;
	private int mEditTextWidth;
	
	/**
	 * Fixed at false in this class, so the kondital and fat-percent views are never created or
	 * looked up and stay null, and kondital and fatPercent can never become non-null.
	 */
	private boolean mEnableKonditalAndFatPercent = false;
	
	private int mQuestionMarkRadius;
	
	/**
	 * Counter for the view ids handed out by the prepare methods; each call takes the current
	 * value and increments it, so every prepared view gets a distinct id within this activity.
	 */
	private int nextId = 1357975;
	
	/**
	 * Pending, unsaved input per field: null when the field is empty or does not parse. Save, Back
	 * and the status button all decide what to do from these values.
	 */
	private Double weight = null;
	private Double waist = null;
	private Double hip = null;
	private Double kondital = null;
	private Double fatPercent = null;
	
	private View whiteOverlay;
	private ImageView imgBg;
	private LinearLayout outerLayout;
	
	private MFTextView txtLabelVaegt, txtLabelTalje, txtLabelHofte, txtLabelKondital, txtLabelFatPercent;
	private MFTextView txtLabelLastEnteredVaegt, txtLabelLastEnteredTalje, txtLabelLastEnteredHofte, txtLabelLastEnteredKondital, txtLabelLastEnteredFatPercent;
	private MFTextView lastEnteredVaegt, lastEnteredTalje, lastEnteredHofte, lastEnteredKondital, lastEnteredFatPercent;
	private MFTextView txtLastEnteredKondital, txtLastEnteredFatPercent;
	private MFEditText editVaegt, editTalje, editHofte, editKondital, editFatPercent;
	private MFButton btnGoToStatus, btnSave;
	private View questionMarkTalje, questionMarkHofte;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEditTextWidth = (int)UITools.DpToPixelsScreenSize(this, EDITTEXT_WIDTH_DP);
		
		actionBarSetTitle(R.string.maal_og_status_vaegt_og_cm);
		actionBarSetSubtitle(R.string.maal_og_status_vaegt_og_cm_indtast_dine_maal);

		// Must come before initializeViews, which looks up the edit texts and buttons in this
		// layout.
		setContentView(R.layout.activity_maal_og_status_vaegt_og_cm);
		
		initializeViews();
		
		// Runs after the views exist because its callback changes the visibility and text of the
		// last-entered views.
		refreshLastEnteredValues();
		
		// Log/report event
		app.content.setActivityVisited(getClass());
	}

	@SuppressWarnings("deprecation")
	private void initializeViews() {
		// Create and find views
		outerLayout = (LinearLayout)findViewById(R.id.outerLayout);
		txtLabelVaegt = new MFTextView(this);
		txtLabelTalje= new MFTextView(this);
		txtLabelHofte = new MFTextView(this);
		
		txtLabelLastEnteredVaegt = new MFTextView(this);
		txtLabelLastEnteredTalje = new MFTextView(this);
		txtLabelLastEnteredHofte = new MFTextView(this);
		
		lastEnteredVaegt = new MFTextView(this);
		lastEnteredTalje = new MFTextView(this);
		lastEnteredHofte = new MFTextView(this);
		
		editVaegt = new MFEditText(this);
		editTalje = new MFEditText(this);
		editHofte = new MFEditText(this);

		if(mEnableKonditalAndFatPercent)
		{
			txtLabelKondital = new MFTextView(this);
			txtLabelFatPercent = new MFTextView(this);
			
			txtLabelLastEnteredKondital = new MFTextView(this);
			txtLabelLastEnteredFatPercent = new MFTextView(this);
			
			txtLastEnteredKondital = new MFTextView(this);
			txtLastEnteredFatPercent = new MFTextView(this);
			
			lastEnteredKondital = new MFTextView(this);
			lastEnteredFatPercent = new MFTextView(this);
			
			editKondital = new MFEditText(this);
			editFatPercent = new MFEditText(this);

		}
		
		
		prepareLabel(txtLabelVaegt);
		prepareLabel(txtLabelTalje);
		prepareLabel(txtLabelHofte);
		
		prepareLastEntered(txtLabelLastEnteredVaegt);
		prepareLastEntered(txtLabelLastEnteredTalje);
		prepareLastEntered(txtLabelLastEnteredHofte);
		prepareLastEntered(lastEnteredVaegt);
		prepareLastEntered(lastEnteredTalje);
		prepareLastEntered(lastEnteredHofte);
		
		prepareEditText(editVaegt);
		prepareEditText(editTalje);
		prepareEditText(editHofte);

		txtLabelVaegt.setText(R.string.maal_og_status_vaegt_og_cm_your_weight);
		txtLabelTalje.setText(R.string.maal_og_status_vaegt_og_cm_your_waist);
		txtLabelHofte.setText(R.string.maal_og_status_vaegt_og_cm_your_hip);
		
		if(mEnableKonditalAndFatPercent){
			txtLabelKondital.setText(R.string.maal_og_status_vaegt_og_cm_your_kondital);
			txtLabelFatPercent.setText(R.string.maal_og_status_vaegt_og_cm_your_fat_percent);
		}
		
		// These lookups point the fields at the views from the layout instead of the ones created
		// above, so the prepare calls that follow configure the views actually shown, each getting
		// a fresh id from nextId.
		txtLabelVaegt = (MFTextView)findViewById(R.id.txtLabelWeight);
		// Both fields point at the same layout view, so the placeholder label and the value share
		// one view, and the value text overwrites the placeholder once a previous value is found.
		txtLabelLastEnteredVaegt = (MFTextView)findViewById(R.id.weight_previous);
		lastEnteredVaegt = (MFTextView)findViewById(R.id.weight_previous);
		editVaegt = (MFEditText)findViewById(R.id.weight_edittext);
		
		txtLabelTalje = (MFTextView)findViewById(R.id.txtLabelTalje);
		txtLabelLastEnteredTalje = (MFTextView)findViewById(R.id.talje_previous);
		lastEnteredTalje = (MFTextView)findViewById(R.id.talje_previous);
		editTalje = (MFEditText)findViewById(R.id.talje_edittext);
		
		txtLabelHofte = (MFTextView)findViewById(R.id.txtLabelHofte);
		txtLabelLastEnteredHofte = (MFTextView)findViewById(R.id.hofte_previous);
		lastEnteredHofte = (MFTextView)findViewById(R.id.hofte_previous);
		editHofte = (MFEditText)findViewById(R.id.hofte_edittext);
		
		prepareLabel(txtLabelVaegt);
		prepareLabel(txtLabelTalje);
		prepareLabel(txtLabelHofte);
		
		prepareLastEntered(txtLabelLastEnteredVaegt);
		prepareLastEntered(txtLabelLastEnteredTalje);
		prepareLastEntered(txtLabelLastEnteredHofte);
		prepareLastEntered(lastEnteredVaegt);
		prepareLastEntered(lastEnteredTalje);
		prepareLastEntered(lastEnteredHofte);
		
		prepareEditText(editVaegt);
		prepareEditText(editTalje);
		prepareEditText(editHofte);
		
		if(mEnableKonditalAndFatPercent){
			txtLabelKondital = (MFTextView)findViewById(R.id.txtLabelKondital);
			txtLabelLastEnteredKondital = (MFTextView)findViewById(R.id.kondital_previous);
			txtLastEnteredKondital = (MFTextView)findViewById(R.id.kondital_previous);
			editKondital = (MFEditText)findViewById(R.id.kondital_edittext);
			
			txtLabelFatPercent = (MFTextView)findViewById(R.id.txtLabelFatpercent);
			txtLabelLastEnteredFatPercent = (MFTextView)findViewById(R.id.fatpercent_previous);
			txtLastEnteredFatPercent = (MFTextView)findViewById(R.id.fatpercent_previous);
			editFatPercent = (MFEditText)findViewById(R.id.fatpercent_edittext);
		}
		
		if(mEnableKonditalAndFatPercent){
			prepareLabel(txtLabelKondital);
			prepareLabel(txtLabelFatPercent);
			
			prepareLastEntered(txtLabelLastEnteredKondital);
			prepareLastEntered(txtLabelLastEnteredFatPercent);
			
			prepareLastEntered(txtLastEnteredKondital);
			prepareLastEntered(txtLastEnteredFatPercent);
			
			prepareLastEntered(lastEnteredKondital);
			prepareLastEntered(lastEnteredFatPercent);
			
			prepareEditText(editKondital);
			prepareEditText(editFatPercent);
		}
		
		btnGoToStatus = (MFButton)findViewById(R.id.btnGoToStatus);
		btnGoToStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the status screen on the weight graph only after any unsaved values are
				// confirmed to be discarded; with nothing pending it opens at once.
				checkValuesSaved(new Runnable(){
					@Override
					public void run() {
						Intent i = new Intent(VaegtOgCmActivity.this, MinStatusActivity.class);
						i.putExtra("graphType", MinStatusActivity.GraphType.Weight.toString());
						startActivity(i);
					}
				});
			}
		});
		btnSave = (MFButton)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSaveClicked();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling is deferred into the runnable so it runs only once leaving is
		// allowed.
		checkValuesSaved(new Runnable(){
			@Override
			public void run() {
				VaegtOgCmActivity.super.onBackPressed();
			}
		});
	}
	
	/**
	 * Runs runIfSaved at once when all five pending values are null; otherwise shows a yes/no
	 * dialog with runIfSaved as its yes action, so the caller's action happens only if the user
	 * agrees to drop the unsaved values.
	 */
	private void checkValuesSaved(Runnable runIfSaved) {
		// Check if user has entered any unsaved values
		if(weight == null && waist == null && hip == null && kondital == null && fatPercent == null) {
			// No values present to save - do nothing
			runIfSaved.run();
		}
		else {
			MFDialog.showYesNoDialog(this, R.string.maal_og_status_vaegt_og_cm_unsaved_dialog_title, R.string.maal_og_status_vaegt_og_cm_unsaved_dialog_content, runIfSaved, null);
		}
	}
	
	/**
	 * Step is the index of the first check still to run: 0 weight high, 1 waist high, 2 waist low,
	 * 3 hip high, 4 hip low, 5 kondital high, 6 kondital low, 7 fat high, 8 fat low, 9 none.
	 * Example: weight 320 and waist 30 start at 0 and the weight dialog appears; yes re-enters at
	 * 1, waist is not above 160, so the low check at 2 fires; yes re-enters at 3 and reporting
	 * follows. The no action is null, so the chain is not re-entered and nothing is reported.
	 */
	private void validateInputBeforeReporting(int step)
	{
		int HIGH_POPUP=0;
		int LOW_POPUP=1;
		
		if(weight!=null)
		{
			if(step<=HIGH_POPUP)
			{
				if(weight > WEIGHT_HIGH_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_weight_high_format, WEIGHT_HIGH_THRESHOLD);
					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							validateInputBeforeReporting(HIGH_POPUP+1);
						}
					}, null);
					
					// Each return ends this pass while the dialog is open; the dialog's yes action
					// is the only way the chain continues.
					return;
				}	
			}
		}
		
		if(waist!=null)
		{
			if(step<=HIGH_POPUP+1)
			{
				if(waist > WAIST_HIGH_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_waist_high_format, WAIST_HIGH_THRESHOLD);
					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							validateInputBeforeReporting(HIGH_POPUP+2);
						}
					}, null);
					return;
				}
			}
			if(step<=HIGH_POPUP+2)
			{
				if(waist < WAIST_LOW_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_waist_low_format, WAIST_LOW_THRESHOLD);
					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							// LOW_POPUP+2 equals 3, the hip-high step, so resuming skips both
							// waist checks just like the other resume values.
							validateInputBeforeReporting(LOW_POPUP+2);
						}
					}, null);
					return;
				}
			}

		}

		if(hip!=null)
		{
			if(step<=HIGH_POPUP+3)
			{
				if(hip > HIP_HIGH_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_hip_high_format, HIP_HIGH_THRESHOLD);
					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							validateInputBeforeReporting(HIGH_POPUP+4);
						}
					}, null);
					return;
				}
			}
			
			if(step<=HIGH_POPUP+4)
			{
				if(hip < HIP_LOW_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_hip_low_format, HIP_LOW_THRESHOLD);
					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							validateInputBeforeReporting(HIGH_POPUP+5);
						}
					}, null);
					return;
				}			
			}
		}
		
		if(kondital!=null)
		{
			if(step<=HIGH_POPUP+5)
			{
				if(kondital > KONDITAL_HIGH_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_kondital_high_format, KONDITAL_HIGH_THRESHOLD);
					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							validateInputBeforeReporting(HIGH_POPUP+6);
						}
					}, null);
					return;
				}
			}
			
			if(step<=HIGH_POPUP+6)
			{
				if(kondital < KONDITAL_LOW_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_kondital_low_format, KONDITAL_LOW_THRESHOLD);
					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							validateInputBeforeReporting(HIGH_POPUP+7);
						}
					}, null);
					return;
				}
			}			
		}
		
		if(fatPercent!=null)
		{
			if(step<=HIGH_POPUP+7)
			{
				if(fatPercent > FAT_PERCENT_HIGH_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_fat_percent_high_format, FAT_PERCENT_HIGH_THRESHOLD);
					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							validateInputBeforeReporting(HIGH_POPUP+8);
						}
					}, null);
					return;
				}
			}
			
			if(step<=HIGH_POPUP+8)
			{
				if(fatPercent < FAT_PERCENT_LOW_THRESHOLD)
				{
					String text = getString(R.string.maal_og_status_vaegt_og_cm_fat_percent_low_format, FAT_PERCENT_LOW_THRESHOLD);

					MFDialog.showYesNoDialog(this, null, text, new Runnable(){
						@Override
						public void run() {
							validateInputBeforeReporting(HIGH_POPUP+9);
						}
					}, null);
					return;
				}			
			}			
		}
		
		// Reached only when every present value is in range or has been confirmed; each reported
		// field is then cleared.
		if(weight!=null)
		{
			// Also save the weight in the user profile
			try {
				LoginProfile oldProfile = app.profileManager.getCurrentLoginProfile();
				// The profile is rebuilt from its modified raw JSON and its existing password hash
				// so that the stored weight matches the one being reported; a JSONException is
				// only logged and reporting still goes on.
				if(oldProfile != null && oldProfile.raw != null) {
					oldProfile.raw.put("weight", weight.doubleValue());
					app.profileManager.updateCurrentLoginProfile(new LoginProfile(oldProfile.raw, oldProfile.hashedPassword));
				}
			} catch(JSONException ex) {
				Log.e("", "", ex);
			}
			
			// Each measurement is reported with its own fixed numeric type code.
			app.content.measurements.reportMeasurement(this, 3, weight, null);
			// Clearing the text fires the text watcher, whose parse of the empty string fails, so
			// weight goes back to null and a later Back press no longer asks about unsaved values.
			editVaegt.setText("");
		}
		
		if(waist!=null)
		{
			app.content.measurements.reportMeasurement(this, 1, waist, null);
			editTalje.setText("");
		}
		
		if(hip!=null)
		{
			app.content.measurements.reportMeasurement(this, 2, hip, null);
			editHofte.setText("");
		}
		
		if(kondital!=null)
		{
			app.content.measurements.reportMeasurement(this, 8, kondital, null);
			editKondital.setText("");
		}
		
		if(fatPercent!=null)
		{
			app.content.measurements.reportMeasurement(this, 11, fatPercent, null);
			editFatPercent.setText("");
		}
		
		// Reloads the previous values so the labels can reflect what was just reported.
		refreshLastEnteredValues();
		
		MFDialog.showOKDialog(this, R.string.maal_og_status_vaegt_og_cm_dine_maal_er_opdaterede);
	}
	
	/**
	 * Does nothing when no field holds a parsable value; otherwise starts the validation chain
	 * from its first check.
	 */
	private void btnSaveClicked() {
		if(weight != null || waist != null || hip != null || kondital != null || fatPercent != null) {
			// Save new values
			validateInputBeforeReporting(0);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Gives the label a fresh id and bold text at 20sp converted to pixels.
	 */
	private void prepareLabel(MFTextView txt) {
		txt.setId(nextId++);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, UITools.SpToPixelsScreenSize(this, 20));
		txt.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	/**
	 * Starts the view invisible with grey placeholder text; refreshLastEnteredValues later either
	 * shows it with a value or hides it with GONE, which also removes its space.
	 */
	private void prepareLastEntered(MFTextView txt) {
		txt.setId(nextId++);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, UITools.SpToPixelsScreenSize(this, 13));
		txt.setTextColor(Color.GRAY);
		txt.setText(R.string.maal_og_status_vaegt_og_cm_sidst_indtastede);
		txt.setVisibility(View.INVISIBLE);
	}
	
	private void prepareEditText(final MFEditText edit) {
		edit.setId(nextId++);
		// Number input with decimals; the text watcher and the focus listener both feed
		// updateValueFromEditText, so the pending value follows every edit and is read again when
		// the field loses focus.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		edit.setKeyListener(new DigitsKeyListener(false, true));
		edit.setGravity(Gravity.RIGHT);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { updateValueFromEditText(edit); }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			   if (!hasFocus) {
			       updateValueFromEditText(edit);
			   }
			}
		});
	}
	
	/**
	 * Parses the field after turning a comma into a dot, so "82,5" becomes 82.5; empty or
	 * unparsable text leaves val null and clears the pending value. The field is matched by
	 * equality to pick which pending value to set, and the kondital and fat-percent branches also
	 * require the feature flag.
	 */
	private void updateValueFromEditText(MFEditText edit) {
		Double val = null;
		try
		{
			val = Double.parseDouble(edit.getText().toString().replace(',', '.'));
		}
		catch(NumberFormatException ex)
		{}
		 
		if(edit.equals(editVaegt)) {
			weight = val;
		}
		else if(edit.equals(editTalje)) {
			waist = val;
		}
		else if(edit.equals(editHofte)) {
			hip = val;
		}
		else if(mEnableKonditalAndFatPercent && edit.equals(editKondital)) {
			kondital = val;
		}
		else if(mEnableKonditalAndFatPercent && edit.equals(editFatPercent)) {
			fatPercent = val;
		}
	}
	
	private void refreshLastEnteredValues() {
		// Get last entered values
		app.content.measurements.getLastEnteredValues(this, new MeasurementsContent.GetLastEnteredValuesCallback() {
			@Override
			public void lastEnteredValuesRetrieved(Double waist, Double hip, Double weight, Double height, Double kondital, Double fatPercent) {
				// For each of the possible values, hide if null and display/update if not null
				updateMeasurement(weight, txtLabelLastEnteredVaegt, lastEnteredVaegt, R.string.unit_kg);
				updateMeasurement(hip, txtLabelLastEnteredHofte, lastEnteredHofte, R.string.unit_cm);
				updateMeasurement(waist, txtLabelLastEnteredTalje, lastEnteredTalje, R.string.unit_cm);
				
				if(mEnableKonditalAndFatPercent)
				{
					// A unit resource of 0 means the value is shown without a unit.
					updateMeasurement(kondital, txtLabelLastEnteredKondital, lastEnteredKondital, 0);
					updateMeasurement(fatPercent, txtLabelLastEnteredFatPercent, lastEnteredFatPercent, R.string.unit_percent);
				}
				
			}
			
			// Hides both views when the value is null. Otherwise shows them and writes the
			// previous-value prefix, the value with two decimals and, if given, a space and the
			// unit; 82.5 with the kg unit gives the prefix, 82.50 and the kg text. The decimal
			// separator follows the default locale.
			private void updateMeasurement(Double value, MFTextView label, MFTextView valueText, int unitRes) {
				if(value == null) {
					label.setVisibility(View.GONE);
					valueText.setVisibility(View.GONE);
				}
				else {
					label.setVisibility(View.VISIBLE);
					valueText.setVisibility(View.VISIBLE);
					String valueString = String.format(getString(R.string.forrige_) + "%.2f", value);
					if(unitRes != 0) valueString = String.format("%s %s", valueString, getString(unitRes));
					valueText.setText(valueString);
				}
			}
		});
	}
	
	private void arrangeViews() 
	{
		ViewGroup.MarginLayoutParams marginBtnGoToStatusParams = (ViewGroup.MarginLayoutParams)btnGoToStatus.getLayoutParams();
		@SuppressWarnings("unused")
		int btnStatusLeftMargin = marginBtnGoToStatusParams.leftMargin;
		@SuppressWarnings("unused")
		int lastEnteredValueSpacingPx = (int) UITools.DpToPixelsScreenSize(this, LAST_VALUE_ENTERED_SPACING_DP);
		
		if(mEnableKonditalAndFatPercent)
		{
			outerLayout.requestLayout();
		}
		
		else
		{
			outerLayout.requestLayout();

		}
	}
	
	@SuppressWarnings("unused")
	private void logVerbose(String message, Object... args) {
		Log.v("VaegtOgCmActivity", String.format(message, args));
	}
	
	@Override
	public String getNameForStatistics() {
		// Fixed name under which this screen is reported for statistics.
		return "Vægt og cm";
	}
	
}
