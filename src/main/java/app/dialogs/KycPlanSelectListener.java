/*
 * Callback that receives the chosen plan id and whether to pay from the wallet.
 */
package app.dialogs;

public interface KycPlanSelectListener {
    void onPlanSelected(Long planId, boolean buyFromWallet);
}
