package com.pelbeza.model;

/**
 * The enum Document type.
 */
public enum DocumentType {
    /**
     * Address proof document type.
     */
    ADDRESS_PROOF,
    /**
     * Id proof document type.
     */
    ID_PROOF,
    /**
     * Photo document type.
     */
    PHOTO
}
