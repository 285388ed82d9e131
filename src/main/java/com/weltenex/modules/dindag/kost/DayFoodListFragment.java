/*
 * Shows one day's eaten food as a list with a coloured field summary and a rounded total above it.
 * Two data paths feed the screen. A cursor loader keyed by this instance's hash code fills the
 * list from the food-eaten table; it lives from onStart to onStop. A one-off async query reads the
 * per-day totals row into the summary, and a content observer reruns that query whenever that
 * table changes. setDate swaps the day and reloads both paths. Tapping a row opens the editor; a
 * result code of 2 from the editor continues into adding food for the same day.
 */
package com.weltenex.modules.dindag.kost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.FoodFieldsView;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class DayFoodListFragment extends MFFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Request code used to recognise the editor's reply in onActivityResult.
     */
    private static final int REQUEST_EDIT_FOOD = 1;
    /**
     * Argument key for the day as epoch milliseconds; onCreate normalises it to midnight.
     */
    public static final String EXTRA_DAY_TIMESTAMP = "day_timestamp";

    private MFTextView txtDayListTotal;
    private MFTextView listEmpty;
    private ListView list;
    private FoodAdapter mAdapter;
    private FoodFieldsView foodFieldsViewDay;

    /**
     * Stays null until onCreate or setDate assigns it; both queries read it, so it must be set
     * before either runs.
     */
    private DateMidnight mDate = null;
    /**
     * Loader id for the activity-wide loader manager, unique per fragment instance.
     */
    private int mLoaderId;
    private ContentObserver mFoodEatenDaysObserver;

    @Override
    public void onAttach (final Activity activity) {
        super.onAttach(activity);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A date passed through setDate before onCreate is kept, so the arguments only fill it
        // when nothing was set.
        if (mDate == null) {
            // Get date
            mDate = getArguments() != null && getArguments().containsKey(EXTRA_DAY_TIMESTAMP)
                    ? DateTools.midnightMillisCopenhagen(getArguments().getLong(EXTRA_DAY_TIMESTAMP))
                    : DateTools.midnightTodayCopenhagen();

        }

        // The activity's loader manager is shared, so each fragment instance gets its own id;
        // several day lists can then coexist without reusing each other's loader.
        mLoaderId = hashCode();

        mAdapter = new FoodAdapter(getActivity(), app.getPartnerId());

        setHasOptionsMenu(true);

        // Create observer for FoodEatenDays observation
        mFoodEatenDaysObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refresh();
            }
        };

        // Register observer
        getActivity().getContentResolver().registerContentObserver(TableFoodEatenDays._CONTENT_URI, true, mFoodEatenDaysObserver);

    }

    /**
     * Safe to call before onCreate: it then only stores the date. Afterwards it re-queries the
     * totals and restarts the loader so the list reflects the new day.
     */
    public void setDate(DateMidnight date) {
        mDate = date;

        if (mAdapter != null) {
            updateFieldsView();
            activity.getSupportLoaderManager().restartLoader(mLoaderId, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with destroyLoader in onStop, so the list cursor exists only while the fragment
        // is started.
        activity.getSupportLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public void onStop () {
        super.onStop();
        // Destroying the loader calls onLoaderReset, which detaches the cursor from the adapter.
        activity.getSupportLoaderManager().destroyLoader(mLoaderId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister observer
        getActivity().getContentResolver().unregisterContentObserver(mFoodEatenDaysObserver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView =
                inflater.inflate(R.layout.fragment_din_dag_kost_day_food_list, container, false);

        findViews(rootView);
        initializeViews();

        return rootView;

    }

    private void initializeViews(){
        list.setAdapter(mAdapter);
        list.setEmptyView(listEmpty);
        list.setOnItemClickListener(this);
        // Fills the summary right away instead of waiting for the observer to fire.
        updateFieldsView();
    }

    public void refresh(){
        updateFieldsView();
    }

    /**
     * Looks up the user's totals row for mDate. With no row, every field stays 0 and the total
     * shows "0". With fields such as 3.4 and 2.2, the total 5.6 is rounded and shown as "6".
     */
    private void updateFieldsView(){
        new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
                .select(TableFoodEatenDays._ALL_FIELDS)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("timestamp_day", mDate.getMillis())
                .queryAsync(getActivity(), new QueryBuilder.AsyncQueryCallback() {

                    @Override
                    public void queryCompleted(Cursor c) {

                        double blue = 0.0; double red = 0.0; double yellow = 0.0; double green = 0.0; double purple = 0.0;
                        if(c.moveToFirst())
                        {
                            blue = c.getDouble(c.getColumnIndex("fieldBlue"));
                            red = c.getDouble(c.getColumnIndex("fieldRed"));
                            yellow = c.getDouble(c.getColumnIndex("fieldYellow"));
                            green = c.getDouble(c.getColumnIndex("fieldGreen"));
                            purple = c.getDouble(c.getColumnIndex("fieldPurple"));
                        }
                        // The cursor is closed here because nothing else holds it.
                        c.close();

                        double total = blue + red + yellow + green + purple;

                        txtDayListTotal.setText(Long.toString(Math.round(total)));

                        foodFieldsViewDay.setValues(blue, green, red, purple, yellow, 1);

                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A food id of 0 marks a manual fields entry, and those rows don't open the editor.
        if (mAdapter.getFoodId(position) != 0) {
            KostActivity.startingFoodActivity = true;
            // Post edit food item intent
            Intent i = new Intent(getActivity(), EditFoodItemActivity.class);
            // The list row id, which is the food-eaten record id, tells the editor which entry to
            // load.
            i.putExtra("food_eaten_id", id);
            startActivityForResult(i, REQUEST_EDIT_FOOD);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For result code 2, AddFoodActivity is opened with the current day so new food lands on
        // the same date.
        if (requestCode == REQUEST_EDIT_FOOD && resultCode == 2) {
            Intent i = new Intent(getActivity(), AddFoodActivity.class);
            i.putExtra("date", mDate.getMillis());
            startActivity(i);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            app.content.help.ShowHelpText(getActivity(), HelpContent.HelpTextType.ChosenFoodViewController);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Binds food-eaten rows to single text views. It starts with no cursor and gets its cursor
     * from the loader through swapCursor.
     */
    public class FoodAdapter extends CursorAdapter {

        private LayoutInflater mInflater;
        /**
         * Partner id passed to the article lookup in bindView.
         */
        private final int mPartnerId;
        private DecimalFormatter df = new DecimalFormatter("#.#");

        public FoodAdapter(Context context, int partnerId) {
            super(context, null, true);
            mPartnerId = partnerId;
            mInflater = LayoutInflater.from(context);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.listitem_din_dag_kost_food_day, parent, false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final MFTextView txt = (MFTextView) view;

            final int foodId = cursor.getInt(cursor.getColumnIndex("food_id"));
            final double amount = cursor.getDouble(cursor.getColumnIndex("amount"));

            // Manual entries hold their own five field values rather than an article reference, so
            // their sum is what the row shows.
            if (foodId==0) {
                //manual fields format
                double blue = cursor.getDouble(cursor.getColumnIndex("blue"));
                double red = cursor.getDouble(cursor.getColumnIndex("red"));
                double yellow = cursor.getDouble(cursor.getColumnIndex("yellow"));
                double green = cursor.getDouble(cursor.getColumnIndex("green"));
                double purple = cursor.getDouble(cursor.getColumnIndex("purple"));

                double totalFields = blue + red + yellow + green + purple;
                txt.setText(getString(R.string.din_dag_kost_manual_fields_format, df.format(totalFields)));


                WelteNexApplication.LogDebug("Total: %.1f, b: %.1f, r: %.1f, y: %.1f, g: %.1f, p: %.1f", totalFields, blue, red, yellow, green, purple);
            } else {

                // This lookup runs once per bound row. A null result means the article id has no
                // match, and the row then shows a generic unknown text.
                final KostContent.FoodArticleItem articleItem = KostContent.FoodArticleItem.fromId(context, foodId, mPartnerId);
                if (articleItem == null) { // something is really broken
                    txt.setText(R.string.unknown);
                } else {
                    // Shows the article row as "amount x name, ingredients".
                    txt.setText(String.format("%s x %s, %s", df.format(amount), articleItem.name, articleItem.ingredients));
                }
            }
        }

        /**
         * Reads food_id at the adapter position. onItemClick uses it to tell article rows from
         * manual rows.
         */
        public int getFoodId(int position) {
            Cursor cursor = (Cursor) super.getItem(position);
            return cursor.getInt(cursor.getColumnIndex("food_id"));
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Lists the user's food-eaten rows for mDate, ordered by modification time, so it must run
        // after mDate is set.
        if (id == mLoaderId) {
            // Remote state 4 marks deleted entries
            final QueryBuilder qb = new QueryBuilder(TableFoodEaten._CONTENT_URI)
                    .select(TableFoodEaten._ALL_FIELDS)
                    .whereUserId(app.getUserId_2())
                    .whereColumnEquals("timestamp_day", mDate.getMillis())
                    .whereRemoteStateNotEquals(4)
                    .orderBy("timestamp_modified");

            return  qb.createCursorLoader(getActivity());

        }
        // Ids from other loaders get no loader from this fragment.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == mLoaderId) {
            // Checking the id keeps callbacks from loaders with other ids away from this adapter.
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == mLoaderId) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Private methods below
     * */
    private void findViews(final View rootView){
        this.list = (ListView) rootView.findViewById(R.id.list);
        this.listEmpty = (MFTextView) rootView.findViewById(R.id.listEmpty);
        this.txtDayListTotal = (MFTextView) rootView.findViewById(R.id.txtDayListTotal);
        this.foodFieldsViewDay = (FoodFieldsView) rootView.findViewById(R.id.foodFieldsViewDay);
    }
}
