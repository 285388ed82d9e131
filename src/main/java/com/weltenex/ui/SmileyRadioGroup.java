/*
 * Offers a single choice among five images: init inflates the layout, gives each image a click
 * handler that passes its index to setSelectedSmiley, and dims every image. setSelectedSmiley
 * brightens the chosen index, dims the others and tells the listener, but only when the value
 * changes. The attribute constructor also reads an inner padding, which becomes the right margin
 * of every image except the last.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltenex.R;
import com.selrolor.ui.UITools;

public class SmileyRadioGroup extends LinearLayout {

	public interface OnSmileySelectedListener {
		void smileySelected(SmileyRadioGroup smileyRadioGroup, int smiley);
	}
	
	private static final float SMILEY_ALPHA_ENABLED = 1.0F;
	private static final float SMILEY_ALPHA_DISABLED = 0.4F;
	private static final int[] DRAWABLE_SMILEY = { R.drawable.smiley_1, R.drawable.smiley_2, R.drawable.smiley_3, R.drawable.smiley_4, R.drawable.smiley_5 };
	private OnSmileySelectedListener selectedListener;
	
	/**
	 * Filled by init from the inflated layout; index i pairs with DRAWABLE_SMILEY[i], so both
	 * arrays must stay five long.
	 */
	private ImageView[] smileys = new ImageView[5];
	/**
	 * -1 means nothing is chosen, which is why init leaves every image dimmed.
	 */
	private int selectedSmiley = -1;

	public SmileyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initAttrs runs init first, so the images exist by the time setInnerPadding reaches their
		// layout params.
		initAttrs(attrs);
	}

	public SmileyRadioGroup(Context context) {
		super(context);
		init();
	}

	private void initAttrs(AttributeSet attrs) {
		init();
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SmileyRadioGroup, 0, 0);
		if (a.hasValue(R.styleable.SmileyRadioGroup_innerPadding)) {
			setInnerPadding((int) a.getDimension(R.styleable.SmileyRadioGroup_innerPadding, 0));
		}
		a.recycle();		
	}
	
	public void setInnerPadding(int innerPadding) {
		// The loop stops one short, so no margin follows the fifth image and the gaps sit only
		// between images.
		for (int i = 0; i < smileys.length - 1; i++) {
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) smileys[i].getLayoutParams();
			p.rightMargin = innerPadding;
		}
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.radiogroup_smiley, this, true);
		// Smileys
		smileys[0] = (ImageView) findViewById(R.id.imgSmiley1);
		smileys[1] = (ImageView) findViewById(R.id.imgSmiley2);
		smileys[2] = (ImageView) findViewById(R.id.imgSmiley3);
		smileys[3] = (ImageView) findViewById(R.id.imgSmiley4);
		smileys[4] = (ImageView) findViewById(R.id.imgSmiley5);
		// set onclick listeners and graying out
		for (int i = 0; i < smileys.length; i++) {
			// ocl captures the loop index, so each image reports its own position, 0 to 4, when
			// tapped.
			smileys[i].setOnClickListener(ocl(i));
			UITools.setViewAlpha(smileys[i], SMILEY_ALPHA_DISABLED);
		}
	}

	private OnClickListener ocl(final int id) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedSmiley(id);
			}
		};
	}
	
	public void setSelectedSmiley(int smiley) {
		// Repeating the current value does nothing, so tapping the chosen image twice notifies the
		// listener once; a value outside 0 to 4 matches no index and leaves all five dimmed.
		if (smiley != selectedSmiley) {
			selectedSmiley = smiley;
			for (int i = 0; i < smileys.length; i++) {
				if (i == selectedSmiley) {
					smileys[i].setImageResource(DRAWABLE_SMILEY[i]);
					UITools.setViewAlpha(smileys[i], SMILEY_ALPHA_ENABLED);
				} else {
					smileys[i].setImageResource(DRAWABLE_SMILEY[i]);
					UITools.setViewAlpha(smileys[i], SMILEY_ALPHA_DISABLED);
				}
			}
			if (selectedListener != null) {
				// Runs after the images are updated and passes the requested value back unchanged.
				selectedListener.smileySelected(this, smiley);
			}
		}
	}

	public int getSelectedSmiley() {
		return selectedSmiley;
	}

	public OnSmileySelectedListener getOnSmileySelectedListener() {
		return selectedListener;
	}

	public void setOnSmileySelectedListener(OnSmileySelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}

}
