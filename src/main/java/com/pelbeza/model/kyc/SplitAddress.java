/*
 * Holds an address split into string parts, from country and state down to house and pincode, with
 * Lombok accessors.
 */
package com.pelbeza.model.kyc;

import lombok.Data;

import java.io.Serializable;

@Data
public class SplitAddress implements Serializable {
	private String country;
	private String dist;
	private String house;
	private String landmark;
	private String pincode;
	private String po;
	private String state;
	private String street;
	private String subdist;
	private String vtc;
}
