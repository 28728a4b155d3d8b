/*
 * Pairs an inmate count with today's and tomorrow's meal counts.
 */
package com.pelbeza.model.food;

import lombok.Data;

@Data
public class FoodRegisterModel {
	private int inmates;
	private FoodRegisterDay today;
	private FoodRegisterDay tomorrow;
	
}
