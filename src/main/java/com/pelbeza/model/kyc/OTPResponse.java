/*
 * Holds the ref_id, status, message, type and code strings of a reply.
 */
package com.pelbeza.model.kyc;

import lombok.Data;

@Data
public class OTPResponse {
	private String ref_id;
	private String status;
	private String message;
	private String type;
	private String code;
}
