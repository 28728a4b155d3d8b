/*
 * Serializable holder for an inmate's id, UUID and mobile plus a nested InmateDetailsDto, which
 * the accessors store and return by reference.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class InmateDto implements Serializable{

	private String uuid, mobile;
	/**
	 * Serializing this object also requires InmateDetailsDto to be serializable.
	 */
	private InmateDetailsDto inmateDetails;
	private Long id;


	public Long getId ( ) {
		return id;
	}
	public InmateDetailsDto getInmateDetails ( ) {
		return inmateDetails;
	}
	public String getMobile ( ) {
		return mobile;
	}
	public String getUuid ( ) {
		return uuid;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setInmateDetails(InmateDetailsDto inmateDetails) {
		this.inmateDetails = inmateDetails;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
