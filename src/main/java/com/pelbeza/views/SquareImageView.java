/*
 * Image view that measures as usual, then forces its height to equal the resulting width, so it is
 * square with the width deciding the size.
 */
package com.pelbeza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth ();
        // Set a square layout.
        setMeasuredDimension(width, width);
    }
}
