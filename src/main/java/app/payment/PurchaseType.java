/*
 * Six purchase kinds; WALLET's lower-cased name doubles as a request value.
 */
package app.payment;

public enum PurchaseType {
    LICENCE,
    SMS,
    ADDITIONAL_BEDS,
    WHATSAPP,
    WALLET,
    KYC
}
