/*
 * Makes radio buttons spread across the rows of a table behave as one single-choice group. Each
 * added row gets a click listener on its direct RadioButton children. A click unchecks the
 * previous button, checks the clicked one, remembers it and notifies an optional listener. Only
 * buttons already in a row when that row is added are wired.
 */
package com.pelbeza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

public class RadioGroupGrid extends TableLayout implements View.OnClickListener {
    private OnCheckedChangedListener listener;
    private RadioButton checkedButton;

    public RadioGroupGrid(Context context) {
        super(context);
    }

    public RadioGroupGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Children must be TableRows; any other view type fails this cast.
        setChildrenOnClickListener((TableRow) child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        setChildrenOnClickListener((TableRow) child);
    }

    private void setChildrenOnClickListener(final TableRow tableRow) {
        int children = tableRow.getChildCount();
        for (int i = 0; i < children; i++) {
            View view = tableRow.getChildAt(i);
            // Only direct children are checked, so a button nested inside another layout in the
            // row is not part of the group.
            if (view instanceof RadioButton) {
                view.setOnClickListener(this);
            }
        }
    }

    public int getCheckedRadioButtonId() {
        // Returns -1 until a button has been clicked.
        return checkedButton != null ? checkedButton.getId() : -1;
    }

    @Override
    public void onClick(View view) {
        RadioButton button = (RadioButton) view;

        // Clicking the already-checked button re-checks it and still notifies the listener.
        if (checkedButton != null) {
            checkedButton.setChecked(false);
        }

        button.setChecked(true);
        checkedButton = button;

        if (listener != null) {
            listener.onCheckedChanged(button, button.getId());
        }
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangedListener {
        void onCheckedChanged(View view, int id);
    }
}
