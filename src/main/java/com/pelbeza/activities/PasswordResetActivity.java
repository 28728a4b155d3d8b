/*
 * Collects and confirms a new password in the reset flow, then sends it with the mobile number and
 * code carried in the extras from OTPActivity. While the user types, a text watcher per field runs
 * the light check, which only rejects empty input. Submit runs the full checks: at least 8
 * characters after trimming, and both fields equal. Only then is a PUT sent. The success dialog's
 * dismissal and the back key both lead to login.
 */
package com.pelbeza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;

import cz.msebera.android.httpclient.Header;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.UiHelper;

import constants.Permissions;

public class PasswordResetActivity extends BaseActivity {

    private TextInputLayout confirmPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputEditText confirmPasswordText;
    private TextInputEditText newPasswordText;
    private Button submitButton;
    private LinearLayout screenLayout;
    /**
     * Must contain the mobile number key and the "otp" entry added by OTPActivity.
     */
    private Bundle arguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        initViews();
    }

    @Override
    public void onBackPressed() {
        // Back leads to login rather than to the code screen, so an abandoned reset has to start
        // over.
        goToLogin();
    }

    private void submitNewPassword() {
        // The new password is checked first, and the confirmation only once it passes, so at most
        // one new error appears per submit.
        boolean valid = validateNewPassword(true);
        if (!valid) {
            return;
        }
        valid = validateConfirmPassword(true);
        if (!valid) {
            return;
        }
        String mobile = arguments.getString(Permissions.MOBILE_NUMBER.get());
        String otp = arguments.getString("otp");
        // The confirmation text is sent. Both checks have passed at this point, so it equals the
        // trimmed new password.
        String newPassword = confirmPasswordText.getText().toString().trim();
        String requestUrl = "https://app.example/rest/user/resetPassword";
        ApiClient apiClient = new ApiClient(this, requestUrl, submitButton);
        RequestParams params = new RequestParams();
        params.add("mobile", mobile);
        params.add("otp", otp);
        params.add("newPassword", newPassword);
        // Sends form parameters by PUT. A 200 shows the success dialog, any other status shows the
        // generic error, and a failure shows the server's text.
        apiClient.sendPut(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                switch (statusCode) {
                    case 200: {
                        showSuccessWithListener(PasswordResetActivity.this, getString(R.string.change_password_success), this::onSuccessDismissed);
                        break;
                    }
                    default: {
                        showMessage(screenLayout, getString(R.string.exception_message));
                        break;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                showMessage(screenLayout, response);
            }

            private void onSuccessDismissed(View viewObj) {
                PasswordResetActivity.this.goToLogin();
            }
        });
    }

    /**
     * With finalValidation false, only emptiness is checked, so typing never flags a mismatch
     * halfway through. At submit, both values are compared after trimming, so "abc12345" and
     * "abc12345 " count as equal.
     */
    private boolean validateConfirmPassword(boolean finalValidation) {
        String newPassword = newPasswordText.getText().toString().trim();
        String confirmPassword = confirmPasswordText.getText().toString().trim();
        if (confirmPassword.isEmpty()) {
            String errorMessage = getString(R.string.empty_field_error);
            showInputError(confirmPasswordLayout, errorMessage);
            return false;
        }
        if (finalValidation) {
            if (!newPassword.equals(confirmPassword)) {
                String errorMessage = getString(R.string.password_mismatch);
                showInputError(confirmPasswordLayout, errorMessage);
                return false;
            }
        }
        clearInputError(confirmPasswordLayout);
        return true;
    }

    /**
     * The length rule applies only at submit and counts characters after trimming. For example, "
     * pass123 " trims to 7 characters and is rejected.
     */
    private boolean validateNewPassword(boolean finalValidation) {
        String password = newPasswordText.getText().toString().trim();
        if (password.isEmpty()) {
            String errorMessage = getString(R.string.empty_field_error);
            showInputError(newPasswordLayout, errorMessage);
            return false;
        }
        if (finalValidation) {
            if (password.length() < 8) {
                String errorMessage = getString(R.string.password_length_error);
                showInputError(newPasswordLayout, errorMessage);
                return false;
            }
        }
        clearInputError(newPasswordLayout);
        return true;
    }

    private void initViews() {
        Intent resultIntent = getIntent();
        arguments = resultIntent.getExtras();
        screenLayout = findViewById(R.id.passwordResetScreen);
        newPasswordLayout = findViewById(R.id.newPasswordInput);
        confirmPasswordLayout = findViewById(R.id.confirmPasswordInput);
        newPasswordText = findViewById(R.id.newPasswordText);
        confirmPasswordText = findViewById(R.id.confirmPasswordText);
        submitButton = findViewById(R.id.submitButton);
        ProgressButtonHolderKt.bindProgressButton(this, submitButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(submitButton);
        newPasswordText.addTextChangedListener(new ViewTextWatcher(newPasswordText));
        confirmPasswordText.addTextChangedListener(new ViewTextWatcher(confirmPasswordText));
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    private void onSubmitClicked(View viewObj) {
        submitNewPassword();
    }

    private void goToLogin() {
        UiHelper.switchActivity(this, LoginActivity.class);
    }

    /**
     * One watcher class serves both fields by switching on the watched view's id. Each change
     * re-runs the light check, which either shows the empty-field error or clears it.
     */
    private class ViewTextWatcher implements TextWatcher {

        private final View view;

        private ViewTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable strEditable) {
            int viewId = view.getId();
            if (viewId == R.id.newPasswordText) {
                validateNewPassword(false);
            } else if (viewId == R.id.confirmPasswordText) {
                validateConfirmPassword(false);
            }
        }

        /**
         * Required by TextWatcher; only afterTextChanged is used.
         */
        public void beforeTextChanged(CharSequence charSequence, int i, int j,
                                      int k) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int j,
                                  int k) {
        }
    }
}
