/*
 * Lombok holder for a payment count and for collection and tax totals.
 */
package com.pelbeza.model;

import lombok.Data;

@Data
public class TaxModel {
    private int payments;
    private double grossCollected;
    private double netCollected;
    private double taxToBePaid;
}
