/*
 * Maps each payment mode to a numeric id and a display label, with lookups back from either one.
 */
package com.pelbeza.model;

import java.util.Arrays;

public enum PaymentMode {
    CASH(1, "Cash"),
    CHEQUE(2, "Cheque"),
    NEFT_IMPS(3, "NEFT/IMPS"),
    CARD(4, "Card"),
    UPI(5, "UPI"),
    ONLINE(6, "Online")
    ;

    private final int id;
    private final String mode;

    PaymentMode(int id, String mode) {
        this.id = id;
        this.mode = mode;
    }

    /**
     * Scans values() in order; the ids are distinct, so at most one matches, and an unknown id
     * such as 0 throws IllegalArgumentException.
     */
    public static PaymentMode fromId(int id) throws IllegalArgumentException {
        return Arrays.stream(PaymentMode.values()).filter(type -> type.id() == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown id: " + id));
    }

    /**
     * Needs an exact, case-sensitive label match: "NEFT/IMPS" yields NEFT_IMPS, but "neft/imps" or
     * null throws.
     */
    public static PaymentMode fromString(String s) throws IllegalArgumentException {
        return Arrays.stream(PaymentMode.values()).filter(type -> type.mode().equals(s)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown mode: " + s));
    }

    public int id() {
        return id;
    }

    public String mode() {
        return mode;
    }
}
