/*
 * Login screen that validates a mobile number and password, posts them as JSON to an
 * authentication endpoint through ApiClient, and on success stores the session in PrefsHelper
 * before opening PG selection. onCreate builds the views only once network permissions are held,
 * either right away or from the permission-result callback. Text watchers revalidate fields while
 * the user types. Links lead to password reset via OTP and to registration, each tagged with a
 * requester extra.
 */
package com.pelbeza.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.firebase.NotificationUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.api.ApiClient;
import app.api.ResponseCallback;

import org.json.JSONObject;

import app.support.PermissionHelper;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

public class LoginActivity extends BaseActivity {

    private PermissionHelper permissionHelper;
    private RelativeLayout signInLayout;

    private TextInputLayout mobileInputLayout, passwordInputLayout;
    private TextInputEditText mobileInput, passwordInput;
    private Button loginButton;
    private LinearLayout resetPasswordLayout, registerLayout;

    /**
     * The reset flow forwards the mobile number to the OTP screen, so it uses the full submit
     * check, which requires at least 10 digits.
     */
    private void onForgotPasswordClicked(View view) {
        boolean isValid = validateMobile(true);

        if (!isValid)
            return;

        openForgotPassword();
    }

    private void onLoginClicked(View view) {
        attemptLogin();
    }

    private void onRegisterClicked(View view) {
        openRegister();
    }

    private void openForgotPassword() {
        String mobile = mobileInput.getText().toString();
        Bundle bundle = new Bundle();
        bundle.putString(Permissions.MOBILE_NUMBER.get(), mobile);
        bundle.putString("requester", "forgotPassword");
        UiHelper.switchActivityWithExtras(this, OTPActivity.class, bundle);
    }

    private void openRegister() {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "login");
        UiHelper.switchActivityWithExtras(this, RegisterActivity.class, bundle);
    }

    /**
     * The mobile number is checked before the password, and the first failing field stops the
     * attempt, so a bad number shows only the mobile error.
     */
    private void attemptLogin() {
        boolean isValid = validateMobile(true);

        if (!isValid)
            return;

        isValid = validatePassword();

        if (!isValid)
            return;

        //authenticate user here
        String mobile = mobileInput.getText().toString();
        // The password is sent as typed; only validation trims it.
        String password = passwordInput.getText().toString();

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("mobile", mobile);
            jsonBody.put("password", password);
            // The body is encoded as UTF-8 and labelled application/json. Any exception while
            // building it shows the generic exception message instead of calling the server.
            StringEntity paramData = new StringEntity(jsonBody.toString(), "UTF-8");
            paramData.setContentType(new BasicHeader("Content-Type", "application/json"));
            authenticate(paramData);

        } catch (Exception e) {
            showMessage(signInLayout, getString(R.string.exception_message));
        }
    }

    /**
     * On success this saves the logged-in flags, the authorization and refresh token read from the
     * response headers, and the mobile number, then moves to PG selection. On failure the server's
     * error text is shown in a message.
     */
    private void authenticate(StringEntity paramData) {
        ApiClient apiClient = new ApiClient(this, "https://backend.example/rest/authenticate", loginButton);
        apiClient.sendPostJson(paramData, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                PrefsHelper.setLoggedIn(LoginActivity.this, true);
                PrefsHelper.setFirstLogin(LoginActivity.this, false);
                String authorization = ApiClient.getAuthorization(headers);
                String refreshToken = ApiClient.getRefreshToken(headers);
                PrefsHelper.setAuthorization(LoginActivity.this, authorization);
                PrefsHelper.setRefreshToken(LoginActivity.this, refreshToken);
                // This stored number is what initViews prefills on the next visit.
                PrefsHelper.setUserPreference(LoginActivity.this, Permissions.MOBILE_NUMBER.get(), mobileInput.getText().toString());
                openPgSelection();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                showMessage(signInLayout, errorResponse);
            }
        });
    }

    private void openPgSelection() {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "login");
        UiHelper.switchActivityWithExtras(this, PgSelectionActivity.class, bundle);
    }

    /**
     * isSubmit adds the minimum-length rule, so partial numbers raise no error while typing. With
     * "98765" the watcher passes, but pressing login or reset fails with invalid_mobile because 5
     * < 10. Empty input and any non-digit character fail in both modes, and a passing check clears
     * the field's error.
     */
    private boolean validateMobile(boolean isSubmit) {
        String mobileNumberInput = mobileInput.getText().toString();

        if (mobileNumberInput.isEmpty()) {
            showInputError(mobileInputLayout, getString(R.string.empty_mobile));
            return false;
        }

        if (!TextUtils.isDigitsOnly(mobileNumberInput)) {
            showInputError(mobileInputLayout, getString(R.string.invalid_mobile));
            return false;
        }

        if (isSubmit && mobileNumberInput.length() < 10) {
            showInputError(mobileInputLayout, getString(R.string.invalid_mobile));
            return false;
        }

        clearInputError(mobileInputLayout);
        return true;
    }

    private boolean validatePassword() {
        // Trimming makes a whitespace-only password such as "   " count as empty.
        String passwordInput = this.passwordInput.getText().toString().trim();

        if (passwordInput.isEmpty()) {
            showInputError(passwordInputLayout, getString(R.string.empty_password));
            return false;
        }

        clearInputError(passwordInputLayout);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        hideSystemUi();
        clearStatusBarColor();
        // Views are set up only when network permissions are present. Otherwise setup waits for
        // onRequestPermissionsResult, and until then the view fields stay null.
        permissionHelper = new PermissionHelper();
        if (!permissionHelper.hasNetworkPermissions(this)) {
            permissionHelper.requestNetworkPermissions(this);
        } else {
            initViews();
        }
    }

    /**
     * Sizes the card from the display. Width is 82% of the screen width, truncated to int, so 1080
     * px gives 885. Minimum height is half the screen height less 70, so 1920 gives 890. The
     * layout height is still wrap content, so the card can grow past that minimum.
     */
    private void styleLoginCard() {
        CardView loginCard = findViewById(R.id.login_form);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = (int)(size.x * 0.82);
        int height = (size.y / 2) - 70;

        loginCard.setContentPadding(50,50,50,50);
        loginCard.setRadius(15);
        loginCard.setMinimumHeight(height);
        loginCard.setMinimumWidth(width);
        loginCard.setElevation(8);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10,20,10,20);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        loginCard.setLayoutParams(params);
    }

    private void initViews() {
        styleLoginCard();

        signInLayout = findViewById(R.id.sign_in);
        mobileInputLayout = findViewById(R.id.mobileInput);
        passwordInputLayout = findViewById(R.id.passwordInput);
        mobileInput = findViewById(R.id.mobileText);
        passwordInput = findViewById(R.id.passwordText);
        loginButton = findViewById(R.id.loginButton);
        resetPasswordLayout = findViewById(R.id.login_reset_password);
        registerLayout = findViewById(R.id.login_register);

        // Binds the progress-button helper to this activity and animates text changes on the login
        // button.
        ProgressButtonHolderKt.bindProgressButton(this, loginButton);
        com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(loginButton);

        mobileInput.addTextChangedListener(new LoginActivity.InputTextWatcher(mobileInput));
        passwordInput.addTextChangedListener(new LoginActivity.InputTextWatcher(passwordInput));

        // Prefills the mobile number stored in user preferences, which a successful login writes.
        String mobileNumber = PrefsHelper.getUserString(this, Permissions.MOBILE_NUMBER.get());
        if (!mobileNumber.isEmpty())
            mobileInput.setText(mobileNumber);

        resetPasswordLayout.setOnClickListener(view -> onForgotPasswordClicked(view));
        loginButton.setOnClickListener(view -> onLoginClicked(view));
        registerLayout.setOnClickListener(view -> onRegisterClicked(view));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 105 is handled. When the permissions are granted the views are built.
        // If they are denied, the rationale dialog is offered when the platform allows it;
        // otherwise a toast reports the missing internet permission and the form is never set up.
        switch (requestCode) {
            case 105: {
                if (permissionHelper.hasPermissions(this, permissionHelper.getNetworkPermissions())) {
                    initViews();
                } else {
                    if (permissionHelper.shouldShowRationale(this, permissionHelper.getNetworkPermissions())) {
                        permissionHelper.requestPermissionWithDialog(this, requestCode);
                    } else {
                        showToast(this, getString(R.string.internet_permission_missing));
                    }
                }

                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears every app notification whenever the login screen comes to the front.
        NotificationUtils.cancelAllNotifications(getApplicationContext());
    }

    /**
     * One watcher class serves both inputs. It dispatches on the watched view's id and revalidates
     * that field after each edit, using the lenient mobile check.
     */
    private class InputTextWatcher implements TextWatcher {
        private final View view;

        private InputTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            int id = view.getId();
            if (id == R.id.mobileText) {
                validateMobile(false);
            } else if (id == R.id.passwordText) {
                validatePassword();
            }
        }
    }

}
