/*
 * Lists exercise activities for the user to pick from, optionally grouped by category, with search
 * and a favourites view. When the exercise content has several categories, a loader fills a
 * category list first. Tapping a category switches the list to that category's activities, and a
 * search query or the favourites view also switches to the activity list. The activity list is
 * driven by a filter query provider that createAdapterFilterQueryProvider rebuilds whenever the
 * category or favourites state changes, and each search text change re-runs the filter.
 * onBackPressed unwinds search, favourites and category in that order, and the host activity,
 * which must implement Callbacks, receives picked activity ids and subtitle changes.
 */
package com.weltenex.modules.dindag.motion;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableActivityArticleCategories;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.ListSearchField;
import com.weltenex.ui.MFTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class FindActivityFragment extends MFListFragment implements
		ListSearchField.ListSearchFieldListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	
	/**
	 * Implemented by the host activity; onAttach casts the activity to this interface.
	 */
	public interface Callbacks {
		void activityItemClicked(long activityId);
		void subtitleChanged(CharSequence subtitle);
	}

	private ListSearchField mSearchField;
	private Callbacks mListener;
	private ActivityItemAdapter mItemAdapter;
	
	/**
	 * Null while no category is chosen; together with the search text and the favourites flag,
	 * this decides which list is shown.
	 */
	private Long mCurrentCategoryId = null;
	private String mCurrentCategoryName = null;
	private boolean mIsShowingFavorites = false;
	/**
	 * Starts empty rather than null, so the TextUtils checks and the first filter call see no
	 * query.
	 */
	private CharSequence mCurrentSearchQuery = "";
	
	/**
	 * Fixed in onCreate from the exercise content; when false, the category list and its loader
	 * are never used.
	 */
	private boolean mShowCategories = false;
	/**
	 * Derived from this fragment's hashCode, which ties the loader on the activity's shared loader
	 * manager to this instance; onCreateLoader and the load callbacks ignore other ids.
	 */
	private int mCategoryLoaderId;
	private ActivityCategoryAdapter mCategoryAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mListener = (Callbacks) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCategoryAdapter = new ActivityCategoryAdapter(getActivity());
		mItemAdapter = new ActivityItemAdapter(getActivity());
		
		mCategoryLoaderId = hashCode();

		// In case there are multiple categories we run a loader to fetch them
		mShowCategories = app.content.din_dag.exercise.hasMultipleCategories();
		if(mShowCategories){
			// The loader is registered on the activity's loader manager rather than the
			// fragment's, so onDestroy destroys it explicitly.
			activity.getSupportLoaderManager().initLoader(mCategoryLoaderId, null, FindActivityFragment.this);
			showCategoryList();
		} else {
			showItemList();
		}
		
		// Builds the item query even when categories show first, so the activity list is ready
		// when a search or the favourites view switches to it.
		createAdapterFilterQueryProvider();
		
		setOnItemClickListener(this);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy() {
		if(mShowCategories){
			activity.getSupportLoaderManager().destroyLoader(mCategoryLoaderId);
		}
		super.onDestroy();
	}
	
	private void showCategoryList(){
		setListAdapter(mCategoryAdapter);
	}
	
	private void showItemList(){
		setListAdapter(mItemAdapter);
	}
	
	private boolean isShowingCategories(){
		// Categories show only while none is chosen, the search text is empty and favourites are
		// off; changing any of these switches to the activity list.
		return mShowCategories && (mCurrentCategoryId == null) && TextUtils.isEmpty(mCurrentSearchQuery) && !mIsShowingFavorites;
	}
	
	private void updateSubtitle(){
		// A null subtitle is passed on when neither favourites nor a category is active;
		// favourites inside a chosen category use the format string with that category's name.
		CharSequence newSubtitle = null;
		if(mIsShowingFavorites && (mCurrentCategoryName != null)){
			newSubtitle = getString(R.string.favorites_in_category_format, mCurrentCategoryName);
		} else if(mIsShowingFavorites){
			newSubtitle = getString(R.string.favoritter);
		} else if(mCurrentCategoryName != null){
			newSubtitle = mCurrentCategoryName;
		}
		
		mListener.subtitleChanged(newSubtitle);
	}
	
	private void updateEmptyText(){
		// The favourites empty message applies only when there is no search text; a search that
		// matches nothing shows the search empty message, also in favourites.
		setEmptyViewText((mIsShowingFavorites && TextUtils.isEmpty(mCurrentSearchQuery)) ? R.string.din_dag_motion_favoritter_empty : R.string.din_dag_motion_search_empty_result);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mShowCategories && isShowingCategories()){
			// In the category list, the row id is the category's _id column, which becomes the
			// filter for the activity query.
			mCurrentCategoryId = id;
			Cursor data = (Cursor) mCategoryAdapter.getItem(position);
			mCurrentCategoryName = data.getString(data.getColumnIndex("name"));
			
			// The provider is rebuilt before the adapter is switched, so the item list filters by
			// the new category at once.
			createAdapterFilterQueryProvider();
			showItemList();
			
			updateSubtitle();
		} else {
			// Otherwise the row id is the activity article's id and is handed to the host.
			mListener.activityItemClicked(id);
		}
	}
	
	/**
	 * Returns true when one level of state was undone and false when nothing was left, leaving the
	 * back press to the caller.
	 */
	public boolean onBackPressed(){
		// Clear text, remove favorites and then categories
		
		if(!TextUtils.isEmpty(mCurrentSearchQuery)){
			mSearchField.setText(null);
			updateSubtitle();
			return true;
		}

		if(mIsShowingFavorites){
			mIsShowingFavorites = false;
			// Leaving favourites returns to the categories only when no category is chosen; inside
			// a category, the item list stays.
			if(mShowCategories && (mCurrentCategoryId == null)){
				showCategoryList();
			}
			createAdapterFilterQueryProvider();
			// Rebuilds the menu so the favourites action, hidden while favourites were showing,
			// comes back.
			activity.invalidateOptionsMenu();
			
			updateSubtitle();
			updateEmptyText();
			return true;
		}
		
		if(mCurrentCategoryId != null){
			mCurrentCategoryId = null;
			mCurrentCategoryName = null;
			createAdapterFilterQueryProvider();
			showCategoryList();
			
			updateSubtitle();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void customizeViews(ListView list, TextView empty) {
		// Attaches the search field to the list; its text changes arrive in
		// searchFieldTextChanged.
		mSearchField = ListSearchField.attachToList(list, FindActivityFragment.this, true);
	}
	
	@Override
	public void searchFieldTextChanged(CharSequence text) {
		mCurrentSearchQuery = text;
		
		// Clearing the search at the top level returns to the categories; any non-empty text
		// filters the activity list, across all categories when none is chosen.
		if(isShowingCategories()){
			showCategoryList();
		} else {
			showItemList();
			updateEmptyText();
			mItemAdapter.getFilter().filter(text);	
		}

		updateSubtitle();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The favourites action is offered only outside the favourites view; onBackPressed is the
		// way out of that view.
		if(!mIsShowingFavorites) inflater.inflate(R.menu.favorites, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()){
		case R.id.favorites:
			// Entering favourites always shows the item list, limited to the current category if
			// one is chosen.
			mIsShowingFavorites = true;
			createAdapterFilterQueryProvider();
			showItemList();
			updateSubtitle();
			updateEmptyText();
			activity.invalidateOptionsMenu();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private void createAdapterFilterQueryProvider(){
		// The item query takes all article fields for the current partner, searches on name and
		// level, and sorts by name.
		QueryBuilder qb = new QueryBuilder(TableActivityArticles._CONTENT_URI)
		.select(TableActivityArticles._ALL_FIELDS)
		.wherePartnerId(app.getPartnerId())
		.setSearchColumns("name", "level")
		.orderBy("name");
		
		if (mShowCategories && mCurrentCategoryId != null) qb.whereColumnEquals("category_id", mCurrentCategoryId);
		// Restricts the list to the user's favourites using entity type code 2, the code the item
		// screen uses when storing favourites.
		if (mIsShowingFavorites) qb.whereFavorite(2, app.getUserId_2());
		
		mItemAdapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
		// Re-running the filter with the current text makes the adapter load a cursor from the new
		// provider straight away.
		mItemAdapter.getFilter().filter(mCurrentSearchQuery);
	}
	
	// LoaderManager.LoaderCallbacks<Cursor>
	@Override
	public Loader<Cursor> onCreateLoader(
			int id, Bundle args) {
		
		Loader<Cursor> loader = null;
		
		// Only the category loader is created here; other ids get no loader.
		if(id != mCategoryLoaderId) return null;// Invalid
		loader = new QueryBuilder(TableActivityArticleCategories._CONTENT_URI)
				.wherePartnerId(app.getPartnerId())
				.select("_id",
						"name",
						"image_url")
						.orderBy("name")
						.createCursorLoader(getActivity());
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(loader.getId() == mCategoryLoaderId){
			// Uses swapCursor rather than changeCursor, so the loader keeps ownership of the
			// cursor; the adapter's override also caches the column indexes.
			mCategoryAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(loader.getId() == mCategoryLoaderId){
			// Drops the cursor when the loader resets, so the adapter does not read from it
			// afterwards.
			mCategoryAdapter.swapCursor(null);
		}
	}
	
	/**
	 * Shows each category's name and, when the category has an image URL, an image loaded by
	 * Universal Image Loader, with a progress bar until loading ends.
	 */
	public static class ActivityCategoryAdapter extends CursorAdapter {
		
		private LayoutInflater mInflater;
		
		private int mColumnIndexName;
		private int mColumnIndexImageUrl;

		static class ViewHolder {
			public final ProgressBar progress;
			public final ImageView imgIcon;
			public final MFTextView txtName;
			
			private ViewHolder(ProgressBar progress, ImageView imgIcon, MFTextView txtName) {
				this.progress = progress;
				this.imgIcon = imgIcon;
				this.txtName = txtName;
			}
			
			public static ViewHolder create(RelativeLayout rootView){
				ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
				ImageView imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
				MFTextView txtName = (MFTextView) rootView.findViewById(R.id.txtName);
				return new ViewHolder(progress, imgIcon, txtName);
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was set as the tag in newView, so every recycled row carries one.
			final ViewHolder holder = (ViewHolder) view.getTag();

			holder.imgIcon.setImageResource(0);
			holder.txtName.setText(cursor.getString(mColumnIndexName));
			
			// A recycled row may still show a previous image, so the icon is hidden and the
			// progress bar shown until this row's load finishes.
			holder.progress.setVisibility(View.VISIBLE);
			holder.imgIcon.setVisibility(View.GONE);
			
			holder.imgIcon.setImageResource(android.R.color.transparent);
			
			String imageUrl = cursor.getString(mColumnIndexImageUrl);
			if(!TextUtils.isEmpty(imageUrl)){
				// The progress bar hides on failure, cancellation and success, but the icon
				// becomes visible only on success.
				ImageLoader.getInstance().displayImage(imageUrl, holder.imgIcon, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.progress.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.progress.setVisibility(View.GONE);
						holder.imgIcon.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						holder.progress.setVisibility(View.GONE);
					}
				});
			} else {
				// Without a URL there is nothing to load, so the row shows only the name.
				holder.progress.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.listitem_din_dag_motion_activity_category, parent, false);
			ViewHolder viewHolder = ViewHolder.create((RelativeLayout) view);
			view.setTag(viewHolder);
			return view;
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// Column positions are looked up once per cursor so bindView can read by index; a null
			// cursor keeps the old indexes, which go unused while the adapter is empty.
			if(newCursor != null){
				mColumnIndexName = newCursor.getColumnIndex("name");
				mColumnIndexImageUrl = newCursor.getColumnIndex("image_url");
			}
			return super.swapCursor(newCursor);
		}

		public ActivityCategoryAdapter(Context context) {
			// Starts with no cursor; the loader supplies one through swapCursor.
			super(context, null, true);
			mInflater = LayoutInflater.from(context);
		}

		public ActivityCategoryAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}

	}

	/**
	 * Shows each activity's name and an intensity image chosen from its level; its cursors come
	 * from the filter query provider.
	 */
	public static class ActivityItemAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		private int mColumnIndexName;
		private int mColumnIndexLevel;

		private static class ViewHolder {
			public final ImageView imgIntensity;
			public final MFTextView txtName;

			private ViewHolder(ImageView imgIntensity, MFTextView txtName) {
				this.imgIntensity = imgIntensity;
				this.txtName = txtName;
			}

			public static ViewHolder create(RelativeLayout rootView) {
				ImageView imgIntensity = (ImageView) rootView.findViewById(R.id.imgIntensity);
				MFTextView txtName = (MFTextView) rootView.findViewById(R.id.txtName);
				return new ViewHolder(imgIntensity, txtName);
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			holder.txtName.setText(cursor.getString(mColumnIndexName));

			int level = cursor.getInt(mColumnIndexLevel);

			int intensityResId = R.drawable.activity_energy_list_0;
			// Levels 1 and 2 have their own images; any other value keeps the level-0 image.
			switch (level) {
			case 1:
				intensityResId = R.drawable.activity_energy_list_1;
				break;
			case 2:
				intensityResId = R.drawable.activity_energy_list_2;
				break;
			}
			holder.imgIntensity.setImageResource(intensityResId);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// Filter results also pass through here, because the adapter's cursor change goes
			// through swapCursor, so the indexes always follow the cursor from the newest query.
			if(newCursor != null){
				mColumnIndexName = newCursor.getColumnIndex("name");
				mColumnIndexLevel = newCursor.getColumnIndex("level");
			}
			return super.swapCursor(newCursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.listitem_din_dag_motion_activity, parent, false);
			ViewHolder viewHolder = ViewHolder.create((RelativeLayout) view);
			view.setTag(viewHolder);
			return view;
		}
		

		public ActivityItemAdapter(Context context) {
			// Starts empty; the first filter call in createAdapterFilterQueryProvider supplies the
			// cursor.
			super(context, null, true);
			mInflater = LayoutInflater.from(context);
		}

		public ActivityItemAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}

	}
}
