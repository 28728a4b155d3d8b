/*
 * Shows the wallet for the current PG: its balance, its recent transactions and an add-money flow.
 * initViews calls loadWalletInfo, which GETs the wallet and shows the formatted balance. It then
 * shows either a no-data message or a transaction list that gets a newest-first comparator, and
 * asks to activate the wallet while the server reports that none exists. Activation POSTs to the
 * same endpoint and reloads. Add money opens a bottom popup whose chips prefill the amount.
 * Proceed checks the amount and starts a PaymentHandler flow whose retry callback reloads the
 * wallet; Razorpay results arrive through onPaymentSuccess and onPaymentError.
 */
package com.pelbeza.activities.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.payment.PaymentHandler;
import app.payment.PurchaseType;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.dto.WalletTransactionDto;
import com.pelbeza.model.wallet.WalletInfo;
import com.razorpay.PaymentResultListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import responses.PaymentErrorModel;
import dialogs.LoadingDialog;
import popups.AddOptionPopup;
import dialogs.ConfirmDialog;

public class WalletActivity extends BaseActivity implements PaymentResultListener {

    // Newest transactions first
    private static final Comparator TRANSACTION_COMPARATOR = (Comparator<WalletTransactionDto>) (walletTransactionDto, t1) -> FormatUtils.parseDate(t1.getCreatedOn()).compareTo(FormatUtils.parseDate(walletTransactionDto.getCreatedOn()));
    private RelativeLayout walletLayout;
    private ProgressBar progressBar;
    private TextView walletBalanceText;
    private Button addMoneyButton;
    private RecyclerView recentTransactionsList;
    private RecyclerView.LayoutManager layoutManager;
    private WalletTransactionAdapter transactionsAdapter;
    /**
     * A copy of the last non-empty transaction list, replaced on each such load.
     */
    private List recentTransactions;
    private TextView viewAllButton;
    private View addMoneyPopupView;
    /**
     * Rebuilt each time Add money is tapped, and the amount fields below are bound to the new
     * popup's views each time.
     */
    private AddOptionPopup addMoneyPopup;
    private TextInputLayout amountInputLayout;
    private TextInputEditText amountEditText;
    private ChipGroup amountSuggestionsChipGroup;
    private ConfirmDialog activateWalletDialog;
    /**
     * Null until the first payment starts; onActivityResult checks it before forwarding.
     */
    private PaymentHandler paymentHelper;

    @Override
    public void onBackPressed() {
        // Back always opens UserAccountActivity rather than the previous screen.
        openUserAccount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        enableHomeButton();
        initViews();
    }

    private void onPopupClose(View closeButton) {
        addMoneyPopup.dismiss();
    }

    private void onProceedClicked(View proceedButton) {

        // On failure the popup stays open and the field shows its error.
        if (!validateAmount()) {
            return;
        }
        // The popup is dismissed before the payment UI starts.
        addMoneyPopup.dismiss();
        startPayment();
    }

    private void startPayment() {
        // Reads the field as typed, while validateAmount trims only its own copy, so the query
        // parameter carries the raw text; for example, 200 gives amount=200.
        String amount = amountEditText.getText().toString();
        String url = resolveString(this, "https://api.example/rest/{pgId}/wallet/payment?amount=" + amount);
        paymentHelper = new PaymentHandler(this, PurchaseType.WALLET);
        // autoRenew is false. Retry reloads the wallet, and cancel does nothing, so the user stays
        // on this screen.
        paymentHelper.startPayment(url, false, new PaymentHandler.PaymentCallback() {

            @Override
            public void onRetry() {
                loadWalletInfo();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void initViews() {
        walletLayout = findViewById(R.id.activity_wallet);
        progressBar = findViewById(R.id.progressBar);
        walletBalanceText = findViewById(R.id.walletBalanceText);
        addMoneyButton = findViewById(R.id.addMoneyButton);
        recentTransactionsList = findViewById(R.id.recentTransactionsRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        recentTransactionsList.setLayoutManager(layoutManager);
        viewAllButton = findViewById(R.id.viewAllButton);
        addMoneyButton.setOnClickListener(this::onAddMoneyClicked);
        viewAllButton.setOnClickListener(this::onViewAllClicked);
        // Runs last, once the views and click listeners are bound.
        loadWalletInfo();
    }

    private void onViewAllClicked(View view) {
        openTransactions();
    }

    private void onAddMoneyClicked(View button) {
        showAddMoneyPopup();
    }

    private void showAddMoneyPopup() {
        // Inflated without attaching to the root; the view is handed to the popup.
        addMoneyPopupView = getLayoutInflater().inflate(R.layout.add_money_popup,
                getRootLayout(), false);
        addMoneyPopup = new AddOptionPopup(getRootLayout(), addMoneyPopupView, -1,
                -2, true);
        addMoneyPopup.setAnimationStyle(R.style.SlideUpAnimation);
        addMoneyPopup.setOutsideTouchable(false);
        addMoneyPopup.setBackgroundDrawable(null);
        addMoneyPopup.showAtLocation(addMoneyPopupView, Gravity.BOTTOM, 0, 0);
        TextView addAnnouncementTitle = addMoneyPopupView.findViewById(R.id.popupTitle);
        addAnnouncementTitle.setText(getString(R.string.add_money));
        ImageView closeButton = addMoneyPopupView.findViewById(R.id.popupCloseButton);
        amountInputLayout = addMoneyPopupView.findViewById(R.id.amountInput);
        amountEditText = addMoneyPopupView.findViewById(R.id.amountText);
        amountSuggestionsChipGroup = addMoneyPopupView.findViewById(R.id.amountSuggestionsChipGroup);
        TextView proceedButton = addMoneyPopupView.findViewById(R.id.proceedButton);
        // The watcher is added before the chips are wired and before the default chip is checked,
        // so prefilled text is validated too.
        amountEditText.addTextChangedListener(new AmountTextWatcher(amountEditText));
        setupSuggestionChips();
        Chip twoHundredChip = addMoneyPopupView.findViewById(R.id.twoHundredChip);
        // Checking this chip fires onSuggestionChecked, which writes the chip's label into the
        // field; the watcher then validates that text.
        twoHundredChip.setChecked(true);
        closeButton.setOnClickListener(this::onPopupClose);
        proceedButton.setOnClickListener(this::onProceedClicked);
    }

    private boolean validateAmount() {
        // Trimmed before the checks, so input made only of whitespace counts as empty.
        String amount = amountEditText.getText().toString().trim();

        if (amount.isEmpty()) {
            showInputError(amountInputLayout, getString(R.string.empty_field_error));
            return false;
        }
        try {
            // Text such as 12a throws and is reported as invalid. Both 0 and -5 parse but fail the
            // positive check, while 150.50 passes.
            double amountValue = Double.parseDouble(amount);

            if (amountValue <= 0) {
                showInputError(amountInputLayout, getString(R.string.invalid_amount));
                return false;
            }
        } catch (Exception exception) {
            showInputError(amountInputLayout, getString(R.string.invalid_amount));
            return false;
        }
        // A passing value removes any error left by an earlier edit.
        clearInputError(amountInputLayout);
        return true;
    }

    private void setupSuggestionChips() {
        int childCount = amountSuggestionsChipGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            // Every child is cast to Chip, so the group must hold only chips.
            Chip suggestionChip = (Chip) amountSuggestionsChipGroup.getChildAt(i);
            // Each listener captures its own chip so that chip's label can be copied when it is
            // checked.
            suggestionChip.setOnCheckedChangeListener((button, isChecked) -> onSuggestionChecked(suggestionChip, button, isChecked));
        }
    }

    private void onSuggestionChecked(Chip suggestionChip, CompoundButton compoundButton, boolean isChecked) {

        // Unchecking leaves the text as it is, and amounts typed by hand are not mirrored back
        // onto the chips.
        if (isChecked) {
            amountEditText.setText(suggestionChip.getText().toString());
        }
    }

    private void activateWallet() {
        String url = resolveString(this, "https://api.example/rest/{pgId}/wallet");
        LoadingDialog loadingDialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, url, loadingDialog);
        // The POST carries no parameters.
        RequestParams params = new RequestParams();
        apiClient.sendPost(params, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessMessage(walletLayout, getString(R.string.wallet_activated));
                // The reload refreshes the balance and the list; the activation prompt appears
                // again only if the server still reports no wallet.
                loadWalletInfo();
            }

            @Override
            public void onFailure(int errorCode, Header[] headers, String errorResponse) {
                showMessage(walletLayout, errorResponse);
            }
        });
    }

    private void showActivateWalletDialog() {
        // Only a positive listener is set, so No runs no handler here; the prompt comes back on a
        // later load while no wallet exists.
        activateWalletDialog = ConfirmDialog.create(this).setCancelable(true)
                .setMessage(getString(R.string.activate_wallet_prompt_text))
                .setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no))
                .setPositiveListener(this::onActivateConfirmed);
        activateWalletDialog.show();
    }

    private void onActivateConfirmed(View activateButton) {
        activateWalletDialog.dismiss();
        activateWallet();
    }

    public void openUserAccount() {
        UiHelper.switchActivity(this, UserAccountActivity.class);
    }

    private void loadWalletInfo() {
        String url = resolveString(this, "https://api.example/rest/{pgId}/wallet");
        LoadingDialog dialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, url, dialog);
        apiClient.sendGet(null, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                WalletInfo walletInfo = JsonUtils.fromJson(response, WalletInfo.class);
                // The balance is shown through FormatUtils.formatCurrency.
                walletBalanceText.setText(FormatUtils.formatCurrency(walletInfo.getWalletBalance()));
                List<WalletTransactionDto> responseTransactions = walletInfo.getRecentTransactions();

                // An empty list hides View all, and a later load with transactions shows it again.
                // The activation check below runs either way.
                if (responseTransactions.isEmpty()) {
                    showStatusMessage(getString(R.string.no_data_found));
                    viewAllButton.setVisibility(View.GONE);
                } else {
                    hideStatusMessage();
                    viewAllButton.setVisibility(View.VISIBLE);
                    showTransactions(responseTransactions);
                }

                if (!walletInfo.isWalletCreated()) {
                    showActivateWalletDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                showMessage(walletLayout, errorResponse);
            }
        });
    }

    private void showTransactions(List list) {
        // Copies the list and builds a new adapter on each load with the newest-first comparator.
        // For example, with a created on day 1 and b on day 2, compare(a, b) compares b's date to
        // a's and is positive, so b ranks first.
        recentTransactions = new ArrayList<>(list);
        transactionsAdapter = new WalletTransactionAdapter(this,
                TRANSACTION_COMPARATOR);
        transactionsAdapter.setTransactions(recentTransactions);
        recentTransactionsList.setAdapter(transactionsAdapter);
    }

    private void openTransactions() {
        UiHelper.switchActivity(this, WalletTransactionsActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (paymentHelper != null) {
            // Payment activity results go to the current handler with the pgId from preferences.
            paymentHelper.onActivityResult(requestCode, resultCode, data, PrefsHelper.getPgId(this));
        }
    }

    @Override
    public void onPaymentSuccess(String paymentId) {
        // On success, calls onRetry on the gateway, which leads to the wallet reload, and shows
        // the success message.
        paymentHelper.getGateway().onRetry();
        paymentHelper.showError(paymentHelper.getSuccessMessage(), false);
    }

    @Override
    public void onPaymentError(int errorCode, String responseString) {
        paymentHelper.getGateway().onCancel();
        PaymentErrorModel paymentErrorModel = JsonUtils.fromJson(responseString, PaymentErrorModel.class);
        // The message and status code are concatenated with no separator.
        paymentHelper.showError(paymentErrorModel.getMessage() + paymentErrorModel.getStatusCode(), false);
    }

    /**
     * Validates on every edit, so the field's error follows what the user types, including
     * chip-filled text.
     */
    private class AmountTextWatcher implements TextWatcher {

        private final View view;

        private AmountTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i,
                                      int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Acts only for the amount field's id, the only view it is built with here.
            if (view.getId() == R.id.amountText) {
                validateAmount();
            }
        }
    }
}
