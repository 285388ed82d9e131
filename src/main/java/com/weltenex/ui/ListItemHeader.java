package com.weltenex.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.R;

/**
 * Section header for lists built from several adapters: a title, an optional text shown when the
 * section is empty, and an optional arrow that expands or collapses the section when the header
 * is tapped. Add outerLayout to the list.
 */
public class ListItemHeader {

	public interface ExpandArrowStateChangeListener {
		void expandArrowStateChanged(ListItemHeader header, boolean isExpanded);
	}

	public final View outerLayout;
	public final TextView txt;
	private final TextView txtEmpty;
	private final ImageView imgExpandArrow;

	private boolean expanded = false;
	private ExpandArrowStateChangeListener expandListener = null;

	public ListItemHeader(Activity activity) {
		outerLayout = activity.getLayoutInflater().inflate(R.layout.listitem_header, null);
		txt = (TextView) outerLayout.findViewById(R.id.txtHeader);
		txtEmpty = (TextView) outerLayout.findViewById(R.id.txtHeaderEmpty);
		imgExpandArrow = (ImageView) outerLayout.findViewById(R.id.imgExpandArrow);
		txtEmpty.setVisibility(View.GONE);
		imgExpandArrow.setVisibility(View.GONE);
	}

	public void setEmptyText(int textRes) {
		txtEmpty.setText(textRes);
	}

	public void showEmptyText(boolean show) {
		txtEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the arrow in the given state; each tap on the header flips it and tells the listener.
	 */
	public void enableExpandArrow(boolean isExpanded, ExpandArrowStateChangeListener listener) {
		expanded = isExpanded;
		expandListener = listener;
		imgExpandArrow.setVisibility(View.VISIBLE);
		updateArrow();
		outerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded = !expanded;
				updateArrow();
				if (expandListener != null) {
					expandListener.expandArrowStateChanged(ListItemHeader.this, expanded);
				}
			}
		});
	}

	private void updateArrow() {
		imgExpandArrow.setImageResource(expanded ? R.drawable.list_header_arrow_expanded : R.drawable.list_header_arrow_collapsed);
	}
}
