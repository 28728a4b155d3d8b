/*
 * Lets the user view and change SMS notification settings for the PG whose id comes in the
 * launching intent's "pgId" extra. initViews wires the widgets and calls loadConfig, which fetches
 * the stored config, fills the sender id and checkboxes, and only then reveals the hidden
 * container. Saving validates the checkboxes and posts the same fields back as JSON. When the
 * fetch fails with error code E200003, a confirm dialog leads to plan selection and a payment
 * through PaymentHandler, and the payment callbacks either reload the config or leave the screen.
 * Back navigation depends on whether the screen was opened from the manage-PG screen.
 */
package com.pelbeza.activities.resources.managesms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbeza.R;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.ErrorModel;
import com.pelbeza.model.dto.SMSConfigDto;
import com.razorpay.PaymentResultListener;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.dialogs.SmsCreditsPopup;
import dialogs.ConfirmDialog;
import errors.ErrorCode;
import responses.PaymentErrorModel;
import app.payment.PaymentHandler;
import app.payment.PurchaseType;
import dialogs.LoadingDialog;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ManageSMSActivity extends BaseActivity implements PaymentResultListener {

    private LinearLayout rootLayout;
    private LinearLayout container;
    private EditText senderIdInput;
    private CheckBox smsCheckBox;
    private CheckBox rentDueCheckBox;
    private CheckBox rentCollectionCheckBox;
    private CheckBox issueCheckBox;
    private CheckBox noticeCheckBox;
    private CheckBox checkoutCheckBox;
    private CheckBox bookingCheckBox;
    /**
     * Holds the six per-event boxes so validateNotifications can require at least one of them
     * checked while SMS is enabled.
     */
    private List<CheckBox> notificationBoxes;
    private ConfirmDialog purchaseDialog;
    /**
     * Read once in initViews; loadConfig and saveConfig read "pgId" from it directly, so the
     * screen must be launched with extras.
     */
    private Bundle requestExtras;
    /**
     * True only when the "requester" extra equals "managePG"; onBackPressed uses it to choose
     * where back leads.
     */
    private boolean fromManagePg;
    /**
     * Set only in purchaseSms; onActivityResult checks it for null, while onPaymentSuccess and
     * onPaymentError use it directly, so they rely on a purchase having started.
     */
    private PaymentHandler paymentHelper;

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.activity_manage_sms);
        container = (LinearLayout) findViewById(R.id.container_layout);
        senderIdInput = (EditText) findViewById(R.id.sender_id);
        TextView saveButton = (TextView) findViewById(R.id.saveButton);
        smsCheckBox = (CheckBox) findViewById(R.id.enable_sms_notifications);
        rentDueCheckBox = (CheckBox) findViewById(R.id.enable_rent_due_notifications);
        rentCollectionCheckBox = (CheckBox) findViewById(R.id.enable_rent_collection_notifications);
        issueCheckBox = (CheckBox) findViewById(R.id.enable_issue_related_notifications);
        noticeCheckBox = (CheckBox) findViewById(R.id.enable_notice_related_notifications);
        checkoutCheckBox = (CheckBox) findViewById(R.id.enable_checkout_notifications);
        bookingCheckBox = (CheckBox) findViewById(R.id.enable_booking_notifications);
        // Kept invisible until loadConfig succeeds, so the default unchecked boxes are never shown
        // as if they were the stored settings.
        container.setVisibility(View.INVISIBLE);
        requestExtras = getIntent().getExtras();
        if (requestExtras != null) {
        	String requester = requestExtras.getString("requester");
        	fromManagePg = "managePG".equals(requester);
        }
        senderIdInput.setOnClickListener(this::showSenderIdInfo);
        // This listener is registered before loadConfig runs, so setChecked in the load callback
        // also fires it whenever the state changes, and the enable or disable step then runs twice
        // with the same result.
        smsCheckBox.setOnCheckedChangeListener(this::onSmsToggled);
        saveButton.setOnClickListener(this::onSaveClicked);
        notificationBoxes = new ArrayList<>();
        notificationBoxes.add(rentDueCheckBox);
        notificationBoxes.add(rentCollectionCheckBox);
        notificationBoxes.add(issueCheckBox);
        notificationBoxes.add(noticeCheckBox);
        notificationBoxes.add(checkoutCheckBox);
        notificationBoxes.add(bookingCheckBox);
        loadConfig();
    }

    /**
     * Confirming opens plan selection, while cancelling leaves through onBackPressed; both first
     * dismiss the dialog kept in purchaseDialog.
     */
    private void onDialogConfirm(View view) {
        purchaseDialog.dismiss();
        verifyAndPurchase();
    }

    private void onDialogCancel(View view) {
        purchaseDialog.dismiss();
        onBackPressed();
    }

    private void onSmsToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            enableNotificationViews();
        } else {
            disableNotificationViews();
        }
    }

    private void onSaveClicked(View view) {
        if (validateNotifications()) {
            saveConfig();
        }
    }

    private void navigateToManagePg() {
        Bundle extras = new Bundle();
        extras.putString("requester", "manageSMS");
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, extras);
    }

    /**
     * Uses the same config path as loadConfig, but posts instead of fetching.
     */
    private void saveConfig() {
        String pgId = requestExtras.getString("pgId");
        String url = applyPgId(pgId, "https://api.example/rest/{pgId}/sms/config");
        LoadingDialog dialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, url, dialog);
        try {
            String senderId = senderIdInput.getText().toString();
            if (senderId.isEmpty()) {
                senderId = getString(R.string.default_sender_id);
            }
            SMSConfigDto configDto = new SMSConfigDto();
            configDto.setEnabled(smsCheckBox.isChecked());
            configDto.setSenderId(senderId);
            configDto.setRentDue(rentDueCheckBox.isChecked());
            configDto.setRentCollection(rentCollectionCheckBox.isChecked());
            configDto.setIssue(issueCheckBox.isChecked());
            // noticeCheckBox maps to the checkoutNotice field and checkoutCheckBox to checkout,
            // and loadConfig uses the same pairing, so the two must change together.
            configDto.setCheckoutNotice(noticeCheckBox.isChecked());
            configDto.setCheckout(checkoutCheckBox.isChecked());
            configDto.setBooking(bookingCheckBox.isChecked());
            // The DTO is sent as UTF-8 encoded JSON with an explicit JSON content type header.
            StringEntity entity = new StringEntity(JsonUtils.toJson(configDto), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            apiClient.sendPostJson(entity, new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                    // Dismissing the success message runs goBack, which follows this activity's
                    // onBackPressed rules rather than simply finishing.
                    showSuccessWithListener(ManageSMSActivity.this,
                            getString(R.string.changes_saved_successfully), this::goBack);
                }

                private void goBack(View v) {
                    ManageSMSActivity.this.onBackPressed();
                }

                @Override
                public void onFailure(int statusCode, Header[] headerArray, String responseBody) {
                    // The server's response body is shown to the user as it is.
                    showMessage(rootLayout, responseBody);
                }
            });
        } catch (Exception e) {
            // An exception while building or sending the request shows a generic message instead
            // of a server reply.
            showMessage(rootLayout, getString(R.string.exception_message));
        }
    }

    private void verifyAndPurchase() {
        // The popup loads the available plans and passes the chosen plan id and one-time flag to
        // purchaseSms.
        SmsCreditsPopup popup = new SmsCreditsPopup(this, "manageProfile");
        popup.loadPlans(getRootLayout(), rootLayout, this::purchaseSms);
    }

    private boolean validateNotifications() {
        // With SMS off the per-event boxes do not matter, so any combination passes; with SMS on
        // and all six boxes unchecked, a message is shown and saving is blocked.
        if (!smsCheckBox.isChecked()) {
            return true;
        }
        for (CheckBox box : notificationBoxes) {
            if (box.isChecked()) {
                return true;
            }
        }
        showMessage(rootLayout, getString(R.string.notification_missing));
        return false;
    }

    private void purchaseSms(Long planId, boolean oneTime) {
        // The chosen plan id is built into the purchase path, so each plan has its own purchase
        // URL.
        String url = resolveString(this, "https://api.example/rest/{pgId}/sms/" + planId + "/purchase");
        paymentHelper = new PaymentHandler(this, PurchaseType.SMS);
        // onPaymentSuccess and onPaymentError call onRetry and onCancel on
        // paymentHelper.getGateway(); retry reloads the config so a successful purchase leads
        // straight to the settings, and cancel leaves the screen.
        paymentHelper.startPayment(url, oneTime, new PaymentHandler.PaymentCallback() {
            @Override
            public void onCancel() {
                ManageSMSActivity.this.onBackPressed();
            }

            @Override
            public void onRetry() {
                ManageSMSActivity.this.loadConfig();
            }
        });
    }

    // Children from index 3 up to the one before last are the per-event notification options
    private void disableNotificationViews() {
        int childCount = container.getChildCount();
        // With 10 children, for example, indices 3 to 8 are disabled, while the first three
        // children and the last one stay enabled.
        for (int index = 3; index < childCount - 1; index++) {
            container.getChildAt(index).setEnabled(false);
        }
    }

    private void enableNotificationViews() {
        final int childCount = container.getChildCount();
        // Uses the same index range as disableNotificationViews, so the two must change together
        // if the layout's children change.
        for (int index = 3; index < childCount - 1; index++) {
            container.getChildAt(index).setEnabled(true);
        }
    }

    private void loadConfig() {
        String pgId = requestExtras.getString("pgId");
        String url = applyPgId(pgId, "https://api.example/rest/{pgId}/sms/config");
        LoadingDialog dialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, url, dialog);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] requestHeaders, byte[] responseBody) {
                SMSConfigDto configDto = JsonUtils.fromJson(responseBody, SMSConfigDto.class);
                String currentSenderId = configDto.getSenderId();
                // A null or empty stored sender id is replaced by a fixed fallback before it is
                // shown.
                if (currentSenderId == null || currentSenderId.isEmpty()) {
                    currentSenderId = "PGMGER";
                }
                senderIdInput.setText(currentSenderId);
                // getEnabled is nullable; null is treated the same as false, so the boxes stay
                // disabled.
                if (configDto.getEnabled() == null || !configDto.getEnabled()) {
                    smsCheckBox.setChecked(false);
                    disableNotificationViews();
                } else {
                    smsCheckBox.setChecked(true);
                    enableNotificationViews();
                }
                rentDueCheckBox.setChecked(configDto.isRentDue());
                rentCollectionCheckBox.setChecked(configDto.isRentCollection());
                issueCheckBox.setChecked(configDto.isIssue());
                noticeCheckBox.setChecked(configDto.isCheckoutNotice());
                checkoutCheckBox.setChecked(configDto.isCheckout());
                bookingCheckBox.setChecked(configDto.isBooking());
                // Revealed only after every field has been filled from the response.
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headerArray, String responseBody) {
                try {
                    ErrorModel error = JsonUtils.fromJson(responseBody.getBytes(StandardCharsets.UTF_8), ErrorModel.class);
                    // Only error code E200003 opens the purchase dialog, using the server's
                    // message as its text.
                    if (ErrorCode.E200003.name().equals(error.getCode())) {
                        showPurchaseDialog(error.getMessage());
                    }
                } catch (Exception ex) {
                    // A body that cannot be parsed as ErrorModel is shown raw in a dialog, and
                    // dismissing that dialog goes back.
                    showDialogWithListener(ManageSMSActivity.this, responseBody, this::goBack);
                }
            }

            private void goBack(View view) {
                ManageSMSActivity.this.onBackPressed();
            }
        });
    }

    private void showPurchaseDialog(String message) {
        (purchaseDialog = ConfirmDialog.create(this).setCancelable(true).setMessage(message).setPositiveText(getString(R.string.buy))
                .setNegativeText(getString(R.string.cancel)).setPositiveListener(this::onDialogConfirm)
                .setNegativeListener(this::onDialogCancel)).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there needs it.
        setContentView(R.layout.activity_manage_sms);
        enableHomeButton();
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (paymentHelper != null) {
            // Results are forwarded only after purchaseSms has created paymentHelper; the PG id
            // comes from PrefsHelper rather than from the intent extras.
            paymentHelper.onActivityResult(requestCode, resultCode, data, PrefsHelper.getPgId(this));
        }
    }

    @Override
    public void onPaymentSuccess(String s) {
        // Triggers the retry path, which reloads the config, and then shows the handler's success
        // message.
        paymentHelper.getGateway().onRetry();
        paymentHelper.showError(paymentHelper.getSuccessMessage(), false);
    }

    @Override
    public void onPaymentError(int i, String s) {
        paymentHelper.getGateway().onCancel();
        // The error string is parsed as JSON; the message and status code are joined with no
        // separator, so message "Failed" with status 400 shows "Failed400".
        PaymentErrorModel paymentErrorModel = JsonUtils.fromJson(s, PaymentErrorModel.class);
        paymentHelper.showError(paymentErrorModel.getMessage() + paymentErrorModel.getStatusCode(), false);
    }

    @Override
    public void onBackPressed() {
        // Back leads to the manage-PG screen only when this screen was opened from there.
        if (fromManagePg) {
            navigateToManagePg();
        }
    }

    private void showSenderIdInfo(View v) {
        showToast(this, getString(R.string.update_sender_id_info));
    }
}
