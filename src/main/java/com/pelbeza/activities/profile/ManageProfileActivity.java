/*
 * Profile screen that shows a menu of account actions. It hides each row that the signed-in user's
 * stored permission list does not grant, and shows the PAN and delete rows only to owners. Each
 * row opens another screen, a slide-up popup (password change, PAN edit), a confirm dialog
 * (account deletion) or a plan picker that starts a credit purchase. The popups and their inputs
 * live in shared fields that the latest popup overwrites, and the validators read those fields, so
 * they only work while the matching popup is open. Each purchase creates a new PaymentHandler, and
 * both the gateway's result callbacks and onActivityResult go to whichever handler was created
 * last.
 */
package com.pelbeza.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.razorpay.PaymentResultListener;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.payment.PaymentHandler;
import app.payment.PurchaseType;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import app.dialogs.KycCreditsPopup;
import app.dialogs.SmsCreditsPopup;
import app.dialogs.WhatsAppCreditsPopup;

import popups.AddOptionPopup;

import dialogs.ConfirmDialog;

import constants.Permissions;

import responses.PaymentErrorModel;

import dialogs.LoadingDialog;

public class ManageProfileActivity extends BaseActivity implements PaymentResultListener {

    private RelativeLayout rootLayout;
    private RelativeLayout accountSettingsLayout;
    private RelativeLayout changePasswordLayout;
    private RelativeLayout panInfoLayout;
    private RelativeLayout paymentSettingsLayout;
    private RelativeLayout additionalBedsLayout;
    private RelativeLayout deleteAccountLayout;
    private RelativeLayout licenseLayout;
    private RelativeLayout smsCreditLayout;
    private RelativeLayout whatsappCreditLayout;
    private RelativeLayout kycCreditLayout;
    /**
     * Permission names loaded once in initViews. The purchase methods check it again at purchase
     * time, separately from the view permissions that decide which rows are visible.
     */
    private List permissions;
    /**
     * Submit button of the password popup only; the PAN popup uses its own local button.
     */
    private Button submitButton;
    private TextInputEditText oldPasswordEdit;
    private TextInputEditText newPasswordEdit;
    private TextInputEditText confirmPasswordEdit;
    private TextInputEditText panEdit;
    /**
     * Shared by the password and PAN popups: opening one replaces the other's reference, and both
     * close handlers and both success callbacks dismiss whatever is stored here.
     */
    private AddOptionPopup popupWindow;
    private View popupView;
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private TextInputLayout panLayout;
    private ConfirmDialog confirmDialog;
    /**
     * Null until a purchase starts, then replaced on every purchase.
     */
    private PaymentHandler paymentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_profile);
        enableHomeButton();
        // Must run after setContentView, because it looks up the rows in that layout.
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null until a purchase has started, so results that arrive before any purchase are
        // ignored here.
        if(paymentHelper != null) {
            paymentHelper.onActivityResult(requestCode, resultCode, data, PrefsHelper.getPgId(this));
        }
    }

    @Override
    public void onPaymentError(int errorCode, String response) {
        // Tells the current gateway the attempt failed, then parses the error JSON and shows its
        // message joined directly to the status code, e.g. a message X with code 400 is shown as
        // X400.
        paymentHelper.getGateway().onCancel();
        PaymentErrorModel paymentErrorModel = JsonUtils.fromJson(response, PaymentErrorModel.class);
        paymentHelper.showError(paymentErrorModel.getMessage() + paymentErrorModel.getStatusCode(), false);
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        // On success the gateway's onRetry hook runs, then the handler's success text is shown
        // through showError.
        paymentHelper.getGateway().onRetry();
        paymentHelper.showError(paymentHelper.getSuccessMessage(), false);
    }

    private void initViews()
    {
        rootLayout = findViewById(R.id.activity_manage_profile);
        accountSettingsLayout = findViewById(R.id.account_settings);
        changePasswordLayout = findViewById(R.id.change_password);
        paymentSettingsLayout = findViewById(R.id.payment_settings);
        licenseLayout = findViewById(R.id.license_information);
        additionalBedsLayout = findViewById(R.id.additional_beds_information);
        panInfoLayout = findViewById(R.id.pan_information);
        smsCreditLayout = findViewById(R.id.sms_credit_info);
        whatsappCreditLayout = findViewById(R.id.whatsapp_credit_info);
        kycCreditLayout = findViewById(R.id.kyc_credit_info);
        deleteAccountLayout = findViewById(R.id.delete_account);
        // Each missing permission hides its row with GONE, which takes it out of layout and touch
        // handling even though a listener is set on it below.
        permissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());
        if(!permissions.contains("View payment configurations"))
        {
            paymentSettingsLayout.setVisibility(View.GONE);
        }
        if(!permissions.contains("Manage licence"))
        {
            licenseLayout.setVisibility(View.GONE);
        }
        if(!permissions.contains("Buy additional beds"))
        {
            additionalBedsLayout.setVisibility(View.GONE);
        }
        if(!permissions.contains("View SMS Credits"))
        {
            smsCreditLayout.setVisibility(View.GONE);
        }
        if(!permissions.contains("View WhatsApp Credits"))
        {
            whatsappCreditLayout.setVisibility(View.GONE);
        }
        if(!permissions.contains("View KYC Credits"))
        {
            kycCreditLayout.setVisibility(View.GONE);
        }
        // Visibility is set in both branches, so the layout's default visibility for these two
        // rows has no effect.
        if(PrefsHelper.isOwner(this))
        {
            panInfoLayout.setVisibility(View.VISIBLE);
            deleteAccountLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            panInfoLayout.setVisibility(View.GONE);
            deleteAccountLayout.setVisibility(View.GONE);
        }
        accountSettingsLayout.setOnClickListener(this::onAccountSettingsClick);
        changePasswordLayout.setOnClickListener(this::onChangePasswordClick);
        licenseLayout.setOnClickListener(this::onLicenseClick);
        additionalBedsLayout.setOnClickListener(this::onAdditionalBedsClick);
        paymentSettingsLayout.setOnClickListener(this::onPaymentSettingsClick);
        panInfoLayout.setOnClickListener(this::onPanInfoClick);
        smsCreditLayout.setOnClickListener(this::onSmsCreditsClick);
        whatsappCreditLayout.setOnClickListener(this::onWhatsappCreditsClick);
        kycCreditLayout.setOnClickListener(this::onKycCreditsClick);
        deleteAccountLayout.setOnClickListener(this::onDeleteAccountClick);
    }

    private void onAccountSettingsClick(View view)
    {
        openAccountSettings();
    }

    private void onChangePasswordClick(View view)
    {
        showChangePasswordPopup();
    }

    private void onPanInfoClick(View view)
    {
        loadPanInformation();
    }

    private void onSmsCreditsClick(View view)
    {
        showSmsPurchase();
    }

    private void onWhatsappCreditsClick(View view)
    {
        showWhatsappPurchase();
    }

    private void onKycCreditsClick(View view)
    {
        showKycPurchase();
    }

    private void onDeleteAccountClick(View view)
    {
        showDeleteAccountDialog();
    }

    private void onChangePasswordCloseClick(View view)
    {
        popupWindow.dismiss();
    }

    private void onSubmitPasswordClick(View view)
    {
        submitPasswordChange();
    }

    private void onPanCloseClick(View view)
    {
        popupWindow.dismiss();
    }

    /**
     * A failed validation returns early, leaving the error on the input and the popup open.
     */
    private void onPanSubmitClick(Button submitButton, View view)
    {
        if(!validatePan())
        {
            return;
        }
        // Trimmed after validation, so the value placed in the path has no surrounding spaces.
        String pan = Objects.requireNonNull(panEdit.getText()).toString().trim();
        updatePan(pan,submitButton);
    }

    private void onLicenseClick(View view)
    {
        openManagePgActivity("license");
    }

    private void onAdditionalBedsClick(View view)
    {
        openManagePgActivity("additionalBeds");
    }

    private void onPaymentSettingsClick(View view)
    {
        openManagePgActivity("paymentSettings");
    }

    private void openAccountSettings()
    {
        UiHelper.switchActivity(this, AccountSettingsActivity.class);
    }

    /**
     * Passes the section key under requester; this screen sends license, additionalBeds or
     * paymentSettings.
     */
    private void openManagePgActivity(String message)
    {
        Bundle data = new Bundle();
        data.putString("requester",message);
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, data);
    }

    private void showChangePasswordPopup()
    {
        // Inflated against the root layout for its layout params but not attached; the popup
        // window hosts it.
        popupView = getLayoutInflater().inflate(R.layout.change_password,getRootLayout(),false);
        popupWindow = new AddOptionPopup(getRootLayout(),popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM,0,0);
        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(getString(R.string.change_password));
        View closeButton = popupView.findViewById(R.id.popupCloseButton);
        oldPasswordLayout = popupView.findViewById(R.id.oldPasswordInput);
        newPasswordLayout = popupView.findViewById(R.id.newPasswordInput);
        confirmPasswordLayout = popupView.findViewById(R.id.confirmPasswordInput);
        oldPasswordEdit = popupView.findViewById(R.id.oldPasswordText);
        newPasswordEdit = popupView.findViewById(R.id.newPasswordText);
        confirmPasswordEdit = popupView.findViewById(R.id.confirmPasswordText);
        submitButton = popupView.findViewById(R.id.submitButton);
        ProgressButtonHolderKt.bindProgressButton(ManageProfileActivity.this,submitButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(submitButton);
        // Each field validates on every edit in lenient mode, without the length or match checks,
        // so errors appear and clear as the user types.
        oldPasswordEdit.addTextChangedListener(new ValidationWatcher(oldPasswordEdit));
        newPasswordEdit.addTextChangedListener(new ValidationWatcher(newPasswordEdit));
        confirmPasswordEdit.addTextChangedListener(new ValidationWatcher(confirmPasswordEdit));
        closeButton.setOnClickListener(this::onChangePasswordCloseClick);
        submitButton.setOnClickListener(this::onSubmitPasswordClick);
    }

    /**
     * One watcher per field. afterTextChanged picks the validator by the watched view's id, so a
     * view whose id is not one of the three password ids triggers no validation.
     */
    private class ValidationWatcher implements TextWatcher{

        private final View view;

        private ValidationWatcher(View view)
        {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int id = view.getId();
            if (id == R.id.oldPasswordText)
            {
                validateOldPassword();
            }
            else if (id == R.id.newPasswordText)
            {
                validateNewPassword(false);
            }
            else if (id == R.id.confirmPasswordText)
            {
                validateConfirmPassword(false);
            }
        }
    }

    /**
     * The validators run in order and stop at the first failure, so each tap shows at most one new
     * error. Passing true turns on the length and match checks that are skipped while typing.
     */
    private void submitPasswordChange()
    {
        if(!validateOldPassword())
        {
            return;
        }
        if(!validateNewPassword(true))
        {
            return;
        }
        if(!validateConfirmPassword(true))
        {
            return;
        }
        // Sent untrimmed, as typed; RequestParams form-encodes them.
        String oldPassword = Objects.requireNonNull(oldPasswordEdit.getText()).toString();
        String newPassword = Objects.requireNonNull(newPasswordEdit.getText()).toString();
        RequestParams passwordData = new RequestParams();
        passwordData.put("oldPassword", oldPassword);
        passwordData.put("newPassword", newPassword);
        ApiClient apiClient = new ApiClient(this, "https://backend.example/rest/user/changePassword", submitButton);
        apiClient.sendPut(passwordData, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Success closes the popup and reports on the root layout; failures are shown on
                // the popup view, which stays open for another attempt.
                popupWindow.dismiss();
                showSuccessMessage(rootLayout, getString(R.string.password_change_successful));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(popupView, error);
            }
        });
    }

    private boolean validateOldPassword()
    {
        // Trimmed only for the emptiness check, so input made only of spaces counts as empty.
        String oldPassword = Objects.requireNonNull(oldPasswordEdit.getText()).toString().trim();
        if(oldPassword.isEmpty())
        {
            showInputError(oldPasswordLayout, getString(R.string.empty_field_error));
            return false;
        }
        clearInputError(oldPasswordLayout);
        return true;
    }

    /**
     * With emptyCheck false, used while typing, only empty input is rejected. With true, used on
     * submit, at least 8 trimmed characters are also needed, so typing abc shows no error until
     * submit shows the length error.
     */
    private boolean validateNewPassword(boolean emptyCheck)
    {
        String newPassword = Objects.requireNonNull(newPasswordEdit.getText()).toString().trim();
        if(newPassword.isEmpty())
        {
            showInputError(newPasswordLayout, getString(R.string.empty_field_error));
            return false;
        }
        if(emptyCheck && newPassword.length() < 8)
        {
            showInputError(newPasswordLayout,getString(R.string.password_length_error));
            return false;
        }
        clearInputError(newPasswordLayout);
        return true;
    }

    /**
     * The match check compares trimmed values and runs only on submit, so a confirmation of
     * pass1234 followed by a space matches pass1234.
     */
    private boolean validateConfirmPassword(boolean emptyCheck)
    {
        String newPassword = Objects.requireNonNull(newPasswordEdit.getText()).toString().trim();
        String confirmPassword = Objects.requireNonNull(confirmPasswordEdit.getText()).toString().trim();
        if(confirmPassword.isEmpty())
        {
            showInputError(confirmPasswordLayout, getString(R.string.empty_field_error));
            return false;
        }
        if(emptyCheck && !newPassword.equals(confirmPassword))
        {
            showInputError(confirmPasswordLayout,getString(R.string.password_mismatch));
            return false;
        }
        clearInputError(confirmPasswordLayout);
        return true;
    }

    private void loadPanInformation()
    {
        LoadingDialog loadingDialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, "https://backend.example/rest/user/pan",loadingDialog);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The response body is used as the PAN text, decoded with the platform default
                // charset and prefilled into the popup.
                String pan = new String(response);
                showPanInformationPopup(pan);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(rootLayout, error);
            }
        });
    }

    private void showPanInformationPopup(String pan)
    {
        popupView = getLayoutInflater().inflate(R.layout.pan_information,getRootLayout(),false);
        popupWindow = new AddOptionPopup(getRootLayout(),popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM,0,0);
        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(getString(R.string.pan_information));
        View closeButton = popupView.findViewById(R.id.popupCloseButton);
        panLayout = popupView.findViewById(R.id.panInput);
        panEdit = popupView.findViewById(R.id.panText);
        panEdit.setText(pan);
        closeButton.setOnClickListener(this::onPanCloseClick);
        // This local button shadows the field, so the password popup's button reference is left
        // unchanged; the lambda passes it on to updatePan.
        Button submitButton = popupView.findViewById(R.id.submitButton);
        ProgressButtonHolderKt.bindProgressButton(ManageProfileActivity.this, submitButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(submitButton);
        submitButton.setOnClickListener(view -> onPanSubmitClick(submitButton, view));
    }

    private void updatePan(String pan, Button submitButton)
    {
        // The PAN goes in the URL path, and the PATCH body is empty.
        String url = "https://backend.example/rest/user/pan/" + pan;
        RequestParams requestParams = new RequestParams();
        ApiClient apiClient = new ApiClient(this, url, submitButton);
        apiClient.sendPatch(requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                popupWindow.dismiss();
                showSuccessMessage(rootLayout, getString(R.string.pan_update_successful));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(popupView, error);
            }
        });
    }

    /**
     * Checks run in order: blank after trimming, fewer than 10 untrimmed characters, then any
     * character other than a letter, digit or space. Example: ABC12 fails on length, ABCDE-1234 is
     * long enough but fails on the hyphen, and ABCDE1234F passes.
     */
    private boolean validatePan()
    {
        Pattern pattern = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        String pan = Objects.requireNonNull(panEdit.getText()).toString();
        boolean hasSpecialChar = pattern.matcher(pan).find();
        if(pan.trim().isEmpty())
        {
            showInputError(panLayout,getString(R.string.pan_missing));
            return false;
        }
        if(pan.length() < 10)
        {
            showInputError(panLayout,getString(R.string.pan_length_error));
            return false;
        }
        if(hasSpecialChar)
        {
            showInputError(panLayout,getString(R.string.invalid_pan));
            return false;
        }
        clearInputError(panLayout);
        return true;
    }

    private void showDeleteAccountDialog()
    {
        String prompt = getString(R.string.delete_account_prompt_text);
        // Kept in a field so that onDeleteConfirmed can dismiss it.
        confirmDialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(prompt)
                .setPositiveText(getString(R.string.yes))
                .setNegativeText(getString(R.string.no))
                .setPositiveListener(this::onDeleteConfirmed);
        confirmDialog.show();
    }

    /**
     * Closes the confirm dialog before the delete request and its progress dialog start.
     */
    private void onDeleteConfirmed(View view)
    {
        confirmDialog.dismiss();
        deleteAccount();
    }

    private void deleteAccount()
    {
        LoadingDialog loadingDialog = showProgressDialog(this,getString(R.string.deleting));
        ApiClient apiClient = new ApiClient(this, "https://backend.example/rest/user", loadingDialog);
        apiClient.sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The method reference resolves on the anonymous callback, where onAccountDeleted
                // is declared, and runs when the success message's listener fires.
                showSuccessWithListener(ManageProfileActivity.this, getString(R.string.account_deleted_successfully), this::onAccountDeleted);
            }

            private void onAccountDeleted(View view)
            {
                returnToLogin();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                // On failure the user stays on this screen, with the error shown on the root
                // layout.
                showMessage(rootLayout, error);
            }
        });
    }

    /**
     * Called by the SMS plan popup with the chosen count. Buying needs its own permission, checked
     * here even though the row was shown.
     */
    private void startSmsPurchase(Long purchaseCount, boolean autoApprove)
    {
        if(!permissions.contains("Purchase SMS Credits"))
        {
            showMessage(rootLayout,getString(R.string.permission_error));
            return;
        }
        // the {pgId} placeholder is filled in by resolveString
        String url = resolveString(this,"https://backend.example/rest/{pgId}/sms/" + purchaseCount + "/purchase");
        // A new handler replaces the previous one, so later gateway callbacks and onActivityResult
        // reach this handler. The callbacks passed here do nothing.
        paymentHelper = new PaymentHandler(this,PurchaseType.SMS);
        // The chosen count becomes part of the path, e.g. a count of 500 gives the segment
        // sms/500/purchase.
        paymentHelper.startPayment(url, autoApprove, new PaymentHandler.PaymentCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onRetry() {

            }
        });
    }

    private void showSmsPurchase()
    {
        // The popup loads plans and calls back with the count and the autoApprove flag of the
        // user's choice.
        new SmsCreditsPopup(this,"manageProfile").loadPlans(getRootLayout(),rootLayout, this::startSmsPurchase);
    }

    /**
     * Same flow as the SMS purchase, with the WhatsApp permission, path and purchase type.
     */
    private void startWhatsappPurchase(Long purchaseCount, boolean autoApprove)
    {
        if(!permissions.contains("Purchase WhatsApp Credits"))
        {
            showMessage(rootLayout,getString(R.string.permission_error));
            return;
        }
        String url = resolveString(this,"https://backend.example/rest/{pgId}/whatsapp/" + purchaseCount + "/purchase");
        paymentHelper = new PaymentHandler(this,PurchaseType.WHATSAPP);
        paymentHelper.startPayment(url, autoApprove, new PaymentHandler.PaymentCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onRetry() {

            }
        });
    }

    private void showWhatsappPurchase()
    {
        new WhatsAppCreditsPopup(this,"manageProfile").loadPlans(getRootLayout(),rootLayout, this::startWhatsappPurchase);
    }

    /**
     * Same flow as the SMS purchase, with the KYC permission, path and purchase type.
     */
    private void startKycPurchase(Long purchaseCount, boolean autoApprove)
    {
        if(!permissions.contains("Purchase KYC Credits"))
        {
            showMessage(rootLayout,getString(R.string.permission_error));
            return;
        }
        String url = resolveString(this,"https://backend.example/rest/{pgId}/kyc/" + purchaseCount + "/purchase");
        paymentHelper = new PaymentHandler(this,PurchaseType.KYC);
        paymentHelper.startPayment(url, autoApprove, new PaymentHandler.PaymentCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onRetry() {

            }
        });
    }

    private void showKycPurchase()
    {
        new KycCreditsPopup(this,"manageProfile").loadPlans(getRootLayout(),rootLayout, this::startKycPurchase);
    }

    private void returnToLogin()
    {
        // The deleted account's session goes with it, so the next launch asks for a sign-in.
        ApiClient.logout(this, rootLayout);
    }

    private void navigateToUserAccount()
    {
        UiHelper.switchActivity(this, UserAccountActivity.class);
    }

    @Override
    public void onBackPressed() {
        navigateToUserAccount();
    }
}
