package com.pelbeza.model;

/**
 * The enum Http method.
 */
public enum HttpMethod {
    /**
     * Get http method.
     */
    GET,
    /**
     * Post http method.
     */
    POST,
    /**
     * Put http method.
     */
    PUT,
    /**
     * Patch http method.
     */
    PATCH,
    /**
     * Delete http method.
     */
    DELETE
}
