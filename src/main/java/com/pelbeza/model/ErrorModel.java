/*
 * Error payload fields with Lombok-generated accessors; object may hold any value.
 */
package com.pelbeza.model;

import lombok.Data;

/**
 * The type Error model.
 */
@Data
public class ErrorModel {
    private int statusCode;
    private String error;
    private String message;
    private String code;
    private Object object;
}
