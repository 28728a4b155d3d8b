package com.pelbeza.model.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A PG's details: type, address, amenities and the food it serves.
 */
@Data
public class PGDetailsDto implements Serializable {
	private String uuid;
	private String type;
	private String address;
	private String city;
	private String state;
	private String country;
	private String pin;
	private List<String> amenities;
	private List<String> foodType;
}
