/*
 * Cursor adapter for lists of content entries: each row shows a title, an optional rating, a
 * favorite marker, an optional remotely loaded image and a content-type icon. Columns are passed
 * as fixed indexes, so they must match the projection of each cursor swapped in. Optional columns
 * are switched on by the add methods, and the text and image settings are read in newView. The set
 * of favorite ids is loaded at construction and reloaded by a content observer on the favorites
 * table. swapCursor registers that observer while a cursor is present and removes it when the
 * cursor is cleared.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.database.tables.TableFavorites;
import com.weltenex.modules.videnom.VidenOmContent;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.RatingView;
import com.selrolor.ui.UITools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.Set;

public class ContentAdapter extends CursorAdapter {
	
	/**
	 * Selects which entity's favorites are loaded into favoriteIds.
	 */
	private final int entityCode;
	private final WelteNexApplication app;	
	/**
	 * Positions in the cursor, not column names; bindView and getItemId read them directly.
	 */
	private final int cursorColumnIndexId;
	private final int cursorColumnIndexTitle;
	private final int cursorColumnIndexRating;

	// Optional 
	private Integer cursorColumnIndexImageURL = null;
	/**
	 * A null index leaves the matching feature switched off; the add methods set it.
	 */
	private Integer cursorColumnIndexVideoURL = null;
	private Integer cursorColumnIndexArticleLinks = null;
	
	private final ImageLoader imageLoader = ImageLoader.getInstance();

	private LayoutInflater inflater;
	private Context context;
	
	private Set<Long> favoriteIds;
	/**
	 * Runs on the Handler of the thread that built the adapter. Each change under the favorites
	 * URI reloads the whole id set and rebinds the visible rows.
	 */
	private ContentObserver favoriteObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Reload favorite ids and notify DataSetChanged
			favoriteIds = app.content.favorites.getSetOfFavoriteIds(context, entityCode);
			notifyDataSetChanged();
		}
	};	
	
	/**
	 * Width divided by height for the image view. For example, 1.5 with an 80 px high image gives
	 * a width of 120 px.
	 */
	private double imageAspectRatio = 1;
	/**
	 * A null value leaves the layout's own text size, font or padding untouched.
	 */
	private Float textSize = null;
	private Typeface typeface = null;
	private Integer textPaddingLeft = null;
	
	/**
	 * newView decides once per row view whether to create the RatingView, and bindView writes to
	 * it only while this flag is true.
	 */
	private boolean ratingVisible = true;
	public boolean isRatingVisible() {
		return ratingVisible;
	}
	public void setRatingVisible(boolean ratingVisible) {
		this.ratingVisible = ratingVisible;
	}

	private boolean favoriteVisible = true;
	public boolean isFavoriteVisible() {
		return favoriteVisible;
	}
	public void setFavoriteVisible(boolean favoriteVisible) {
		this.favoriteVisible = favoriteVisible;
	}
	
	public ContentAdapter(Context context, WelteNexApplication app, int entityCode, 
			int cursorColumnIndexId, int cursorColumnIndexTitle, int cursorColumnRating) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
	
		this.context = context;
		this.entityCode = entityCode;
		this.app = app;
		
		this.cursorColumnIndexId = cursorColumnIndexId;
		this.cursorColumnIndexTitle = cursorColumnIndexTitle;
		this.cursorColumnIndexRating = cursorColumnRating;
		
		this.inflater = LayoutInflater.from(this.context);
		
		// The initial load, so favorite markers are right before the observer ever fires.
		this.favoriteIds = this.app.content.favorites.getSetOfFavoriteIds(context, entityCode); 
	}
	
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		
		// Both branches unregister first, so swapping one cursor for another never leaves the
		// observer registered twice.
		if (newCursor == null) {
			context.getContentResolver().unregisterContentObserver(favoriteObserver);
		} 
		else {
			context.getContentResolver().unregisterContentObserver(favoriteObserver);
			// The true argument also matches descendant URIs, so a change to any single favorite
			// row triggers a reload.
			context.getContentResolver().registerContentObserver(TableFavorites._CONTENT_URI, true, favoriteObserver);
		}
		return super.swapCursor(newCursor);
	}
	

	public void addVideoIcon(int cursorColumnIndexVideoURL) {
		this.cursorColumnIndexVideoURL = cursorColumnIndexVideoURL; 
	}
	

	public void addIconFrame(int cursorColumnIndexImageURL) {
		this.cursorColumnIndexImageURL = cursorColumnIndexImageURL;
	}
	
	public void addArticleLinksIcon(int cursorColumnIndexArticleLinks) {
		this.cursorColumnIndexArticleLinks = cursorColumnIndexArticleLinks;
	}
	
	
	public void setImageAspectRatio(double imageAspectRatio) {
		this.imageAspectRatio = imageAspectRatio;
	}
	
	public void setTextSize(Float textSizeSp) {
		this.textSize = textSizeSp; 
	}
	
	public void setTextStyle(Typeface typeface) {
		this.typeface = typeface;
	}
	
	public void setTextPaddingLeft(Integer textPaddingLeftDp) {
		// Converted from dp to pixels when set, using this adapter's context.
		this.textPaddingLeft = (int) UITools.DpToPixelsScreenSize(context, textPaddingLeftDp);
	}
	
	
	@Override
	public Cursor getItem(int position) {
		return (Cursor) super.getItem(position);

	}
	
	@Override
	public long getItemId(int position) {
	    Cursor cursor = getItem(position);
	    // Falls back to 0 when no cursor row is available for the position.
	    return cursor != null ? cursor.getLong(cursorColumnIndexId) : 0;
	}
	
	private static class ViewHolder {
		MFTextView text;
			
		FrameLayout layoutIcon;
		ProgressBar progress;
		ImageView imgIcon;
		
		RelativeLayout layoutContentAttributes;
		
		FrameLayout ratingFrame;
		RatingView rating;
		
		ImageView imgFavorite;
		
		ImageView imgContentType;
	}
	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		final ViewHolder holder = (ViewHolder) view.getTag();
	
		// TEXTS
		holder.text.setText(cursor.getString(cursorColumnIndexTitle));
		
		float rating = cursor.getFloat(cursorColumnIndexRating);

		long id = cursor.getLong(cursorColumnIndexId);
		
		// RATING
		if (ratingVisible) { 
			holder.rating.setRating(rating);
		}
		
		// FAVORITE
		if (favoriteVisible) {
			// A row is marked when its id column value is in the current favorites set.
			holder.imgFavorite.setVisibility(favoriteIds.contains(id) ? View.VISIBLE : View.GONE);
		}
		
		// ICON
		if (cursorColumnIndexImageURL != null && !cursor.isNull(cursorColumnIndexImageURL) && !TextUtils.isEmpty(cursor.getString(cursorColumnIndexImageURL).trim())) {
			// A recycled row may have had its frame collapsed
			holder.layoutIcon.setVisibility(View.VISIBLE);
			
			// Place a transparent 1x1 image to avoid displaying old images when swapping out
			holder.imgIcon.setImageResource(0);
			
			// The spinner stays visible until the loader reports completion or failure.
			// onLoadingComplete and onLoadingFailed hide it.
			holder.progress.setVisibility(View.VISIBLE);
			// The image view stays hidden and the spinner shows until the loader calls back.
			holder.imgIcon.setVisibility(View.GONE);
			
			holder.imgIcon.setImageResource(android.R.color.transparent);
			String imageUrl = cursor.getString(cursorColumnIndexImageURL);
			if (!TextUtils.isEmpty(imageUrl)) {
				// The listener captures this row's holder. Success and failure both hide the
				// spinner and show the image view, so a failed load leaves the transparent
				// placeholder visible.
				imageLoader.displayImage(imageUrl, holder.imgIcon, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.progress.setVisibility(View.GONE);
						holder.imgIcon.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.progress.setVisibility(View.GONE);
						holder.imgIcon.setVisibility(View.VISIBLE);
					}
				});
			} 
		} else {
			// If no icon is set, disable the frame to free up spacing
			holder.layoutIcon.setVisibility(View.GONE);
		}
		
		// VIDEO ICON
		if (cursorColumnIndexVideoURL != null && !cursor.isNull(cursorColumnIndexVideoURL) && !TextUtils.isEmpty(cursor.getString(cursorColumnIndexVideoURL))) {
			// The article-links block below can still change or hide this icon.
			holder.imgContentType.setImageResource(R.drawable.icon_content_video);
			holder.imgContentType.setVisibility(View.VISIBLE);
		}
		else {
			holder.imgContentType.setVisibility(View.GONE);
		}
		
		
		// ARTICLE LINKS (icons)
		if (cursorColumnIndexArticleLinks != null && !cursor.isNull(cursorColumnIndexArticleLinks)) {
			// When this column is set and non-null, its result decides the icon's visibility and
			// overrides the video check above. For example, a row with a video URL whose links
			// hold neither PDF nor MP4 ends with the icon hidden.
			VidenOmContent.Article.ArticleLink[] articleLinks = VidenOmContent.parseArticleLinks(cursor.getString(cursorColumnIndexArticleLinks));	
			boolean showContentType = false;
			for (VidenOmContent.Article.ArticleLink l : articleLinks) {
				switch (l.type) {
				case PDF: {
					holder.imgContentType.setImageResource(R.drawable.icon_content_pdf);
					showContentType = true;
				} break;
				case MP4: {
					holder.imgContentType.setImageResource(R.drawable.icon_content_video);
					showContentType = true;
				} break;
				default:
					break;
				}
				// The first PDF or MP4 link wins. For example, links of types other, MP4, PDF show
				// the video icon.
				if (showContentType) {
					break;
				}
			}
			holder.imgContentType.setVisibility(showContentType ? View.VISIBLE : View.GONE);
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {	
		View view = inflater.inflate(R.layout.listitem_content, parent, false);
		
		
		
		ViewHolder holder = new ViewHolder();
		holder.text = (MFTextView) view.findViewById(R.id.txtName);
		holder.layoutIcon = (FrameLayout) view.findViewById(R.id.layoutIcon);
		holder.progress = (ProgressBar) view.findViewById(R.id.progress);
		holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		holder.layoutContentAttributes = (RelativeLayout) view.findViewById(R.id.layoutContentAttributes);
		holder.ratingFrame = (FrameLayout) view.findViewById(R.id.ratingFrame);
		// The visibility flags are applied when the view is created, so a recycled view keeps the
		// settings that were in force at that time.
		holder.ratingFrame.setVisibility(ratingVisible ? View.VISIBLE : View.GONE);
		if (ratingVisible) {
			holder.rating = RatingView.insertNewInto(holder.ratingFrame, context.getResources().getColor(R.color.activity_base_background));
		}
		holder.imgFavorite = (ImageView) view.findViewById(R.id.imgFavorite);
		holder.imgFavorite.setVisibility(favoriteVisible ? View.VISIBLE : View.GONE);
		holder.imgContentType = (ImageView) view.findViewById(R.id.imgContentType);
		
		
		// Font tweaks
		if (textSize != null) {
			holder.text.setTextSize(textSize);
		}
		if (typeface != null) {
			holder.text.setTypeface(typeface);
		}
		if (textPaddingLeft != null) {
			holder.text.setPadding(textPaddingLeft, 0, 0, 0);
			// The same left padding goes on the attributes row so it lines up under the title.
			holder.layoutContentAttributes.setPadding(textPaddingLeft, 0, 0, 0);
		}
		
		
		// Show the image frame only when an image column is set
		holder.layoutIcon.setVisibility(cursorColumnIndexImageURL != null ? View.VISIBLE : View.GONE);
		
		// Set image aspect ratio
		ViewGroup.LayoutParams lp = holder.imgIcon.getLayoutParams();
		int height = lp.height;
		// The width comes from the layout's height and is truncated to int. The params object is
		// changed in place before the row is attached, so the first layout uses it.
		lp.width = (int)(height * imageAspectRatio);
		
		view.setTag(holder);
		
		return view;
	}
 
}
