package com.pelbeza.model;

import java.io.Serializable;

/**
 * The type Inmate list model.
 */
public class InmateListModel implements Serializable {
    /**
     * No serialVersionUID is declared, so the JVM derives one from the class shape; adding or
     * renaming fields changes it and breaks reading older serialized forms.
     */
    private String uuid;
    private String name;
    private String mobile;
    private String bedInfo;
    /**
     * Boxed Double, so rent may be null, and unboxing it into a double throws
     * NullPointerException.
     */
    private Double rent;
    /**
     * The date is kept as a string, and no format is enforced here.
     */
    private String checkInDate;

    /**
     * Gets bed info.
     *
     * @return the bed info
     */
    public String getBedInfo() {
        return bedInfo;
    }

    /**
     * Gets check in date.
     *
     * @return the check in date
     */
    public String getCheckInDate() {
        return checkInDate;
    }

    /**
     * Gets mobile.
     *
     * @return the mobile
     */
    public String getMobile() {
        return mobile;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets rent.
     *
     * @return the rent
     */
    public Double getRent() {
        return rent;
    }

    /**
     * Gets uuid.
     *
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets bed info.
     *
     * @param bedInfo the bed info
     */
    public void setBedInfo(String bedInfo) {
        this.bedInfo = bedInfo;
    }

    /**
     * Sets check in date.
     *
     * @param checkInDate the check in date
     */
    public void setCheckInDate(String checkInDate) {
        this.checkInDate = checkInDate;
    }

    /**
     * Sets mobile.
     *
     * @param mobile the mobile
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets rent.
     *
     * @param rent the rent
     */
    public void setRent(Double rent) {
        this.rent = rent;
    }

    /**
     * Sets uuid.
     *
     * @param uuid the uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
