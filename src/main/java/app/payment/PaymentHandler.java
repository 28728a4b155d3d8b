/*
 * Starts an in-app purchase by fetching payment details from a server URL. A wallet payment's
 * outcome is reported directly; otherwise the details go to a gateway-specific subclass chosen by
 * the returned gateway name. startPayment must run first, since it stores the PaymentCallback that
 * the cancel and retry paths later invoke. A wallet failure with code E400001 offers to activate
 * the wallet through a confirm dialog and a POST. The chosen subclass is kept so that activity
 * results can be forwarded to it.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.model.ErrorModel;
import com.pelbeza.model.InAppPaymentDetailsModel;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.UiHelper;

import errors.ErrorCode;

import app.paytm.PaytmPaymentHandler;
import app.payu.PayuPaymentHandler;
import app.razorpay.RazorpayPaymentHandler;

import dialogs.LoadingDialog;

import dialogs.ConfirmDialog;

public class PaymentHandler {

    /**
     * Same object as activity, kept as a Context for resource lookups, dialogs and API clients.
     */
    protected Context context;
    protected Activity activity;
    protected String message;
    protected PurchaseType purchaseType;
    /**
     * Set only by startPayment and null until then; it is passed on to the Paytm and PayU
     * handlers.
     */
    protected PaymentCallback gateway;
    /**
     * Handler built for the gateway named in the last successful non-wallet response;
     * onActivityResult forwards to it.
     */
    private PaymentHandler activeHandler;
    /**
     * Holds whichever dialog was shown last, the wallet confirm or the retry prompt; the click
     * handlers dismiss this field, so a newer dialog replaces the reference to an older one.
     */
    private ConfirmDialog dialog;

    public PaymentHandler(Activity activity, PurchaseType purchaseType) {
        this.activity = activity;
        this.context = activity;
        this.purchaseType = purchaseType;
    }

    private void activateWallet() {
        // The URL template goes through UiHelper.replacePgId before the request is built.
        String url = UiHelper.replacePgId(context, "https://backend.example/rest/{pgId}/wallet");

        LoadingDialog loader = UiHelper.createDefaultLoader(context);

        // POST with an empty parameter set; success only shows a message and does not restart the
        // payment.
        new ApiClient(context, url, loader).sendPost(new RequestParams(), new ResponseCallback() {

            @Override
            public void onFailure(int sc, Header[] h, String msg) {
                UiHelper.showErrorMessage(context, msg);
            }

            @Override
            public void onSuccess(int sc, Header[] h, byte[] rb) {
                UiHelper.showSuccessMessage(context,
                        context.getString(R.string.wallet_activated));
            }
        });
    }

    /**
     * No negative listener is attached, so declining calls nothing in this class.
     */
    private void showWalletConfirm(String message) {
        dialog = ConfirmDialog.create(context)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveText(context.getString(R.string.yes))
                .setNegativeText(context.getString(R.string.no))
                .setPositiveListener(this::onWalletConfirmed);

        dialog.show();
    }

    private void onWalletConfirmed(View view) {
        dialog.dismiss();
        activateWallet();
    }

    /**
     * Relies on gateway having been set by startPayment.
     */
    private void onCancelClicked(View view) {
        dialog.dismiss();
        gateway.onCancel();
    }

    public String getSuccessMessage() {

        // LICENCE, and any type without its own branch, falls back to the licence message; SMS,
        // for example, takes its branch and returns R.string.sms_payment_successful.
        var message = context.getString(R.string.licence_payment_successful);

        if (PurchaseType.ADDITIONAL_BEDS == purchaseType) {
            message = context.getString(R.string.additional_beds_payment_successful);
        }
        else if (PurchaseType.SMS == purchaseType) {
            message = context.getString(R.string.sms_payment_successful);
        }
        else if (PurchaseType.WHATSAPP == purchaseType) {
            message = context.getString(R.string.whatsapp_payment_successful);
        }
        else if (PurchaseType.WALLET == purchaseType) {
            message = context.getString(R.string.wallet_payment_success);
        }
        else if (PurchaseType.KYC == purchaseType) {
            message = context.getString(R.string.kyc_credits_added);
        }

        return message;
    }

    public void startPayment(String url, boolean isWallet, PaymentCallback gateway) {

        this.gateway = gateway;

        // With isWallet true, medium becomes "wallet", the lower-cased WALLET name; otherwise it
        // is "pg".
        var parameters = new RequestParams();
        parameters.put("source", "app");
        parameters.add("medium", isWallet ? PurchaseType.WALLET.name().toLowerCase() : "pg");

        var loader = UiHelper.createDefaultLoader(context);

        new ApiClient(context, url, loader).sendGet(parameters, new ResponseCallback() {

            @Override
            public void onFailure(int sc, Header[] h, String msg) {

                // Only wallet failures are decoded: the body is read as an ErrorModel, and code
                // E400001 turns into the activation prompt instead of a plain error.
                if (isWallet) {
                    try {
                        var error = (ErrorModel) JsonUtils.fromJson(
                                msg.getBytes(StandardCharsets.UTF_8), ErrorModel.class);

                        if (ErrorCode.E400001.name().equals(error.getCode())) {
                            showWalletConfirm(error.getMessage());
                        }
                        else {
                            UiHelper.showErrorMessage(context, error.getMessage());
                        }
                    }
                    catch (Exception e) {
                        // If decoding throws, including a null model reaching getCode, the raw
                        // failure text is shown instead.
                        UiHelper.showErrorMessage(context, msg);
                    }
                }
                else {
                    UiHelper.showErrorMessage(context, msg);
                }
            }

            @Override
            public void onSuccess(int sc, Header[] h, byte[] rb) {

                if (isWallet) {
                    // A wallet success needs no gateway: it shows the success message for the
                    // purchase type, with an action that calls gateway.onRetry.
                    showError(getSuccessMessage(), false);
                }
                else {
                    var paymentModel = (InAppPaymentDetailsModel) JsonUtils.fromJson(rb,
                            InAppPaymentDetailsModel.class);

                    // Names are compared exactly against the enum values; a name matching none of
                    // the three leaves activeHandler unchanged, and nothing further happens.
                    if (PaymentGateway.PAYTM.value().equals(paymentModel.getPaymentGatewayName())) {
                        activeHandler = new PaytmPaymentHandler(activity, purchaseType, gateway);
                        activeHandler.handlePaymentDetails(paymentModel);
                    }
                    else if (PaymentGateway.PAYU.value().equals(paymentModel.getPaymentGatewayName())) {
                        activeHandler = new PayuPaymentHandler(activity, purchaseType, gateway);
                        activeHandler.handlePaymentDetails(paymentModel);
                    }
                    else if (PaymentGateway.RAZOR_PAY.value().equals(paymentModel.getPaymentGatewayName())) {
                        // Unlike the other two, this handler gets no PaymentCallback.
                        activeHandler = new RazorpayPaymentHandler(activity, purchaseType);
                        activeHandler.handlePaymentDetails(paymentModel);
                    }
                }
            }
        });
    }

    /**
     * With showRetry true, a Retry/Cancel dialog appears: retry only dismisses it, and cancel
     * dismisses it and then calls gateway.onCancel. With false, a success-style message is shown
     * whose action calls gateway.onRetry.
     */
    public void showError(String message, boolean showRetry) {

        if (showRetry) {
            dialog = ConfirmDialog.create(context)
                    .setCancelable(true)
                    .setMessage(message)
                    .setPositiveText(context.getString(R.string.retry))
                    .setNegativeText(context.getString(R.string.cancel))
                    .setPositiveListener(this::onRetryClicked)
                    .setNegativeListener(this::onCancelClicked);

            dialog.show();
        }
        else {
            UiHelper.showSuccessMessageWithAction(context, message, this::onToastAction);
        }
    }

    /**
     * Does nothing until a non-wallet startPayment has succeeded with a recognised gateway.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, String orderId) {

        if (activeHandler != null) {
            activeHandler.onActivityResult(requestCode, resultCode, data, orderId);
        }
    }

    private void onRetryClicked(View view) {
        dialog.dismiss();
    }

    private void onToastAction(View view) {
        gateway.onRetry();
    }

    public PaymentCallback getGateway() {
        return gateway;
    }

    /**
     * Empty here; the gateway handlers created in startPayment are PaymentHandler subtypes and
     * receive the decoded details through this method.
     */
    public void handlePaymentDetails(InAppPaymentDetailsModel d) {
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    /**
     * Implemented by the caller of startPayment; onCancel comes from the retry dialog's cancel
     * button and onRetry from the success message's action.
     */
    public interface PaymentCallback {
        void onCancel();
        void onRetry();
    }
}
