package com.weltenex.config.menu;

import android.app.Activity;
import android.os.Bundle;

/**
 * One entry of the sliding menu: the screen it opens, with the extras handed to that screen, and
 * the title and icon it is listed with. The id is stable, because notifications carry it in their
 * intents (MFMainActivity.EXTRA_START_MENUITEM_ID).
 */
public class MFMenuItem {
	public final int id;
	public final int titleRes;
	public final int iconRes;
	public final Class<? extends Activity> activityClass;
	public final Bundle extras;

	public MFMenuItem(int id, int titleRes, int iconRes, Class<? extends Activity> activityClass, Bundle extras) {
		this.id = id;
		this.titleRes = titleRes;
		this.iconRes = iconRes;
		this.activityClass = activityClass;
		this.extras = extras;
	}

	public MFMenuItem(int id, int titleRes, int iconRes, Class<? extends Activity> activityClass) {
		this(id, titleRes, iconRes, activityClass, null);
	}

	@Override
	public String toString() {
		return String.format("MFMenuItem(%d, %s)", id, activityClass != null ? activityClass.getSimpleName() : null);
	}
}
