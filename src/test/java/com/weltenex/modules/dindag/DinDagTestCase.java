package com.weltenex.modules.dindag;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.ui.BaseDayBarView;

import org.joda.time.DateMidnight;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A diary module (Kost, Motion) opened from its menu item, which goes to the background while a
 * screen it started is in front and comes back when that one ends, as on Android.
 */
public abstract class DinDagTestCase extends AppTestCase {

	protected ActivityController<? extends Activity> module;

	protected Activity openModule(MFMenuItem item) {
		module = Robolectric.buildActivity(item.activityClass, new Intent(app, item.activityClass)).setup();
		settle();
		return module.get();
	}

	protected <T> T open(Class<T> cls) throws Exception {
		T next = cls.cast(followStarted(module.get()));
		module.pause();
		return next;
	}

	protected void backToModule() {
		module.resume();
		settle();
	}

	/** The bar of the day in the module's week overview. */
	protected BaseDayBarView bar(DateMidnight day) {
		ViewGroup week = (ViewGroup) module.get().findViewById(R.id.weekDayBarsView);
		ViewGroup bars = (ViewGroup) ((ViewGroup) week.getChildAt(1)).getChildAt(0);
		for (int i = 0; i < bars.getChildCount(); i++) {
			BaseDayBarView bar = (BaseDayBarView) bars.getChildAt(i);
			if (bar.getDate().equals(day)) {
				return bar;
			}
		}
		throw new AssertionError("no bar for " + day);
	}
}
