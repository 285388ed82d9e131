/*
 * Dashboard card showing today's diet fields in a circle with an arc. onCreateView inflates the
 * circle-text layout and finds its views, then requests the field figures for today's Copenhagen
 * midnight. The callback writes into those views: fields left in the circle, the used share on the
 * arc, fields used, and an energy estimate derived from them. A click opens the diet screen.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.NumberTools;

public class RemainingDietFieldsFragment extends ClickableDashFragment
{

	private ArcImageView arcImageView;
	private CircleTextView circleView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;
	MFActivity rootActivity;

	final int subText = R.string.fields;
	final int introTopText = R.string.du_kan_spise;


	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
	static int maxFields = -1;
	static int fieldsNum = -1;
	static int kcals = -1;

	/**
	 * Before the fragment is attached, getActivity() returns null, so the lookup throws and the
	 * exception is caught; app then stays null until onCreateView tries again.
	 */
	public RemainingDietFieldsFragment()
	{
		
		try
		{
			if (app == null)
				app = (com.weltenex.WelteNexApplication) getActivity().getApplication();
		}
		catch (Exception e)
		{
		}
	}
	
	public RemainingDietFieldsFragment(WelteNexApplication app){
		super(app);
	}
	
	
	private void findViews(View rootView)
	{
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 =  (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 =  (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 =  (TextView) rootView.findViewById(R.id.circletext_text_3);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		try
		{
			if (app == null)
				app = (com.weltenex.WelteNexApplication) getActivity().getApplication();
		}
		catch (Exception e)
		{
		}
		
		// attachToRoot is false, so container only supplies layout parameters and the fragment
		// manager attaches the view.
		outerLayout = (ViewGroup) inflater.inflate(
				R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity) getActivity();
		
		setTouchableView(outerLayout);
		
		findViews(outerLayout);
	
		circletextText1.setText(R.string.du_har_spist);
		
		// Must run after findViews, because the callback writes into the views found there.
		getFieldsNumAndMaxFields();

		return outerLayout;
	}

	
	private void getFieldsNumAndMaxFields()
	{


		((MFActivity) rootActivity).app.content.din_dag.kost.getFieldsForDay(rootActivity, DateTools.midnightTodayCopenhagen().getMillis(), new KostContent.GetFieldsForDayCallback()
		{

			@Override
			public void fieldsForDayRetrieved(int fieldsTotal, double fieldsLeft, double fieldsUsed, double blue, double red, double purple, double yellow, double green, int minimumBlue, int maximumRedPurple)
			{


				// Clamped so an overrun never shows a negative number of fields left.
				if(fieldsLeft < 0)
					fieldsLeft = 0;


				circleView.setDisplayedData(oneDecimal.format(fieldsLeft), getActivity().getString( R.string.field_left_short));
				arcImageView.setRedRoundtripEnabled(true);

				float fieldLeftInFloat = (float) fieldsLeft;

				// Adding and then subtracting fieldsLeft leaves about fieldsUsed / fieldsTotal;
				// for example, 6 used of 12 gives 0.5. A fieldsTotal of 0 gives a float infinity
				// or NaN, not an exception.
				float percentage = (float) (fieldsLeft + fieldsUsed - fieldLeftInFloat) / fieldsTotal;
				arcImageView.setPercent(percentage);
		
				// bottom text shows the fields used so far
				circletextText2.setText(oneDecimal.format(fieldsUsed) + " "+ getActivity().getString( R.string.felter ));
				
				
				// For example, 8 fields used gives 8 / 4.184 × 250 ≈ 478.01, cast to 478 before
				// rounding.
				double energyDouble = fieldsUsed / 4.184d * 250;
				int energyInt = NumberTools.round((int) energyDouble, 1);
				circletextText3.setText(getString(R.string._s_kcal_, energyInt) );

			}
		});
	}
	

	/**
	 * Relies on rootActivity, which is only set in onCreateView.
	 */
	@Override
	public void clickAction()
	{
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_KOST);
	}


}
