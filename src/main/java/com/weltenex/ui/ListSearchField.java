package com.weltenex.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;

import java.util.WeakHashMap;

/**
 * A search field placed above a list. Each change of its text goes to the listener, which filters
 * the list. A field that is not always visible is opened from a search item in the action bar
 * (onCreateOptionsMenu/onOptionsItemSelected) and closed again with Back (onBackPressed).
 */
public class ListSearchField extends LinearLayout implements TextWatcher {

	public interface ListSearchFieldListener {
		void searchFieldTextChanged(CharSequence text);
	}

	/**
	 * The field of each screen, for the static helpers that get only the activity.
	 */
	private static final WeakHashMap<Context, ListSearchField> sFields = new WeakHashMap<Context, ListSearchField>();

	private final MFEditText editSearch;
	private final ListSearchFieldListener listener;
	private final boolean alwaysVisible;

	private ListSearchField(Context context, ListSearchFieldListener listener, boolean alwaysVisible) {
		super(context);
		this.listener = listener;
		this.alwaysVisible = alwaysVisible;
		setOrientation(VERTICAL);
		inflate(context, R.layout.list_search_field, this);
		editSearch = (MFEditText) findViewById(R.id.editListSearch);
		editSearch.addTextChangedListener(this);
		setVisibility(alwaysVisible ? VISIBLE : GONE);
	}

	/**
	 * A field that is hidden until shown (by show() or the action bar item).
	 */
	public static ListSearchField attachToList(ListView list, ListSearchFieldListener listener) {
		return attachToList(list, listener, false);
	}

	/**
	 * Puts a search field above the list, in the list's place in its parent.
	 */
	public static ListSearchField attachToList(ListView list, ListSearchFieldListener listener, boolean alwaysVisible) {
		Context context = list.getContext();
		ListSearchField field = new ListSearchField(context, listener, alwaysVisible);

		ViewGroup parent = (ViewGroup) list.getParent();
		int index = parent.indexOfChild(list);
		ViewGroup.LayoutParams listParams = list.getLayoutParams();
		parent.removeViewAt(index);

		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.addView(field, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		wrapper.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		parent.addView(wrapper, index, listParams);

		sFields.put(context, field);
		return field;
	}

	public CharSequence getQuery() {
		return editSearch.getText();
	}

	/**
	 * Sets the search text (null clears it); the listener hears the change.
	 */
	public void setText(CharSequence text) {
		editSearch.setText(text);
	}

	/**
	 * Shows the field and puts the cursor in it.
	 */
	public void show() {
		setVisibility(VISIBLE);
		editSearch.requestFocus();
	}

	private void hide() {
		setText(null);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		}
		if (!alwaysVisible) {
			setVisibility(GONE);
		}
	}

	/**
	 * Back first clears the search, then closes a field that is not always visible. Returns true
	 * when it did one of them.
	 */
	public static boolean onBackPressed(Activity activity) {
		ListSearchField field = sFields.get(activity);
		if (field == null) {
			return false;
		}
		boolean open = field.getVisibility() == VISIBLE && !field.alwaysVisible;
		if (!TextUtils.isEmpty(field.getQuery()) || open) {
			field.hide();
			return true;
		}
		return false;
	}

	/**
	 * Adds the search item for a field that is not always visible.
	 */
	public static void onCreateOptionsMenu(Menu menu, Activity activity) {
		ListSearchField field = sFields.get(activity);
		if (field != null && !field.alwaysVisible) {
			menu.add(Menu.NONE, R.id.list_search, Menu.NONE, R.string.list_search_menu_title)
					.setIcon(R.drawable.ic_action_list_search)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * The search item opens the field, or closes it when it is open and empty.
	 */
	public static boolean onOptionsItemSelected(MenuItem item, Activity activity) {
		ListSearchField field = sFields.get(activity);
		if (field == null || item.getItemId() != R.id.list_search) {
			return false;
		}
		if (field.getVisibility() == VISIBLE && TextUtils.isEmpty(field.getQuery())) {
			field.hide();
		} else {
			field.show();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(field.editSearch, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		sFields.put(getContext(), this);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (sFields.get(getContext()) == this) {
			sFields.remove(getContext());
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		listener.searchFieldTextChanged(s);
	}
}
