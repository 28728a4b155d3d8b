package com.payu.checkoutpro;

import android.app.Activity;

import com.payu.base.models.PayUPaymentParams;
import com.payu.ui.model.listeners.PayUCheckoutProListener;

/**
 * Stand-in for the entry point of PayU's CheckoutPro SDK, which is not served here: only the
 * member the app calls. There is no PayU here to pay through, so every payment answers cancelled
 * before a transaction starts.
 */
public class PayUCheckoutPro {

    public static void open(Activity activity, PayUPaymentParams params, PayUCheckoutProListener listener) {
        listener.onPaymentCancel(false);
    }
}
