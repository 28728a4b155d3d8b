/*
 * Draws a circular progress ring with an optional number in its centre, styled from XML
 * attributes. The constructor reads the attributes and builds three paints. onMeasure makes the
 * view square and fits the drawing bounds inside it. onDraw paints a faint full ring, then a solid
 * arc for progress, then the text. The arc and the text are driven by separate values, progress
 * and progressText, so each can be set or animated on its own; the setters store a value and
 * request a redraw.
 */
package com.pelbeza.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.pelbeza.R;

public class CircleProgressBar extends View {

    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint textPaint;

    /**
     * Drawing rectangle written by onMeasure and read by onDraw; it stays empty until the first
     * measure pass.
     */
    private RectF bounds;

    private float strokeWidth = 4f;
    /**
     * Arc fill, read against max: onDraw turns it into a sweep of 360 * progress / max degrees.
     */
    private float progress = 0f;
    /**
     * Number shown in the centre, independent of progress; it is rounded to a whole number when
     * drawn.
     */
    private float progressText = 0f;
    private int min = 0;
    private int max = 100;
    private float textSize = 12f;
    private int textColor = Color.DKGRAY;
    private boolean showProgressText = false;
    private int textOffsetX = 0;
    private int textOffsetY = 0;
    /**
     * Android measures arc angles clockwise from three o'clock, so -90 starts the arc at twelve
     * o'clock.
     */
    private int startAngle = -90;
    private int color = Color.DKGRAY;

    public CircleProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs);
    }

    private void initAttributes(final Context context, final AttributeSet attrs) {

        bounds = new RectF();

        // The indexes below are positions in R.styleable.CircleProgressBar, so reordering that array
        // changes which attribute each field reads.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CircleProgressBar, 0, 0);

        try {
            // Dimensions come back in pixels, so the 4f and 12f defaults are also treated as
            // pixels.
            strokeWidth = attributes.getDimension(3, strokeWidth);
            progress = attributes.getFloat(2, progress);
            progressText = attributes.getFloat(4, progressText);
            color = attributes.getInt(7, color);
            min = attributes.getInt(1, min);
            max = attributes.getInt(0, max);
            showProgressText = attributes.getBoolean(8, showProgressText);
            textColor = attributes.getInt(5, textColor);
            textSize = attributes.getDimension(6, textSize);
            textOffsetX = attributes.getInt(9, textOffsetX);
            textOffsetY = attributes.getInt(10, textOffsetY);
        } finally {
            attributes.recycle();
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Same hue at 30% of the color's alpha; for example, an opaque color (alpha 255) gives
        // round(76.5) = 77.
        backgroundPaint.setColor(this.withAlpha(color, 0.3f));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue unchanged; the scaled alpha is
     * rounded to the nearest int.
     */
    public int withAlpha(final int color, final float alphaValue) {
        return Color.argb(Math.round(Color.alpha(color) * alphaValue), Color.red(color), Color.green(color),
                Color.blue(color));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawOval(bounds, backgroundPaint);

        // For example, progress 25 with max 100 gives 90 degrees, a quarter ring from twelve to
        // three o'clock.
        float angle = 360 * progress / max;
        canvas.drawArc(bounds, startAngle, angle, false, progressPaint);

        if (showProgressText) {
            String progressString = String.valueOf(Math.round(progressText));
            float width = bounds.width();
            // breakText counts how many leading characters fit within the ring's width. The slice
            // drawn is centred in the string by integer division, so with 3 characters and 2
            // fitting, it starts at index 0.
            int numOfChars = textPaint.breakText(progressString, true, width, null);
            int start = (progressString.length() - numOfChars) / 2;
            // The text is centre-aligned horizontally and its baseline sits at the vertical centre
            // plus the offset, so the digits sit above centre unless textOffsetY shifts them.
            canvas.drawText(progressString, start, start + numOfChars, bounds.centerX() + textOffsetX,
                    bounds.centerY() + textOffsetY, textPaint);
        }
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int height = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);

        // Takes the smaller side so the ring stays circular; a 300 by 200 space yields 200 by 200.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        // Insets by half the stroke because a stroke is drawn centred on its path. With size 200
        // and stroke 4, the bounds run from 2 to 198, which keeps the ring's outer edge inside the
        // view.
        bounds.set(0.0f + strokeWidth / 2, 0.0f + strokeWidth / 2, min - strokeWidth / 2, min - strokeWidth / 2);
    }

    public void setColor(final int color) {
        this.color = color;
        backgroundPaint.setColor(this.withAlpha(color, 0.3f));
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setMax(final int max) {
        this.max = max;
        invalidate();
    }


    public void setMin(final int min) {
        this.min = min;
        invalidate();
    }

    public void setProgress(final float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressText(final float progressText) {
        this.progressText = progressText;
        invalidate();
    }

    /**
     * ObjectAnimator calls setProgressText by name each frame, starting from getProgressText, over
     * 1.5 s and slowing toward the end; those two methods must keep their names.
     */
    public void setProgressTextWithAnimation(final float progress) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "progressText", progress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Works like the text animation but through setProgress and getProgress, so the arc grows
     * while the number can animate separately.
     */
    public void setProgressWithAnimation(final float progress) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "progress", progress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * requestLayout re-runs onMeasure so that the bounds inset matches the new stroke width.
     */
    public void setStrokeWidth(final float strokeWidth) {
        this.strokeWidth = strokeWidth;
        backgroundPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidate();
        requestLayout();
    }

    public int getColor() {
        return color;
    }

    public int getMax() {
        return max;
    }


    public int getMin() {
        return min;
    }

    public float getProgress() {
        return progress;
    }

    public float getProgressText() {
        return progressText;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Takes effect on the next redraw.
     */
    public void setShowProgressText(final boolean showProgressText) {
        this.showProgressText = showProgressText;
    }
}
