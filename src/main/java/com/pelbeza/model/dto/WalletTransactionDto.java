/*
 * Carries one wallet transaction between layers: its id, opening and closing balances, amount,
 * type, description and creation time. Values are only read and written through plain accessors,
 * with no checks and nothing derived.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class WalletTransactionDto implements Serializable{
	
	private Long id;
	/**
	 * Balances and amount are boxed Doubles, so null can mean never set. Nothing here ties the
	 * closing balance to the opening balance plus the amount.
	 */
	private Double openingBalance;
	private Double closingBalance;
	private Double amount;
	private String type;
	private String description;
	/**
	 * Kept as a String, so no date format is enforced here.
	 */
	private String createdOn;
	
	public Double getAmount() {
		return amount;
	}
	public Double getClosingBalance() {
		return closingBalance;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public String getDescription() {
		return description;
	}
	public Long getId() {
		return id;
	}
	public Double getOpeningBalance() {
		return openingBalance;
	}
	public String getType() {
		return type;
	}
	public void setAmount(Double amount) {
		this.amount = amount;
	}
	public void setClosingBalance(Double closingBalance) {
		this.closingBalance = closingBalance;
	}
	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setOpeningBalance(Double openingBalance) {
		this.openingBalance = openingBalance;
	}
	public void setType(String type) {
		this.type = type;
	}
	

	
}
