package com.weltenex.config.menu;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.resources.ConfigurationManager;
import com.weltenex.resources.ResourceManager;
import com.weltenex.ui.MFTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the left sliding menu of an MFActivity from ApplicationConfiguration.MENU, with the
 * partner's logo (or the configured slide_menu.logo resource) on top. Choosing an item opens its
 * screen; the item of the current screen is marked.
 */
public class SlidingMenuHelper implements AdapterView.OnItemClickListener {
	public static final String CONFIG_SLIDE_MENU_LOGO = "slide_menu.logo";

	private MFActivity activity;
	private final ImageView imgLogo;
	private final ListView list;
	private final MenuAdapter adapter = new MenuAdapter();
	/**
	 * A copy of MENU, so a rebuilt MENU is noticed in onResume.
	 */
	private final List<MFMenuItem> items = new ArrayList<MFMenuItem>();
	private MFMenuItem selectedItem = null;

	public SlidingMenuHelper(MFActivity activity) {
		this.activity = activity;

		View menuView = activity.getLayoutInflater().inflate(R.layout.slide_menu, null);
		imgLogo = (ImageView) menuView.findViewById(R.id.slideMenuLogo);
		list = (ListView) menuView.findViewById(R.id.slideMenuList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		loadLogo();
		loadItems();

		activity.setBehindContentView(menuView);
	}

	private void loadLogo() {
		Bitmap partnerLogo = null;
		if (ConfigurationManager.hasMenuSlideLogo && activity.app.resources != null) {
			partnerLogo = activity.app.resources.getBitmap(ResourceManager.MENU_SLIDE_LOGO_FILENAME);
		}
		int logoRes = ApplicationConfiguration.getInt(CONFIG_SLIDE_MENU_LOGO, 0);
		if (partnerLogo != null) {
			imgLogo.setImageBitmap(partnerLogo);
			imgLogo.setVisibility(View.VISIBLE);
		} else if (logoRes != 0) {
			imgLogo.setImageResource(logoRes);
			imgLogo.setVisibility(View.VISIBLE);
		} else {
			imgLogo.setVisibility(View.GONE);
		}
	}

	private void loadItems() {
		items.clear();
		items.addAll(ApplicationConfiguration.MENU);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Marks the item of the current screen. An item that is not in the menu marks nothing.
	 */
	public void setSelectedItem(MFMenuItem item) {
		selectedItem = item;
		adapter.notifyDataSetChanged();
	}

	/**
	 * The menu or the partner logo may have changed while the screen was away (a new login
	 * reloads the partner's configuration).
	 */
	public void onResume() {
		if (!items.equals(ApplicationConfiguration.MENU)) {
			loadItems();
		}
		loadLogo();
	}

	public void onDestroy() {
		list.setOnItemClickListener(null);
		list.setAdapter(null);
		activity = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MFMenuItem item = items.get(position);
		if (item == selectedItem && activity.getClass().equals(item.activityClass)) {
			// Already on this screen: only close the menu.
			activity.getSlidingMenu().showContent(true);
		} else {
			WelteNexApplication.LogDebug("SlidingMenu: opening %s", item);
			activity.startActivityInNewTask(item);
		}
	}

	private class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public MFMenuItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = activity.getLayoutInflater().inflate(R.layout.slide_menu_item, parent, false);
			}
			MFMenuItem item = items.get(position);
			ImageView icon = (ImageView) row.findViewById(R.id.slideMenuItemIcon);
			MFTextView title = (MFTextView) row.findViewById(R.id.slideMenuItemTitle);
			icon.setImageResource(item.iconRes);
			title.setText(item.titleRes);
			boolean selected = item == selectedItem;
			row.setBackgroundResource(selected ? R.color.slide_menu_item_selected : R.color.slide_menu_background);
			return row;
		}
	}
}
