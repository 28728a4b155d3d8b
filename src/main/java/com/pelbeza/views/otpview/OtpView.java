package com.pelbeza.views.otpview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelbeza.R;

/**
 * Text field for a one-time code, drawn as a row of boxes with one digit in each. The number of
 * boxes comes from the itemCount attribute (6 when absent), and input is limited to that many
 * digits, so getText() never holds more than getItemCount() characters.
 */
public class OtpView extends AppCompatEditText {

    private static final int DEFAULT_ITEM_COUNT = 6;

    private final int itemCount;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final float itemSpacing;

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OtpView, defStyleAttr, 0);
        itemCount = Math.max(1, a.getInt(R.styleable.OtpView_itemCount, DEFAULT_ITEM_COUNT));
        a.recycle();
        float density = getResources().getDisplayMetrics().density;
        itemSpacing = 8 * density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(1.5f * density);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        setCursorVisible(false);
        setBackground(null);
        setMinHeight((int) (48 * density));
    }

    /**
     * Number of boxes, which is also the length of a complete code.
     */
    public int getItemCount() {
        return itemCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The boxes replace the usual single line of text.
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float available = getWidth() - getPaddingLeft() - getPaddingRight() - itemSpacing * (itemCount - 1);
        float boxWidth = Math.min(available / itemCount, bottom - top);
        float start = left + (available - boxWidth * itemCount) / 2;
        CharSequence text = getText();
        int length = text == null ? 0 : text.length();
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float half = boxPaint.getStrokeWidth() / 2;
        for (int i = 0; i < itemCount; i++) {
            float boxLeft = start + i * (boxWidth + itemSpacing);
            box.set(boxLeft + half, top + half, boxLeft + boxWidth - half, bottom - half);
            // The box waiting for the next digit is drawn in the highlight colour.
            boxPaint.setColor(i == length && isFocused() ? getHighlightColor() | 0xFF000000 : getCurrentHintTextColor());
            canvas.drawRoundRect(box, 4 * half, 4 * half, boxPaint);
            if (i < length) {
                float baseline = box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(text, i, i + 1, box.centerX(), baseline, textPaint);
            }
        }
    }
}
