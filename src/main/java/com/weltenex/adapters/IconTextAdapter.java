/*
 * Cursor adapter whose rows show an image loaded from a URL column beside a title. newView
 * inflates a row, applies the text and image-size settings and caches the child views in a
 * ViewHolder on the tag. bindView clears the old image, shows a spinner and asks the shared
 * ImageLoader for the new one. The loader's callbacks then swap the spinner for the image. Because
 * settings are read only in newView, they must be set before rows are created to affect every row.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.weltenex.R;
import com.weltenex.ui.MFTextView;
import com.selrolor.ui.UITools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class IconTextAdapter extends CursorAdapter {
	
	/**
	 * Fixed cursor positions, all three required, which must match each swapped-in cursor's
	 * projection.
	 */
	private final int cursorColumnId;
	private final int cursorColumnIndexTitle;
	private final int cursorColumnIndexImageURL;
	
	private final ImageLoader imageLoader = ImageLoader.getInstance();

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Width divided by height of the image view, used once per row in newView.
	 */
	private double imageAspectRatio = 1;
	private Float textSize = null;
	private Typeface typeface = null;
	/**
	 * Stored in pixels; setTextPaddingLeft converts from dp.
	 */
	private Integer textPaddingLeft = null;
	
	
	public IconTextAdapter(Context context, 
			int cursorColumnId, int cursorColumnIndexTitle, int cursorColumnIndexImageURL) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
	
		this.context = context;
		
		this.cursorColumnId = cursorColumnId;
		this.cursorColumnIndexTitle = cursorColumnIndexTitle;
		this.cursorColumnIndexImageURL = cursorColumnIndexImageURL;
		
		this.inflater = LayoutInflater.from(this.context);
		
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
		this.textPaddingLeft = (int) UITools.DpToPixelsScreenSize(context, textPaddingLeftDp);
	}
	
	
	@Override
	public Cursor getItem(int position) {
		return (Cursor) super.getItem(position);

	}
	
	@Override
	public long getItemId(int position) {
	    Cursor cursor = getItem(position);
	    // The id column's value, or 0 when no cursor row is available.
	    return cursor != null ? cursor.getLong(cursorColumnId) : 0;
	}
	
	private static class ViewHolder {
		MFTextView text;
			
		ProgressBar progress;
		ImageView imgIcon;
	}
	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// The holder is final so the loader callbacks below can reach this row's views.
		final ViewHolder holder = (ViewHolder) view.getTag();
	
		// Place a transparent 1x1 image to avoid displaying old images when swapping out
		holder.imgIcon.setImageResource(0);
		
		// TEXTS
		holder.text.setText(cursor.getString(cursorColumnIndexTitle));
		
		
		// ICON
		holder.progress.setVisibility(View.VISIBLE);
		// The image stays hidden and the spinner shows until the load completes or fails.
		holder.imgIcon.setVisibility(View.GONE);
		
		holder.imgIcon.setImageResource(android.R.color.transparent);
		String imageUrl = cursor.getString(cursorColumnIndexImageURL);
		// A null or empty URL starts no load, so the else branch hides both spinner and image and
		// the row shows only its text.
		if (!TextUtils.isEmpty(imageUrl)) {
			// Success and failure both end the spinner and show the image view. On failure the
			// transparent placeholder stays.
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
		} else {
			holder.progress.setVisibility(View.GONE);
			holder.imgIcon.setVisibility(View.GONE);
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {	
		View view = inflater.inflate(R.layout.listitem_icon_text, parent, false);
		
		ViewHolder holder = new ViewHolder();
		// Size, font and padding are applied here only once per view, and recycled views reuse
		// them.
		holder.text = (MFTextView) view.findViewById(R.id.txtName);
		// Font tweaks
		if (textSize != null) {
			holder.text.setTextSize(textSize);
		}
		if (typeface != null) {
			holder.text.setTypeface(typeface);
		}
		if (textPaddingLeft != null) {
			holder.text.setPadding(textPaddingLeft, 0, 0, 0);
		}
		holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		holder.progress = (ProgressBar) view.findViewById(R.id.progress);
		
		ViewGroup.LayoutParams lp = holder.imgIcon.getLayoutParams();
		int height = lp.height;
		// For example, a 64 px high image with ratio 2 gets a width of 128 px. The params are
		// edited before the row is attached, so the first layout uses them.
		lp.width = (int)(height * imageAspectRatio);
		
		view.setTag(holder);
		
		return view;
	}
   
}
