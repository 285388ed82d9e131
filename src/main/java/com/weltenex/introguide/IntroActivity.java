/*
 * Shows a swipeable sequence of help pages, each with a title, intro text and image, with an
 * indicator bar marking the current page. The pages come from the static helpPages array, which
 * must be assigned before this activity is created, because onCreate and the adapter read its
 * length directly. The skip text and the back button both open the dashboard activity, pass on the
 * loginSuccess extra, and finish this activity so it does not stay on the back stack.
 */
package com.weltenex.introguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;

/*
 * This is the activity for the tutorial introducing help page sequence 
 */
public class IntroActivity extends Activity {
	/**
	 * Static state filled in by other code before launch; the adapter indexes it by page position,
	 * so its order is the page order.
	 */
	public static HelpPage[] helpPages = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.activity_intro_guide);
        
        ImageView slideMenuLogo = (ImageView) findViewById(R.id.slideMenuLogo);
        // A value of 0 means no logo is configured, and the logo view keeps the visibility set in
        // the layout.
        int logoRes = ApplicationConfiguration.getInt("slide_menu.logo", 0);
		if (logoRes != 0) {
			slideMenuLogo.setVisibility(View.VISIBLE);
			slideMenuLogo.setImageResource(logoRes);
		}
        
        // attach "skip" function
        findViewById(R.id.intro_skip_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent i = new Intent(IntroActivity.this, WelteNexApplication.getDashboardActivityClass());
	             // Copies the flag this activity was started with, false when the extra is absent,
	             // so the dashboard gets the same value.
	             i.putExtra("loginSuccess", getIntent().getBooleanExtra("loginSuccess", false));
	             startActivity(i);
	             finish();
			}
        });
        
        // set up help page slide, use ViewPager
        ViewPager pager = (ViewPager) findViewById(R.id.help_pager);
        // ViewPager raises limits below 1 to 1, so the pages next to the current one are still
        // built.
        pager.setOffscreenPageLimit(0);
        final HelpPagerAdapter helpadatper = new HelpPagerAdapter();
        final IndicatorBar indexBar = (IndicatorBar) findViewById(R.id.indicator_bar_view);
        // Sizing the bar and selecting index 0 up front makes it match the first page before any
        // swipe happens.
        indexBar.setLength(helpPages.length);
		indexBar.setIndex(0);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageSelected(int position) {
				// Only settled page changes move the indicator; partial scroll offsets are
				// ignored.
				indexBar.setIndex(position);
			}
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
        pager.setAdapter(helpadatper); 
    }
	
	@Override
	public void onBackPressed() {
		// Go on to the dashboard instead of back to the previous activity
		 Intent i = new Intent(IntroActivity.this, WelteNexApplication.getDashboardActivityClass());
         i.putExtra("loginSuccess", getIntent().getBooleanExtra("loginSuccess", false));
         startActivity(i);
         finish();
	}
	
	/*
	 * Help page adatper 
	 */
	private class HelpPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return helpPages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {
			// Inflated with attachToRoot false and added to the pager below, because
			// instantiateItem must add the view itself.
			View topHelpPage = getLayoutInflater().inflate(R.layout.intro_guide_base, collection, false);
			TextView title = (TextView) topHelpPage.findViewById(R.id.intro_guide_page_title);
			TextView intro = (TextView) topHelpPage.findViewById(R.id.intro_guide_page_intro);
			ImageView image = (ImageView) topHelpPage.findViewById(R.id.intro_guide_page_image);
			
			title.setText(helpPages[position].title);
			intro.setText(helpPages[position].intro);
			// Catching Error also covers failures such as running out of memory while decoding a
			// large image.
			try {
				image.setImageResource(helpPages[position].imageRes);
			} catch (Error e) {
				// keep the page even if the image cannot be loaded
				Log.e("", "", e);
			}
			
			// The page view is also the key object returned to the pager; isViewFromObject matches
			// it by identity and destroyItem removes it.
			collection.addView(topHelpPage, 0);
			return topHelpPage;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(ViewGroup arg0) { }

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) { }

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup arg0) { }

	}
}
