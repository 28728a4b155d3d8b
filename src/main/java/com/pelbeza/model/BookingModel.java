/*
 * Serializable bean carrying one booking: the person's name, email and mobile, the target bed and
 * PG, joining and booking dates, sharing type, comments and booking amount. Dates are plain
 * strings, so no format or ordering is enforced here. Ids and the amount are boxed and stay null
 * until set.
 */
package com.pelbeza.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure, and adding or
 * changing fields changes it for stored serialized instances.
 */
public class BookingModel implements Serializable {
    private Long id;
    private Long bedId;
    private String pgUuid;
    private String name;
    private String email;
    private String mobileNumber;
    private String joiningDate;
    private String bookingDate;
    /**
     * Free text kept beside bedId, with no check that the two describe the same bed.
     */
    private String bedInfo;
    private String comments;
    private String sharingType;
    /**
     * Boxed Double, so null means no amount was given.
     */
    private Double bookingAmount;

    public Long getBedId() {
        return bedId;
    }

    public String getBedInfo() {
        return bedInfo;
    }

    public Double getBookingAmount() {
        return bookingAmount;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    public String getComments() {
        return comments;
    }

    public String getEmail() {
        return email;
    }

    public Long getId() {
        return id;
    }

    public String getJoiningDate() {
        return joiningDate;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getPgUuid() {
        return pgUuid;
    }

    public String getSharingType() {
        return sharingType;
    }

    public void setBedId(Long aBedId) {
        bedId = aBedId;
    }

    public void setBedInfo(String aBedInfo) {
        bedInfo = aBedInfo;
    }

    public void setBookingAmount(Double aBookingAmount) {
        bookingAmount = aBookingAmount;
    }

    public void setBookingDate(String aBookingDate) {
        bookingDate = aBookingDate;
    }

    public void setComments(String aComments) {
        comments = aComments;
    }

    public void setEmail(String aEmail) {
        email = aEmail;
    }

    public void setId(Long aId) {
        id = aId;
    }

    public void setJoiningDate(String aJoiningDate) {
        joiningDate = aJoiningDate;
    }

    public void setMobileNumber(String aMobileNumber) {
        mobileNumber = aMobileNumber;
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setPgUuid(String aPgUuid) {
        pgUuid = aPgUuid;
    }

    public void setSharingType(String pgType) {
        sharingType = pgType;
    }
}
