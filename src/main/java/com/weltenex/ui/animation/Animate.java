package com.weltenex.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Small view animations: fading a view in or out, and a soft blink that draws attention to a field
 * the user still has to fill in.
 */
public class Animate {
	private static final long BLINK_DURATION_MS = 500;
	private static final int BLINK_REPEATS = 5;

	/**
	 * Makes the view visible and fades it in.
	 */
	public static void fadeIn(View view, long durationMs) {
		view.clearAnimation();
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(durationMs);
		animation.setInterpolator(new DecelerateInterpolator());
		view.startAnimation(animation);
	}

	/**
	 * Fades the view out; it is GONE when the fade ends.
	 */
	public static void fadeOut(final View view, long durationMs) {
		view.clearAnimation();
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(durationMs);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Dims and brightens the view a few times, ending fully visible.
	 */
	public static void smoothBlink(View view) {
		view.clearAnimation();
		AlphaAnimation animation = new AlphaAnimation(1f, 0.2f);
		animation.setDuration(BLINK_DURATION_MS);
		animation.setRepeatMode(Animation.REVERSE);
		// An even number of half cycles ends at full alpha.
		animation.setRepeatCount(BLINK_REPEATS * 2 - 1);
		animation.setInterpolator(new DecelerateInterpolator());
		view.startAnimation(animation);
	}
}
