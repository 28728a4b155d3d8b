package com.paytm.pgsdk;

import android.app.Activity;

/**
 * Stand-in for the transaction manager of Paytm's All-in-One SDK, which is not served here: only
 * the members the app calls. There is no Paytm here to pay through, so every transaction answers
 * cancelled.
 */
public class TransactionManager {

    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    public void startTransaction(Activity activity, int requestCode) {
        callback.onTransactionCancel("Paytm is not available in this build", null);
    }
}
