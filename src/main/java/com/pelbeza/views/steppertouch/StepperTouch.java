package com.pelbeza.views.steppertouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A counter: "-" on the left, the count in the middle, "+" on the right. The count stays within
 * minValue..maxValue. With side taps enabled, a tap anywhere on the left half steps down and on
 * the right half steps up. Every change made by a step is reported to the step callbacks.
 */
public class StepperTouch extends LinearLayout {

    /** Called after a step with the new count; positive is true for a step up. */
    public interface OnStepCallback {
        void onStep(int value, boolean positive);
    }

    private final TextView minusView;
    private final TextView countView;
    private final TextView plusView;
    private final List<OnStepCallback> callbacks = new ArrayList<>();
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;
    private int count = 0;
    private boolean sideTapEnabled;

    public StepperTouch(Context context) {
        this(context, null);
    }

    public StepperTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        minusView = addPart(context, "-");
        countView = addPart(context, String.valueOf(count));
        plusView = addPart(context, "+");
        minusView.setOnClickListener(v -> step(false));
        plusView.setOnClickListener(v -> step(true));
    }

    private TextView addPart(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18);
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (count < minValue) setCount(minValue);
        updateButtons();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (count > maxValue) setCount(maxValue);
        updateButtons();
    }

    /** Sets the count (kept within the limits) without calling the step callbacks. */
    public void setCount(int count) {
        this.count = Math.max(minValue, Math.min(maxValue, count));
        countView.setText(String.valueOf(this.count));
        updateButtons();
    }

    public int getCount() {
        return count;
    }

    public void setSideTapEnabled(boolean sideTapEnabled) {
        this.sideTapEnabled = sideTapEnabled;
    }

    public void addStepCallback(OnStepCallback callback) {
        callbacks.add(callback);
    }

    private void step(boolean positive) {
        int next = positive ? count + 1 : count - 1;
        if (next < minValue || next > maxValue) return;
        setCount(next);
        for (OnStepCallback callback : callbacks) {
            callback.onStep(count, positive);
        }
    }

    private void updateButtons() {
        minusView.setEnabled(count > minValue);
        plusView.setEnabled(count < maxValue);
    }

    /** With side taps enabled the widget takes every touch; a tap steps by the half it lands on. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return sideTapEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!sideTapEnabled || !isEnabled()) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            step(event.getX() >= getWidth() / 2f);
        }
        return true;
    }
}
