/*
 * Collects first name, last name, mobile and email for sign-up, checks them locally and posts them
 * as JSON to a backend validate endpoint. On success it moves to OTPActivity, carrying the entered
 * values in the same extras bundle it was started with. Unless requester is "login", the fields
 * are prefilled from those extras. Each field has a watcher that reruns its validator on every
 * edit, with a lenient check for mobile and email. Submitting runs the strict checks in order and
 * stops at the first failure. Back always goes to LoginActivity.
 */
package com.pelbeza.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.dto.UserDetailsDto;
import com.pelbeza.model.dto.UserDto;

import app.api.ApiClient;
import app.api.ResponseCallback;
import constants.Permissions;
import app.support.JsonUtils;
import app.support.UiHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

public class RegisterActivity extends BaseActivity {

    private RelativeLayout rootLayout;
    private TextInputLayout firstNameInput;
    private TextInputLayout lastNameInput;
    private TextInputLayout mobileInput;
    private TextInputLayout emailInput;
    private TextInputEditText firstNameText;
    private TextInputEditText lastNameText;
    private TextInputEditText mobileText;
    private TextInputEditText emailText;
    private Button signUpButton;

    /**
     * True only when the requester extra is exactly "login"; it then skips prefilling the form.
     */
    boolean isLogin;
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        hideSystemUi();
        clearStatusBarColor();
        initViews();
    }

    private void initViews() {
        // The launching intent must carry extras: they are read here without a null check and
        // later reused as the bundle sent to OTPActivity.
        extras = getIntent().getExtras();
        final String requester = extras.getString("requester", "");
        isLogin = "login".equals(requester);

        setupFormCard();

        rootLayout = findViewById(R.id.activity_register);
        firstNameInput = findViewById(R.id.firstNameInput);
        lastNameInput = findViewById(R.id.lastNameInput);
        mobileInput = findViewById(R.id.mobileInput);
        emailInput = findViewById(R.id.emailInput);
        firstNameText = findViewById(R.id.firstNameText);
        lastNameText = findViewById(R.id.lastNameText);
        mobileText = findViewById(R.id.mobileText);
        emailText = findViewById(R.id.emailText);
        signUpButton = findViewById(R.id.signUpButton);
        final TextView termsText = findViewById(R.id.termsAcceptanceText);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // Each key defaults to "", so a missing value leaves its field empty rather than failing.
        if (!isLogin) {
            firstNameText.setText(extras.getString(Permissions.FIRST_NAME.get(), ""));
            lastNameText.setText(extras.getString(Permissions.LAST_NAME.get(), ""));
            mobileText.setText(extras.getString(Permissions.MOBILE_NUMBER.get(), ""));
            emailText.setText(extras.getString(Permissions.EMAIL.get(), ""));
        }

        // Binds the progress-button library to this button and this activity and attaches its
        // text-change animation; the same button is then handed to ApiClient when posting.
        ProgressButtonHolderKt.bindProgressButton(this, signUpButton);
        com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(signUpButton);

        firstNameText.addTextChangedListener(new ErrorClearingWatcher(firstNameText));
        lastNameText.addTextChangedListener(new ErrorClearingWatcher(lastNameText));
        mobileText.addTextChangedListener(new ErrorClearingWatcher(mobileText));
        emailText.addTextChangedListener(new ErrorClearingWatcher(emailText));

        signUpButton.setOnClickListener((View v) -> {
            onSignUpClick();
        });
    }

    /**
     * Sizes the form card from the screen in raw pixels: width is 82% of screen width, minimum
     * height is half the height minus 70. Example: a 1080x1920 screen gives width 885 (885.6
     * truncated) and minimum height 890. Padding, margins, radius and elevation are fixed values,
     * not scaled by density.
     */
    private void setupFormCard() {
        final CardView card = findViewById(R.id.register_form);
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int width = (int) (size.x * 0.82);
        final int height = (size.y / 2) - 70;

        card.setContentPadding(50, 50, 50, 50);
        card.setRadius(15.0f);
        card.setMinimumHeight(height);
        card.setMinimumWidth(width);
        card.setElevation(8.0f);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(10, 20, 10, 20);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        card.setLayoutParams(params);
    }

    private void onSignUpClick() {
        attemptRegister();
    }

    /**
     * Validates first name, last name, then mobile and email in their strict form, returning at
     * the first failure, so each tap adds at most one new error.
     */
    private void attemptRegister() {
        if (!validateFirstName()) {
            return;
        }

        if (!validateLastName()) {
            return;
        }

        if (!validateMobile(true)) {
            return;
        }

        if (!validateEmail(true)) {
            return;
        }

        // Values are trimmed here, but validateMobile checks the untrimmed text, so a mobile with
        // surrounding spaces already failed its digits check.
        final String firstName = firstNameText.getText().toString().trim();
        final String lastName = lastNameText.getText().toString().trim();
        final String mobile = mobileText.getText().toString().trim();
        final String email = emailText.getText().toString().trim();

        // The mobile goes on UserDto itself; names and email go in the nested UserDetailsDto.
        final UserDetailsDto userDetails = new UserDetailsDto();
        userDetails.setFirstName(firstName);
        userDetails.setLastName(lastName);
        userDetails.setEmail(email);

        final UserDto user = new UserDto();
        user.setMobile(mobile);
        user.setUserDetails(userDetails);
        validateUser(user);
    }

    /**
     * Serialises the user to a UTF-8 JSON body and posts it. A failure shows the server's message
     * on the root layout; a success ignores the response body and moves to OTP. An exception while
     * building or sending the request shows the generic exception message.
     */
    private void validateUser(UserDto user) {
        try {
            final String json = JsonUtils.toJson(user);
            StringEntity entity = new StringEntity(json, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            final ApiClient client = new ApiClient(this, "https://backend.example/rest/user/validate", signUpButton);
            client.sendPostJson(entity, new ResponseCallback() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String message) {
                    showMessage(rootLayout, message);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    navigateToOtp(user);
                }
            });
        } catch (Exception e) {
            showMessage(rootLayout, this.getString(R.string.exception_message));
        }
    }

    /**
     * With overall false only emptiness is checked; with overall true the format is also checked
     * through JsonUtils.isValidEmail. Passing clears any earlier error on the field.
     */
    private boolean validateEmail(boolean overall) {
        final String email = emailText.getText().toString().trim();
        if (email.isEmpty()) {
            showInputError(emailInput, getString(R.string.empty_field_error));
            return false;
        } else if (overall) {
            if (!JsonUtils.isValidEmail(email)) {
                showInputError(emailInput, getString(R.string.invalid_email));
                return false;
            }
        }

        clearInputError(emailInput);
        return true;
    }

    private boolean validateFirstName() {
        final String firstName = firstNameText.getText().toString().trim();
        if (firstName.isEmpty()) {
            showInputError(firstNameInput, getString(R.string.empty_field_error));
            return false;
        }

        clearInputError(firstNameInput);
        return true;
    }

    private boolean validateLastName() {
        final String lastName = lastNameText.getText().toString().trim();
        if (lastName.isEmpty()) {
            showInputError(lastNameInput, getString(R.string.empty_field_error));
            return false;
        }

        clearInputError(lastNameInput);
        return true;
    }

    /**
     * Empty text gives the empty-mobile error and any non-digit the invalid error; only overall
     * mode adds the 10-digit minimum. Example: "98765" passes while typing but fails on submit.
     * The text is not trimmed.
     */
    private boolean validateMobile(boolean overall) {
        final String mobile = mobileText.getText().toString();
        if (mobile.isEmpty()) {
            showInputError(mobileInput, getString(R.string.empty_mobile));
            return false;
        } else if (!TextUtils.isDigitsOnly(mobile)) {
            showInputError(mobileInput, getString(R.string.invalid_mobile));
            return false;
        } else if (overall) {
            if (mobile.length() < 10) {
                showInputError(mobileInput, getString(R.string.invalid_mobile));
                return false;
            }
        }

        clearInputError(mobileInput);
        return true;
    }

    /**
     * Writes into the same bundle this screen received, replacing requester with "register" and
     * storing the trimmed values under the same keys used for prefilling.
     */
    private void navigateToOtp(UserDto user) {
        extras.putString("requester", "register");
        extras.putString(Permissions.FIRST_NAME.get(), user.getUserDetails().getFirstName());
        extras.putString(Permissions.LAST_NAME.get(), user.getUserDetails().getLastName());
        extras.putString(Permissions.MOBILE_NUMBER.get(), user.getMobile());
        extras.putString(Permissions.EMAIL.get(), user.getUserDetails().getEmail());
        UiHelper.switchActivityWithExtras(this, OTPActivity.class, extras);
    }

    /**
     * Back always leads here, whatever the requester was.
     */
    private void goToLogin() {
        UiHelper.switchActivity(this, LoginActivity.class);
    }

    @Override
    public void onBackPressed() {
        goToLogin();
    }

    /**
     * Reruns the validator for the field it was created with, chosen by that view's id. Because
     * the validators both set and clear errors, typing into a field flagged empty clears the error
     * at once. Only afterTextChanged does any work.
     */
    private class ErrorClearingWatcher implements TextWatcher {

        private final View targetView;

        private ErrorClearingWatcher(View v) {
            targetView = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (targetView.getId()) {
                case R.id.firstNameText:
                    validateFirstName();
                    break;
                case R.id.lastNameText:
                    validateLastName();
                    break;
                // Mobile and email use the lenient check while typing, so partial input is not
                // flagged for length or format until submit.
                case R.id.mobileText:
                    validateMobile(false);
                    break;
                case R.id.emailText:
                    validateEmail(false);
                    break;
            }
        }
    }
}
