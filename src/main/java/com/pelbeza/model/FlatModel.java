package com.pelbeza.model;

import lombok.Data;

/**
 * The type Flat model.
 */
@Data
public class FlatModel {
    private String flatNumber;
    private long roomCount;
    /**
     * Held as a string, not a boolean; no allowed values are enforced here.
     */
    private String active;
}
