/*
 * Lets the user view and change WhatsApp notification settings for one PG, reusing the SMS
 * settings layout with its sender-id views hidden and its labels swapped. initViews binds the
 * views and calls loadConfig. loadConfig GETs the config for the pgId extra, fills the master
 * switch and six type checkboxes, and only then makes the container visible. Saving checks that at
 * least one type is ticked while notifications are on, then POSTs the same seven flags as JSON.
 * One specific load error offers a credits purchase, which runs through WhatsAppCreditsPopup,
 * PaymentHandler and the Razorpay result callbacks; PurchaseCallback.onRetry then reloads the
 * config.
 */
package com.pelbeza.activities.resources.whatsapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.dialogs.WhatsAppCreditsPopup;
import app.payment.PaymentHandler;
import app.payment.PurchaseType;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.ErrorModel;
import com.pelbeza.model.dto.WhatsAppConfigDto;
import com.razorpay.PaymentResultListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import errors.ErrorCode;
import responses.PaymentErrorModel;
import dialogs.LoadingDialog;
import dialogs.ConfirmDialog;

public class ManageWhatsAppActivity extends BaseActivity implements PaymentResultListener {

    private LinearLayout rootLayout;
    private LinearLayout containerLayout;
    private CheckBox enableNotificationsCheckBox;
    private CheckBox bookingCheckBox;
    private CheckBox rentDueCheckBox;
    private CheckBox rentCollectionCheckBox;
    private CheckBox checkoutCheckBox;
    private CheckBox checkoutNoticeCheckBox;
    private CheckBox issueCheckBox;
    /**
     * Holds the six type checkboxes and is used only by validateNotifications to find a ticked
     * one; the master switch is not in this list.
     */
    private List<CheckBox> notificationCheckBoxes;
    /**
     * Kept as a field so the Buy and Cancel handlers can dismiss the dialog built in
     * showPurchaseFailedDialog.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Created in requestPurchase and null until then, which is why onActivityResult checks it
     * before forwarding.
     */
    private PaymentHandler paymentHelper;
    /**
     * Extras of the launching intent; loadConfig and saveConfig both read pgId from here.
     */
    private Bundle intentExtras;
    /**
     * True only when the requester extra equals managePG, and it decides whether onBackPressed
     * navigates anywhere.
     */
    private boolean fromManagePg;

    @Override
    public void onBackPressed() {

        // Back returns to ManagePgActivity only when this screen was opened from it. The default
        // back handling is not called. The save-success OK, the purchase Cancel,
        // PurchaseCallback.onCancel and the load-error dialog all exit through this method, so
        // each of them leaves the screen only when fromManagePg is set.
        if (fromManagePg) {
            openManagePg();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is the SMS settings screen; initViews hides its sender-id input and example
        // and swaps the texts to WhatsApp wording.
        setContentView(R.layout.activity_manage_sms);
        enableHomeButton();
        initViews();
    }

    private void initViews() {
        rootLayout = findViewById(R.id.activity_manage_sms);
        containerLayout = findViewById(R.id.container_layout);
        TextInputLayout inputSenderId = findViewById(R.id.input_sender_id);
        inputSenderId.setVisibility(View.GONE);
        TextView saveButton = findViewById(R.id.saveButton);
        enableNotificationsCheckBox = findViewById(R.id.enable_sms_notifications);
        enableNotificationsCheckBox.setText(R.string.enable_whatsapp_notifications);
        TextView smsNotificationNote = findViewById(R.id.sms_notifications_note);
        smsNotificationNote.setText(R.string.whatsapp_notifications_note);
        TextView senderIdExample = findViewById(R.id.sender_id_example);
        senderIdExample.setVisibility(View.GONE);
        rentDueCheckBox = findViewById(R.id.enable_rent_due_notifications);
        rentCollectionCheckBox = findViewById(R.id.enable_rent_collection_notifications);
        issueCheckBox = findViewById(R.id.enable_issue_related_notifications);
        checkoutNoticeCheckBox = findViewById(R.id.enable_notice_related_notifications);
        checkoutCheckBox = findViewById(R.id.enable_checkout_notifications);
        bookingCheckBox = findViewById(R.id.enable_booking_notifications);
        // INVISIBLE keeps the layout's space but hides the controls until loadConfig succeeds, so
        // the user does not edit values that the server data will then overwrite.
        containerLayout.setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        intentExtras = intent.getExtras();

        if (intentExtras != null) {
            fromManagePg = "managePG".equals(intentExtras.getString("requester"));
        }
        // setChecked in the load callback fires this listener only when the state actually
        // changes, which is why that callback also calls enable or disable itself.
        enableNotificationsCheckBox.setOnCheckedChangeListener(this::onNotificationToggled);
        saveButton.setOnClickListener(this::onSaveClicked);
        notificationCheckBoxes = new ArrayList<>();
        notificationCheckBoxes.add(rentDueCheckBox);
        notificationCheckBoxes.add(rentCollectionCheckBox);
        notificationCheckBoxes.add(issueCheckBox);
        notificationCheckBoxes.add(checkoutNoticeCheckBox);
        notificationCheckBoxes.add(checkoutCheckBox);
        notificationCheckBoxes.add(bookingCheckBox);
        // Runs last because its callback touches every view and list set up above.
        loadConfig();
    }

    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            enableNotificationOptions();
        } else {
            disableNotificationOptions();
        }
    }

    // Leaves the first three children and the last child of the container untouched
    private void disableNotificationOptions() {
        int childCount = containerLayout.getChildCount();
        // For example, with 10 children indexes 3 to 8 are disabled; with 4 or fewer children the
        // loop body never runs. The indexes depend on the child order in the layout.
        for (int i = 3; i < childCount - 1; i++) {
            containerLayout.getChildAt(i).setEnabled(false);
        }
    }

    private void enableNotificationOptions() {
        int childCount = containerLayout.getChildCount();
        // Uses the same index range as disableNotificationOptions, from 3 to childCount - 2.
        for (int i = 3; i < childCount - 1; i++) {
            containerLayout.getChildAt(i).setEnabled(true);
        }
    }

    private void onSaveClicked(View saveButton) {

        // Nothing is sent when validation fails; validateNotifications has already shown the
        // message.
        if (validateNotifications()) {
            saveConfig();
        }
    }

    private void openManagePg() {
        Bundle bundle = new Bundle();
        // Tags the switch so ManagePgActivity can tell which screen sent the user.
        bundle.putString("requester", "manageWhatsApp");
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);
    }

    private boolean validateNotifications() {

        // With notifications off, any mix of type boxes, including none ticked, is accepted and
        // saved as it is.
        if (!enableNotificationsCheckBox.isChecked()) {
            return true;
        }
        boolean isValid = false;
        // Stops at the first ticked box. For example, if only booking is ticked, all six boxes are
        // checked before the result is true.
        for (CheckBox checkBox : notificationCheckBoxes) {

            if (checkBox.isChecked()) {
                isValid = true;
                break;
            }
        }
        if (!isValid) {
            showMessage(rootLayout, getString(R.string.whatsapp_notification_missing));
        }
        return isValid;
    }

    private void saveConfig() {
        // Uses the same URL template and pgId extra as loadConfig.
        String url = applyPgId(intentExtras.getString("pgId"), "https://api.example/rest/{pgId}/whatsapp/config");
        LoadingDialog progressDialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, url, progressDialog);

        try {
            WhatsAppConfigDto whatsAppConfigDto = new WhatsAppConfigDto();
            // All seven flags are sent whatever the master switch says, so unticked types go out
            // as false.
            whatsAppConfigDto.setEnabled(enableNotificationsCheckBox.isChecked());
            whatsAppConfigDto.setRentDue(rentDueCheckBox.isChecked());
            whatsAppConfigDto.setRentCollection(rentCollectionCheckBox.isChecked());
            whatsAppConfigDto.setIssue(issueCheckBox.isChecked());
            whatsAppConfigDto.setCheckoutNotice(checkoutNoticeCheckBox.isChecked());
            whatsAppConfigDto.setCheckout(checkoutCheckBox.isChecked());
            whatsAppConfigDto.setBooking(bookingCheckBox.isChecked());
            String paramString = JsonUtils.toJson(whatsAppConfigDto);
            StringEntity stringEntity = new StringEntity(paramString, "UTF-8");
            stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
            // On success the user leaves through onBackPressed after tapping OK; on failure the
            // raw error text is shown and the screen stays.
            apiClient.sendPostJson(stringEntity, new ResponseCallback() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    showSuccessWithListener(ManageWhatsAppActivity.this,
                            getString(R.string.changes_saved_successfully),
                            this::navigateBack);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                    showMessage(rootLayout, errorResponse);
                }

                private void navigateBack(View okButton) {
                    onBackPressed();
                }
            });
        } catch (Exception exception) {
            showMessage(rootLayout, getString(R.string.exception_message));
        }
    }

    /**
     * Called by the credits popup with the chosen item id; autoRenew is passed through to
     * PaymentHandler.startPayment.
     */
    private void requestPurchase(Long item, boolean autoRenew) {
        // The item id is concatenated into the path before resolveString processes the template.
        String url = resolveString(this, "https://api.example/rest/{pgId}/whatsapp/" + item + "/purchase");
        paymentHelper = new PaymentHandler(this, PurchaseType.WHATSAPP);
        paymentHelper.startPayment(url, autoRenew, new PurchaseCallback());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (paymentHelper != null) {
            // Hands activity results to the current payment flow, together with the pgId stored in
            // preferences.
            paymentHelper.onActivityResult(requestCode, resultCode, data, PrefsHelper.getPgId(this));
        }
    }

    @Override
    public void onPaymentSuccess(String paymentId) {
        // On Razorpay success, calls onRetry on the handler's gateway and then shows the handler's
        // success message through showError.
        paymentHelper.getGateway().onRetry();
        paymentHelper.showError(paymentHelper.getSuccessMessage(), false);
    }

    @Override
    public void onPaymentError(int errorCode, String responseString) {
        paymentHelper.getGateway().onCancel();
        PaymentErrorModel paymentErrorModel = JsonUtils.fromJson(responseString, PaymentErrorModel.class);
        // The message and status code are joined with no separator; for example, message Failed
        // and code 400 give Failed400.
        paymentHelper.showError(paymentErrorModel.getMessage() + paymentErrorModel.getStatusCode(), false);
    }

    /**
     * onRetry reloads the config, so the purchase dialog appears again if the server still returns
     * the same error code; onCancel exits through onBackPressed.
     */
    private class PurchaseCallback implements PaymentHandler.PaymentCallback {

        @Override
        public void onRetry() {
            loadConfig();
        }

        @Override
        public void onCancel() {
            onBackPressed();
        }
    }

    private void loadConfig() {
        String url = applyPgId(intentExtras.getString("pgId"), "https://api.example/rest/{pgId}/whatsapp/config");
        LoadingDialog progressDialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, url, progressDialog);
        apiClient.sendGet(null, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // getEnabled is a nullable wrapper, and the check below treats null as disabled.
                WhatsAppConfigDto whatsAppConfigDto = JsonUtils.fromJson(response, WhatsAppConfigDto.class);

                if (whatsAppConfigDto.getEnabled() != null && whatsAppConfigDto.getEnabled()) {
                    enableNotificationsCheckBox.setChecked(true);
                    enableNotificationOptions();
                } else {
                    enableNotificationsCheckBox.setChecked(false);
                    disableNotificationOptions();
                }
                // The type boxes are filled even while disabled, so each keeps its stored value
                // for when notifications are turned back on.
                rentDueCheckBox.setChecked(whatsAppConfigDto.isRentDue());
                rentCollectionCheckBox.setChecked(whatsAppConfigDto.isRentCollection());
                issueCheckBox.setChecked(whatsAppConfigDto.isIssue());
                checkoutNoticeCheckBox.setChecked(whatsAppConfigDto.isCheckoutNotice());
                checkoutCheckBox.setChecked(whatsAppConfigDto.isCheckout());
                bookingCheckBox.setChecked(whatsAppConfigDto.isBooking());
                // Only a successful load reveals the settings.
                containerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {

                try {
                    // The error text is encoded as UTF-8 bytes for JsonUtils. Parsed errors with
                    // any other code show nothing, and the settings stay hidden.
                    ErrorModel errorModel = JsonUtils.fromJson(errorResponse.getBytes(StandardCharsets.UTF_8),
                            ErrorModel.class);

                    // Only this exact error code name leads to the purchase offer.
                    if (ErrorCode.E300003.name().equals(errorModel.getCode())) {
                        showPurchaseFailedDialog(errorModel.getMessage());
                    }
                } catch (Exception exception) {
                    // Error text that cannot be parsed ends up here and is shown raw; OK then
                    // exits through onBackPressed.
                    showDialogWithListener(ManageWhatsAppActivity.this, errorResponse,
                            this::navigateBack);
                }
            }

            private void navigateBack(View button) {
                onBackPressed();
            }
        });
    }

    private void showPurchaseFailedDialog(String message) {
        // Buy opens the credits popup, and Cancel leaves through onBackPressed; both dismiss the
        // dialog first.
        confirmDialog = ConfirmDialog.create(this).setCancelable(true)
                .setMessage(message).setPositiveText(getString(R.string.buy))
                .setNegativeText(getString(R.string.cancel))
                .setPositiveListener(this::onPurchaseConfirmed).setNegativeListener(this::onDialogCancel);
        confirmDialog.show();
    }

    private void onPurchaseConfirmed(View buyButton) {
        confirmDialog.dismiss();
        openProfile();
    }

    private void onDialogCancel(View cancelButton) {
        confirmDialog.dismiss();
        onBackPressed();
    }

    private void openProfile() {
        // The popup gets the manageProfile tag, and loadPlans gets both root views plus
        // requestPurchase as the handler for a chosen plan.
        WhatsAppCreditsPopup whatsAppCreditsPopup = new WhatsAppCreditsPopup(this,
                "manageProfile");
        whatsAppCreditsPopup.loadPlans(getRootLayout(),
                rootLayout, this::requestPurchase);
    }
}
