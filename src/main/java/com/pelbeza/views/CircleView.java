/*
 * Draws a filled circle with a soft drop shadow, its color read from an XML attribute with white
 * as the default. The radius is unknown until layout, so a one-shot global layout listener sets it
 * to half the measured width; until then, onDraw draws a zero-radius circle. The circle is centred
 * at (radius, radius), so it spans the view's width from the top-left corner.
 */
package com.pelbeza.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import com.pelbeza.R;



public class CircleView extends View {
    /**
     * Static, so the value is shared by all instances and each constructor overwrites it.
     */
    private static int circleColor;

    private final Paint paint = new Paint();
    private float radius;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CircleView, 0, 0);
        try {
            circleColor = attributes.getColor(0,
                    ContextCompat.getColor(context, R.color.white));
        } finally {
            attributes.recycle();
        }
        paint.setColor(circleColor);
        // Shadow blur of 3 dp converted to pixels, offset 2 px right and down, in black.
        paint.setShadowLayer(dpToPx(3, context), 2, 2, ContextCompat.getColor(context, R.color.black));
        paint.setAntiAlias(true);
        addLayoutListener();
    }

    public static float dpToPx(float dp, Context context) {
        // 160 dpi is the baseline where one dp equals one pixel; for example, 3 dp at 480 dpi is 9
        // px.
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return dp * (densityDpi / 160f);
    }

    private void addLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so later layouts keep the radius from the first one.
                removeLayoutListener(this);
                // Integer division, so a 101 px width gives a radius of 50.
                radius = (getMeasuredWidth() / 2);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(radius, radius, radius, paint);
    }

    private void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
