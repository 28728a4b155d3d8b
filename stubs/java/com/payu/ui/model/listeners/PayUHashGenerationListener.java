package com.payu.ui.model.listeners;

import java.util.HashMap;

/**
 * Stand-in for the hash answer listener of PayU's CheckoutPro SDK, which is not served here: only
 * the member the app calls.
 */
public interface PayUHashGenerationListener {

    void onHashGenerated(HashMap<String, String> hashMap);
}
