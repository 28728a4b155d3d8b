package com.pelbeza.model.wrapper;

import com.pelbeza.model.dto.KYCPlanDto;
import lombok.Data;

import java.util.List;

/**
 * Wrapper for KYC credits and plans
 */
@Data
public class KYCCreditsWrapper {
    private int credits;
    List<KYCPlanDto> plans;
}
