package com.weltenex.activities.base;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.R;

/*
 * Base Activity that shows a single ListView together with a text view used when the list is empty.
 */
public abstract class MFListActivity extends MFActivity {

	private ListView list;
	
	private TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_base);
		
		list = (ListView) this.findViewById(R.id.list);
		emptyView = (TextView) this.findViewById(R.id.listEmpty);
		
		// The ListView shows emptyView in place of the list whenever its adapter is null or has no
		// items.
		list.setEmptyView(emptyView);
		
	}
	
	public ListView getList() {
		return list;
	}
	
	/**
	 * Call only after onCreate, since emptyView is null until then.
	 */
	public void setEmptyViewText(int resId) {
		emptyView.setText(resId);
	}
	
	public void setEmptyViewText(CharSequence text) {
		emptyView.setText(text);
	}
	
}
