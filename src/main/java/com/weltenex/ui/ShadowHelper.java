package com.weltenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Puts a view in a frame that draws a soft inner shadow along chosen edges, so the view looks
 * sunk below the surface around it.
 */
public class ShadowHelper {
	private static final int SHADOW_COLOR = 0x60000000;

	/**
	 * Returns the frame holding the view. Each size is a dimension resource for the shadow's width
	 * on that edge, or 0 for no shadow there.
	 */
	public static View applyShadow(View view, int leftDimenRes, int topDimenRes, int rightDimenRes, int bottomDimenRes) {
		Context context = view.getContext();
		ShadowFrame frame = new ShadowFrame(context, size(context, leftDimenRes), size(context, topDimenRes),
				size(context, rightDimenRes), size(context, bottomDimenRes));
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (lp != null) {
			frame.setLayoutParams(lp);
		}
		return frame;
	}

	private static int size(Context context, int dimenRes) {
		return dimenRes != 0 ? context.getResources().getDimensionPixelSize(dimenRes) : 0;
	}

	private static class ShadowFrame extends FrameLayout {
		private final int left;
		private final int top;
		private final int right;
		private final int bottom;
		private final Paint paint = new Paint();

		ShadowFrame(Context context, int left, int top, int right, int bottom) {
			super(context);
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			setWillNotDraw(false);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			int w = getWidth();
			int h = getHeight();
			if (left > 0) {
				drawEdge(canvas, 0, 0, left, h, 0, 0, left, 0);
			}
			if (top > 0) {
				drawEdge(canvas, 0, 0, w, top, 0, 0, 0, top);
			}
			if (right > 0) {
				drawEdge(canvas, w - right, 0, w, h, w, 0, w - right, 0);
			}
			if (bottom > 0) {
				drawEdge(canvas, 0, h - bottom, w, h, 0, h, 0, h - bottom);
			}
		}

		/**
		 * Fills the rectangle with a gradient from the shadow colour at (x0,y0) to clear at (x1,y1).
		 */
		private void drawEdge(Canvas canvas, int l, int t, int r, int b, float x0, float y0, float x1, float y1) {
			paint.setShader(new LinearGradient(x0, y0, x1, y1, SHADOW_COLOR, 0x00000000, Shader.TileMode.CLAMP));
			canvas.drawRect(l, t, r, b, paint);
		}
	}
}
