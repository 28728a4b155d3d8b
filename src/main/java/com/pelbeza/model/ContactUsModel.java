package com.pelbeza.model;

import lombok.Data;

/**
 * The type Contact us model.
 */
@Data
public class ContactUsModel {
    /**
     * All fields are plain strings; nothing here checks format or presence.
     */
    private String name;
    private String mobile;
    private String email;
    private String subject;
    private String query;
}
