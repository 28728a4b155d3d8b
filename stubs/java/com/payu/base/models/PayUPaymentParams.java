/*
 * Holds payment fields set through a chained builder that writes into one instance, which build
 * returns as is; no getter reads them back.
 */
package com.payu.base.models;

/**
 * Stand-in for the payment parameters of PayU's CheckoutPro SDK, which is not served here: only the
 * members the app calls.
 */
public class PayUPaymentParams {

    private String key;
    private String transactionId;
    private String amount;
    private String productInfo;
    private String firstName;
    private String email;
    private String phone;
    private String surl;
    private String furl;

    public static class Builder {

        private final PayUPaymentParams params = new PayUPaymentParams();

        public Builder setKey(String key) { params.key = key; return this; }

        public Builder setTransactionId(String transactionId) { params.transactionId = transactionId; return this; }

        public Builder setAmount(String amount) { params.amount = amount; return this; }

        public Builder setProductInfo(String productInfo) { params.productInfo = productInfo; return this; }

        public Builder setFirstName(String firstName) { params.firstName = firstName; return this; }

        public Builder setEmail(String email) { params.email = email; return this; }

        public Builder setPhone(String phone) { params.phone = phone; return this; }

        public Builder setSurl(String surl) { params.surl = surl; return this; }

        public Builder setFurl(String furl) { params.furl = furl; return this; }

        public PayUPaymentParams build() { return params; }
    }
}
