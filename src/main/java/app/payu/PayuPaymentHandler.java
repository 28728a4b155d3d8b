/*
 * Builds CheckoutPro payment parameters from the server's details and the user's saved name, email
 * and mobile number, then opens checkout. While checkout runs, PayU calls generateHash, which
 * needs the salt stored by handlePaymentDetails, so that call must come first. Success, failure
 * and cancel callbacks each end in a message to the user, and cancel also tells the gateway.
 */
package app.payu;

import android.app.Activity;

import com.payu.base.models.PayUPaymentParams;
import com.payu.checkoutpro.PayUCheckoutPro;
import com.payu.ui.model.listeners.PayUCheckoutProListener;
import com.payu.ui.model.listeners.PayUHashGenerationListener;
import com.pelbeza.R;
import com.pelbeza.model.InAppPaymentDetailsModel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import app.payment.PaymentHandler;
import app.payment.PurchaseType;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

/**
 * Pays the transaction the server created through PayU CheckoutPro. The hashes PayU asks for are
 * made here from the merchant salt the server sent.
 */
public class PayuPaymentHandler extends PaymentHandler implements PayUCheckoutProListener {

    /**
     * Set on each handlePaymentDetails and read by generateHash; null until the first payment
     * starts.
     */
    private String merchantSalt;

    public PayuPaymentHandler(Activity activity, PurchaseType purchaseType, PaymentCallback gateway) {
        super(activity, purchaseType);
        this.gateway = gateway;
    }

    @Override
    public void handlePaymentDetails(InAppPaymentDetailsModel details) {
        merchantSalt = details.getMerchantSalt();
        // The amount uses Locale.US, so 250.0 becomes "250.00" with a dot; success and failure
        // both return to the one callback URL.
        PayUPaymentParams params = new PayUPaymentParams.Builder()
                .setKey(details.getMerchantKey())
                .setTransactionId(String.valueOf(details.getTransactionId()))
                .setAmount(String.format(Locale.US, "%.2f", details.getAmount()))
                .setProductInfo(purchaseType.name())
                .setFirstName(PrefsHelper.getUserString(context, Permissions.NAME.get()))
                .setEmail(PrefsHelper.getUserString(context, Permissions.EMAIL.get()))
                .setPhone(PrefsHelper.getUserString(context, Permissions.MOBILE_NUMBER.get()))
                .setSurl(details.getCallbackUrl())
                .setFurl(details.getCallbackUrl())
                .build();
        PayUCheckoutPro.open(activity, params, this);
    }

    @Override
    public void onPaymentSuccess(Object response) {
        showError(getSuccessMessage(), false);
    }

    @Override
    public void onPaymentFailure(Object response) {
        // The response object is not inspected; every failure shows the same message.
        showError(context.getString(R.string.payment_failed), true);
    }

    @Override
    public void onPaymentCancel(boolean isTxnInitiated) {
        // Cancellation is reported to the gateway first, whether or not the transaction had
        // started.
        gateway.onCancel();
        UiHelper.showErrorMessage(context, context.getString(R.string.payment_cancelled));
    }

    @Override
    public void generateHash(HashMap<String, String> map, PayUHashGenerationListener hashGenerationListener) {
        // PayU's hash is the SHA-512 of the string it gives followed by the salt, in lower-case hex.
        HashMap<String, String> hash = new HashMap<>();
        // The result map carries one entry, keyed by the hash name PayU sent with the request.
        hash.put(map.get("hashName"), sha512(map.get("hashString") + merchantSalt));
        hashGenerationListener.onHashGenerated(hash);
    }

    /**
     * Each of the 64 digest bytes becomes two hex digits, giving a 128-character string; UTF-8
     * fixes which bytes are hashed.
     */
    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
