package com.paytm.pgsdk;

import android.os.Bundle;

/**
 * Stand-in for the transaction callback of Paytm's All-in-One SDK, which is not served here: only
 * the members the app implements.
 */
public interface PaytmPaymentTransactionCallback {

    void onTransactionResponse(Bundle bundle);

    void onTransactionCancel(String message, Bundle bundle);
}
