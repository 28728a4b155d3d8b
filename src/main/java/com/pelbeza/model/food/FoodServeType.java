/*
 * Names the three meals served: breakfast, lunch and dinner.
 */
package com.pelbeza.model.food;

public enum FoodServeType {
	BREAKFAST, LUNCH, DINNER
}
