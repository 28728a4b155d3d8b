package com.pelbeza.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * A WhatsApp credits plan that can be bought: its id and the text shown for it.
 */
@Data
public class WhatsAppPlanDto implements Serializable {
	private Long id;
	private String description;
}
