/*
 * A FloatingActionButton that draws a circular progress ring and a centred lightning bitmap over
 * its normal content. The state methods pick the ring colour and the bitmap. Charging shows the
 * given percent in the charging colour. Normal and disabled show a full ring, and disabled paints
 * it in the background colour with the gray lightning bitmap. Progress either jumps through
 * setProgress or animates through an ObjectAnimator; the animator is kept so that normal and
 * disabled can cancel it before setting 100. onMeasure forces a square view and recomputes the
 * ring bounds that onDraw uses.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

public class PMTFloatingActionView extends FloatingActionButton {
    public final static String TAG = PMTFloatingActionView.class.getSimpleName();
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private RectF rectF;
    /**
     * Percent of the ring to fill, capped at 100 by setProgress.
     */
    private float progress = 0;
    private float strokeWidth;
    private float backgroundStrokeWidth;
    /**
     * Degrees where the arc starts; on a Canvas 0 is three o'clock, so -90 starts at the top.
     */
    private int startAngle = -90;
    private int backgroundColor;
    private int normalColor;
    private int chargingColor;
    private int fastChargingColor;
    private Bitmap bitmap;
    private Bitmap lightningGrayBitmap;
    private Bitmap lightningBlackBitmap;
    private ObjectAnimator progressAnimator;

    public PMTFloatingActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The stroke widths are read before init because init applies them to the paints.
        strokeWidth = getResources().getDimension(R.dimen.default_stroke_width);
        backgroundStrokeWidth = getResources().getDimension(R.dimen.default_stroke_width);
        init();
    }

    public PMTFloatingActionView(Context context) {
        this(context, null);
    }

    public PMTFloatingActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        rectF = new RectF();

        DebugLog.d(TAG, "Initializing colors");
        backgroundColor = getResources().getColor(R.color.ttcGreyBackground);
        normalColor = getResources().getColor(R.color.colorPrimary);
        chargingColor = getResources().getColor(R.color.chargingGreen);
        fastChargingColor = getResources().getColor(R.color.fastchargingOrange);

        DebugLog.d(TAG, "Initializing Background");
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(backgroundStrokeWidth);

        DebugLog.d(TAG, "Initializing Foreground");
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);

        DebugLog.d(TAG, "Initializing bitmaps");
        lightningGrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lightning_gray);
        lightningBlackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lightning_black);
        bitmap = lightningBlackBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        DebugLog.d(TAG, "drawing arc & oval");
        canvas.drawOval(rectF, backgroundPaint);
        // For example, progress 25 gives 90 degrees: an arc from the top, running clockwise to
        // three o'clock.
        float angle = 360 * progress / 100;
        canvas.drawArc(rectF, startAngle, angle, false, foregroundPaint);

        DebugLog.d(TAG, "drawing inner image");
        // The halving is integer division done before the float conversion, so a 57 px canvas and
        // a 24 px bitmap give 16.
        float left = (canvas.getWidth() - bitmap.getWidth()) / 2;
        float top = (canvas.getHeight() - bitmap.getHeight()) / 2;
        canvas.drawBitmap(bitmap, left, top, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Both sides take the smaller size, so the oval is drawn as a circle.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        // The stroke is centred on the oval's edge, so insetting by the wider stroke keeps it
        // inside the view. A 100 px view with 4 px strokes gets bounds from 4 to 96.
        float inset = (strokeWidth > backgroundStrokeWidth) ? strokeWidth : backgroundStrokeWidth;
        rectF.set(inset, inset, min - inset, min - inset);
    }

    public void setChargingWithAnimation(int percent) {
        setProgressWithAnimation(percent);
        foregroundPaint.setColor(chargingColor);
        bitmap = lightningBlackBitmap;
        invalidate();
        requestLayout();
    }

    public void setCharging(int percent) {
        setProgress(percent);
        foregroundPaint.setColor(chargingColor);
        bitmap = lightningBlackBitmap;
        invalidate();
        requestLayout();
    }

    public void setNormal() {
        // clearAnimation stops view animations only, so the property animator is cancelled
        // separately.
        clearAnimation();
        // A running progress animation would overwrite the full ring set below.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        setProgress(100);
        foregroundPaint.setColor(normalColor);
        bitmap = lightningBlackBitmap;
        invalidate();
        requestLayout();
    }

    public void setDisabled() {
        clearAnimation();
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        setProgress(100);
        // A full ring in the background colour blends into the background oval.
        foregroundPaint.setColor(backgroundColor);
        bitmap = lightningGrayBitmap;
        invalidate();
        requestLayout();
    }

    public void setProgress(float p) {
        // Only the upper bound is enforced; values below 0 pass through unchanged.
        progress = (p <= 100) ? p : 100;
        invalidate();
    }

    public void setProgressWithAnimation(float p) {
        setProgressWithAnimation(p, 1000);
    }

    public void setProgressWithAnimation(float p, int duration) {
        // The animator sets the property named progress through setProgress(float) on each frame.
        // Renaming that setter would stop the animation without any compile error.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "progress", p);
        objectAnimator.setDuration(duration);
        objectAnimator.start();
        progressAnimator = objectAnimator;
    }
}
