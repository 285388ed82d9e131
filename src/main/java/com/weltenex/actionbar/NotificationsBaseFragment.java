/*
 * Base list fragment showing the current user's stored notifications of one category, newest
 * first. onCreateView builds the view holder and asks the subclass for an adapter. It wires the
 * list's adapter, empty view and click handler, then hands both to init. Once the activity exists,
 * a cursor loader keyed by the category feeds rows into the adapter, and it is destroyed together
 * with the view. Clicks are passed to onNotificationClick with the adapter's item at that
 * position.
 */
package com.weltenex.actionbar;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;

public abstract class NotificationsBaseFragment extends MFFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    protected ViewHolder mViewHolder;
    protected NotificationAdapter mAdapter;

    protected static class ViewHolder {
        public final RelativeLayout rootView;
        public final MFTextView txtTitle, empty;
        public final ListView list;

        private ViewHolder(RelativeLayout rootView, MFTextView title, ListView list, MFTextView empty) {
            this.rootView = rootView;
            this.txtTitle = title;
            this.list = list;
            this.empty = empty;
        }

        /**
         * Looks up the title, list and empty view by id inside the inflated root, so the layout
         * must contain all three with the matching ids and view types.
         */
        public static ViewHolder create(RelativeLayout rootView) {
            MFTextView title = (MFTextView) rootView.findViewById(R.id.txtTitle);
            ListView list = (ListView) rootView.findViewById(R.id.list);
            MFTextView empty = (MFTextView) rootView.findViewById(R.id.empty);
            return new ViewHolder(rootView, title, list, empty);
        }
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewHolder = ViewHolder.create((RelativeLayout) inflater.inflate(R.layout.fragment_notification_list, container, false));

        // The host activity is cast to MFActivity to reach its app, so any other host class fails
        // here with a ClassCastException.
        mAdapter = createAdapter(activity, ((MFActivity) activity).app);
        mViewHolder.list.setAdapter(mAdapter);
        // The list hides itself and shows this text view whenever the adapter has no rows, for
        // example before the first load finishes.
        mViewHolder.list.setEmptyView(mViewHolder.empty);
        mViewHolder.list.setOnItemClickListener(this);

        init(mViewHolder, mAdapter);

        return mViewHolder.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each category gets its own loader id, so category 2 uses 65537. onDestroyView computes
        // the same id, and the two expressions must stay in step or the loader is never destroyed.
        activity.getSupportLoaderManager().initLoader(65535 + getNotificationCategory(), null, this);
    }

    @Override
    public void onDestroyView() {
        activity.getSupportLoaderManager().destroyLoader(65535 + getNotificationCategory());
        super.onDestroyView();
    }

    /**
     * Initialize the view.
     * 
     * @param holder The view holder.
     * @param adapter The adapter for the list view.
     */
    public abstract void init(ViewHolder holder, NotificationAdapter adapter);
    
    /**
     * @return A new instance of a NotificationAdapter which will be supplied to the ListView.
     */
    public abstract NotificationAdapter createAdapter(Context context, WelteNexApplication app);
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is used directly as the adapter index, which only holds while the
        // list has no header views.
        onNotificationClick(mAdapter.getItem(position));   
    }
    
    /**
     * Invoked when the user clicks on a notification in the list.
     * @param notification The underlying notification. 
     */
    protected abstract void onNotificationClick(NotificationsContent.BaseNotification notification);

    /**
     * @return The notification category which should be queried for by this instance.
     */
    public abstract int getNotificationCategory();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects every notification column for the current user id and this fragment's category,
        // sorted by timestamp_created descending.
        return new QueryBuilder(TableNotifications._CONTENT_URI)
            .select(TableNotifications._ALL_FIELDS)
            .whereUserId(app.getUserId_2())
            .whereColumnEquals("category", getNotificationCategory())
            .orderBy(String.format("%s DESC", "timestamp_created"))
            .createCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter drop its reference to the cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }
}
