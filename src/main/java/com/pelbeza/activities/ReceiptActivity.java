/*
 * Shows one payment receipt loaded from the backend, in one of four modes picked by the
 * "requester" extra: rent, checkin, collections or payments. initViews sets the mode flags first,
 * because they decide which rows are visible, the title, the endpoint and whether printing is
 * offered. It then builds receiptUrl and calls loadReceipt, whose callback fills the text views
 * and, for rent, stores pdfUrl for the print button. Any load error, server failure or back press
 * leaves the screen through goBackToAccount or goBackToPayments, chosen by the same flags.
 * Printing downloads the rent PDF into the app's downloads folder and hands it to DocumentUtils.
 */
package com.pelbeza.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.helper.PelbeZaViewHelper;

import constants.Permissions;
import app.calc.DocumentUtils;
import pelbeza.net.ApiCallback;
import pelbeza.net.PgApiClient;
import app.support.PrefsHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptActivity extends BaseActivity {

    private TextView titleText;
    private TextView dateText;
    private TextView receiptNumberText;
    private TextView forText;
    private TextView towardsText;
    private TextView rentAmountText;
    private TextView amountToBeReceivedText;
    private TextView amountReceivedText;
    private TextView balanceDueText;
    private TextView rentalPropertyText;
    private TextView paidByText;
    private TextView receivedByText;
    private TextView renterSignatureText;
    private TextView renterPanText;
    private PelbeZaViewHelper viewHelper;
    /**
     * Built once in initViews from the mode, the stored user and PG ids and the paymentId extra,
     * then read back through getReceiptUrl when loading.
     */
    private String receiptUrl;

    private FloatingActionButton printButton;
    private LinearLayout receiptLayout;
    private RelativeLayout receiptForLayout;
    private RelativeLayout rentAmountLayout;
    private RelativeLayout signatureLayout;
    private RelativeLayout panLayout;
    private RelativeLayout amountToBeReceivedLayout;
    private RelativeLayout amountReceivedLayout;
    private RelativeLayout balanceDueLayout;

    /**
     * Kept as a field because downloadReceipt and goBackToPayments read paymentId, mobileNumber
     * and type from it long after initViews.
     */
    private Bundle extras;
    /**
     * Mode flags: at most one is true after initViews, and all stay false when requester is
     * missing, empty or unmatched.
     */
    private boolean isCollections;
    private boolean isCheckIn;
    private boolean isRent;
    private boolean isPayments;
    // PDF location of a rent receipt, used by the print button
    private String pdfUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        hideSystemUi();
        clearStatusBarColor();
        initViews();
    }

    private void initViews() {
        viewHelper = PelbeZaViewHelper.newInstance();
        extras = getIntent().getExtras();
        if (extras != null) {
            String requester = extras.getString("requester");
            if (requester != null && !requester.isEmpty()) {
                // Each case assigns all four flags so exactly one is true; an unmatched value
                // leaves every flag false.
                switch (requester) {
                    case "rent":
                        isCollections = false;
                        isCheckIn = false;
                        isRent = true;
                        isPayments = false;
                        break;
                    case "checkin":
                        isCollections = false;
                        isCheckIn = true;
                        isRent = false;
                        isPayments = false;
                        break;
                    case "collections":
                        isCollections = true;
                        isCheckIn = false;
                        isRent = false;
                        isPayments = false;
                        break;
                    case "payments":
                        isCollections = false;
                        isCheckIn = false;
                        isRent = false;
                        isPayments = true;
                        break;
                }
            }
        }

        // All views are looked up before the visibility and text setup below, and before
        // loadReceipt, whose callback writes into them.
        receiptLayout = findViewById(R.id.receipt_layout);

        receiptForLayout = findViewById(R.id.receipt_for_layout);
        rentAmountLayout = findViewById(R.id.receipt_rent_amount_layout);
        amountToBeReceivedLayout = findViewById(R.id.receipt_amount_tobe_received_layout);
        amountReceivedLayout = findViewById(R.id.receipt_amount_received_layout);
        balanceDueLayout = findViewById(R.id.receipt_balance_due_layout);
        signatureLayout = findViewById(R.id.receipt_signature_layout);
        panLayout = findViewById(R.id.receipt_pan_layout);


        titleText = findViewById(R.id.receipt_title);
        dateText = findViewById(R.id.receipt_date);
        receiptNumberText = findViewById(R.id.receipt_number);
        forText = findViewById(R.id.receipt_for);
        towardsText = findViewById(R.id.receipt_towards);
        rentalPropertyText = findViewById(R.id.receipt_rental_property);
        rentAmountText = findViewById(R.id.receipt_rent_amount);
        amountToBeReceivedText = findViewById(R.id.receipt_amount_tobe_received);
        amountReceivedText = findViewById(R.id.receipt_amount_received);
        balanceDueText = findViewById(R.id.receipt_balance_due);
        paidByText = findViewById(R.id.receipt_paid_by);
        receivedByText = findViewById(R.id.receipt_received_by);
        renterSignatureText = findViewById(R.id.receipt_renter_signature);
        renterPanText = findViewById(R.id.receipt_renter_pan);

        printButton = findViewById(R.id.print_receipt_button);

        // Rent shows the for, rent amount, signature and PAN rows; every other outcome, including
        // no mode, shows the to-be-received, received and balance-due rows instead.
        if (isRent) {
            receiptForLayout.setVisibility(View.VISIBLE);
            rentAmountLayout.setVisibility(View.VISIBLE);

            signatureLayout.setVisibility(View.VISIBLE);
            panLayout.setVisibility(View.VISIBLE);

            amountToBeReceivedLayout.setVisibility(View.GONE);
            amountReceivedLayout.setVisibility(View.GONE);
            balanceDueLayout.setVisibility(View.GONE);
        } else {
            receiptForLayout.setVisibility(View.GONE);
            rentAmountLayout.setVisibility(View.GONE);

            signatureLayout.setVisibility(View.GONE);
            panLayout.setVisibility(View.GONE);

            amountToBeReceivedLayout.setVisibility(View.VISIBLE);
            amountReceivedLayout.setVisibility(View.VISIBLE);
            balanceDueLayout.setVisibility(View.VISIBLE);
        }

        // Checked in this order: check-in uses type=checkin, collections and payments share the
        // same endpoint with type=collections, and only rent uses the rent receipt endpoint and
        // shows the print button. Example: requester "payments" gives title "Receipt - Payments",
        // towards "PG Rent" and type=collections.
        if (isCheckIn) {
            titleText.setText("Receipt - Check-in");
            towardsText.setText("PG Check-in");
            receiptUrl = "https://backend.example/restGetReceiptDetails" +
                    "&user_id=" + PrefsHelper.getUserString(this, Permissions.USER_ID.get()) +
                    "&pg_id=" + PrefsHelper.getPgId(getApplicationContext()) +
                    "&payment_id=" + extras.getString("paymentId") +
                    "&type=checkin";
            printButton.setVisibility(View.GONE);
        } else if (isCollections || isPayments) {
            titleText.setText("Receipt - Payments");
            towardsText.setText("PG Rent");
            receiptUrl = "https://backend.example/restGetReceiptDetails" +
                    "&user_id=" + PrefsHelper.getUserString(this, Permissions.USER_ID.get()) +
                    "&pg_id=" + PrefsHelper.getPgId(getApplicationContext()) +
                    "&payment_id=" + extras.getString("paymentId") +
                    "&type=collections";
            printButton.setVisibility(View.GONE);
        } else if (isRent) {
            titleText.setText("Receipt - Rent");
            towardsText.setText("Monthly Rent");
            receiptUrl = "https://backend.example/restGetRentReceiptDetails" +
                    "&user_id=" + PrefsHelper.getUserString(this, Permissions.USER_ID.get()) +
                    "&pg_id=" + PrefsHelper.getPgId(getApplicationContext()) +
                    "&payment_id=" + extras.getString("paymentId") +
                    "&type=rent";
            printButton.setVisibility(View.VISIBLE);
        }

        // The listener is set in every mode; the visibility chosen above decides whether the
        // button can be tapped.
        printButton.setOnClickListener((View v) -> onPrintClick());

        loadReceipt(getReceiptUrl());
    }

    /**
     * The progress dialog is created here and passed to PgApiClient, and each outcome (success,
     * failure, thrown exception) dismisses it itself.
     */
    private void loadReceipt(String url) {
        ProgressDialog progress = viewHelper.createProgressDialog("Loading...", "Please wait...", this);
        PgApiClient client = new PgApiClient(this, url, progress);

        try {
            client.requestJson(new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    progress.dismiss();

                    try {
                        // error_code is compared as the string "0"; any other value shows the
                        // server's "message" and navigates away.
                        final String errorCode = response.getString("error_code");
                        if (errorCode.equals("0")) {
                            final JSONObject mData = response.getJSONObject("data");
                            final JSONObject mPgDetails = mData.getJSONObject("pg_details");
                            final JSONObject mReceiptDetails = mData.getJSONObject("receipt_details");

                            dateText.setText(mReceiptDetails.getString("payment_date"));
                            receiptNumberText.setText(mReceiptDetails.getString("receipt_no"));
                            rentalPropertyText.setText(mPgDetails.getString("name"));
                            paidByText.setText(mReceiptDetails.getString("paid_by"));
                            receivedByText.setText(mReceiptDetails.getString("received_by"));
                            // amount_paid is written here in every mode, even in rent mode where
                            // its row is hidden.
                            amountReceivedText.setText(mReceiptDetails.getString("amount_paid"));

                            // Rent reuses amount_paid as the rent amount and takes the PAN from
                            // pg_details' owner_pan, not from receipt_details.
                            if (isRent) {
                                forText.setText(mReceiptDetails.getString("month"));
                                rentAmountText.setText(mReceiptDetails.getString("amount_paid"));
                                renterPanText.setText(mPgDetails.getString("owner_pan"));

                            } else {
                                // Non-rent modes blank the fields whose rows were hidden in
                                // initViews and fill the two amounts only they show.
                                forText.setText("");
                                renterSignatureText.setText("");
                                renterPanText.setText("");
                                amountToBeReceivedText.setText(mReceiptDetails.getString("amount_to_be_paid"));
                                balanceDueText.setText(mReceiptDetails.getString("balance_due"));
                            }

                            if (isRent)
                                pdfUrl = mReceiptDetails.getString("pdf");

                            // The receipt body is made visible only after every field has been
                            // set.
                            receiptLayout.setVisibility(View.VISIBLE);
                        } else {
                            final String errorString = response.getString("message");
                            Toast.makeText(ReceiptActivity.this, errorString, Toast.LENGTH_LONG).show();
                            // Check-in and collections go back to the account screen; rent and
                            // payments go back to payments.
                            if (!isRent && !isPayments) {
                                goBackToAccount();
                            } else {
                                goBackToPayments();
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        Toast.makeText(ReceiptActivity.this, "Network error, please try again!", Toast.LENGTH_LONG).show();
                        if (!isRent && !isPayments) {
                            goBackToAccount();
                        } else {
                            goBackToPayments();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode) {
                    progress.dismiss();
                    Toast.makeText(ReceiptActivity.this, "Failed to contact server, please try again!", Toast.LENGTH_LONG).show();
                    if (!isRent && !isPayments) {
                        goBackToAccount();
                    } else {
                        goBackToPayments();
                    }
                }
            });
        } catch (Exception ignored) {
            progress.dismiss();
            Toast.makeText(this, "An error occurred, please try again!", Toast.LENGTH_LONG).show();
            if (!isRent && !isPayments) {
                goBackToAccount();
            } else {
                goBackToPayments();
            }
        }
    }

    private String getReceiptUrl() {
        return receiptUrl;
    }

    private void onPrintClick() {
        downloadReceipt();
    }

    /**
     * The target file is named after the paymentId extra, e.g. paymentId "123" gives <external
     * files dir>/Download/123.pdf. The user, PG and payment ids go with that file to
     * PgApiClient.uploadFile against pdfUrl, and on success the same File object is passed to
     * DocumentUtils.printFile. A failure only toasts and keeps the screen open.
     */
    private void downloadReceipt() {
        String filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + extras.getString("paymentId") +
                ".pdf";
        RequestParams params = new RequestParams();
        params.put("user_id", PrefsHelper.getUserString(this, Permissions.USER_ID.get()));
        params.put("pg_id", PrefsHelper.getPgId(getApplicationContext()));
        params.put("payment_id", extras.getString("paymentId"));
        final File file = new File(filePath);
        // No title, only a message, unlike the loading dialog.
        final ProgressDialog progress = viewHelper.createProgressDialog(null, "Downloading...", this);
        PgApiClient client = new PgApiClient(this, pdfUrl, progress);
        client.uploadFile(params, file, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                progress.dismiss();
                DocumentUtils.printFile(file, ReceiptActivity.this);
            }

            @Override
            public void onFailure(int statusCode) {
                progress.dismiss();
                Toast.makeText(ReceiptActivity.this, "Failed to download the receipt! Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posted 10 ms later rather than run inline, then this screen finishes before the account
     * screen starts. Collections pass fragmentIndex 5. Check-in passes no fragmentIndex at all.
     */
    private void goBackToAccount() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(ReceiptActivity.this, UserAccountActivity.class);
                if (isCollections) {
                    intent.putExtra("fragmentIndex", 5);
                } else if (isPayments || isRent) {
                    intent.putExtra("fragmentIndex", 6);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }, 10);
    }

    /**
     * Finishes this screen and opens UserAccountActivity with requestFor 6 and requestFrom
     * "payments", passing the mobileNumber and type extras received at launch back to it. Like
     * goBackToAccount it is posted 10 ms later.
     */
    private void goBackToPayments() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(ReceiptActivity.this, UserAccountActivity.class);
                intent.putExtra("requestFor", 6);
                intent.putExtra("requestFrom", "payments");
                intent.putExtra("mobileNumber", extras.getString("mobileNumber"));
                intent.putExtra("type", extras.getString("type"));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }, 10);
    }

    /**
     * Back uses the same routing rule as load errors: check-in and collections to the account
     * screen, rent and payments to payments.
     */
    @Override
    public void onBackPressed() {
        if (!isRent && !isPayments) {
            goBackToAccount();
        } else {
            goBackToPayments();
        }
    }
}
