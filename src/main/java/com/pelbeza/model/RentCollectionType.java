/*
 * Constant names mix cases, so valueOf needs exact spellings like "checkin".
 */
package com.pelbeza.model;

public enum RentCollectionType {
    BOM,
    checkin,
    selective,
    custom
}
