package com.pelbeza.model;

/**
 * The type In app payment details model.
 */
public class InAppPaymentDetailsModel {
    /**
     * Every field is mutable through a plain setter with no checks, so any field may be null or
     * zero until set.
     */
    private String paymentGatewayName;
    /**
     * Numeric id, so an unset value reads as 0 rather than null, unlike orderId.
     */
    private long transactionId;
    /**
     * A binary double cannot hold an amount like 0.1 exactly, so round or format it before sending
     * it anywhere that expects fixed decimals.
     */
    private double amount;
    private String orderId;
    private String merchantId;
    private String callbackUrl;
    /**
     * Key, salt and token are plain strings; this class defines no toString, so no generated text
     * includes them.
     */
    private String merchantKey;
    private String merchantSalt;
    private String transactionToken;

    /**
     * Gets amount.
     *
     * @return the amount
     */
    public double getAmount() {
        return amount;
    }

    /**
     * Gets callback url.
     *
     * @return the callback url
     */
    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * Gets merchant id.
     *
     * @return the merchant id
     */
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * Gets merchant key.
     *
     * @return the merchant key
     */
    public String getMerchantKey() {
        return merchantKey;
    }

    /**
     * Gets merchant salt.
     *
     * @return the merchant salt
     */
    public String getMerchantSalt() {
        return merchantSalt;
    }

    /**
     * Gets order id.
     *
     * @return the order id
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * Gets payment gateway name.
     *
     * @return the payment gateway name
     */
    public String getPaymentGatewayName() {
        return paymentGatewayName;
    }

    /**
     * Gets transaction id.
     *
     * @return the transaction id
     */
    public long getTransactionId() {
        return transactionId;
    }

    /**
     * Gets transaction token.
     *
     * @return the transaction token
     */
    public String getTransactionToken() {
        return transactionToken;
    }

    /**
     * Sets amount.
     *
     * @param amount the amount
     */
    public void setAmount(double amount) {
        // Stored as given, so negative or NaN amounts are accepted.
        this.amount = amount;
    }

    /**
     * Sets callback url.
     *
     * @param callbackUrl the callback url
     */
    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    /**
     * Sets merchant id.
     *
     * @param merchantId the merchant id
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * Sets merchant key.
     *
     * @param merchantKey the merchant key
     */
    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    /**
     * Sets merchant salt.
     *
     * @param merchantSalt the merchant salt
     */
    public void setMerchantSalt(String merchantSalt) {
        this.merchantSalt = merchantSalt;
    }

    /**
     * Sets order id.
     *
     * @param orderId the order id
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Sets payment gateway name.
     *
     * @param paymentGatewayName the payment gateway name
     */
    public void setPaymentGatewayName(String paymentGatewayName) {
        this.paymentGatewayName = paymentGatewayName;
    }

    /**
     * Sets transaction id.
     *
     * @param transactionId the transaction id
     */
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Sets transaction token.
     *
     * @param transactionToken the transaction token
     */
    public void setTransactionToken(String transactionToken) {
        this.transactionToken = transactionToken;
    }
}
