/*
 * Lists charge categories, each with an id from 1 to 17 and a display label; fromId and fromString
 * turn stored ids or labels back into constants.
 */
package com.pelbeza.model;

import java.io.Serializable;
import java.util.Arrays;

public enum PaymentType implements Serializable {
    RENT(1, "Rent"),
    MAINTENANCE(2, "Maintenance"),
    OTHER_CHARGES(3, "Other Charges"),
    ADVANCE(4, "Advance"),
    ADDITIONAL_OTHER(5, "Other Additional Charges"),
    ELECTRICITY(6, "Electricity"),
    WATER(7, "Water"),
    ADDITIONAL_MAINTENANCE(8, "Additional Maintenance"),
    FOOD(9, "Food"),
    FINE(10, "Fine"),
    AC(11, "AC"),
    GAS(12, "Gas"),
    PARKING(13, "Parking"),
    HOUSEKEEPING(14, "Housekeeping"),
    CABLE(15, "Cable"),
    INTERNET(16, "Internet"),
    ADDITIONAL_RENT(17, "Additional Rent")
    ;

    /**
     * Only the constructor assigns these, so each constant's id and label stay fixed.
     */
    private int id;
    private String type;

    PaymentType(int id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Scans values() in order; an id outside 1 to 17, such as 18, throws IllegalArgumentException.
     */
    public static PaymentType fromId(int id) throws IllegalArgumentException {
        return Arrays.stream(PaymentType.values()).filter(type -> type.id() == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown id: " + id));
    }

    /**
     * Matches the label, not the constant name: "Other Charges" gives OTHER_CHARGES, while
     * "OTHER_CHARGES" throws.
     */
    public static PaymentType fromString(String s) throws IllegalArgumentException {
        return Arrays.stream(PaymentType.values()).filter(type -> type.type().equals(s)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown type: " + s));
    }

    public int id() {
        return id;
    }

    public String type() {
        return type;
    }
}
