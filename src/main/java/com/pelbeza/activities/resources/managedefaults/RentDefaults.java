/*
 * Holds the thirteen default values of one item as plain strings, with a getter and setter for
 * each. The activity fills it from its inputs and DefaultsManager converts it to and from JSON
 * with Gson.
 */
package com.pelbeza.activities.resources.managedefaults;

/**
 * Gson reads and writes these private fields by reflection, using their names as JSON keys, so
 * renaming a field stops already stored entries from filling it.
 */
public class RentDefaults {
    /**
     * Values are kept as the typed, trimmed text, and no number parsing or range check happens
     * here. A field is null until set, or when its key is absent from the stored JSON.
     */
    private String noSharingRent;
    private String twoSharingRent;
    private String threeSharingRent;
    private String fourSharingRent;
    private String fiveSharingRent;
    private String sixSharingRent;
    private String sevenSharingRent;
    private String eightSharingRent;
    private String nineSharingRent;
    private String tenSharingRent;
    private String defaultAdvance;
    private String defaultMaintenance;
    private String defaultBookingAmount;

    /**
     * Each getter returns its field exactly as stored, null included, with no defaulting or
     * conversion.
     */
    public String getDefaultAdvance() {
        return defaultAdvance;
    }

    public String getDefaultBookingAmount() {
        return defaultBookingAmount;
    }

    public String getEightSharingRent() {
        return eightSharingRent;
    }

    public String getFourSharingRent() {
        return fourSharingRent;
    }

    public String getFiveSharingRent() {
        return fiveSharingRent;
    }

    public String getDefaultMaintenance() {
        return defaultMaintenance;
    }

    public String getNineSharingRent() {
        return nineSharingRent;
    }

    public String getNoSharingRent() {
        return noSharingRent;
    }

    public String getSevenSharingRent() {
        return sevenSharingRent;
    }

    public String getSixSharingRent() {
        return sixSharingRent;
    }

    public String getTenSharingRent() {
        return tenSharingRent;
    }

    public String getThreeSharingRent() {
        return threeSharingRent;
    }

    public String getTwoSharingRent() {
        return twoSharingRent;
    }

    /**
     * Setters accept any value, null or empty included; the activity passes "" for an empty input.
     */
    public void setDefaultAdvance(String defaultAdvance) {
        this.defaultAdvance = defaultAdvance;
    }

    public void setDefaultBookingAmount(String defaultBookingAmount) {
        this.defaultBookingAmount = defaultBookingAmount;
    }

    public void setEightSharingRent(String eightSharingRent) {
        this.eightSharingRent = eightSharingRent;
    }

    public void setFiveSharingRent(String fiveSharingRent) {
        this.fiveSharingRent = fiveSharingRent;
    }

    public void setFourSharingRent(String fourSharingRent) {
        this.fourSharingRent = fourSharingRent;
    }

    public void setDefaultMaintenance(String defaultMaintenance) {
        this.defaultMaintenance = defaultMaintenance;
    }

    public void setNineSharingRent(String nineSharingRent) {
        this.nineSharingRent = nineSharingRent;
    }

    public void setNoSharingRent(String noSharingRent) {
        this.noSharingRent = noSharingRent;
    }

    public void setSevenSharingRent(String sevenSharingRent) {
        this.sevenSharingRent = sevenSharingRent;
    }

    public void setSixSharingRent(String sixSharingRent) {
        this.sixSharingRent = sixSharingRent;
    }

    public void setTenSharingRent(String tenSharingRent) {
        this.tenSharingRent = tenSharingRent;
    }

    public void setThreeSharingRent(String threeSharingRent) {
        this.threeSharingRent = threeSharingRent;
    }

    public void setTwoSharingRent(String twoSharingRent) {
        this.twoSharingRent = twoSharingRent;
    }
}
