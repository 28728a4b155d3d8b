/*
 * Serializable holder for one expense entry. It carries a date as a raw string, a nullable amount,
 * and free-form type, recurrence, comment and creator strings. Accessors store and return values
 * unchanged.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class ExpenseDto implements Serializable{

	private String createdBy;
	private String date;
	private String expenseType;
	/**
	 * Boxed, so a missing amount reads back as null, and unboxing it without a check throws
	 * NullPointerException.
	 */
	private Double amount;
	private String comments;
	private Long id;
	/**
	 * Stored as given and independent of expenseType; nothing here ties the two together.
	 */
	private String others;
	/**
	 * Free-form string, with no allowed set of values checked.
	 */
	private String recurrence;

	public Double getAmount() {
		return amount;
	}
	public String getComments() {
		return comments;
	}
	public String getCreatedBy(){
		return createdBy;
	}
	public String getDate(){
		return date;
	}
	public String getExpenseType() {
		return expenseType;
	}
	public Long getId(){
		return id;
	}
	public String getOthers() {
		return others;
	}
	public String getRecurrence(){
		return recurrence;
	}
	public void setAmount(Double amount) {
		this.amount = amount;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setExpenseType(String expenseType) {
		this.expenseType = expenseType;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setOthers(String others) {
		this.others = others;
	}
	public void setRecurrence(String recurrence) {
		this.recurrence = recurrence;
	}
}
