package com.paytm.pgsdk;

/**
 * Stand-in for the order of Paytm's All-in-One SDK, which is not served here: only the members the
 * app calls. It carries the order the backend created.
 */
public class PaytmOrder {

    private final String orderId;
    private final String mid;
    private final String txnToken;
    private final String amount;
    private final String callbackUrl;

    public PaytmOrder(String orderId, String mid, String txnToken, String amount, String callbackUrl) {
        this.orderId = orderId;
        this.mid = mid;
        this.txnToken = txnToken;
        this.amount = amount;
        this.callbackUrl = callbackUrl;
    }
}
