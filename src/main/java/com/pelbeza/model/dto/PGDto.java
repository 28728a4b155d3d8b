/*
 * Holds one PG record for transfer: identity (id, uuid), name and type, bed counts, a nested
 * PGDetailsDto, an active flag, a RentCollectionType and licence fields. Each field is read and
 * written through a plain getter and setter pair, with no validation, copying or derived values,
 * so callers see exactly what was last set.
 */
package com.pelbeza.model.dto;

import com.pelbeza.model.RentCollectionType;

import java.io.Serializable;

public class PGDto implements Serializable{
    private Long id;
    private String uuid;
    private String name;
    private String pgType;
    /**
     * Both bed counts are boxed Integers, so an unset value is null rather than 0, and callers
     * doing arithmetic must check for null before unboxing.
     */
    private Integer additionalBeds;
    private Integer bedCount;
    /**
     * The setter stores the given PGDetailsDto reference itself, so later changes to that object
     * show through this one.
     */
    private PGDetailsDto pgDetails;
    private Boolean active;
    private RentCollectionType rentCollectionType;
    private String licenceId;
    /**
     * Licence dates are kept as Strings, and no format is parsed or enforced here.
     */
    private String licenceDate;
    private String licenceRenewalDate;

    public Boolean getActive() {
        return active;
    }

    public Integer getAdditionalBeds() {
        return additionalBeds;
    }

    public Integer getBedCount() {
        return bedCount;
    }

    public Long getId() {
        return id;
    }

    public String getLicenceDate() {
        return licenceDate;
    }

    public String getLicenceId() {
        return licenceId;
    }

    public String getLicenceRenewalDate() {
        return licenceRenewalDate;
    }

    public String getName() {
        return name;
    }

    public PGDetailsDto getPgDetails() {
        return pgDetails;
    }

    public String getPgType() {
        return pgType;
    }

    public RentCollectionType getRentCollectionType() {
        return rentCollectionType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setAdditionalBeds(Integer additionalBeds) {
        this.additionalBeds = additionalBeds;
    }

    public void setBedCount(Integer bedCount) {
        this.bedCount = bedCount;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLicenceDate(String licenceDate) {
        this.licenceDate = licenceDate;
    }

    public void setLicenceId(String licenceId) {
        this.licenceId = licenceId;
    }

    public void setLicenceRenewalDate(String licenceRenewalDate) {
        this.licenceRenewalDate = licenceRenewalDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPgDetails(PGDetailsDto pgDetails) {
        this.pgDetails = pgDetails;
    }

    public void setPgType(String pgType) {
        this.pgType = pgType;
    }

    public void setRentCollectionType(RentCollectionType rentCollectionType) {
        this.rentCollectionType = rentCollectionType;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
