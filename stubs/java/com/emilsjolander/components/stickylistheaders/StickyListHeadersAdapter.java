// Stand-in for StickyListHeaders (emilsjolander/StickyListHeaders, old package
// com.emilsjolander.components.stickylistheaders), which no registry serves: the adapter that
// gives each group of rows a header.
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
	/** The header view of the group that the item at position belongs to */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/** Items with the same header id share one header; neighbouring items form a group */
	long getHeaderId(int position);
}
