/*
 * Serializable holder for a checkout notice: its id, a bed id, an inmateUuid, a checkout date kept
 * as a raw string, and a reason. Accessors store and return values unchanged.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class CheckoutNoticeDto implements Serializable{
	private Long id;
	/**
	 * Unparsed string, so any format check is left to whoever fills it.
	 */
	private String checkoutDate;
	private Long bedId;
	private String reason;
	private String inmateUuid;
	
	public Long getBedId() {
		return bedId;
	}
	public String getCheckoutDate() {
		return checkoutDate;
	}
	public Long getId() {
		return id;
	}
	public String getInmateUuid() {
		return inmateUuid;
	}
	public String getReason() {
		return reason;
	}
	public void setBedId(Long bedId) {
		this.bedId = bedId;
	}
	public void setCheckoutDate(String checkoutDate) {
		this.checkoutDate = checkoutDate;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setInmateUuid(String inmateUuid) {
		this.inmateUuid = inmateUuid;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
}
