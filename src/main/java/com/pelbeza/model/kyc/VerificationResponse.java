/*
 * Serializable data holder for a KYC verification reply; Lombok @Data generates accessors, equals,
 * hashCode and toString for every field, whose snake_case names are kept as written.
 */
package com.pelbeza.model.kyc;

import lombok.Data;

import java.io.Serializable;

@Data
public class VerificationResponse implements Serializable {
    private String ref_id;
    private String status;
    private String message;
    private String care_of;
    private String address;
    private String dob;
    private String email;
    private String gender;
    private String name;
    /**
     * The only nested object here; every other field is a plain String.
     */
    private SplitAddress split_address;
    private String year_of_birth;
    private String mobile_hash;
    private String photo_link;
    private String type;
    private String code;
}
