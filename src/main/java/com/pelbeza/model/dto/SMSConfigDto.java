/*
 * Holds SMS settings: an enabled switch, a senderId, and one boolean per message kind (booking,
 * checkout, rent collection, issue, checkout notice, rent due). All of them are exposed through
 * plain accessors that apply no rules.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class SMSConfigDto implements Serializable {
    /**
     * enabled is a boxed Boolean, so it can be null as well as true or false, and unboxing a null
     * value throws NullPointerException. The per-kind flags are primitives that default to false.
     */
    private Boolean enabled;
    /**
     * senderId is stored exactly as given, with no length or character rules applied here.
     */
    private String senderId;
    private boolean booking;
    private boolean checkout;
    private boolean rentCollection;
    private boolean issue;
    private boolean checkoutNotice;
    private boolean rentDue;

    public Boolean getEnabled() {
        return enabled;
    }

    public String getSenderId() {
        return senderId;
    }

    public boolean isBooking() {
        return booking;
    }

    public boolean isCheckout() {
        return checkout;
    }

    public boolean isCheckoutNotice() {
        return checkoutNotice;
    }

    public boolean isIssue() {
        return issue;
    }

    public boolean isRentCollection() {
        return rentCollection;
    }

    public boolean isRentDue() {
        return rentDue;
    }

    public void setBooking(boolean booking) {
        this.booking = booking;
    }

    public void setCheckout(boolean checkout) {
        this.checkout = checkout;
    }

    public void setCheckoutNotice(boolean checkoutNotice) {
        this.checkoutNotice = checkoutNotice;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setIssue(boolean issue) {
        this.issue = issue;
    }

    public void setRentCollection(boolean rentCollection) {
        this.rentCollection = rentCollection;
    }

    public void setRentDue(boolean rentDue) {
        this.rentDue = rentDue;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

}
