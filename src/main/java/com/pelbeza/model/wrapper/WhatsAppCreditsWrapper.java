package com.pelbeza.model.wrapper;

import com.pelbeza.model.dto.WhatsAppPlanDto;
import lombok.Data;

import java.util.List;

/**
 * Wrapper for WhatsApp credits and plans
 */
@Data
public class WhatsAppCreditsWrapper {
    private int credits;
    List<WhatsAppPlanDto> plans;
}
