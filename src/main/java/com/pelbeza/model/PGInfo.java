/*
 * Lombok data holder describing one PG; bedCount may be null, while licenceExpiryDaysCount is a
 * primitive that starts at 0.
 */
package com.pelbeza.model;

import lombok.Data;

@Data
public class PGInfo {

    private String uuid;
    private String displayId;
    private String name;
    private String address;
    private String city;
    private String state;
    private String pgType;
    private String licenceId;
    private Integer bedCount;
    private String createdOn;
    private int licenceExpiryDaysCount;

}
