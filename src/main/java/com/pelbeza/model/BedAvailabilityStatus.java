/*
 * Bed states: available, occupied, notice or booked.
 */
package com.pelbeza.model;

public enum BedAvailabilityStatus {
	AVAILABLE,
	OCCUPIED,
	NOTICE,
	BOOKED;
}
