/*
 * Shows the user's average wellbeing score on a dashboard card, both as a number and as a
 * pie-style arc. onCreateView inflates one of two layouts and sets placeholder texts. It then asks
 * the wellbeing content for the latest values. The asynchronous callback averages the values whose
 * ids appear in the login profile's wellbeing details, then writes the result into the circle
 * view, the second text view and the arc. A click starts the wellbeing menu entry in a new task
 * through the hosting MFActivity.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.resources.ConfigurationManager;

import java.util.Map;

public class WellbeingFragment extends ClickableDashFragment {

    static int fieldsNum = -1, kcals = -1, maxFields = -1;

    private ArcImageView percentageBar;

    private CircleTextView circleView;

    private TextView circletextText1,
            circletextText2,
            circletextText3;

    MFActivity rootActivity;

    final int subText = R.string.fields;

    final int introTopText = R.string.du_kan_spise;

    private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");

    public WellbeingFragment(WelteNexApplication app) {
        super(app);
    }

    public WellbeingFragment (){}

    private void findViews(View view) {
        circleView = (CircleTextView) view.findViewById(R.id.circle_view);
        circletextText1 = (TextView) view.findViewById(R.id.circletext_text_1);
        circletextText2 = (TextView) view.findViewById(R.id.circletext_text_2);
        circletextText3 = (TextView) view.findViewById(R.id.circletext_text_3);
        percentageBar = (ArcImageView) view.findViewById(R.id.circle_percent_view);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-argument constructor leaves app null, so it is taken from the hosting activity
        // here; any exception is ignored and app may stay null.
        try {
            if (app == null) {
                app = ((WelteNexApplication) getActivity().getApplication());
            }
        } catch (Exception e){}

        if (!ConfigurationManager.hideBodyage) {
            outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
        }
        else
        {
            outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_larger_circle, container, false);
        }
        rootActivity = (MFActivity) getActivity();
        setTouchableView(outerLayout);

        findViews(outerLayout);

        circletextText1.setText(R.string.mit_velv_re);
        circletextText2.setText("-");
        // The third text view may be absent from the inflated layout, hence the null check.
        if (circletextText3 != null)
            circletextText3.setVisibility(View.GONE);

        getFieldsNumAndMaxFields();

        return outerLayout;
    }

    private void getFieldsNumAndMaxFields() {
        //Set wellbeing content
        LoginProfile.WellbeingDetails[] details;

        // With no current profile nothing is requested, so the placeholder "-" texts stay.
        LoginProfile profile = app.profileManager.getCurrentLoginProfile();
        if (profile != null) {
            details = profile.getWellbeingDetails();

            app.content.din_dag.wellbeing.getLatestWellbeingValues(app, new WellbeingContent.GetLatestWellbeingValuesCallback() {
                @Override
                public void latestWellbeingValuesRetrieved(Map<Integer, Integer> values) {
                    // If either side is missing, the circle shows a dash and the arc keeps its
                    // previous fill.
                    if (details == null || values == null) {
                        circleView.setDisplayedData("-", "");
                        return;
                    }
                    try {

                        double avgWellbeing = 0;
                        int divider = 0;
                        // Only ids present in both the details and the returned map count; for
                        // values {1:4, 2:3, 5:5} and detail ids 1 and 2 the sum is 7 and the
                        // divider 2, giving 3.5.
                        for (int i = 0; i < details.length; i++) {
                            if (values.containsKey(details[i].valueId)) {
                                avgWellbeing += values.get(details[i].valueId);
                                divider++;
                            }
                        }
                        // With no matching ids this is 0.0 / 0, which is NaN in double arithmetic;
                        // the check below turns that text into "-".
                        String wellbeing = oneDecimal.format((double) avgWellbeing / divider);

                        if(wellbeing.equals("Nan") || wellbeing.equals("NaN")) {
                            wellbeing = "-";
                        }

                        circleView.setDisplayedData(wellbeing, "");
                        circletextText2.setText(wellbeing);

                        // The fill is the score divided by 5, so 3.5 gives 0.7; for "-" parseFloat
                        // throws and the empty catch leaves the arc as it was, after the texts
                        // were set.
                        percentageBar.setPercent(Float.parseFloat(wellbeing) / 5f);

                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
	public void clickAction() {
        rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_VELVAERE);
    }
}
