/*
 * Mutable Lombok bean carrying licence summary values and the plans on offer; no constructor is
 * declared, so only the default one exists.
 */
package com.pelbeza.model.wrapper;

import com.pelbeza.model.dto.LicencePlanDto;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class LicenceDetailsWrapper {
    private String pgName;
    private String licenceDate;
    private int bedCount;
    private int additionalBeds;
    private String createdOn;
    private String licenceId;
    private String licenceRenewalDate;
    private long remainingDays;
    private double taxPercent;
    /**
     * Has no access modifier, yet Lombok still generates its getter and setter.
     */
    List<LicencePlanDto> licencePlans;
}
