/*
 * Groups one day's breakfast, lunch and dinner answer counts.
 */
package com.pelbeza.model.food;

import lombok.Data;

@Data
public class FoodRegisterDay {
	private FoodRegisterBase breakfast;
	private FoodRegisterBase lunch;
	private FoodRegisterBase dinner;

}
