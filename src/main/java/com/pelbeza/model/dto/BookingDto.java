package com.pelbeza.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * A booking as sent to and read from /booking. bedId is set only when a bed is booked from the
 * availability list; bookingAmount is boxed so an empty amount goes out as null.
 */
@Data
public class BookingDto implements Serializable {
	private Long id;
	private Long bedId;
	private String name;
	private String mobileNumber;
	private String email;
	private String joiningDate;
	private Double bookingAmount;
	private String comments;
}
