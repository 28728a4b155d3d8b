/*
 * Holds a PG's rent collection settings and GST flags, with hand-written accessors instead of
 * Lombok; nothing here checks that the fields agree with one another.
 */
package com.pelbeza.model;

public class PGRentCollectionData {

    private RentCollectionType rentCollectionType;

    /**
     * Kept as a String, so no range or format is checked when it is set.
     */
    private String rentCollectionDay;

    /**
     * A fresh instance starts with both GST flags false and gstPercent at 0.0 until the setters
     * run.
     */
    private boolean gstEnabled;

    private boolean gstInclusive;

    private double gstPercent;

    public double getGstPercent() {
        return gstPercent;
    }

    public String getRentCollectionDay() {
        return rentCollectionDay;
    }

    public RentCollectionType getRentCollectionType() {
        return rentCollectionType;
    }

    public boolean isGstEnabled() {
        return gstEnabled;
    }

    public boolean isGstInclusive() {
        return gstInclusive;
    }

    public void setGstEnabled(boolean gstEnabled) {
        this.gstEnabled = gstEnabled;
    }

    public void setGstInclusive(boolean gstInclusive) {
        this.gstInclusive = gstInclusive;
    }

    public void setGstPercent(double gstPercent) {
        this.gstPercent = gstPercent;
    }

    public void setRentCollectionDay(String rentCollectionDay) {
        this.rentCollectionDay = rentCollectionDay;
    }

    public void setRentCollectionType(RentCollectionType rentCollectionType) {
        this.rentCollectionType = rentCollectionType;
    }
}
