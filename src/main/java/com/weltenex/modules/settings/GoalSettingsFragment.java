/*
 * Settings screen for picking a goal and a motivation from two spinners and, for goals that need
 * weight details, entering a desired weight and a time period in weeks, each checked against
 * bounds derived from the profile's height and weight. onCreateView wires the views and asks the
 * profile content for both option lists, then reloadValues copies the current login profile into
 * fields. When a list arrives its callback builds an adapter and calls updateGoalValues, which
 * selects the stored ids and redraws the weight plan. The save buttons send changes through
 * changeGoalAndMotivation and reload from the profile on success.
 */
package com.weltenex.modules.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.content.ProfileContent.GetGoalPossibilitiesCallback;
import com.weltenex.content.ProfileContent.GetMotivationAnswersCallback;
import com.weltenex.content.ProfileContent.GoalPossibility;
import com.weltenex.content.ProfileContent.MotivationAnswer;
import com.weltenex.content.ProfileContent.UpdateProfileDataCallback;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFSpinner;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.animation.Animate;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GoalSettingsFragment extends MFFragment implements GetGoalPossibilitiesCallback,
GetMotivationAnswersCallback {
    
    private ScrollView scrollView;
    
    private MFSpinner spinnerGoal, spinnerMotivation;
    private TableLayout weightDetailsLayout;
    
    private MFTextView txtLastStartTimestamp;
    private MFTextView txtWeight, txtIndicativeWeight, txtDesiredWeightLoss, txtOptimalTimeperiod;
    private MFEditText editDesiredWeight, editDesiredTimeperiod;
    
    private MFTextView txtLabelGoal;
    private MFButton btnSaveGoal, btnSaveMotivation;
    
    /**
     * Both stay null until their retrieval callback runs; the save buttons do nothing while either
     * is null, and updateGoalValues skips the one that is missing.
     */
    private ArrayAdapter<GoalPossibility> possibilityAdapter;
    private ArrayAdapter<MotivationAnswer> motivationAnswerAdapter;
    
    /**
     * Holds the stored ids from reloadValues or the latest spinner pick; updateGoalValues uses
     * them to reselect the matching entry once an adapter exists.
     */
    private Integer selectedGoalId;
    private Integer selectedMotivationId;
    
    // Min/Max vægt (BMI 20-25)
    private double minimumWeight;
    private double maximumWeight;
    /**
     * Copied from the profile in reloadValues; validateDesiredWeight uses it as the upper limit
     * for the desired weight and validateDesiredTimeperiod to compute the loss.
     */
    private double currentWeight;
    
    /**
     * Null until the profile has a value or the user enters a parseable number; while null the
     * time period field hands focus back to the weight field.
     */
    private Double desiredWeight = null;
    private Integer desiredTimeperiod = null;

    /**
     * The views are wired before reloadValues fills the fields, so the spinners only get their
     * stored selection later, from updateGoalValues in the retrieval callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_settings_goal, null);
        
        initializeViews();
        
        reloadValues();
        
        return scrollView;
    }
    
    /**
     * Looks up the views, attaches the spinner, field and button listeners, requests both option
     * lists, shows when the weight goal was last changed, and blinks the spinners whose value the
     * profile still lacks.
     */
    @SuppressWarnings("deprecation")
    private void initializeViews() {
        spinnerMotivation = (MFSpinner) scrollView.findViewById(R.id.spinnerMotivation);
        spinnerGoal = (MFSpinner) scrollView.findViewById(R.id.spinnerGoal);
        
        weightDetailsLayout = (TableLayout) scrollView.findViewById(R.id.weightDetailsLayout);
        
        txtLabelGoal = (MFTextView) scrollView.findViewById(R.id.txtLabelGoal);
        txtWeight = (MFTextView) scrollView.findViewById(R.id.txtWeight);
        txtIndicativeWeight = (MFTextView) scrollView.findViewById(R.id.txtIndicativeWeight);
        editDesiredWeight = (MFEditText) scrollView.findViewById(R.id.editDesiredWeight);
        txtDesiredWeightLoss = (MFTextView) scrollView.findViewById(R.id.txtDesiredWeightLoss);
        txtOptimalTimeperiod = (MFTextView) scrollView.findViewById(R.id.txtOptimalTimeperiod);
        txtLastStartTimestamp = (MFTextView) scrollView.findViewById(R.id.txtLastStartTimestamp);
        editDesiredTimeperiod = (MFEditText) scrollView.findViewById(R.id.editDesiredTimeperiod);
        btnSaveGoal = (MFButton) scrollView.findViewById(R.id.btnSaveGoal);
        btnSaveMotivation = (MFButton) scrollView.findViewById(R.id.btnSaveMotivation);

        spinnerMotivation.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onNothingSelected(AdapterView<?> parent) { }
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MotivationAnswer answer = motivationAnswerAdapter.getItem(position);
                selectedMotivationId = answer.id;
            }
        });
        
        // Also fires when updateGoalValues selects the stored goal, so the weight details block
        // and the weight-loss warning follow the loaded profile too.
        spinnerGoal.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onNothingSelected(AdapterView<?> parent) { }
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GoalPossibility goal = possibilityAdapter.getItem(position);
                selectedGoalId = goal.id;
                
                // Only goals flagged with requires_weight_details show the weight and time period
                // table.
                weightDetailsLayout.setVisibility(goal.requires_weight_details ? View.VISIBLE : View.GONE);
            
                showDialogIfWeightLossNotAllowed();
            }
        });
        
        txtLabelGoal.setText(getString(R.string.settings_goal_choose_goal_format, getString(R.string.app_name)));
        txtLabelGoal.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Clears the selection in both spinners.
                spinnerGoal.setSelection(AdapterView.INVALID_POSITION);
                spinnerMotivation.setSelection(AdapterView.INVALID_POSITION);
                Toast.makeText(getActivity(), "Cleared", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Request the goal possibilities and motivation answers for the spinners
        app.content.profile.getGoalPossibilities(getActivity(), this);
        app.content.profile.getMotivationAnswers(getActivity(), this);
        
        editDesiredWeight.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    validateDesiredWeight();
                }
            }
        });
        
        // Gaining focus with no valid desired weight bounces focus back to the weight field, so
        // the period is never checked against a missing weight; losing focus validates and clamps
        // the period.
        editDesiredTimeperiod.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if(desiredWeight == null) {
                        editDesiredWeight.requestFocus();
                    }
                } else {
                    validateDesiredTimeperiod();
                }
            }
        });
        editDesiredTimeperiod.setOnEditorActionListener(new OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the Done action hides the keyboard and validates; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editDesiredTimeperiod.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    
                    validateDesiredTimeperiod();
                    result = true;
                }
                return result;
            }
        });
        btnSaveGoal.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("GOAL_SETTINGS", "click");
                if(possibilityAdapter != null && motivationAnswerAdapter != null) {
                    // The goal change only runs after the user confirms with the yes button;
                    // cancel runs an empty Runnable.
                    MFDialog.showYesNoDialog(getActivity(), 
                            getSherlockActivity().getString(R.string._ndring_af_forl_b), 
                            getSherlockActivity().getString(R.string.er_du_sikker_p_at_du_nsker_at_ndre_dit_forl_b_dit_nuv_rende_forl_b_vil_blive_nulstillet_),
                            getSherlockActivity().getString(R.string.ja), 
                            new Runnable() {
                                @Override public void run() {
                                    Log.i("GOAL_SETTINGS", "possibility-adapter & motivationadapter NOT null");
                                    
                                    final GoalPossibility goal = (GoalPossibility) spinnerGoal.getSelectedItem();
                                    
                                    // Goals without weight details skip validation. Otherwise the
                                    // checks short-circuit in order: weight, then period, then the
                                    // weight-loss check. A validator that clamps a value returns
                                    // false, so the save stops and the user sees the corrected
                                    // value and must confirm again.
                                    if(goal == null || !goal.requires_weight_details ||
                                            (validateDesiredWeight() && 
                                             validateDesiredTimeperiod() &&
                                             showDialogIfWeightLossNotAllowed())) {
                                        Log.i("GOAL_SETTINGS", "values validated");
                                        // All good, now make change
                                        app.content.profile.changeGoalAndMotivation(getActivity(),
                                                goal, null, desiredWeight, desiredTimeperiod, new UpdateProfileDataCallback() {
                                            @Override public void profileDataUpdated() {
                                                Log.i("GOAL_SETTINGS", "profileDataUpdated()");
                                                // The callback can arrive after the fragment is
                                                // detached; isAdded guards the calls that need
                                                // getActivity and the views.
                                                if(isAdded()) {
                                                    Log.i("GOAL_SETTINGS", "isAdded() == true");
                                                    // Reload possibilities and reset the values in the page
                                                    // Update goal values
                                                    reloadValues();
                                                    // reloadValues only refreshes fields, so
                                                    // updateGoalValues is needed to reselect the
                                                    // spinners and redraw the weight plan.
                                                    updateGoalValues();
                                                    Log.i("GOAL_SETTINGS", "reloaded and updated");
                                                    
                                                    // Show completed dialog
                                                    MFDialog.showOKDialog(getActivity(), R.string.settings_goal_saved);
                                                }
                                            }
                                            
                                            @Override public void profileDataUpdateError(WebserviceCallError error) {
                                                app.informUserOfError(getActivity(), error);
                                            }
                                        });
                                    }
                                }
                            }, getSherlockActivity().getString(R.string.annuller), new Runnable() {
                                @Override public void run() {
                                    // Do nothing
                                    
                                }
                            });
                }
            }
        });
        
        // Unlike the goal button this saves at once, without a confirmation dialog or validation
        // of the weight fields.
        btnSaveMotivation.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("GOAL_SETTINGS", "click");
                if(possibilityAdapter != null && motivationAnswerAdapter != null) {
                    
                    MotivationAnswer motivation = (MotivationAnswer) spinnerMotivation.getSelectedItem();
                    
                    // The goal is passed as null and the current desired weight and period are
                    // sent unchanged.
                    app.content.profile.changeGoalAndMotivation(getActivity(),
                            null, motivation, desiredWeight, desiredTimeperiod, new UpdateProfileDataCallback() {
                        @Override public void profileDataUpdated() {
                            Log.i("GOAL_SETTINGS", "profileDataUpdated()");
                            if(isAdded()) {
                                Log.i("GOAL_SETTINGS", "isAdded() == true");
                                // Reload the values in the page
                                reloadValues();
                                Log.i("GOAL_SETTINGS", "reloaded and updated");
                                
                                // Show completed dialog
                                MFDialog.showOKDialog(getActivity(), R.string.settings_motivation_saved);
                            }
                        }
                        
                        @Override public void profileDataUpdateError(WebserviceCallError error) {
                            app.informUserOfError(getActivity(), error);
                        }
                    });
                }
            }
        });
        
        LoginProfile lp = app.profileManager.getCurrentLoginProfile();
        
        // Set the timestamp of the last weight loss goal change
        try {
            // The pattern uses the default locale for the month name; any failure while formatting
            // is logged and the label keeps its previous text.
            txtLastStartTimestamp.setText(new SimpleDateFormat("dd MMM yyyy")
                .format(new Date(lp.timestamp_modified_weight_lost))); 
        } catch(Exception ex) {
            Log.e("", "", ex);
        }
        
        // Make the user set his goal etc
        if(lp.goalId == null) {
            // Draws attention to whichever spinner the user has not filled in yet.
            Animate.smoothBlink(spinnerGoal);
        }
        
        if (lp.motivationId == null) {
            Animate.smoothBlink(spinnerMotivation);
        }
    }
    
    /**
     * Returns false, after showing an explanatory dialog, only when the selected goal needs weight
     * details and isWeightLossAllowed is false; every other case returns true, so it can sit in
     * the save condition as a final check.
     */
    private boolean showDialogIfWeightLossNotAllowed() {
        // Check if weight loss is still possible based on current weight
        final GoalPossibility goal = possibilityAdapter
                .getItem(spinnerGoal.getSelectedItemPosition());
        boolean allowed = true;
        if (goal != null && goal.requires_weight_details && !isWeightLossAllowed()) {
            MFDialog.showOKDialog(
                activity, R.string.settings_dialog_weightloss_no_longer_possible,
                R.string.settings_dialog_weightloss_no_longer_possible_content);
            allowed = false;
        }
        return allowed;
    }
    
    /**
     * Height is in centimetres, so height squared / 10000 turns BMI 20 into kilograms. Example:
     * height 180 gives 64.8 kg; weight 66 is 1.2 above and allowed, weight 65 is 0.2 above and
     * not. A missing profile counts as allowed.
     */
    private boolean isWeightLossAllowed() {
        LoginProfile lp = app.profileManager.getCurrentLoginProfile();
        return lp == null
                || lp.weight - (20.0 * lp.height * lp.height / 10000) > 0.5; // more than 500 grams above
                                                                             // the BMI 20 weight
    }

    /**
     * Either list may arrive first; updateGoalValues ignores the adapter that is still null, so
     * the stored selection is applied once each list exists.
     */
    @Override
    public void motivationAnswersRetrieved(MotivationAnswer[] answers) {
        motivationAnswerAdapter = new ArrayAdapter<MotivationAnswer>(getActivity(), 
                R.layout.spinneritem_simple, R.id.txt, answers);
        motivationAnswerAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        
        spinnerMotivation.setAdapter(motivationAnswerAdapter);
        
        // Update goal values
        updateGoalValues();
    }

    @Override
    public void goalPossibilitiesRetrieved(GoalPossibility[] possibilities) {
        possibilityAdapter = new ArrayAdapter<GoalPossibility>(
                getActivity(), R.layout.spinneritem_simple, R.id.txt, possibilities);
        possibilityAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        
        spinnerGoal.setAdapter(possibilityAdapter);
        
        // Update goal values
        updateGoalValues();
    }
    
    /**
     * Copies the current login profile into the fields; spinners and the weight plan are not
     * touched here, so callers follow with updateGoalValues when those must change.
     */
    private void reloadValues() {
        LoginProfile profile = app.profileManager.getCurrentLoginProfile();

        currentWeight = profile.weight;
        selectedGoalId = profile.goalId;
        selectedMotivationId = profile.motivationId;
        // BMI 20 and 25 weights for the height in cm, rounded to one decimal. Example: height 175
        // gives 61.25 and 76.5625, which round to 61.3 and 76.6.
        minimumWeight = 20 * Math.pow(profile.height, 2) / 10000;
        maximumWeight = 25 * Math.pow(profile.height, 2) / 10000;
        minimumWeight = Math.round(minimumWeight * 10) / 10.0;
        maximumWeight = Math.round(maximumWeight * 10) / 10.0;
        desiredWeight = profile.desiredWeight;
        desiredTimeperiod = profile.weightlossTimeframe;
        // The period field is only overwritten when the profile has a value; the weight field is
        // filled by updateWeightPlan.
        if(desiredTimeperiod != null) {
            editDesiredTimeperiod.setText(Integer.toString(desiredTimeperiod));
        }
        
        // Display the correct timestamp of the last, saved weight loss goal change
        try {
            txtLastStartTimestamp.setText(new SimpleDateFormat("dd MMM yyyy")
                .format(new Date(profile.timestamp_modified_weight_lost))); 
        } catch(Exception ex) {
            Log.e("", "", ex);
        }
    }
    
    private void updateGoalValues() {
        // Update the possibility-values
        // Select the correct goal, if available
        if(possibilityAdapter != null && selectedGoalId != null) {
            // Linear search by id that stops at the first match; without a match the spinner keeps
            // its current selection.
            for(int i = 0; i < possibilityAdapter.getCount(); i++) {
                GoalPossibility possibility = possibilityAdapter.getItem(i);
                if(possibility.id == selectedGoalId.intValue()) {
                    spinnerGoal.setSelection(i);
                    break;
                }
            }
        }
        
        // Update the motivation-values
        // Select the correct motivation, if available
        if(motivationAnswerAdapter != null && selectedMotivationId != null) {
                for(int i = 0; i < motivationAnswerAdapter.getCount(); i++) {
                    MotivationAnswer answer = motivationAnswerAdapter.getItem(i);
                    if(answer.id == selectedMotivationId.intValue()) {
                        spinnerMotivation.setSelection(i);
                        break;
                    }
                }
        }

        // Runs even when neither adapter is ready, so the weight plan reflects the fields straight
        // away.
        updateWeightPlan();
    }
    
    /**
     * Shows current weight, the BMI 20–25 range and the desired weight; rewriting the desired
     * weight field also replaces the typed text with the validated or clamped value, or empties it
     * when null.
     */
    private void updateWeightPlan() {
        LoginProfile profile = app.profileManager.getCurrentLoginProfile();
        if(profile != null) {
            DecimalFormatter df = new DecimalFormatter("#.#");
            df.setRoundingMode(RoundingMode.HALF_UP);
            
            txtWeight.setText( String.format("%s %s", df.format(profile.weight), getString(R.string.unit_kg)) );
            editDesiredWeight.setText(desiredWeight == null ? "" : df.format(desiredWeight));
            txtIndicativeWeight.setText(String.format("%s - %s %s", df.format(minimumWeight), df.format(maximumWeight), getString(R.string.unit_kg)));
            // When no desired weight is set, the loss and period labels keep whatever they showed
            // before.
            if(desiredWeight != null) {
                // Desired weight loss depends on desired weight
                double desiredWeightLoss = profile.weight - desiredWeight;
                // Optimal timeframe in weeks goes from the desired weight loss up to twice the desired weight loss
                int timeframeMin = (int) Math.ceil(desiredWeightLoss);
                // Example: current 80 and desired 72.4 give a loss of about 7.6, so the range is
                // ceil 8 to 2 × round 8 = 16 weeks.
                int timeframeMax = (int) (2 * Math.round(desiredWeightLoss));
                
                txtDesiredWeightLoss.setText( String.format("%s %s", df.format(desiredWeightLoss), getString(R.string.unit_kg)) );
                txtOptimalTimeperiod.setText( String.format("%d - %d %s", timeframeMin, timeframeMax, getString(R.string.unit_weeks)) );
            }
        }
    }
    
    /**
     * Parses the desired weight, clamps it into range and redraws; returns false whenever the
     * input was unparseable or had to be clamped.
     */
    private boolean validateDesiredWeight() {
        boolean result = true;
        try {
            // A comma is accepted as the decimal separator, so "72,5" parses as 72.5.
            desiredWeight = Double.parseDouble(editDesiredWeight.getText().toString().replace(',', '.'));
            app.logDebug("ValidateWeight: min: %.6f, max: %.6f, entered: %.6f", minimumWeight, maximumWeight, desiredWeight);
            if(desiredWeight < minimumWeight) {
                MFDialog.showOKDialog(getActivity(), R.string.settings_goal_desired_weight_wrong);
                desiredWeight = minimumWeight;
                result = false;
            }
            
            // If desired weight is higher than current weight, weight is set to current weight
            if(desiredWeight > currentWeight) {
                MFDialog.showOKDialog(getActivity(), R.string.settings_goal_desired_weight_wrong);
                desiredWeight = currentWeight;
                result = false;
            }
            
        } catch(NumberFormatException ex) {
            Log.e("GOAL_SETTINGS", "", ex);
            // An unparseable entry clears the desired weight, which the following redraw shows as
            // an empty field.
            desiredWeight = null;
            result = false;
        }
        
        // Update weight plan
        updateGoalValues();
        
        return result;
    }
    
    /**
     * Parses the period, clamps it into the range derived from the desired weight loss, writes the
     * clamped value back into the field and redraws; returns false when it could not validate or
     * had to clamp.
     */
    private boolean validateDesiredTimeperiod() {
        boolean result = true;
        // Desired timeframe in weeks must lie between the desired weight loss and twice the desired weight loss,
        // and be at least 1
        try { 
            desiredTimeperiod = Integer.parseInt(editDesiredTimeperiod.getText().toString());
            // The parsed period is kept even though validation fails here, because no desired
            // weight exists to check it against.
            if(desiredWeight == null) {
                updateGoalValues();
                return false;
            }

            double desiredWeightLoss = currentWeight - desiredWeight;
            
            // Min and Maximum allowed values
            int timeframeMin = (int) Math.max(1, Math.ceil(desiredWeightLoss));
            // The floor of 1 keeps small losses valid. Example: loss 0.3 gives ceil 1 and 2 ×
            // round 0 = 0, so both bounds become 1; loss 7.6 gives 8 to 16, so an entry of 5
            // becomes 8 and 20 becomes 16.
            int timeframeMax = (int) Math.max(1, 2 * Math.round(desiredWeightLoss));
            
            if(desiredTimeperiod < timeframeMin) {
                MFDialog.showOKDialog(getActivity(), R.string.settings_goal_desired_timeperiod_too_short);
                desiredTimeperiod = timeframeMin;
                editDesiredTimeperiod.setText(Integer.toString(desiredTimeperiod));
                result = false;
            } else if(desiredTimeperiod > timeframeMax) {
                MFDialog.showOKDialog(getActivity(), R.string.settings_goal_desired_timeperiod_too_long);
                desiredTimeperiod = timeframeMax;
                editDesiredTimeperiod.setText(Integer.toString(desiredTimeperiod));
                result = false;
            }
        } catch(NumberFormatException ex) {
            Log.e("GOAL_SETTINGS", "", ex);
            // The field text is left as typed; only the stored period is cleared.
            desiredTimeperiod = null;
            result = false;
        }
        
        // Update weight plan
        updateGoalValues();
        
        return result;
    }
}
