/*
 * Lombok @Data bean pairing a payment with its additional amounts, built either empty or from both
 * values.
 */
package com.pelbeza.model.wrapper;

import com.pelbeza.model.AdditionalAmountModel;
import com.pelbeza.model.dto.PaymentDto;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
public class PaymentCollectionWrapper {
    private PaymentDto payment;
    private List<AdditionalAmountModel> additionalAmounts;

    /**
     * The list reference is kept without copying, so the caller's later changes to it show
     * through.
     */
    public PaymentCollectionWrapper(PaymentDto paymentDto, List<AdditionalAmountModel> additionalFee) {
        this.payment = paymentDto;
        this.additionalAmounts = additionalFee;
    }
}
