/*
 * A form that creates a goal from three spinners: a category, a goal text taken from that
 * category's articles, and a time period. onCreateView finds the views. onActivityCreated then
 * binds the host as Callbacks and fills the category and period spinners. The category listener
 * rebuilds the goal spinner on each selection. The create button sends the chosen text and
 * duration in days through the app's content layer, and tells the host on success.
 */
package com.weltenex.modules.maalogstatus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.webservice.WebserviceCallError;

public class GoalNewFragment extends MFFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private ArrayAdapter<MaalOgStatusContent.GoalArticleCategoryItem> categoryAdapter;
    private ArrayAdapter<MaalOgStatusContent.GoalArticleItem> articleAdapter;
    private ArrayAdapter<MaalOgStatusContent.GoalTimePeriod> timePeriodAdapter;

    private Spinner spinnerCategory;
    private Spinner spinnerGoal;
    private Spinner spinnerPeriod;
    private MFButton btnOpret;

    private Callbacks mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_maal_og_status_goals_new, container, false);
        this.findViews(rootView);
        return rootView;
    }

    private void findViews(View rootView) {
        this.spinnerCategory = (Spinner)rootView.findViewById(R.id.spinnerCategory);
        this.spinnerGoal = (Spinner)rootView.findViewById(R.id.spinnerGoal);
        this.spinnerPeriod = (Spinner)rootView.findViewById(R.id.spinnerPeriod);
        this.btnOpret = (MFButton)rootView.findViewById(R.id.btnOpret);
        this.btnOpret.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == this.btnOpret) {
            // articleAdapter exists only after a category has been selected and is cleared by
            // onNothingSelected, so nothing is sent before both lists are set.
            if (this.articleAdapter != null && this.timePeriodAdapter != null) {
                String goalText = this.articleAdapter.getItem(this.spinnerGoal.getSelectedItemPosition()).name;
                int durationDays = this.timePeriodAdapter.getItem(this.spinnerPeriod.getSelectedItemPosition()).durationDays;

                this.app.content.maal_og_status.createGoal(activity, durationDays, goalText, new MaalOgStatusContent.GoalOperationCallback() {
                    @Override
                    public void goalOperationCompleted() {
                        // The host activity is told only on success; GoalsActivity then switches
                        // back to the list tab.
                        mListener.newGoalCreated();
                    }
                    @Override
                    public void error(WebserviceCallError error) {
                        app.informUserOfError(activity, error);
                    }
                });
            }
        }
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This cast throws ClassCastException if the host activity does not implement Callbacks.
        this.mListener = (Callbacks)this.activity;

        // The listener is set before the adapter is filled, so the spinner's first reported
        // selection already fills the goal spinner.
        this.spinnerCategory.setOnItemSelectedListener(this);
        this.refreshData();
    }


    private void refreshData() {
        this.categoryAdapter = new ArrayAdapter<MaalOgStatusContent.GoalArticleCategoryItem>(this.activity, R.layout.spinneritem_simple, R.id.txt, this.app.content.maal_og_status.getGoalCategories(this.activity));
        this.categoryAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        this.spinnerCategory.setAdapter(this.categoryAdapter);

        this.timePeriodAdapter = new ArrayAdapter<MaalOgStatusContent.GoalTimePeriod>(this.activity, R.layout.spinneritem_simple, R.id.txt, this.app.content.maal_og_status.getGoalTimePeriods(this.activity));
        this.timePeriodAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        this.spinnerPeriod.setAdapter(this.timePeriodAdapter);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes categoryAdapter, so the goal spinner always lists the articles of
        // the selected category.
        final MaalOgStatusContent.GoalArticleItem[] articles = this.categoryAdapter.getItem(position).articles;
        this.articleAdapter = new ArrayAdapter<MaalOgStatusContent.GoalArticleItem>(this.activity, R.layout.spinneritem_simple, R.id.txt, articles);
        this.articleAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        this.spinnerGoal.setAdapter(this.articleAdapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clearing this stops onClick from reading a stale article list.
        this.articleAdapter = null;
        this.spinnerGoal.setAdapter(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.help) {
            this.app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.GoalViewController);
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    public interface Callbacks {
        public void newGoalCreated();
    }
}
