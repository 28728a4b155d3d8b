/*
 * Lombok-generated serializable bean pairing a user with a device and its fcmToken.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class InstallationDto implements Serializable{

	private String userUuid;
	private String deviceId;
	private String userType;
	private String fcmToken;
}
