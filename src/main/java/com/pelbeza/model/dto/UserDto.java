package com.pelbeza.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * A user of the app (owner or staff login): mobile number, details and role.
 */
@Data
public class UserDto implements Serializable {
	private String uuid;
	private String mobile;
	private String role;
	private UserDetailsDto userDetails;
}
