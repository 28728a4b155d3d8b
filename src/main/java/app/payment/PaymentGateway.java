/*
 * Maps three payment gateways to the exact name strings that payment details carry, and resolves
 * such a string back to its constant.
 */
package app.payment;

import java.util.Arrays;

public enum PaymentGateway {

    PAYU("payu"),
    PAYTM("paytm"),
    RAZOR_PAY("razorPay");

    private final String gateway;

    PaymentGateway(String gateway) {
        this.gateway = gateway;
    }

    public static PaymentGateway fromString(String text) throws IllegalArgumentException {

        // Matching is exact and case-sensitive; an unknown or null text throws
        // IllegalArgumentException.
        return Arrays.stream(PaymentGateway.values())
                .filter(gateway -> gateway.value()
                .equals(text))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown value: " + text));
    }

    public String value() {
        return this.gateway;
    }
}
