/*
 * Lombok bean for one collection line: amounts owed, paid and due, with date and description,
 * nothing enforcing due equals owed minus paid.
 */
package com.pelbeza.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class CollectionModel {
    private double amountToBePaid;
    private double amountPaid;
    private double amountDue;
    private String paymentDate;
    private String description;
}
