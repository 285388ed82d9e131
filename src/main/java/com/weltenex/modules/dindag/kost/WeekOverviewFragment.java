/*
 * A fragment that shows one week of per-day food bars, with week navigation, a panel of the
 * selected day's eaten fields and a dialog of that day's recommended limits. onCreate loads
 * fallback limits from the user's newest food-eaten-days row and registers a content observer.
 * onCreateView finds the views, and onActivityCreated wires the click listeners and the day-bar
 * factory. Selecting or activating a day in the bar view sets mCurrentDate, redraws the date label
 * and field panel, then tells the hosting activity through Callbacks. Any change to the
 * food-eaten-days content refreshes both bars and panel until onDestroy unregisters the observer.
 */
package com.weltenex.modules.dindag.kost;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.resources.ColorManager;
import com.weltenex.ui.BaseDayBarView;
import com.weltenex.ui.FoodFieldsView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.WeekDayBarsView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class WeekOverviewFragment extends MFFragment implements View.OnClickListener, WeekDayBarsView.Callbacks {

	// date
	private DateMidnight mCurrentDate;
	
	// callbacks
	private Callbacks mListener;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it listens for the
	 * whole fragment lifetime, not just while views exist.
	 */
	private ContentObserver mFoodEatenDaysObserver;
	/**
	 * Read once in onCreate; its energyUnitUseKJ flag decides the menu title and is changed
	 * through the energy unit dialog.
	 */
	private LoginProfile mLoginProfile;
	
	// ui
	private ImageView btnPreviousWeek;
	private MFTextView txtCurrentWeek;
	private MFTextView txtCurrentDate;
	private ImageView btnNextWeek;
	private WeekDayBarsView weekDayBarsView;
	private RelativeLayout relativeLayoutFelter;
	private FoodFieldsView foodFieldsViewIndtast;
	private View legendBoxEatenFields;
	private View legendBoxOverconsumption;
	private MFButton btnAddFood;
	
	// default values
	private int defaultRecommended = 30;
	/**
	 * Fallback limits, replaced in onCreate by the user's most recent stored row and used for any
	 * day that has no row of its own; defaultRecommended is handed to every DayBarFoodView the
	 * factory builds.
	 */
	private int defaultMinimumBlue = 5;
	private int defaultMaximumRedPurple = 10;

	/**
	 * Static so callers need only a Context; onActivityCreated uses it to paint the eaten-fields
	 * legend box.
	 */
	public static int getEatenColor(Context context) {
		return ColorManager.getColor(context, R.color.dindag_kost_eaten_fields);
	}
	
	public static int getOverconsumptionColor(Context context) {
		return ColorManager.getColor(context, R.color.dindag_kost_overconsumption);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, otherwise this cast throws
		// ClassCastException during attach.
		mListener = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs in onCreate, before onActivityCreated installs the bar factory, so each
		// DayBarFoodView already gets the loaded defaultRecommended.
		getDefaultValues();
		
		mLoginProfile = app.profileManager.getCurrentLoginProfile();
		setHasOptionsMenu(true);
		
		// content observer
		mFoodEatenDaysObserver = new ContentObserver(new Handler()) {
			// The Handler is built on the thread running onCreate, so onChange is delivered there
			// and may touch views directly.
			@Override
			public void onChange(boolean selfChange) {
				// A change can arrive while the fragment is not attached; without an activity the
				// views and queries can't be used, so the notification is dropped.
				if (getActivity() != null) {
					weekDayBarsView.refresh();
					WeekOverviewFragment.this.refresh();
				}
			}
		};
		// The true flag also reports changes to URIs beneath the table URI, not only the URI
		// itself.
		getActivity().getContentResolver().registerContentObserver(TableFoodEatenDays._CONTENT_URI, true, mFoodEatenDaysObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_din_dag_kost_week_overview, container, false);
		findViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		legendBoxEatenFields.setBackgroundColor(getEatenColor(getActivity()));
		legendBoxOverconsumption.setBackgroundColor(getOverconsumptionColor(getActivity()));
		
		relativeLayoutFelter.setOnClickListener(this);
		btnAddFood.setOnClickListener(this);
		btnPreviousWeek.setOnClickListener(this);
		btnNextWeek.setOnClickListener(this);
		
		// The factory must be set before the bar view builds its day bars so they are food bars
		// with the user's recommended value.
		weekDayBarsView.setDayBarViewFactory(new WeekDayBarsView.DayBarViewFactory() {
			@Override
			public BaseDayBarView createDayBarView(Context context) {
				return new DayBarFoodView(context, app, defaultRecommended);
			};
		});
		weekDayBarsView.setListener(this);
		
		// Fills the week label and next-button visibility for the week the bar view starts on.
		updateWeekNumber();
	}
	
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the references stored in findViews.
		if (v == relativeLayoutFelter) {
			showRecommendedFieldsDialog();
		}
		else if (v == btnAddFood) {
			startAddFoodActivity();
		}
		else if (v == btnPreviousWeek) {
			weekDayBarsView.goToPreviousWeek();
			// The bar view moves first, so updateWeekNumber reads the new week's Monday.
			updateWeekNumber();
		}
		else if (v == btnNextWeek) {
			weekDayBarsView.goToNextWeek();
			updateWeekNumber();
		}
	}

	private void setCurrentDate(DateMidnight date) {
		mCurrentDate = date;
		refresh();
	}
	
	/**
	 * Expects mCurrentDate to have been set by a day selection; the label check covers calls made
	 * before onCreateView has found the views.
	 */
	public void refresh() {
		if (txtCurrentDate != null) {
			// Formats as day number, a period, the month name from DateTools and the year.
			txtCurrentDate.setText(String.format("%d. %s %d", mCurrentDate.getDayOfMonth(), DateTools.getMonth(mCurrentDate), mCurrentDate.getYear()));
		}
		updateFoodFieldsView(mCurrentDate);
	}
	
	@Override
	public void onDateSelected(DateMidnight date) {
		setCurrentDate(date);
		// Selection and activation both update this fragment first; only the callback sent to the
		// host differs.
		mListener.daySelected(date);
	}

	@Override
	public void onDateActivated(DateMidnight date) {
		setCurrentDate(date);
		mListener.dayInfoClicked(date);
	}

	private void updateWeekNumber() {
		DateMidnight monday = weekDayBarsView.getMondayMidnight();
		// The week number is the Joda week-of-weekyear of the shown week's Monday.
		CharSequence currentWeek = getString(R.string.time_week_no_format, monday.getWeekOfWeekyear());
		
		txtCurrentWeek.setText(currentWeek);
		
		// INVISIBLE rather than GONE keeps the button's space in the layout when the bar view
		// can't move forward.
		btnNextWeek.setVisibility(weekDayBarsView.canAdvanceToNextWeek() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Start activity, where user can choose the eaten foods
	 */
	private void startAddFoodActivity() {
		// starting activity
		KostActivity.startingFoodActivity = true;

		// start activity for adding food
		Intent intent = new Intent(getActivity(), AddFoodActivity.class);
		// Passes the bar view's current day as epoch milliseconds under the "date" extra.
		intent.putExtra("date", weekDayBarsView.getCurrentDate().getMillis());
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// unregister content observers
		getActivity().getContentResolver().unregisterContentObserver(mFoodEatenDaysObserver);
	}

	/**
	 * Sorting by timestamp_day descending puts the newest day first, and only that row is read;
	 * with no rows the field initializers stay.
	 */
	private void getDefaultValues() {
		QueryBuilder builder;
		Cursor c;
		
		builder = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
			.select(
					"daily", 
					"minimumBlue", 
					"maximumRedPurple")
			.whereUserId(app.getUserId_2())
			.orderBy(String.format("%s DESC", "timestamp_day"));
		
		c = builder.query(getActivity());
		if (c.moveToNext()) {
			// Column indexes 0 to 2 follow the order of the select list above.
			defaultRecommended = c.getInt(0);
			defaultMinimumBlue = c.getInt(1);
			defaultMaximumRedPurple = c.getInt(2);
		}
		c.close();
	}
	
	/**
	 * Update the foodFieldsView with the eaten fields for this date
	 */
	private void updateFoodFieldsView(DateMidnight date) {
		// The panel is null until onCreateView runs, and then nothing is queried.
		if (foodFieldsViewIndtast != null) {
			QueryBuilder builder;
			Cursor c;
			
			double fieldsBlue = 0;
			double fieldsRed = 0;
			double fieldsYellow = 0;
			double fieldsGreen = 0;
			double fieldsPurple = 0;
			int minimumBlue = defaultMinimumBlue;
			int maximumRedPurple = defaultMaximumRedPurple;
			
			// Matches timestamp_day exactly against the date's midnight milliseconds, so only a
			// row stored with that same midnight value is found.
			builder = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
				.select(TableFoodEatenDays._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", date.getMillis());
			
			c = builder.query(getActivity());
			// Only the first matching row counts; with none, all fields stay 0 and the fallback
			// limits apply.
			if (c.moveToFirst()) {
				fieldsBlue = c.getDouble(c.getColumnIndex("fieldBlue"));
				fieldsRed = c.getDouble(c.getColumnIndex("fieldRed"));
				fieldsYellow = c.getDouble(c.getColumnIndex("fieldYellow"));
				fieldsGreen = c.getDouble(c.getColumnIndex("fieldGreen"));
				fieldsPurple = c.getDouble(c.getColumnIndex("fieldPurple"));
				minimumBlue = c.getInt(c.getColumnIndex("minimumBlue"));
				maximumRedPurple = c.getInt(c.getColumnIndex("maximumRedPurple"));
			}
			c.close();

			// setup
			foodFieldsViewIndtast.stopBlinks();
			// Blinks from a previously shown day are stopped just above; note the values go in as
			// blue, green, red, purple, yellow, not in the order they were read.
			foodFieldsViewIndtast.setValues(fieldsBlue, fieldsGreen, fieldsRed, fieldsPurple, fieldsYellow, 1);
			
			// blink
			if (fieldsBlue < minimumBlue) {
				foodFieldsViewIndtast.blink(FoodFieldsView.Field.Blue);
			}
			// Red and purple share one maximum and all tests are strict: with maximum 10, red at
			// exactly 10 doesn't blink but 10.5 does, and blue at 4.5 against a minimum of 5
			// blinks.
			if (fieldsRed > maximumRedPurple) {
				foodFieldsViewIndtast.blink(FoodFieldsView.Field.Red);
			}
			if (fieldsPurple > maximumRedPurple) {
				foodFieldsViewIndtast.blink(FoodFieldsView.Field.Purple);
			}
		}
	}

	/**
	 * Show dialog with recommended fields for this day
	 */
	private void showRecommendedFieldsDialog() {
		// cursor
		Cursor c = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
			.select(TableFoodEatenDays._ALL_FIELDS)
			.whereUserId(app.getUserId_2())
			.whereColumnEquals("timestamp_day", weekDayBarsView.getCurrentDate().getMillis())
			.query(getActivity());

		// values
		int minimumBlue = defaultMinimumBlue;
		int maximumRedPurple = defaultMaximumRedPurple;
		// Same per-day lookup as the field panel, but keyed on the bar view's current date; with
		// no row the dialog shows the fallback limits.
		if (c.moveToFirst()) {
			minimumBlue = c.getInt(c.getColumnIndex("minimumBlue"));
			maximumRedPurple = c.getInt(c.getColumnIndex("maximumRedPurple"));
		}
		c.close();

		// dialog		
		final MFDialog dialog = new MFDialog(getActivity());
		dialog.setTitle(R.string.din_dag_kost_anbefalede_felter);
		View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_din_dag_kost_felter, null);
		dialog.setView(dialogContent, 0);

		// values
		MFTextView fieldBlue = (MFTextView) dialogContent.findViewById(R.id.field_blue);
		MFTextView fieldRed = (MFTextView) dialogContent.findViewById(R.id.field_red);
		MFTextView fieldPurple = (MFTextView) dialogContent.findViewById(R.id.field_purple);
		
		fieldBlue.setText(Integer.toString(minimumBlue));
		fieldRed.setText(Integer.toString(maximumRedPurple));
		// Purple shows the same shared maximum as red.
		fieldPurple.setText(Integer.toString(maximumRedPurple));
		
		// button
		MFButton btnLuk = (MFButton) dialogContent.findViewById(R.id.btnLuk);
		btnLuk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is final so this inner listener can close it.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showEnergyUnitDialog() {
		MFDialog.showSingleChoiceDialog(getActivity(), R.string.din_dag_kost_menu_energy_title, 
				new String[] {
					getString(R.string.din_dag_kost_menu_energy_kj_full),
					getString(R.string.din_dag_kost_menu_energy_kcal_full)
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the kJ entry, matching the order of the choice strings above.
						boolean set = (which == 0);
						// Only a real change updates the profile, redraws the bars and rebuilds
						// the menu so its title shows the new unit.
						if (set != mLoginProfile.energyUnitUseKJ) {
							mLoginProfile.setEnergyUnit(app, getActivity(), set);
							weekDayBarsView.refresh();
							
							// invalidate option menu to show kcal/kJ
							activity.invalidateOptionsMenu();
						}
						dialog.dismiss();
					}
				});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.din_dag_kost, menu);

		// show units
		for (int i=0; i<menu.size(); i++) {
			if (menu.getItem(i).getItemId() == R.id.energy) {
				MenuItem item = menu.getItem(i);
				
				// set kJ as default - else set it to kcal
				item.setTitleCondensed(mLoginProfile != null && mLoginProfile.energyUnitUseKJ == false ? "kcal" : "kJ");
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean stop = false;
		if (item.getItemId() == R.id.energy) {
			showEnergyUnitDialog();
			stop = true;
		}
		// The energy item is consumed here; every other item goes to the superclass.
		return stop ? true : super.onOptionsItemSelected(item);
	}
	
	private void findViews(View view) {
		btnPreviousWeek = (ImageView) view.findViewById(R.id.btnPreviousWeek);
		txtCurrentWeek = (MFTextView) view.findViewById(R.id.txtCurrentWeek);
		txtCurrentDate = (MFTextView) view.findViewById(R.id.txtCurrentDate);
		btnNextWeek = (ImageView) view.findViewById(R.id.btnNextWeek);
		relativeLayoutFelter = (RelativeLayout) view.findViewById(R.id.relativeLayoutFelter);
		foodFieldsViewIndtast = (FoodFieldsView) view.findViewById(R.id.foodFieldsViewIndtast);
		legendBoxEatenFields = view.findViewById(R.id.legendBoxEatenFields);
		legendBoxOverconsumption = view.findViewById(R.id.legendBoxOverconsumption);
		btnAddFood = (MFButton) view.findViewById(R.id.btnAddFood);
		weekDayBarsView = (WeekDayBarsView) view.findViewById(R.id.weekDayBarsView);
	}
	
	/**
	 * Implemented by the host activity, which onAttach requires; daySelected follows a selection
	 * and dayInfoClicked follows an activation in the bar view.
	 */
	public interface Callbacks {
		public void daySelected(DateMidnight date);
		public void dayInfoClicked(DateMidnight date);
	}
	
}
