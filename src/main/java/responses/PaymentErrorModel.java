package responses;

import lombok.Data;

/**
 * The error description that a payment gateway hands back on a failed payment.
 */
@Data
public class PaymentErrorModel {
    private String message;
    private Integer statusCode;
}
