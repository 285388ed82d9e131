/*
 * Draws a pie-shaped progress indicator: the full pie_off bitmap, then a clockwise sector from the
 * top filled from pie_on, and a pie_on_red sector for values past 1. setPercent turns a fraction
 * into sweep angles and invalidates. onDraw builds bitmap shaders so each drawArc paints the
 * matching slice of its bitmap. The bitmaps and paints are static, so all instances share them and
 * the first one constructed decodes the images. setRedRoundtripEnabled chooses how values above 1
 * are shown and must be called before setPercent to affect the stored angles.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.weltenex.R;

public class ArcImageView extends View {

    private float mAngle = 0;

    static Rect fullView;

    private static Bitmap mBitmap, pieOff, pieOvershoot, acceptMark;

    private final static Paint circlePaint = new Paint();

    private static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static Paint mOvershootPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static RectF mOval = new RectF();

    private float redRoundTripAngle = 0;

    private static Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArcImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (mBitmap == null) {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on);
            pieOff = BitmapFactory.decodeResource(getResources(), R.drawable.pie_off);
            pieOvershoot = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on_red);
        }

        mTextPaint.setTextSize(48f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(0xFFFFAA00);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setFilterBitmap(true);
    }

    /**
     * Overshoot sweep in degrees; -1 or 0 means no overshoot sector and the normal sector is
     * drawn.
     */
    float overshoot = -1;
    boolean redRoundTrip = false;

    @Override
    protected void onDraw(Canvas canvas) {
        Matrix m = new Matrix();
        RectF src = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // The destination is width by width, so the pie is always a square at the top-left
        // whatever the view height.
        RectF dst = new RectF(0, 0, getWidth(), getWidth());
        fullView = new Rect(0,0,getWidth(), getWidth());
        m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        Shader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);

        mPaint.setShader(shader);
        // mOval becomes that same square, so the arcs line up with the scaled shader bitmaps.
        m.mapRect(mOval, src);

        Shader shader2 = new BitmapShader(pieOvershoot, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader2.setLocalMatrix(m);

        mOvershootPaint.setShader(shader2);

        canvas.drawBitmap(pieOff, null, fullView, circlePaint);

        if (redRoundTrip){
            canvas.drawArc(mOval, -90, mAngle, true, mPaint);
            canvas.drawArc(mOval, -90, redRoundTripAngle, true, mOvershootPaint);
        } else {

            // Outside round-trip mode an overshoot replaces the normal sector rather than drawing
            // over it.
            if (!(overshoot > 0)) canvas.drawArc(mOval, -90, mAngle, true, mPaint);
            if (overshoot > 0) canvas.drawArc(mOval, -90, overshoot, true, mOvershootPaint);

        }
    }

    public void setRedRoundtripEnabled(boolean enabled){
        redRoundTrip = enabled;
    }

    /**
     * Outside round-trip mode 1.4 gives a 144 degree overshoot, 2.5 gives 360, and exactly 2.0
     * gives 0 from the remainder, so the full normal circle shows. In round-trip mode 1.25 draws
     * the full normal circle with 90 degrees of overshoot on top, and anything above 2 is capped
     * at 360.
     */
    public void setPercent(float percent) {

        overshoot = -1;
        if (redRoundTrip){
            redRoundTripAngle = 0f;
            mAngle = 360 * percent;

            if (percent > 1) {
                mAngle = 360;
                if (percent > 2) {
                    percent = 2;
                }
                redRoundTripAngle = ((percent-1) * 360);
            }

            Log.i("", "Percent: " + percent + " RED ROUNDTRIP: " + redRoundTripAngle);

            invalidate();
        } else {
            if (percent >1) {
                boolean setDirectToXOVER = percent - 2 > 0;

                if (!setDirectToXOVER) {
                    overshoot = ((percent % 1f) * 360f);
                } else {
                    overshoot = 360;
                }
                percent = 1f;
            }
            mAngle = 360 * percent;
            invalidate();
        }
    }
}
