/*
 * Holds a master switch plus one flag for each WhatsApp notice kind (issue, checkout notice,
 * checkout, rent collection, rent due, booking), all exposed through plain getters and setters.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class WhatsAppConfigDto implements Serializable{

	/**
	 * Only the master switch is a boxed Boolean, so it can be null when unset. The per-notice
	 * flags default to false, and nothing here makes them depend on the switch.
	 */
	private Boolean enabled;
	private boolean issue;
	private boolean checkoutNotice;
	private boolean checkout;
	private boolean rentCollection;
	private boolean rentDue;
	private boolean booking;
	
	
	public Boolean getEnabled() {
		return enabled;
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

	
	
}
