/*
 * Attaches a display label to each collection frequency, so HALF_YEARLY gives "Half-Yearly"; no
 * label-to-constant lookup is defined here.
 */
package com.pelbeza.model;

public enum  RentCollectionFrequency {
    MONTHLY("Monthly"),
    YEARLY("Yearly"),
    QUARTERLY("Quarterly"),
    HALF_YEARLY("Half-Yearly"),
    WEEKLY("Weekly"),
    DAILY("Daily");

    private final String type;
    RentCollectionFrequency(String type) {
        this.type = type;
    }

    public String type(){return type;}

}
