package com.payu.ui.model.listeners;

import java.util.HashMap;

/**
 * Stand-in for the result listener of PayU's CheckoutPro SDK, which is not served here: only the
 * members the app implements. generateHash gets a map with "hashName" and "hashString".
 */
public interface PayUCheckoutProListener {

    void onPaymentSuccess(Object response);

    void onPaymentFailure(Object response);

    void onPaymentCancel(boolean isTxnInitiated);

    void generateHash(HashMap<String, String> map, PayUHashGenerationListener hashGenerationListener);
}
