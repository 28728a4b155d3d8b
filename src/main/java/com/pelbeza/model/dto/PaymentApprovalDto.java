/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString over every field of this
 * approval record.
 */
package com.pelbeza.model.dto;

import com.pelbeza.model.PaymentType;
import lombok.Data;

@Data
public class PaymentApprovalDto {
    private Long paymentId;
    private String inmateUuid;
    private String name;
    private double amount;
    private String paymentDate;
    private String month;
    private String bank;
    private String referenceNumber;
    private PaymentType paymentType;
}
