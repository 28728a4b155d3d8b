/*
 * Describes one way to pay: a type label, an active flag, a payment link, bank account details
 * (holder, number, ifsc, bank, branch) and an upiId. All details are plain Strings with no format
 * checks, and every getter returns exactly what its setter last stored.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class PaymentOptionDto implements Serializable{
    private Long id;
    /**
     * type is a free String rather than an enum, so any value is accepted.
     */
    private String type;
    /**
     * active is a primitive boolean that reads false until set, unlike the boxed id, which reads
     * null.
     */
    private boolean active;
    private String paymentLink;
    private String accountHolderName;
    /**
     * Kept as a String, so leading zeros in the account number survive.
     */
    private String accountNumber;
    private String ifsc;
    private String bank;
    private String branch;
    private String upiId;

    public String getAccountHolderName() {
        return accountHolderName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBank() {
        return bank;
    }

    public String getBranch() {
        return branch;
    }

    public Long getId() {
        return id;
    }

    public String getIfsc() {
        return ifsc;
    }

    public String getPaymentLink() {
        return paymentLink;
    }

    public String getType() {
        return type;
    }

    public String getUpiId() {
        return upiId;
    }

    public boolean isActive() {
        return active;
    }

    public void setAccountHolderName(String accountHolderName) {
        this.accountHolderName = accountHolderName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public void setPaymentLink(String paymentLink) {
        this.paymentLink = paymentLink;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpiId(String upiId) {
        this.upiId = upiId;
    }

}
