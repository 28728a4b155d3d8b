/*
 * Lombok generates accessors for the four fields; getDisplayName returns firstName alone when
 * lastName is null or empty, else both joined by one space.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * A user's personal details.
 */
@Data
public class UserDetailsDto implements Serializable {
	private String firstName;
	private String lastName;
	private String email;
	private String address;

	public String getDisplayName() {
		return lastName == null || lastName.isEmpty() ? firstName : firstName + " " + lastName;
	}
}
