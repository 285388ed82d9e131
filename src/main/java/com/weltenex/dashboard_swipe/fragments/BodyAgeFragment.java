/*
 * Dashboard page that shows the latest body-age test result as a year difference in a circle, an
 * arc and a body-age line. onCreateView inflates the layout, makes the whole page a tap target,
 * sets fixed texts and then asks BodyageTest for the last result. The answer arrives through a
 * callback, which fills the views only while the fragment is still added. A tap opens the body-age
 * test screen.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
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
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.tests.BodyageTest;

import org.joda.time.DateTime;

@SuppressLint("ValidFragment")
public class BodyAgeFragment extends ClickableDashFragment {

    final int subText = R.string.fields;
    final int introTopText = R.string.du_kan_spise;

    private CircleTextView circleView;
    private ArcImageView arcView;
    private TextView circletextText1;
    private TextView circletextText2;
    private TextView circletextText3;
    static int fieldsNum = -1;
    static int maxFields = -1;
    static int kcals = -1;

    MFActivity rootActivity;

    public BodyAgeFragment() {
    }

    public BodyAgeFragment(WelteNexApplication app) {
        super(app);
    }

    private void findViews(View rootView) {
        circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
        arcView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
        circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
        circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);

        circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //the application is missing when the no-argument constructor was used
        try {
            // Any exception while getting the application is ignored, leaving app as it was.
            if (app == null) {
                app = (WelteNexApplication) getActivity().getApplication();
            }
        } catch (Exception e) {

        }

        outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
        rootActivity = ((MFActivity) getActivity());


        setTouchableView(outerLayout);

        //find views that are fixed for this dashboard
        findViews(outerLayout);

        //set fixed texts
        circletextText1.setText(R.string.body_age);
        // Only two text lines are used on this page, so the third is removed from the layout.
        circletextText3.setVisibility(View.GONE);

        //load the last result

        getFieldsNumAndMaxFields();


        return outerLayout;
    }

    private void getFieldsNumAndMaxFields() {
        LoginProfile user = app.profileManager.getCurrentLoginProfile();

        BodyageTest test = new BodyageTest(app, user);
        // get the data
        test.getLastResult(new BodyageTest.GetLastBodyageResultCallback() {


            @Override
            public void lastBodyageResultRetrieved(
                    String resultString, DateTime timestamp,
                    int pointYears,
                    int bodyAge) {
                // The result can arrive after the fragment has left its activity; then getActivity
                // and getString cannot be used, so the callback stops here.
                if (!isAdded()) {
                    return;
                }

                // Integer.MAX_VALUE marks that no result exists, so dashes and an empty arc are
                // shown.
                if (bodyAge == Integer.MAX_VALUE) {
                    circleView.setDisplayedData("-", "");
                    circletextText2.setText("-");
                    arcView.setPercent(0);
                } else {
                    // pointYears is negated so a positive value means older than the real age,
                    // e.g. pointYears -3 gives points 3 and shows "+3".
                    int points = pointYears * (-1);
                    if (points == 0) {
                        // With no difference the circle shows the body age itself, with the text
                        // for the zero case.
                        circleView.setDisplayedData(String.valueOf(bodyAge), getActivity().getString(R.string.bodyage_years_at_zero));
                        arcView.setPercent(1);
                    } else if (points > 0)//not so good
                    {
                        circleView.setDisplayedData("+" + points, getActivity().getString(R.string._r_ldre));
                        float fraction = (float) bodyAge / (float) (bodyAge - points);
                        arcView.setPercent(fraction);
                        arcView.setPercent(3);
                    } else
                    //very good
                    {
                        // A negative difference is shown without its sign, e.g. points -4 shows 4
                        // with the younger text.
                        circleView.setDisplayedData(String.valueOf(Math.abs(points)), getActivity().getString(R.string._r_yngre));
                        float fraction = (float) (bodyAge + points) / (float) bodyAge;
                        arcView.setPercent(fraction);
                        arcView.setPercent(1);


                    }


                    // The second line always shows the body age followed by the year suffix
                    // string.
                    circletextText2.setText(String.valueOf(bodyAge) + getString(R.string._r));

                }

            }
        });


    }

    @Override
    public void clickAction() {
        // Opens the body-age test in a new task.
        rootActivity.startActivityInNewTask(MFMenuItems.TESTS_BODYAGE);
    }


}
