/*
 * Runs a two-step Aadhaar check: the user enters an Aadhaar number and a mobile, the server sends
 * an OTP and returns a reference id, and the user then submits the OTP with that id to get the
 * verified details. The isRequestingOtp flag decides which step the one submit button performs.
 * The button's tag carries the reference id from the first step to the second. A server error with
 * either of two credit codes opens a buy dialog, then a plan popup, then a payment through
 * PaymentHandler, and the payment callbacks come back to this activity.
 */
package com.pelbeza.activities.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.ErrorModel;
import com.pelbeza.model.kyc.OTPRequest;
import com.pelbeza.model.kyc.OTPResponse;
import com.pelbeza.model.kyc.VerificationRequest;
import com.pelbeza.model.kyc.VerificationResponse;
import com.pelbeza.views.otpview.OtpView;
import com.razorpay.PaymentResultListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.StandardCharsets;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.dialogs.KycCreditsPopup;
import app.payment.PaymentHandler;
import app.payment.PurchaseType;
import app.support.JsonUtils;
import app.support.PrefsHelper;

import errors.ErrorCode;
import responses.PaymentErrorModel;
import dialogs.ConfirmDialog;

/**
 * Implements PaymentResultListener so the payment gateway reports success or error here, and both
 * are passed on to the current PaymentHandler.
 */
public class AadhaarKycActivity extends BaseActivity implements PaymentResultListener {

    private LinearLayout rootLayout;
    private LinearLayout aadhaarInfoContainer;
    private LinearLayout otpRequestContainer;
    private LinearLayout otpContainer;
    private TextInputLayout aadhaarNumberLayout;
    private TextInputLayout mobileLayout;
    private TextInputEditText aadhaarNumberInput;
    private TextInputEditText mobileInput;
    private Button submitButton;
    /**
     * True while the submit button should request an OTP. It becomes false only after an OTP
     * request succeeds, and this class never sets it back to true.
     */
    private boolean isRequestingOtp;
    /**
     * Kept so onPurchaseConfirmed can dismiss the dialog that showPurchaseDialog opened.
     */
    private ConfirmDialog purchaseDialog;
    /**
     * Null until purchaseKyc creates it; onActivityResult forwards results only once it exists.
     */
    private PaymentHandler paymentHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (paymentHelper != null) {
            // Passes each activity result, together with the stored pgId, to the handler of the
            // payment started in purchaseKyc.
            paymentHelper.onActivityResult(requestCode, resultCode, data, PrefsHelper.getPgId(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aadhaar_kyc);
        enableHomeButton();
        initViews();
    }

    /**
     * Binds the views and prepares the OTP request form
     */
    private void initViews() {
        rootLayout = findViewById(R.id.activity_aadhaar_kyc);
        otpRequestContainer = findViewById(R.id.otpRequestContainer);
        aadhaarInfoContainer = findViewById(R.id.aadhaarInfoContainer);
        aadhaarNumberLayout = findViewById(R.id.inputAadhaarNumber);
        mobileLayout = findViewById(R.id.inputMobile);
        aadhaarNumberInput = findViewById(R.id.aadhaarNumber);
        mobileInput = findViewById(R.id.mobile);
        otpContainer = findViewById(R.id.otpContainer);
        OtpView otpView = findViewById(R.id.otpView);
        submitButton = findViewById(R.id.submitButton);
        // The screen starts on the request form only; the OTP field appears after the OTP is sent,
        // and the details panel after verification.
        otpRequestContainer.setVisibility(View.VISIBLE);
        aadhaarInfoContainer.setVisibility(View.GONE);
        otpContainer.setVisibility(View.GONE);

        // Registers the button with the progress-button library so its text can give way to a
        // progress indicator, with animated text changes.
        ProgressButtonHolderKt.bindProgressButton(this, submitButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(submitButton);

        // Live validation passes displayErrors as false, so typing only flags an empty field; the
        // length checks run on submit.
        aadhaarNumberInput.addTextChangedListener(new FieldTextWatcher(aadhaarNumberInput));

        mobileInput.addTextChangedListener(new FieldTextWatcher(mobileInput));

        isRequestingOtp = true;
        // The OtpView is not stored in a field, so the click handler receives it as an argument.
        submitButton.setOnClickListener(v -> onSubmitClicked(otpView, v));
    }

    /**
     * Displays the verified Aadhaar details
     *
     * @param verificationResponse The Aadhaar details to display returned from the server
     */
    private void showAadhaarDetails(VerificationResponse verificationResponse) {
        TextView name = findViewById(R.id.name);
        TextView gender = findViewById(R.id.gender);
        TextView careOf = findViewById(R.id.careOf);
        TextView dob = findViewById(R.id.dob);
        TextView address = findViewById(R.id.address);
        ImageView photo = findViewById(R.id.aadhaarPhoto);
        name.setText(verificationResponse.getName());
        gender.setText(verificationResponse.getGender());
        careOf.setText(verificationResponse.getCare_of());
        dob.setText(verificationResponse.getDob());
        address.setText(verificationResponse.getAddress());
        // The photo arrives as a Base64 string in the photo_link field and is decoded to raw image
        // bytes before loading.
        byte[] photoBytes = Base64.decode(verificationResponse.getPhoto_link(), Base64.DEFAULT);
        // Disk caching is turned off, so Glide does not write the decoded photo to its disk cache.
        Glide.with(this)
                .asBitmap()
                .load(photoBytes)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new BitmapImageViewTarget(photo));
    }

    /**
     * In the request step it validates both fields and posts an OTPRequest, then waits for
     * onSuccess to switch steps. In the verify step it needs the reference id tag and a
     * full-length OTP before posting a VerificationRequest. Both steps go through postKycRequest.
     */
    private void onSubmitClicked(OtpView otpView, View submitButton) {
        if (isRequestingOtp) {
            // The Aadhaar number is checked first, so when both fields are bad only the Aadhaar
            // error shows on this click.
            if (!validateAadhaar(true)) {
                return;
            }
            if (!validateMobile(true)) {
                return;
            }
            String mobile = mobileInput.getText().toString();
            String aadhaarNumber = aadhaarNumberInput.getText().toString();
            OTPRequest otpRequest = new OTPRequest(mobile, aadhaarNumber);
            try {
                // If serialization or building the entity throws, the catch below shows a generic
                // message and nothing is sent.
                StringEntity entity = new StringEntity(JsonUtils.toJson(otpRequest), "UTF-8");
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                String sendAadhaarOtp = resolveString(this, "https://backend.example/rest/{pgId}/kyc/sendAadhaarOtp");
                postKycRequest(sendAadhaarOtp, entity);
            } catch (Exception e) {
                showMessage(rootLayout, getString(R.string.exception_message));
            }
        } else {
            // Holds the ref_id saved by a successful OTP request; null means no OTP reference has
            // been received yet.
            Object tag = this.submitButton.getTag();
            if (null == tag) {
                showMessage(rootLayout, getString(R.string.aadhaar_otp_not_sent));
            } else {
                String value = otpView.getText().toString();
                int itemCount = otpView.getItemCount();
                // The OTP must fill every box. With a six-item OtpView, for example, a five-digit
                // entry is rejected here.
                if (value.length() != itemCount) {
                    showMessage(rootLayout, getString(R.string.invalid_otp));
                } else {
                    // The server pairs the entered OTP with the reference id from the first step.
                    VerificationRequest verificationRequest = new VerificationRequest(tag.toString(), value);
                    try {
                        StringEntity entity = new StringEntity(JsonUtils.toJson(verificationRequest), "UTF-8");
                        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                        String verifyAadhaar = resolveString(this, "https://backend.example/rest/{pgId}/kyc/verifyAadhaar");
                        postKycRequest(verifyAadhaar, entity);
                    } catch (Exception e) {
                        showMessage(rootLayout, getString(R.string.exception_message));
                    }
                }

            }

        }
    }

    /**
     * Sets the result but does not finish the activity, so the caller receives it only when the
     * activity finishes later, as onBackPressed does.
     */
    private void returnVerificationResult(VerificationResponse verificationResponse, String mobileNumber) {
        Bundle data = new Bundle();
        data.putString("name", verificationResponse.getName());
        // The mobile is taken from the input field, not from the server reply.
        data.putString("mobile", mobileNumber);
        data.putString("careOf", verificationResponse.getCare_of());
        data.putString("address", verificationResponse.getAddress());
        Intent result = new Intent();
        result.putExtras(data);
        setResult(RESULT_OK, result);
    }

    /**
     * Posts either the OTP request or the OTP verification, depending on the current step
     */
    private void postKycRequest(String url, StringEntity entity) {
        // Both steps share this callback, and onSuccess reads isRequestingOtp to pick the reply
        // type, so the flag must not change while a request is in flight.
        new ApiClient(this, url, submitButton).sendPostJson(entity, new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString) {
                try {
                    // Expects a JSON ErrorModel body; if parsing throws, the raw response text is
                    // shown instead.
                    ErrorModel errorModel = (ErrorModel) JsonUtils.fromJson(responseString.getBytes(StandardCharsets.UTF_8), ErrorModel.class);
                    // Only these two codes open the buy dialog; any other parsed error code shows
                    // nothing from this handler.
                    if (ErrorCode.E500001.name().equals(errorModel.getCode())
                            || ErrorCode.E500002.name().equals(errorModel.getCode())) {
                        showPurchaseDialog(errorModel.getMessage());
                    }
                } catch (Exception e) {
                    showMessage(rootLayout, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (isRequestingOtp) {
                    OTPResponse otpResponse = (OTPResponse) JsonUtils.fromJson(responseBody, OTPResponse.class);
                    // Storing the reference id on the button tag is what lets the next click take
                    // the verify path.
                    submitButton.setTag(otpResponse.getRef_id());
                    otpContainer.setVisibility(View.VISIBLE);
                    // The flag flips only on success, so after a failed OTP request the form stays
                    // on the request step for another try.
                    isRequestingOtp = false;
                } else {
                    VerificationResponse verificationResponse = (VerificationResponse) JsonUtils.fromJson(responseBody, VerificationResponse.class);
                    // The result is set before the details are shown, using the mobile that is
                    // still in the input field.
                    returnVerificationResult(verificationResponse, mobileInput.getText().toString());
                    showAadhaarDetails(verificationResponse);
                    otpRequestContainer.setVisibility(View.GONE);
                    aadhaarInfoContainer.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void purchaseKyc(Long planId, boolean useCoupon) {
        // The chosen plan id is inserted as a path segment of the purchase endpoint before
        // resolveString processes the template.
        String url = resolveString(this, "https://backend.example/rest/{pgId}/kyc/" + planId + "/purchase");
        // A new handler replaces any earlier one, so later activity results and gateway callbacks
        // go to the latest purchase.
        paymentHelper = new PaymentHandler(this, PurchaseType.KYC);
        paymentHelper.startPayment(url, useCoupon, new PaymentHandler.PaymentCallback() {
            @Override
            public void onRetry() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void showPurchaseOptions() {
        // The popup lists the credit plans for the "aadhaarKyc" kind and calls purchaseKyc with
        // the picked plan id and the coupon choice.
        KycCreditsPopup availableCreditsPopup = new KycCreditsPopup(this, "aadhaarKyc");
        availableCreditsPopup
                .loadPlans(getRootLayout(), rootLayout, this::purchaseKyc);
    }

    private void showPurchaseDialog(String message) {
        // The dialog shows the server's error message, and its buy action leads to plan selection.
        this.purchaseDialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveText(getString(R.string.buy))
                .setNegativeText(getString(R.string.cancel))
                .setPositiveListener(this::onPurchaseConfirmed);
        this.purchaseDialog.show();
    }

    private void onPurchaseConfirmed(View view) {
        // The dialog is dismissed before the plans popup opens, so the two are never shown
        // together.
        this.purchaseDialog.dismiss();
        showPurchaseOptions();
    }

    @Override
    public void onBackPressed(){
        // Finishes directly: if returnVerificationResult ran, the caller gets its result, and
        // otherwise Android's default cancelled result.
        finish();
    }

    @Override
    public void onPaymentError(int errorCode, String s) {
        // The gateway is told the payment was cancelled. The parsed message is then shown with the
        // status code appended straight after it, so "Declined" with 400 shows as "Declined400".
        paymentHelper.getGateway().onCancel();
        // The gateway's error string is parsed as JSON into a PaymentErrorModel.
        PaymentErrorModel paymentErrorModel = JsonUtils.fromJson(s, PaymentErrorModel.class);
        paymentHelper.showError(paymentErrorModel.getMessage() + paymentErrorModel.getStatusCode(), false);
    }

    @Override
    public void onPaymentSuccess(String s) {
        // On success the gateway's onRetry hook runs, and the handler's success message is shown
        // through its showError display.
        paymentHelper.getGateway().onRetry();
        paymentHelper.showError(paymentHelper.getSuccessMessage(), false);
    }

    /**
     * A mobile that is empty after trimming always fails. The check for fewer than 10 characters
     * applies only when displayErrors is true, so "98765" passes while typing but fails on submit.
     * A passing value clears the layout error.
     */
    private boolean validateMobile(boolean displayErrors) {
        if (mobileInput.getText().toString().trim().isEmpty()) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }
        if (displayErrors && mobileInput.getText().toString().trim().length() < 10) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }
        clearInputError(mobileLayout);
        return true;
    }

    /**
     * Works like validateMobile with a 12-character minimum. An empty Aadhaar number always fails
     * with the empty-field error, while a shorter one fails only on submit, with the
     * invalid-Aadhaar error.
     */
    private boolean validateAadhaar(boolean displayErrors) {
        if (aadhaarNumberInput.getText().toString().trim().isEmpty()) {
            showInputError(aadhaarNumberLayout, getString(R.string.empty_field_error));
            return false;
        }
        if (displayErrors && aadhaarNumberInput.getText().toString().trim().length() < 12) {
            showInputError(aadhaarNumberLayout, getString(R.string.invalid_aadhaar));
            return false;
        }
        clearInputError(aadhaarNumberLayout);
        return true;
    }

    /**
     * One watcher class serves both inputs. It picks the validator from the watched view's id and
     * runs it after each edit, without the length checks.
     */
    private class FieldTextWatcher implements TextWatcher {
        private final View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int id = view.getId();
            if (id == R.id.aadhaarNumber) {
                validateAadhaar(false);
            } else if (id == R.id.mobile) {
                validateMobile(false);
            }
        }
    }
}
