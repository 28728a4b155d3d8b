/*
 * Serializable value holding an inmate UUID, a payment type and an amount, compared and ordered by
 * payment type alone. Because equals, hashCode and compareTo ignore the UUID and the amount, a
 * HashSet or TreeSet keeps one entry per payment type. Adding a second entry with the same type
 * and a different amount returns false, and the first entry stays.
 */
package com.pelbeza.model.dto;

import com.pelbeza.model.PaymentType;

import java.io.Serializable;

public class InmateAdditionalAmountDto implements Comparable<InmateAdditionalAmountDto>, Serializable{

	private String inmateUuid;
	private PaymentType additionalAmountType;
	private Double amount;
	
	/**
	 * Stores all three values as given; the no-argument constructor below leaves them null.
	 */
	public InmateAdditionalAmountDto(String inmateUuid, PaymentType additionalAmountType, Double amount) {
		super();
		this.inmateUuid = inmateUuid;
		this.additionalAmountType = additionalAmountType;
		this.amount = amount;
	}
	
	// equality, hashing and ordering depend only on the amount type
	public boolean equals(Object object){        
	    if (object == this) {
	        return true; 
	    }        
	    if (! (object instanceof InmateAdditionalAmountDto)) { 
	        return false; 
	    }         
	    InmateAdditionalAmountDto other = (InmateAdditionalAmountDto)object;
	    // Requires a non-null type on the other object, since its equals method is called.
	    return other.additionalAmountType.equals(this.additionalAmountType);         
	}    
	
	public InmateAdditionalAmountDto() {
	}

	public int compareTo(InmateAdditionalAmountDto o) {
		// Delegates to PaymentType's own compareTo, so sorted collections follow that type's
		// ordering.
		return this.additionalAmountType.compareTo(o.getAdditionalAmountType());
	}
	public PaymentType getAdditionalAmountType() {
		return additionalAmountType;
	}
	public Double getAmount() {
		return amount;
	}
	public String getInmateUuid() {
		return inmateUuid;
	}	
	public int hashCode(){
	    // Hashes the type alone, matching equals, so equal objects share a hash code.
	    return additionalAmountType.hashCode();
	}
	public void setAdditionalAmountType(PaymentType additionalAmountType) {
		this.additionalAmountType = additionalAmountType;
	}
	public void setAmount(Double amount) {
		this.amount = amount;
	}
	public void setInmateUuid(String inmateUuid) {
		this.inmateUuid = inmateUuid;
	}
}
