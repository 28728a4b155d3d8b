/*
 * Hands a server-made order to the Paytm SDK and turns whichever result arrives, the SDK callback
 * or the activity result, into a success or failure message through showError. Both routes end in
 * showResult, which treats only the status TXN_SUCCESS as success. Cancels call gateway.onCancel
 * and show the cancelled message.
 */
package app.paytm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;
import com.pelbeza.R;
import com.pelbeza.model.InAppPaymentDetailsModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import app.payment.PaymentHandler;
import app.payment.PurchaseType;
import app.support.UiHelper;

/**
 * Pays the order the server created through Paytm. The result comes to the callback, or, when the
 * Paytm app handled the payment, as an activity result with the JSON in the "response" extra.
 */
public class PaytmPaymentHandler extends PaymentHandler implements PaytmPaymentTransactionCallback {

    /**
     * Used both to start the transaction and to pick this handler's result out of
     * onActivityResult; other request codes are ignored.
     */
    private static final int PAYTM_REQUEST_CODE = 4201;

    public PaytmPaymentHandler(Activity activity, PurchaseType purchaseType, PaymentCallback gateway) {
        super(activity, purchaseType);
        this.gateway = gateway;
    }

    @Override
    public void handlePaymentDetails(InAppPaymentDetailsModel details) {
        PaytmOrder order = new PaytmOrder(details.getOrderId(), details.getMerchantId(),
                details.getTransactionToken(), String.format(Locale.US, "%.2f", details.getAmount()),
                details.getCallbackUrl());
        new TransactionManager(order, this).startTransaction(activity, PAYTM_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, String orderId) {
        if (requestCode != PAYTM_REQUEST_CODE || data == null) {
            return;
        }
        String response = data.getStringExtra("response");
        // With no response JSON, the SDK's merchant message is treated as a cancellation.
        if (response == null) {
            onTransactionCancel(data.getStringExtra("nativeSdkForMerchantMessage"), null);
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            showResult(json.optString("STATUS"), json.optString("RESPMSG"));
        } catch (JSONException e) {
            showError(response, true);
        }
    }

    @Override
    public void onTransactionResponse(Bundle bundle) {
        showResult(bundle.getString("STATUS"), bundle.getString("RESPMSG"));
    }

    @Override
    public void onTransactionCancel(String message, Bundle bundle) {
        gateway.onCancel();
        UiHelper.showErrorMessage(context, context.getString(R.string.payment_cancelled));
    }

    private void showResult(String status, String message) {
        // Any other status, including an empty or missing one, counts as failure and shows the
        // response message.
        if ("TXN_SUCCESS".equals(status)) {
            showError(getSuccessMessage(), false);
        } else {
            showError(message, true);
        }
    }
}
