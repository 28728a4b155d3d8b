/*
 * Serializable bed record holding a nullable Long id, an integer sharing type and a descriptive
 * text. Lombok adds a no-argument constructor next to the full one, and each field has a plain
 * getter and setter.
 */
package com.pelbeza.model;

import java.io.Serializable;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class BedInfo implements Serializable {

	private Long bedId;
	private int sharingType;
	private String bedInfo;

	public BedInfo(Long bedId, int sharingType, String bedInfo) {
		this.bedId = bedId;
		this.sharingType = sharingType;
		this.bedInfo = bedInfo;
	}

	public Long getBedId() {
		return bedId;
	}

	public String getBedInfo() {
		return bedInfo;
	}

	public int getSharingType() {
		return sharingType;
	}

	public void setBedId(Long bedId) {
		this.bedId = bedId;
	}

	public void setBedInfo(String bedInfo) {
		this.bedInfo = bedInfo;
	}

	public void setSharingType(int sharingType) {
		this.sharingType = sharingType;
	}
}
