/*
 * Runs a two-tab smoking-cessation screen. One tab records a daily cigarette count as a wellbeing
 * value, and the other lists the smoking events logged on a chosen day. On the registration tab, a
 * spinner's position becomes the stored count under value id 11, and a callback then requests a
 * sync push and refreshes the "last entered" label. On the timeline tab, currentTimelineDate is
 * the shared state: the date picker, the add-cigarette result and tab selection all change or
 * reuse it and then call updateTimeline. updateTimeline restarts a cursor loader that queries that
 * day's rows into the list adapter. The tab listener swaps layout visibility and invalidates the
 * menu, so onCreateOptionsMenu adds its items only while the timeline tab is current.
 */
package com.weltenex.modules.rygestop;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.HelpContent.HelpTextType;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.WellbeingContent.GetLatestWellbeingValueCallback;
import com.weltenex.content.dindag.WellbeingContent.StoreWellbeingValuesCallback;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableSmokingPattern;
import com.weltenex.modules.maalogstatus.MinStatusActivity;
import com.weltenex.modules.maalogstatus.MinStatusActivity.GraphType;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class PaaVejActivity extends MFActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Top of the spinner range. The spinner holds MAX_CIGARETTES+1 entries, for counts 0 through
	 * 50, so a selected position is itself the count.
	 */
	private static final int MAX_CIGARETTES = 50;
	
	/**
	 * Lets onActivityResult tell the add-cigarette result apart from other results.
	 */
	private static final int REQUEST_ADD_CIGARETTE = 1;
	
	/**
	 * The single loader id matched in onCreateLoader, onLoadFinished and onLoaderReset.
	 */
	private static final int LOADER_TIMELINE = 1;
	
	/* Layouts */
	
	private RelativeLayout registrationLayout;
	
	private FrameLayout patternLayout;
	
	/* Tabs */
	
	private Tab tabRegistration, tabPattern;
	
	/**
	 * Read by onCreateOptionsMenu and onOptionsItemSelected to decide which menu items and which
	 * help text apply.
	 */
	private Tab currentTab;
	
	/* Registration views */
	
	private MFTextView txtRygningSidstIndtastet;
	
	private Spinner spinnerAntalCigaretter;
	
	private ArrayAdapter<String> adapterAntalCigaretter;
	
	private MFButton btnGem, btnSeUdvikling;
	
	/* Timeline views */
	
	private ListView patternList;
	
	private MFTextView patternListEmpty;
	
	private SmokingTimelineAdapter patternAdapter;
	
	/**
	 * Only the calendar day counts for the timeline query, but the full millisecond value, time of
	 * day included, is passed as the timestamp extra when adding a cigarette.
	 */
	private DateTime currentTimelineDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rygestop_paa_vej);

		actionBarSetTitle(R.string.menu_dindag_rygestop);
		actionBarSetSubtitle(R.string.rygestop_paa_vej);
		
		// Views are bound before the tabs are created, so the layouts that the tab listener
		// toggles already exist when a tab is selected.
		initializeViews();
		initializeTabs();
	}

	private void initializeViews() {
		registrationLayout = (RelativeLayout) findViewById(R.id.registrationLayout);
		patternLayout = (FrameLayout) findViewById(R.id.patternLayout);
		
		initializeRegistrationViews();
		initializeTimelineViews();
	}
	
	private void initializeTabs() {
		actionBarSetNavigationMode(NavigationMode.Tabs);
		
		tabRegistration = actionBarNewTab();
		tabPattern = actionBarNewTab();
		
		tabRegistration.setText(R.string.rygestop_paa_vej_tab_registration).setTabListener(tabListener);
		tabPattern.setText(R.string.rygestop_paa_vej_tab_pattern).setTabListener(tabListener);
		
		// The registration tab starts as current so the menu logic has a defined tab before any
		// selection callback runs.
		currentTab = tabRegistration;
		actionBarAddTab(tabRegistration);
		actionBarAddTab(tabPattern);
	}

	private void initializeRegistrationViews() {
		spinnerAntalCigaretter = (Spinner) findViewById(R.id.spinnerAntalCigaretter);
		btnSeUdvikling = (MFButton) findViewById(R.id.btnSeUdvikling);
		btnGem = (MFButton) findViewById(R.id.btnGem);
		txtRygningSidstIndtastet = (MFTextView) findViewById(R.id.txtRygningSidstIndtastet);
		
		fillCigaretteCountSpinner();
		
		btnGem.setOnClickListener(new OnClickListener() {
			
			@SuppressLint("UseSparseArrays")
			@Override
			public void onClick(View view) {
				// Sized for one entry, because only the cigarette count is saved.
				Map<Integer, Integer> valueMap = new HashMap<Integer, Integer>(1);
				
				// 11: wellbeing value id for the daily cigarette count
				valueMap.put(11, 
						spinnerAntalCigaretter.getSelectedItemPosition());
				
				// The store is asynchronous. Once it completes, the callback requests a push of
				// wellbeing data, disables saving and re-reads the latest value so the label shows
				// what was just stored.
				app.content.din_dag.wellbeing.storeWellbeingValues(PaaVejActivity.this, 
						valueMap, new StoreWellbeingValuesCallback() {
					@Override
					public void wellbeingValuesStored() {
						app.content.requestPush(SynchronizerType.Wellbeings);
						
						// Stays disabled until the spinner reports another selection through
						// onItemSelected.
						btnGem.setEnabled(false);
						
						updateLastValue();
						MFDialog.showOKDialog(PaaVejActivity.this, R.string.rygestop_daglig_forbrug_forbrug_registreret);
					}
				});
			}
		});
		
		btnSeUdvikling.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PaaVejActivity.this, MinStatusActivity.class);
				// The graph type travels as the enum's name string.
				i.putExtra("graphType", GraphType.Smoking.toString());
				startActivity(i);
			}
		});
		
		// Hidden until updateLastValue's callback delivers a stored value, so it stays hidden when
		// no callback arrives.
		txtRygningSidstIndtastet.setVisibility(View.GONE);
		updateLastValue();
	}

	/**
	 * Asks for the latest value with id 11 and builds "last entered" text from the plural
	 * resource. For example, a value of 1 picks the singular form and 5 picks the plural one, with
	 * the number filled in.
	 */
	private void updateLastValue() {
		app.content.din_dag.wellbeing.getLatestWellbeingValue(this, 11, 
				new GetLatestWellbeingValueCallback() {
			@Override
			public void latestWellbeingValueRetrieved(int valueId, int value,
					long timestampDay) {
				txtRygningSidstIndtastet.setVisibility(View.VISIBLE);
				
				String text = String.format("%s %s", 
						getString(R.string.rygestop_daglig_forbrug_sidst_indtastet),
						getResources().getQuantityString(R.plurals.rygestop_daglig_forbrug_antal_cigaretter_format, value, value));
				
				txtRygningSidstIndtastet.setText(text);
			}
		});
	}

	private void fillCigaretteCountSpinner() {
		// 51 slots, indexes 0 to 50.
		String[] strings = new String[MAX_CIGARETTES+1];
		
		for (int i = 0; i <= MAX_CIGARETTES; i++) {
			// Index i holds the string for count i, which keeps the spinner position equal to the
			// count that is saved.
			strings[i] = getResources().getQuantityString(R.plurals.rygestop_daglig_forbrug_antal_cigaretter_format, i, i);
		}
		
		adapterAntalCigaretter = new ArrayAdapter<String>(this, 
				R.layout.spinneritem_simple, R.id.txt, strings);
		adapterAntalCigaretter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerAntalCigaretter.setAdapter(adapterAntalCigaretter);
		spinnerAntalCigaretter.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection event re-enables saving after a previous save disabled it.
				btnGem.setEnabled(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				btnGem.setEnabled(false);
			}
		});
	}

	private void initializeTimelineViews() {
		patternList = (ListView) findViewById(R.id.patternList);
		patternListEmpty = (MFTextView) findViewById(R.id.patternListEmpty);
		
		patternAdapter = new SmokingTimelineAdapter(this, app);
		patternList.setAdapter(patternAdapter);
		
		patternList.setEmptyView(patternListEmpty);
		
		// The timeline opens on the current date in Copenhagen time.
		currentTimelineDate = DateTools.nowCopenhagen();
		updateTimeline();
	}
	
	private void chooseTimelineDate() {
		DatePickerDialog dpd = new DatePickerDialog(this, new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are 0-based and Joda months are 1-based, hence the +1 here and
				// the -1 when the dialog opens. For example, March is 2 in the picker and 3 in
				// Joda. The time of day is kept.
				currentTimelineDate = currentTimelineDate.withYear(year)
						.withMonthOfYear(monthOfYear + 1)
						.withDayOfMonth(dayOfMonth);
				updateTimeline();
			}
		}, currentTimelineDate.getYear(), currentTimelineDate.getMonthOfYear()-1, 
				currentTimelineDate.getDayOfMonth());
		dpd.setTitle(R.string.datepicker_dialog_select_date);
		dpd.show();
	}
	
	private void updateTimeline() {
		// restartLoader drops the previous loader, so onCreateLoader runs again and reads the new
		// currentTimelineDate.
		getSupportLoaderManager().restartLoader(LOADER_TIMELINE, null, this);
		// The empty-list message and the subtitle both show the selected date in the same format.
		patternListEmpty.setText(getString(R.string.rygestop_pattern_empty_date_format, DateTools.formatDateFullShort(currentTimelineDate)));
		actionBarSetSubtitle(DateTools.formatDateFullShort(currentTimelineDate));
	}
	
	private TabListener tabListener = new TabListener() {
		
		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction arg1) { }
		
		@Override
		public void onTabSelected(Tab tab, FragmentTransaction arg1) {
			// Exactly one layout is visible, matching the selected tab.
			registrationLayout.setVisibility(tab == tabRegistration ? View.VISIBLE : View.GONE);
			patternLayout.setVisibility(tab == tabPattern ? View.VISIBLE : View.GONE);
			
			if (tab == tabRegistration) {
				actionBarSetSubtitle(R.string.rygestop_paa_vej);
			} else if (tab == tabPattern) {
				// The timeline is reloaded on every selection of this tab, which also sets the
				// subtitle to its date.
				updateTimeline();
			}
			
			currentTab = tab;
			// Rebuilds the menu so onCreateOptionsMenu sees the new currentTab.
			invalidateOptionsMenu();
		}
		
		@Override
		public void onTabReselected(Tab arg0, FragmentTransaction arg1) { }
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader loader = null;
		
		switch (id) {
		case LOADER_TIMELINE:
			// The query range is half-open. A row smoked at 23:59:59.999 is included, while one at
			// the next midnight belongs to the following day.
			DateMidnight dayMidnight = currentTimelineDate.toDateMidnight();
			DateMidnight nextMidnight = dayMidnight.plusDays(1);
			
			// Rows are limited to the current user and returned oldest first.
			loader = new QueryBuilder(TableSmokingPattern._CONTENT_URI)
				.select(TableSmokingPattern._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.addSelection(String.format("%s >= ? AND %s < ?", 
						"timestamp_smoked", 
						"timestamp_smoked"), 
						dayMidnight.getMillis(), 
						nextMidnight.getMillis())
				.orderBy("timestamp_smoked ASC")
				.createCursorLoader(this);
			break;
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_TIMELINE:
			// The adapter takes the new cursor. onLoaderReset swaps in null so the adapter drops a
			// cursor the loader is releasing.
			patternAdapter.swapCursor(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_TIMELINE:
			patternAdapter.swapCursor(null);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On the registration tab no items are inflated, so only what the superclass adds appears.
		if (currentTab == tabPattern) {
			getSupportMenuInflater().inflate(R.menu.help, menu);
			getSupportMenuInflater().inflate(R.menu.rygestop_pattern_timeline, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		
		if (menuItem.getItemId() == R.id.help) {
			if (currentTab == tabRegistration) {
				app.content.help.ShowHelpText(this, HelpTextType.RygestopPatternRegistration);
			} else if (currentTab == tabPattern) {
				app.content.help.ShowHelpText(this, HelpTextType.RygestopPatternTimeline);
			}
		} else if (menuItem.getItemId() == R.id.calendar) {
			chooseTimelineDate();
		} else if (menuItem.getItemId() == R.id.add) {
			Intent i = new Intent(this, AddCigaretteActivity.class);
			// The timeline date goes to AddCigaretteActivity as its starting timestamp.
			i.putExtra("timestamp", currentTimelineDate.getMillis());
			startActivityForResult(i, REQUEST_ADD_CIGARETTE);
		} else {
			handled = super.onOptionsItemSelected(menuItem);
		}
		
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The timeline is only updated on a successful result that carries a timestamp. It then
		// jumps to the day of the cigarette that was added.
		if (requestCode == REQUEST_ADD_CIGARETTE && resultCode == RESULT_OK && 
				data != null && data.hasExtra("timestamp")) {
			currentTimelineDate = DateTools.millisCopenhagen(data.getLongExtra("timestamp", -1L));
			updateTimeline();
		}
	}
	
	@Override
	public String getNameForStatistics() {
		// A fixed label reported to statistics for this screen.
		return "Rygestop: På vej";
	}
}
