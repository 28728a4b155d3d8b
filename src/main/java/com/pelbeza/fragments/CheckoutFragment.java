/*
 * Looks up checkout details by mobile number and checkout date, then opens CheckoutActivity with
 * the returned record. initViews attaches a text watcher to each field and click handlers to the
 * date field and the submit button. Tapping the date field opens a Material date picker, and the
 * chosen day is written back into that field. Submit runs both validators, sends the two trimmed
 * values as a GET request, and on success passes the parsed model to the next screen. While the
 * user types, only emptiness of the mobile field is flagged; the ten-character minimum is checked
 * only on submit.
 */
package com.pelbeza.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.notices.CheckoutActivity;
import com.pelbeza.core.BaseFragment;
import com.pelbeza.model.CheckoutDetailsModel;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.UiHelper;

import dialogs.LoadingDialog;

public class CheckoutFragment extends BaseFragment {
    private LinearLayout checkoutContainer;
    private TextInputLayout mobileInputLayout;
    private TextInputLayout dateInputLayout;
    private TextInputEditText mobileText;
    private TextInputEditText dateText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.checkout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Both watchers are instances of one class, which picks the validator to run from the id of
     * the view it watches.
     */
    private void initViews(View view) {
        checkoutContainer = view.findViewById(R.id.checkout);
        mobileInputLayout = view.findViewById(R.id.mobileInput);
        dateInputLayout = view.findViewById(R.id.dateInput);
        mobileText = view.findViewById(R.id.mobileText);
        dateText = view.findViewById(R.id.dateText);
        TextView submitButton = view.findViewById(R.id.submitButton);
        mobileText.addTextChangedListener(new FieldValidationWatcher(mobileText));
        dateText.addTextChangedListener(new FieldValidationWatcher(dateText));
        // The date field opens a picker when tapped, so its text normally comes from setDateText.
        dateText.setOnClickListener(this::onDateClick);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void onDateClick(View view) {
        showCheckoutDatePicker(dateText);
    }

    private void showCheckoutDatePicker(EditText editText) {
        String title = getString(R.string.checkout_date);
        // The calendar starts at the current month, and DateValidatorPointForward.now() disables
        // every day before today, so only today or a later day can be picked.
        long today = Calendar.getInstance().getTimeInMillis();
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setStart(today)
                .setValidator(DateValidatorPointForward.now())
                .build();
        MaterialDatePicker<Long> datePicker =
                MaterialDatePicker.Builder.datePicker()
                        .setTitleText(title)
                        .setCalendarConstraints(constraints)
                        .build();
        // The selection is the picked day as a Long of epoch milliseconds, which FormatUtils turns
        // into the field's text.
        datePicker.addOnPositiveButtonClickListener(selection -> setDateText(editText, (Long) selection));
        // The localized title also serves as the dialog fragment's tag.
        datePicker.show(getActivity().getSupportFragmentManager(), title);
    }

    private void onSubmitClick(View view) {
        searchCheckoutByMobile();
    }

    /**
     * Whatever this writes is the text that validateDate checks and that is sent as checkoutDate.
     */
    private static void setDateText(EditText editText, Long date) {
        editText.setText(FormatUtils.formatDate(date));
    }

    private void searchCheckoutByMobile() {
        // The checks run in order and stop at the first failure, so a too-short mobile number
        // returns before the date's error state is updated.
        if (!validateMobile(true)) return;
        if (!validateDate()) return;
        String mobile = mobileText.getText().toString().trim();
        String date = dateText.getText().toString().trim();
        // The URL template, with its {pgId} segment, is passed through resolveString before use.
        String urlPath = resolveString(getActivity(), "https://app.example/rest/{pgId}/checkout/detailsByMobile");
        RequestParams params = new RequestParams();
        params.add("mobile", mobile);
        params.add("checkoutDate", date);
        // The loading dialog is handed to ApiClient together with the request.
        LoadingDialog loadingDialog = showLoadingDialog(getActivity());

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // JsonUtils.fromJson returns a general type, so the result is cast to the model
                // class.
                CheckoutDetailsModel data = (CheckoutDetailsModel) JsonUtils.fromJson(responseBody, CheckoutDetailsModel.class);
                openCheckoutDetails(data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message) {
                // The server's failure message is shown against the checkout container.
                showMessage(getActivity(), checkoutContainer, message);
            }
        };
        new ApiClient(getActivity(), urlPath, loadingDialog)
                .sendGet(params, callback);
    }

    private void openCheckoutDetails(CheckoutDetailsModel data) {
        Bundle extras = new Bundle();
        extras.putString("requester", "checkout");
        // putSerializable only accepts Serializable values, so CheckoutDetailsModel must implement
        // it to travel in the extras.
        extras.putSerializable("data", data);
        UiHelper.switchActivityWithExtras(getActivity(), CheckoutActivity.class, extras);
    }

    /**
     * checkLength is true on submit and false from the watcher; for example, a trimmed "98765"
     * passes and clears the error while typing but fails with invalid_mobile on submit.
     */
    private boolean validateMobile(boolean checkLength) {
        if (mobileText.getText().toString().trim().isEmpty()) {
            showInputError(mobileInputLayout, getString(R.string.mobile_missing));
            return false;
        }
        if (checkLength && mobileText.getText().toString().trim().length() < 10) {
            showInputError(mobileInputLayout, getString(R.string.invalid_mobile));
            return false;
        }
        clearInputError(mobileInputLayout);
        return true;
    }

    /**
     * The date is only checked for being non-empty, because its format comes from the picker.
     */
    private boolean validateDate() {
        if (dateText.getText().toString().trim().isEmpty()) {
            showInputError(dateInputLayout, getString(R.string.date_missing));
            return false;
        }
        clearInputError(dateInputLayout);
        return true;
    }

    private class FieldValidationWatcher implements TextWatcher {
        private View watchedView;

        private FieldValidationWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Views with any other id match neither branch, so their edits trigger no validation.
            int viewId = watchedView.getId();
            if (viewId == R.id.mobileText) {
                validateMobile(false);
            } else if (viewId == R.id.dateText) {
                validateDate();
            }
        }
    }
}
