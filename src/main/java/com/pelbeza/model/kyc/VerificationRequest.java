/*
 * Pairs a ref_id with an otp string, set through the constructor or Lombok setters.
 */
package com.pelbeza.model.kyc;

import lombok.Data;

@Data
public  class VerificationRequest{
	public VerificationRequest(String ref_id, String otp) {
		super();
		this.ref_id = ref_id;
		this.otp = otp;
	}
	public VerificationRequest(){
		
	}
	private String ref_id;
	private String otp;
}
