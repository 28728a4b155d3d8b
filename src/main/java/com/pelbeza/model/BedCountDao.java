/*
 * Lombok @Data counts of available and total beds for one sharing type.
 */
package com.pelbeza.model;

import lombok.Data;

@Data
public class BedCountDao {

	private String sharingType;
	private int availableBeds;
	private int totalBeds;

}
