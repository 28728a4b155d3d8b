/*
 * A two-valued payment status with no ids or labels attached.
 */
package com.pelbeza.model;

import java.io.Serializable;

public enum  PaymentStatus implements Serializable {
    PAID, UNPAID
}
