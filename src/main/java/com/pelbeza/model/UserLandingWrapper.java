/*
 * Mutable bean whose getters, setters, equals, hashCode and toString Lombok's @Data generates from
 * the ten fields below.
 */
package com.pelbeza.model;

import java.util.List;

import lombok.Data;

@Data
public class UserLandingWrapper {
	private String uuid;
	private String mobile;
	private String name;
	private String email;
	private Boolean active;
	private String pgName;
	private String pgDisplayId;
	private String role;
	private List<String> permissions;
	private int pgCount;
}
