package enums;

/**
 * The direction of a wallet transaction, as WalletTransactionDto.type names it.
 */
public enum TransactionType {
    CREDIT, DEBIT
}
