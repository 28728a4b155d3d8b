/*
 * Holds the amount due and the amount paid for one PaymentType. Equality and hash code use only
 * the payment type, so a set or map keeps one entry per type whatever the amounts, and sorting
 * orders by paymentType.type().
 */
package com.pelbeza.model;

import java.io.Serializable;

import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class AdditionalAmountModel implements Comparable<AdditionalAmountModel>, Serializable {

	private PaymentType paymentType;
	private double amountToBePaid;
	private double amountPaid;

	public AdditionalAmountModel(PaymentType paymentType, double amountToBePaid, double amountPaid) {
		this.paymentType = paymentType;
		this.amountToBePaid = amountToBePaid;
		this.amountPaid = amountPaid;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof AdditionalAmountModel)) {
			return false;
		}

		final AdditionalAmountModel that = (AdditionalAmountModel) other;
		// A null paymentType fails here, in hashCode and in compareTo.
		return that.paymentType.equals(this.paymentType);
	}

	@Override
	public int compareTo(AdditionalAmountModel other) {
		// Ordering follows the natural order of the type() values, so two entries with equal
		// type() compare as 0.
		return this.paymentType.type().compareTo(other.paymentType.type());
	}

	public double getAmountPaid() {
		return amountPaid;
	}

	public double getAmountToBePaid() {
		return amountToBePaid;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	@Override
	public int hashCode() {
		return this.paymentType.hashCode();
	}

	public void setAmountPaid(double amountPaid) {
		this.amountPaid = amountPaid;
	}

	public void setAmountToBePaid(double amountToBePaid) {
		this.amountToBePaid = amountToBePaid;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

}
