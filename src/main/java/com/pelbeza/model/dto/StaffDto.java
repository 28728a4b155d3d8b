package com.pelbeza.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * A staff member of a PG who does not sign in (cook, cleaner, ...), with a monthly salary.
 */
@Data
public class StaffDto implements Serializable {
	private Long id;
	private String name;
	private String mobile;
	private String email;
	private String address;
	private String role;
	private Double monthlySalary;
}
