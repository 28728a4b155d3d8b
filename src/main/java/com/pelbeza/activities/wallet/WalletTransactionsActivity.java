/*
 * Lists every wallet transaction for the current PG. initViews sets up a vertical RecyclerView and
 * calls loadTransactions. loadTransactions clears any old status message, GETs the list with the
 * progress bar as the loading indicator, and hands the parsed list to a new adapter with a
 * newest-first comparator. A failed request shows the server's error text as the status message,
 * and back always returns to WalletActivity.
 */
package com.pelbeza.activities.wallet;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.UiHelper;

import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.dto.WalletTransactionDto;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WalletTransactionsActivity extends BaseActivity {

    // Newest transactions first
    private static final Comparator transactionComparator = (Comparator<WalletTransactionDto>) (dto1, dto2) -> FormatUtils.parseDate(dto2.getCreatedOn()).compareTo(FormatUtils.parseDate(dto1.getCreatedOn()));

    private RelativeLayout walletTransactionsLayout;
    private ProgressBar progressBar;
    private RecyclerView transactionsList;
    private RecyclerView.LayoutManager layoutManager;
    private WalletTransactionAdapter transactionsAdapter;
    private List transactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_transactions);
        enableHomeButton();
        initViews();
    }

    private void initViews() {
        walletTransactionsLayout = findViewById(R.id.activity_wallet_transactions);
        progressBar = findViewById(R.id.progressBar);
        transactionsList = findViewById(R.id.walletTransactionsRecyclerView);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself.
        transactionsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        transactionsList.setLayoutManager(layoutManager);
        loadTransactions();
    }

    @Override
    public void onBackPressed() {
        openWalletActivity();
    }

    public void openWalletActivity() {
        UiHelper.switchActivity(this, WalletActivity.class);
    }

    private void loadTransactions() {
        // Cleared before the request so an error from an earlier attempt does not stay on screen.
        hideStatusMessage();
        String url = resolveString(this, "https://api.example/rest/{pgId}/wallet/transactions");
        // Passes the inline progress bar, not a dialog, as the loading indicator.
        ApiClient apiClient = new ApiClient(this, url, progressBar);
        apiClient.sendGet(null, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The TypeToken keeps the List element type that erasure would drop, so Gson
                // builds WalletTransactionDto objects instead of generic maps.
                Type responseType = new TypeToken<List<WalletTransactionDto>>() {
                }.getType();
                List<WalletTransactionDto> result = JsonUtils.fromJson(response, responseType);
                // An empty list still replaces the adapter and shows no message.
                showTransactions(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                showStatusMessage(errorResponse);
            }
        });
    }

    private void showTransactions(List list) {
        // Copies the list. With a created on day 1 and b on day 2, the comparator returns a
        // positive value for compare(a, b), so b comes first.
        transactions = new ArrayList<>(list);
        transactionsAdapter = new WalletTransactionAdapter(this, transactionComparator);
        transactionsAdapter.setTransactions(transactions);
        transactionsList.setAdapter(transactionsAdapter);
    }
}
