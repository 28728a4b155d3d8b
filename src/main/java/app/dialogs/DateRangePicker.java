/*
 * Shows a popup at the bottom of the screen with a date field. Tapping the field opens a Material
 * date range picker, and the confirmed range is stored as two formatted dates and shown in the
 * field. Submit checks that the field is filled, closes the popup and passes both dates to the
 * listener. The view fields and the dates are instance state, so they refer to the most recent
 * show call and the most recent confirmed selection.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;

import app.support.FormatUtils;
import app.support.UiHelper;

import popups.AddOptionPopup;

/**
 * Select a date range in the calendar
 */
public class DateRangePicker {
    private Context context;
    private TextInputLayout dateRangeInputLayout;
    private TextInputEditText dateRangeEditText;
    private TextView submitButton;
    /**
     * Full-format dates of the last confirmed range; null until the user confirms one.
     */
    private String startDate;
    private String endDate;
    /**
     * Must be set through setListener before the user submits, or onSubmitClicked throws on the
     * null listener.
     */
    private OnDateRangeSelectedListener listener;

    public DateRangePicker(Context context) {
        this.context = context;
    }

    private void onSubmitClicked(@NonNull View popupView, AddOptionPopup popupWindow, View view) {
        // The field's text, not startDate or endDate, gates submission; onDateRangeSelected fills
        // it when a range is confirmed.
        if (dateRangeEditText.getText().toString().isEmpty()) {
            UiHelper.showErrorSnackbar((Activity) context, popupView, context.getString(R.string.date_range_missing));
            return;
        }
        popupWindow.dismiss();
        listener.onRangeSelected(startDate, endDate);
    }

    private void onDateRangeSelected(@NonNull Pair<Long, Long> selection) {
        // The picker reports start and end as epoch milliseconds. Each value is formatted twice,
        // in full for the listener and in short form for display, so the field reads "<short
        // start> to <short end>".
        long start = selection.first;
        long end = selection.second;
        startDate = FormatUtils.formatDate(start);
        endDate = FormatUtils.formatDate(end);
        String date = FormatUtils.formatDateShort(start) + " to " + FormatUtils.formatDateShort(end);
        dateRangeEditText.setText(date);
    }

    private void showDatePicker() {
        // A new picker is built on every tap of the field, and no earlier selection is set on the
        // builder.
        MaterialDatePicker<Pair<Long, Long>> picker =
                MaterialDatePicker.Builder.dateRangePicker()
                        .setTitleText(context.getString(R.string.select_date_range))
                        .build();

        picker.addOnPositiveButtonClickListener(this::onDateRangeSelected);
        // Requires the context to be an AppCompatActivity, since the picker needs its support
        // fragment manager.
        picker.show(((AppCompatActivity) context).getSupportFragmentManager(), "dateRangePicker");
    }

    public void show(@NonNull ViewGroup container) {
        View datePickerView = ((Activity) context).getLayoutInflater().inflate(R.layout.select_date_range, container, false);

        // A width of -1 is MATCH_PARENT and a height of -2 is WRAP_CONTENT, so the popup spans the
        // width and is shown at the bottom.
        AddOptionPopup addOptionPopup = new AddOptionPopup(container, datePickerView, -1, -2, true);
        addOptionPopup.setAnimationStyle(R.style.SlideUpAnimation);
        addOptionPopup.setOutsideTouchable(false);
        addOptionPopup.setBackgroundDrawable(null);
        addOptionPopup.showAtLocation(datePickerView, Gravity.BOTTOM, 0, 0);

        TextView title = datePickerView.findViewById(R.id.popupTitle);
        title.setText(context.getString(R.string.select_date_range));
        ImageView closeImage = datePickerView.findViewById(R.id.popupCloseButton);
        dateRangeInputLayout = datePickerView.findViewById(R.id.dateRangeInput);
        dateRangeEditText = datePickerView.findViewById(R.id.dateRangeText);
        submitButton = datePickerView.findViewById(R.id.submitButton);

        closeImage.setOnClickListener((v) -> dismissPopup(addOptionPopup, v));
        dateRangeEditText.setOnClickListener(this::onDateRangeClicked);
        submitButton.setOnClickListener((v) -> onSubmitClicked(datePickerView, addOptionPopup, v));
    }

    private static void dismissPopup(AddOptionPopup popupWindow, @NonNull View v) {
        popupWindow.dismiss();
    }

    private void onDateRangeClicked(@NonNull View v) {
        showDatePicker();
    }

    public void setListener(OnDateRangeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnDateRangeSelectedListener {
        void onRangeSelected(String from, String to);
    }
}
