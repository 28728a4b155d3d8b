package com.pelbeza.model.wrapper;

import com.pelbeza.model.dto.SMSPlanDto;
import lombok.Data;

import java.util.List;

/**
 * Wrapper for SMS credits and plans
 */
@Data
public class SMSCreditsWrapper {
    private int credits;
    List<SMSPlanDto> plans;
}
