/*
 * Drives phone verification by one-time code for either new-user registration or password reset,
 * chosen by the "requester" extra. onCreate registers the consent launcher, starts SMS user
 * consent and then wires the views, and wiring the views immediately requests a code from the
 * server. While the activity is started, a matching SMS broadcast opens the consent dialog, and
 * the granted message text fills the code view. Proceed checks the code length, validates it with
 * the server, and then either posts the registration JSON or forwards the extras plus code to
 * PasswordResetActivity. After each successful send, a 40-second countdown keeps the resend
 * control disabled.
 */
package com.pelbeza.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.dto.UserDetailsDto;
import com.pelbeza.model.dto.UserDto;
import com.pelbeza.views.otpview.OtpView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.UiHelper;

import constants.Permissions;

/**
 * Every server outcome is reported through the BaseActivity message helpers, anchored on
 * otpScreenLayout.
 */
public class OTPActivity extends BaseActivity {

    /**
     * True only when the requester extra is exactly "forgotPassword". It selects the send
     * endpoint, the step after validation and the back target.
     */
    private boolean forgotPassword;
    private OtpView otpView;
    /**
     * Extras of the launching intent: the mobile number and registration fields are read from
     * here. The whole bundle is forwarded onward, and the reset flow adds "otp" to it.
     */
    private Bundle arguments;

    private LinearLayout otpScreenLayout;
    private TextView otpTimerButton;
    private Button proceedButton;
    /**
     * Must be registered during onCreate, because AndroidX rejects registerForActivityResult once
     * the activity has started. The receiver can fire only after onStart, so it is ready by then.
     */
    private ActivityResultLauncher<Intent> consentLauncher;
    /**
     * Stays null until the first successful send. Each start replaces the reference, so onDestroy
     * cancels the latest timer only.
     */
    private CountDownTimer countDownTimer;

    /**
     * Only a SUCCESS status acts. Any other status code matches no case in the switch and is
     * ignored.
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(action)) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get consent intent
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            // Show the consent dialog to the user
                            consentLauncher.launch(consentIntent);
                        } catch (ActivityNotFoundException e) {
                            // If no activity can show the consent screen, the error is only
                            // printed and the user has to type the code by hand.
                            e.printStackTrace();
                        }
                        break;

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int bgColor = this.getColor(R.color.mainBackground);
        applyStatusBarColor(bgColor);
        setContentView(R.layout.activity_otp);
        // The launcher is registered first because the receiver launches it. Consent listening
        // starts before initViews, so it is already active when sendOtp(false) causes the SMS to
        // be sent.
        registerConsentLauncher();
        startSmsRetriever();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null if no send has succeeded yet. Cancelling it stops ticks that would
        // otherwise update the label after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Keep this paired with onStop, because unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered. Play services sends the broadcast from another
        // app, so from Android 13 it is registered as exported, behind its send permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(smsReceiver);
    }

    @Override
    public void onBackPressed() {
        // In the reset flow, back returns to login. Otherwise it returns to registration with the
        // same extras.
        if (forgotPassword) {
            goToLogin();
        } else {
            goToRegister();
        }
    }

    /**
     * The code goes in the URL path and the user JSON goes in the body. A 200 shows a success
     * dialog whose dismissal opens login. Any other success status shows the generic error, and a
     * failure shows the server's response text.
     */
    private void registerUser(String otp, StringEntity registrationJson) {
        String requestUrl = "https://app.example/rest/user/register/" + otp;
        ApiClient apiClient = new ApiClient(this, requestUrl, proceedButton);
        apiClient.sendPostJson(registrationJson, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                switch (statusCode) {
                    case 200: {
                        showSuccessWithListener(OTPActivity.this, getString(R.string.registration_success), this::onSuccessDismissed);
                        break;
                    }
                    default: {
                        showMessage(otpScreenLayout, getString(R.string.exception_message));
                        break;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                showMessage(otpScreenLayout, response);
            }

            private void onSuccessDismissed(View viewObj) {
                OTPActivity.this.goToLogin();
            }
        });
    }

    /**
     * Restores the resend label and the primary colour. It runs when the countdown ends and after
     * any failed send, so the user can retry at once.
     */
    private void enableResendButton() {
        otpTimerButton.setEnabled(true);
        otpTimerButton.setText(getString(R.string.resend_otp));
        otpTimerButton.setTextColor(getColor(R.color.colorPrimaryDarker));
    }

    /**
     * The first automatic send passes false, so no toast appears; resend clicks pass true. A 200
     * starts the countdown, while any other status or a failure re-enables resend immediately.
     */
    private void sendOtp(boolean showAcknowledgement) {
        String mobile = arguments.getString(Permissions.MOBILE_NUMBER.get());
        String requestUrl = "https://app.example/rest/user/" + mobile + "/sendOtp";
        if (forgotPassword) {
            requestUrl = "https://app.example/rest/user/" + mobile + "/sendPasswordResetOtp";
        }
        ApiClient apiClient = new ApiClient(OTPActivity.this, requestUrl);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                showMessage(otpScreenLayout, response);
                // Made visible here as well because initViews hides the control, and the very
                // first request may fail.
                otpTimerButton.setVisibility(View.VISIBLE);
                enableResendButton();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                switch (statusCode) {
                    case 200: {
                        if (showAcknowledgement) {
                            showSuccessMessage(otpScreenLayout, getString(R.string.resend_otp_success));
                        }
                        startResendTimer();
                        break;
                    }
                    default: {
                        showMessage(otpScreenLayout, getString(R.string.resend_otp_error));
                        enableResendButton();
                        break;
                    }
                }
                // Reached for both branches, so the first response of any status reveals the
                // control.
                otpTimerButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The timer runs 40 seconds with 1-second ticks, and the minutes are fixed at "00", so the
     * label is correct only while the duration stays under 60 seconds. For example, 7400 ms left
     * gives 7, padded to "07", shown as "00:07". 39990 ms gives "00:39".
     */
    private void startResendTimer() {
        otpTimerButton.setTextColor(getColor(R.color.mainTextColor));
        otpTimerButton.setEnabled(false);
        countDownTimer = new CountDownTimer(40 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                String remainingDigits = String.valueOf(millisUntilFinished / 1000);
                if (remainingDigits.length() == 1) {
                    remainingDigits = "0" + remainingDigits;
                }
                String seconds = "00:" + remainingDigits;
                otpTimerButton.setText(seconds);
            }

            public void onFinish() {
                enableResendButton();
            }
        }.start();
    }

    /**
     * Builds a UserDto holding the mobile number and nested name and email details from the
     * extras. The code is read from otpView again, the same text that was just validated. Any
     * serialization or entity error shows the generic message and nothing is sent.
     */
    private void submitRegistration() {
        String firstName = arguments.getString(Permissions.FIRST_NAME.get());
        String lastName = arguments.getString(Permissions.LAST_NAME.get());
        String mobile = arguments.getString(Permissions.MOBILE_NUMBER.get());
        String email = arguments.getString(Permissions.EMAIL.get());
        String otpValue = otpView.getText().toString();
        UserDetailsDto userDetails = new UserDetailsDto();
        userDetails.setFirstName(firstName);
        userDetails.setLastName(lastName);
        userDetails.setEmail(email);
        UserDto user = new UserDto();
        user.setMobile(mobile);
        user.setUserDetails(userDetails);
        try {
            String jsonStr = JsonUtils.toJson(user);
            // The UTF-8 charset and the JSON content type are both set on the entity, so the
            // server parses the body as JSON.
            StringEntity jsonEntity = new StringEntity(jsonStr, "UTF-8");
            BasicHeader contentType = new BasicHeader("Content-Type", "application/json");
            jsonEntity.setContentType(contentType);
            registerUser(otpValue, jsonEntity);
        } catch (Exception exObj) {
            showMessage(otpScreenLayout, getString(R.string.exception_message));
        }
    }

    /**
     * Sends mobile and otp as GET parameters. Registration is submitted only after this returns
     * 200, and the register call sends the code again in its path.
     */
    private void validateOtp(String otp) {
        String mobileNumber = arguments.getString(Permissions.MOBILE_NUMBER.get());
        RequestParams params = new RequestParams();
        params.put("mobile", mobileNumber);
        params.put("otp", otp);
        String requestUrl = "https://app.example/rest/user/validateOtp";
        ApiClient apiClient = new ApiClient(this, requestUrl, proceedButton);
        apiClient.sendGet(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                switch (statusCode) {
                    case 200: {
                        // A validated code leads to the reset screen in the reset flow. Otherwise
                        // it leads to the registration request.
                        if (forgotPassword) {
                            goToPasswordReset();
                        } else {
                            submitRegistration();
                        }
                        break;
                    }
                    default: {
                        showMessage(otpScreenLayout, getString(R.string.exception_message));
                        break;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                showMessage(otpScreenLayout, response);
            }
        });
    }

    private void startSmsRetriever() {
        // A null sender puts no filter on the sender, so an SMS from any number can raise the
        // consent prompt. The returned task is not observed.
        SmsRetriever.getClient(this).startSmsUserConsent(null);
    }

    /**
     * Requires extras containing "requester". Because this runs on every onCreate, recreating the
     * activity (for example on rotation) requests a new code.
     */
    private void initViews() {
        Intent resultIntent = getIntent();
        arguments = resultIntent.getExtras();
        String requester = arguments.getString("requester");
        forgotPassword = "forgotPassword".equals(requester);
        otpScreenLayout = findViewById(R.id.otpScreen);
        otpView = findViewById(R.id.otpView);
        otpTimerButton = findViewById(R.id.otpTimerButton);
        proceedButton = findViewById(R.id.proceedButton);
        // Hidden until the first send returns, so the user cannot resend before any code was
        // requested.
        otpTimerButton.setVisibility(View.INVISIBLE);
        ProgressButtonHolderKt.bindProgressButton(this, proceedButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(proceedButton);
        sendOtp(false);
        otpTimerButton.setOnClickListener(this::onResendClicked);
        proceedButton.setOnClickListener(this::onProceedClicked);
    }

    private void onResendClicked(View viewObj) {
        // Disabled at once to block repeated taps while the request is pending. It is re-enabled
        // by enableResendButton, either on error or when the countdown ends.
        otpTimerButton.setEnabled(false);
        sendOtp(true);
    }

    private void onProceedClicked(View buttonView) {
        String enteredOtp = otpView.getText().toString();
        int otpLength = otpView.getItemCount();
        // The entry must fill every box of the view. With 6 boxes, "12345" is rejected locally and
        // no request is made.
        if (enteredOtp.length() != otpLength) {
            showMessage(otpScreenLayout, getString(R.string.invalid_otp));
            return;
        }
        validateOtp(enteredOtp);
    }

    private void registerConsentLauncher() {
        this.consentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onConsentResult(result)
        );
    }

    /**
     * Only RESULT_OK with data does anything, so a refused consent leaves the view unchanged.
     */
    private void onConsentResult(ActivityResult activityResult) {
        int result = activityResult.getResultCode();
        if (result == RESULT_OK) {
            Intent data = activityResult.getData();
            if (data != null) {
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                // Pick the six-digit code out of the SMS text
                Pattern pattern = Pattern.compile("(|^)\\d{6}");
                Matcher matcher = pattern.matcher(message);
                if (matcher.find()) {
                    String otp = matcher.group(0);
                    // Filling the view does not submit the code. The user still presses proceed.
                    otpView.setText(otp);
                }
            }
        }
    }

    private void goToPasswordReset() {
        String otp = otpView.getText().toString();
        // PasswordResetActivity reads this "otp" entry and sends it with the new password.
        arguments.putString("otp", otp);
        UiHelper.switchActivityWithExtras(this, PasswordResetActivity.class, arguments);
    }

    private void goToRegister() {
        UiHelper.switchActivityWithExtras(this, RegisterActivity.class, arguments);
    }

    private void goToLogin() {
        UiHelper.switchActivity(this, LoginActivity.class);
    }
}
