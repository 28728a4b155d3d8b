/*
 * Carries one licence plan's data as a plain serializable bean: identifiers, a name, a duration, a
 * bed count and pricing values. Each is read and written through a getter and setter pair, with no
 * checks and no derived values.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class LicencePlanDto implements Serializable{
    /**
     * id is a boxed Long and stays null until set, unlike the primitive planId, which reads 0.
     */
    private Long id;
    private int planId;
    private String name;
    private int duration;
    private int bedCount;
    /**
     * The pricing fields are boxed, so discountPercent, amount and additionalBedCost read as null
     * until set, while duration and bedCount read as 0.
     */
    private Float discountPercent;
    private Double amount;
    private Double additionalBedCost;

    public Double getAdditionalBedCost() {
        return additionalBedCost;
    }

    public Double getAmount() {
        return amount;
    }

    public int getBedCount() {
        return bedCount;
    }

    public Float getDiscountPercent() {
        return discountPercent;
    }

    public int getDuration() {
        return duration;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPlanId() {
        return planId;
    }

    public void setAdditionalBedCost(Double additionalBedCost) {
        this.additionalBedCost = additionalBedCost;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setBedCount(int bedCount) {
        this.bedCount = bedCount;
    }

    public void setDiscountPercent(Float discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

}
