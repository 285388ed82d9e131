/*
 * Builds the rating bar that attach places under a ViewPager and fills from the "rating" column of
 * the content's row, then keeps that column in step with the webservice. A star tap goes through
 * sendRating; the answer is written back with storeAverageRating and shown on the bar, and an
 * error restores the bar from readAverageRating. The favourite icon reads and writes through the
 * application's favourites content, and updateFavorite runs after each change so the icon follows
 * the stored state.
 */
package com.weltenex.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONObject;

/**
 * A bar under a content screen's pages where the user rates the content (1 to 5 stars) and, when
 * asked for, marks it as a favourite. It starts at the content's average rating; a rating is sent
 * to the webservice (action "rate"), which answers with the new average.
 */
public class ContentRatingBar extends LinearLayout {
	private static final String WS_ACTION_RATE = "rate";

	private final WelteNexApplication app;
	private final int entityCode;
	private final long entityId;
	private final String title;
	private final RatingBar ratingBar;
	private final ImageView imgFavorite;

	/**
	 * Private, so only attach creates a bar, and every bar sits next to a pager.
	 */
	private ContentRatingBar(WelteNexApplication app, Context context, int entityCode, long entityId, String title, boolean showFavorite) {
		super(context);
		this.app = app;
		this.entityCode = entityCode;
		this.entityId = entityId;
		this.title = title;
		setOrientation(VERTICAL);
		// Inflates into this view, so the findViewById calls below only work after this line.
		inflate(context, R.layout.content_rating_bar, this);

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		imgFavorite = (ImageView) findViewById(R.id.imgRatingBarFavorite);

		// The stored average is set before the listener exists, so this first value never counts
		// as a rating.
		ratingBar.setRating(readAverageRating());
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
				// Calls to setRating from parseResult and onError report fromUser as false, so
				// they are never sent back; clearing the stars to 0 is ignored. A half star is
				// rounded, for example 3.5 becomes 4.
				if (fromUser && rating > 0f) {
					sendRating(Math.round(rating));
				}
			}
		});

		if (showFavorite) {
			updateFavorite();
			imgFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFavorite();
				}
			});
		} else {
			// With the toggle hidden, the bar never reads or changes favourites.
			imgFavorite.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the bar below the pager. showFavorite adds the favourite toggle for the same content.
	 */
	public static ContentRatingBar attach(WelteNexApplication app, ViewPager pager, int entityCode, long entityId, String title, boolean showFavorite) {
		Context context = pager.getContext();
		ContentRatingBar bar = new ContentRatingBar(app, context, entityCode, entityId, title, showFavorite);

		ViewGroup parent = (ViewGroup) pager.getParent();
		int index = parent.indexOfChild(pager);
		// In a vertical LinearLayout, the bar is added right after the pager.
		if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL) {
			parent.addView(bar, index + 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			ViewGroup.LayoutParams pagerParams = pager.getLayoutParams();
			// The pager is removed first because a view can have only one parent.
			parent.removeViewAt(index);
			LinearLayout wrapper = new LinearLayout(context);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			// Height 0 with weight 1 lets the pager fill whatever height the bar leaves.
			wrapper.addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
			wrapper.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The wrapper takes the pager's old index and layout params, so the rest of the layout
			// is unchanged.
			parent.addView(wrapper, index, pagerParams);
		}
		return bar;
	}

	private float readAverageRating() {
		float rating = 0f;
		// When there is no URI for the entity code, or no row has this id, the rating stays 0.
		Uri uri = EntityContent.getEntityUri(entityCode);
		if (uri != null) {
			Cursor c = getContext().getContentResolver().query(uri, new String[] { "rating" }, "_id=?",
					new String[] { Long.toString(entityId) }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					rating = c.getFloat(0);
				}
				c.close();
			}
		}
		return rating;
	}

	private void storeAverageRating(double rating) {
		Uri uri = EntityContent.getEntityUri(entityCode);
		if (uri != null) {
			ContentValues values = new ContentValues(1);
			values.put("rating", rating);
			getContext().getContentResolver().update(uri, values, "_id=?", new String[] { Long.toString(entityId) });
		}
	}

	private void sendRating(final int rating) {
		app.flurry.logEvent("Bed\u00f8m indhold", "Titel", title, "Bed\u00f8mmelse", rating);
		app.webservice.call(getContext(), new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object extra) {
				// The request carries the entity code, the id and the whole stars the user chose.
				return JSONTask.StandardRequest(WS_ACTION_RATE, "entitycode", entityCode, "id", entityId, "rating", rating);
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int id, Object extra) {
				// No work is done off the main thread, so parseResult gets null as processed.
				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object processed, int id, Object extra) {
				if (result.has("rating")) {
					// optDouble falls back to the user's own rating when the value is not a
					// number. For example, after rating 4 the answer {"rating": 3.6} stores 3.6
					// and shows it.
					double average = result.optDouble("rating", rating);
					storeAverageRating(average);
					ratingBar.setRating((float) average);
				}
				// The thanks is shown even when the answer has no rating.
				Toast.makeText(getContext(), R.string.content_rating_thanks, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object extra) {
				// Puts the bar back to the stored average, undoing the user's stars.
				ratingBar.setRating(readAverageRating());
				app.informUserOfError(getContext(), error);
			}
		});
	}

	private void toggleFavorite() {
		// The state is read from storage on each tap rather than cached, so the toggle follows
		// changes made elsewhere.
		if (app.content.favorites.isEntityFavorite(getContext(), entityCode, entityId)) {
			app.content.favorites.removeFavorite(getContext(), entityCode, entityId);
		} else {
			app.content.favorites.addFavorite(getContext(), entityCode, entityId);
		}
		updateFavorite();
	}

	private void updateFavorite() {
		boolean favorite = app.content.favorites.isEntityFavorite(getContext(), entityCode, entityId);
		imgFavorite.setImageResource(favorite ? R.drawable.rating_bar_favorite_on : R.drawable.rating_bar_favorite_off);
		imgFavorite.setContentDescription(getContext().getString(favorite ? R.string.content_rating_favorite_remove : R.string.content_rating_favorite_add));
	}
}
