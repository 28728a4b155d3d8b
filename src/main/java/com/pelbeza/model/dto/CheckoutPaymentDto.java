/*
 * Lombok-generated bean for one checkout payment line that mixes primitive doubles, which default
 * to 0.0, with boxed Doubles that can be null.
 */
package com.pelbeza.model.dto;

import com.pelbeza.model.PaymentStatus;
import com.pelbeza.model.PaymentType;

import java.io.Serializable;

import lombok.Data;

@Data
public class CheckoutPaymentDto implements Serializable {
	private Long paymentId;
	private double amountToBePaid;
	private double amountPaid;
	private double amountDue;
	private double returnableAmount;
	/**
	 * Boxed, unlike the amounts above, so null stays distinguishable from 0.0.
	 */
	private Double amountCollected;
	private Double amountReturned;
	private String month;
	private String toMonth;
	private PaymentStatus status;
	private PaymentType paymentType;
	private boolean doNotCollectTax;
}
