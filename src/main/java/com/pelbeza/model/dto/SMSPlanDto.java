package com.pelbeza.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * A SMS credits plan that can be bought: its id and the text shown for it.
 */
@Data
public class SMSPlanDto implements Serializable {
	private Long id;
	private String description;
}
