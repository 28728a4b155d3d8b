/*
 * Lombok-generated bean grouping a wallet's created flag, its balance and recent transactions.
 */
package com.pelbeza.model.wallet;

import com.pelbeza.model.dto.WalletTransactionDto;
import lombok.Data;

import java.util.List;

/**
 * Wallet info
 */
@Data
public class WalletInfo {
    private boolean walletCreated;
    /**
     * A double, so the balance is a binary floating-point value.
     */
    private double walletBalance;
    private List<WalletTransactionDto> recentTransactions;
}
