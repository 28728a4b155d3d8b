/*
 * Counts yes, no and maybe answers for one meal, with Lombok accessors.
 */
package com.pelbeza.model.food;

import lombok.Data;

@Data
public class FoodRegisterBase {
	private int yes;
	private int no;
	private int maybe;
}
