/*
 * Shows the user's goals in two sections, each fed by its own cursor loader. Both loaders query
 * the same goals table filtered by user and by whether the status equals AwaitingResponse, newest
 * first. Each finished load is routed by loader id to the matching GoalAdapter swap method, and a
 * reset swaps in null. A long press offers a one-option dialog that deletes the goal, and the menu
 * adds a help item.
 */
package com.weltenex.modules.maalogstatus;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableStatusGoals;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

public class GoalListFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
    private GoalAdapter goalAdapter;

    /**
     * These ids tell the two loaders apart, since both use this fragment as their callbacks.
     */
    private static final int LOADER_GOALS_ACTIVE = 1;
    private static final int LOADER_GOALS_FINISHED = 2;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before initLoader, which can deliver already-loaded data at once.
        goalAdapter = new GoalAdapter(activity);
        activity.getSupportLoaderManager().initLoader(LOADER_GOALS_ACTIVE, null, this);
        activity.getSupportLoaderManager().initLoader(LOADER_GOALS_FINISHED, null, this);

        setListAdapter(goalAdapter);
        setOnItemLongClickListener(this);

        this.setEmptyViewText(R.string.maal_og_status_goals_empty_list);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = false;

        // The row id is used as the goal id. When no goal is found the press is left unhandled and
        // false is returned.
        final MaalOgStatusContent.Goal goal = this.app.content.maal_og_status.getGoalFromId((int)id);
        if (goal != null) {

            // Resource ids run parallel to the labels, so the click handler matches the picked
            // option by id instead of by position.
            final int[] optionsIntArray = new int[] { R.string.slet };
            final CharSequence[] optionsArray = new CharSequence[optionsIntArray.length];
            for (int i = 0; i < optionsIntArray.length; i++) {
                optionsArray[i] = this.getString(optionsIntArray[i]);
            }

            MFDialog.showSingleChoiceDialog(activity, goal.text, optionsArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (optionsIntArray[which] == R.string.slet) {
                        // Success does nothing here; only errors are reported to the user.
                        app.content.maal_og_status.deleteGoal(activity, goal.id, new MaalOgStatusContent.GoalOperationCallback() {
                            @Override
                            public void goalOperationCompleted() {
                                // Do nothing
                            }
                            @Override
                            public void error(WebserviceCallError error) {
                                app.informUserOfError(activity, error);
                            }
                        });
                    }
                }
            });

            // Returning true consumes the long press.
            handled = true;
        }
        return handled;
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
            this.app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.GoalListViewController);
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_GOALS_ACTIVE:
                // Only rows whose status equals the AwaitingResponse code.
                loader = new QueryBuilder(TableStatusGoals._CONTENT_URI)
                    .select(TableStatusGoals._ALL_FIELDS)
                    .whereUserId(this.app.getUserId_2())
                    .whereColumnEquals("status", MaalOgStatusContent.GoalStatus.AwaitingResponse.statusCode)
                    .orderBy("timestamp_created DESC")
                    .createCursorLoader(activity);
                break;

            case LOADER_GOALS_FINISHED:
                // Every other status goes to the second section.
                loader = new QueryBuilder(TableStatusGoals._CONTENT_URI)
                    .select(TableStatusGoals._ALL_FIELDS)
                    .whereUserId(app.getUserId_2())
                    .whereColumnNotEquals("status", MaalOgStatusContent.GoalStatus.AwaitingResponse.statusCode)
                    .orderBy("timestamp_created DESC")
                    .createCursorLoader(activity);
                break;

            default:
                break;
        }
        // Null for any id other than the two above.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, so the previously bound cursor stays on screen.
        if (this.goalAdapter != null && loader != null && data != null) {
            switch (loader.getId()) {
                case LOADER_GOALS_ACTIVE:
                    this.goalAdapter.swapActiveGoalsCursor(data);
                    break;

                case LOADER_GOALS_FINISHED:
                    this.goalAdapter.swapInactiveGoalsCursor(data);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Null makes the adapters drop their reference before the loader releases its cursor.
        switch (loader.getId()) {
            case LOADER_GOALS_ACTIVE:
                this.goalAdapter.swapActiveGoalsCursor(null);
                break;

            case LOADER_GOALS_FINISHED:
                this.goalAdapter.swapInactiveGoalsCursor(null);
                break;

            default:
                break;
        }
    }
}
