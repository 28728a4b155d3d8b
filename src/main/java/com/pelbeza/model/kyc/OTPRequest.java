/*
 * Pairs a mobile number with an aadhaar_number, set through the two-argument constructor or Lombok
 * setters.
 */
package com.pelbeza.model.kyc;

import lombok.Data;

@Data
public class OTPRequest {
	public OTPRequest(String mobile, String aadhaar_number) {
		super();
		this.mobile = mobile;
		this.aadhaar_number = aadhaar_number;
	}
	public OTPRequest(){
		
	}
	private String mobile;
	private String aadhaar_number;
	
}
