/*
 * Serializable Lombok bean gathering what a checkout needs for one inmate: identity and mobile,
 * rent and advance paid, bed, check-in and checkout dates, collection frequency, payment list and
 * GST settings.
 */
package com.pelbeza.model;

import com.pelbeza.model.dto.CheckoutPaymentDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class CheckoutDetailsModel implements Serializable {
    private String inmateUuid;
    private String name;
    private String mobile;
    private Double rent;
    private Double advancePaid;
    private String bedInfo;
    private String checkInDate;
    private String checkoutDate;
    private String rentCollectionFrequency;
    private List<CheckoutPaymentDto> payments;
    /**
     * Primitive GST fields default to false, false and 0 when unset, unlike boxed rent fields.
     */
    private boolean gstEnabled;
    private boolean gstInclusive;
    private double gstPercent;
}
