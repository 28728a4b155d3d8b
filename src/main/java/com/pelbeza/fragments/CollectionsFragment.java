/*
 * Runs a payment collection form: entering a 10-digit mobile number looks up the matching inmate,
 * fills in their name, email and amount to be paid, shows up to three recent payments, keeps an
 * unpaid-amount breakdown, and reveals the rest of the form. Text watchers on the amount fields
 * set the total due to amount to be paid minus amount paid. Saving first checks the stored user
 * and PG ids, then runs the validators in order, asks for confirmation and posts the collection
 * together with the inmate id kept from the lookup. A successful save finishes the activity and
 * opens a receipt. Request code 1 means the lookup and code 2 the save, in both buildUrl and
 * sendRequest.
 */
package com.pelbeza.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.ReceiptActivity;
import com.pelbeza.helper.PelbeZaViewHelper;

import pelbeza.net.ApiCallback;
import pelbeza.net.PgApiClient;

import app.support.FormatUtils;
import app.support.PrefsHelper;

import constants.Permissions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CollectionsFragment Class
 *
 * This class is responsible for displaying the collections page
 *
 */

public class CollectionsFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment. A successful lookup sets it,
     * clearForm empties it, and the save URL reads it.
     */
    private static String inmateId;

    /**
     * Both popup fields are replaced on each showAmountBreakup call. The close button dismisses
     * whichever popup was created last.
     */
    private PopupWindow amountBreakupPopup;
    private View amountBreakupView;

    private PelbeZaViewHelper viewHelper;
    private EditText mobileInput, amountToBePaidInput, amountPaidInput;

    private EditText nameInput, emailInput, totalDueInput, paymentDateInput;

    /**
     * hasInmateDetails becomes true after the first successful lookup, and clearForm leaves it
     * set. hasAmountDue controls whether the breakup button does anything.
     */
    private boolean hasInmateDetails, hasAmountDue;

    private RelativeLayout dynamicContent, previousPaymentsContainer1, previousPaymentsContainer2, previousPaymentsContainer3;
    private TextView previousPaymentsHolder1, previousPaymentsHolder2, previousPaymentsHolder3;
    private ImageView contactSearchButton, unpaidAmountDetailsButton;
    private TextInputLayout mobileLayout, nameLayout, emailLayout, amountToBePaidLayout, amountPaidLayout, totalDueLayout;

    private TextInputLayout paymentDateLayout;
    private String mobileNumber;
    /**
     * Raw list holding the strings from unpaid_amt_details. showAmountBreakup casts each element
     * back to String.
     */
    private List unpaidAmountDetails;

    private FloatingActionButton saveButton;

    /**
     * Called when a request fails after details were already loaded. Amount paid, total due,
     * payment date and hasInmateDetails are left as they are.
     */
    private void clearForm() {

        mobileInput.setText("");
        // Setting the text to empty fires the mobile watcher, and validateMobile(false) then flags
        // the empty field as an error. This clearError removes that error again.
        clearError(mobileLayout, mobileInput);

        nameInput.setText("");
        emailInput.setText("");
        // Setting "0" fires the watcher on this field, so the total due is recomputed against the
        // amount still in amount paid.
        amountToBePaidInput.setText("0");

        previousPaymentsContainer1.setVisibility(View.VISIBLE);
        previousPaymentsHolder1.setText(R.string.not_available);

        previousPaymentsContainer2.setVisibility(View.GONE);
        previousPaymentsContainer3.setVisibility(View.GONE);

        hasAmountDue = false;
        // A save made after this, with no new successful lookup, sends an empty inmate_id.
        setInmateId("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collections, container, false);
    }

    /**
     * Code 1 uses only the mobileNumber argument. Code 2 ignores it (confirmSubmit passes null)
     * and reads the form fields and the stored inmate id. Any other code gives an empty string.
     */
    private String buildUrl(int reqCode, String mobileNumber) {

        // All four fields are read, trimmed, before the switch, even for the lookup, which needs
        // none of them.
        String amountToBePaidData = amountToBePaidInput.getText().toString().trim();
        String amountPaidData = amountPaidInput.getText().toString().trim();
        String totalDueData = totalDueInput.getText().toString().trim();
        String paymentDateData = paymentDateInput.getText().toString().trim();

        switch (reqCode)
        {
            case 1:
                return "https://api.example/restGetInmateDetailsByMobile&user_id=" +
                        PrefsHelper.getUserString(getActivity(), Permissions.USER_ID.get()) +
                        "&pg_id=" + PrefsHelper.getPgId(getActivity()) +
                        "&mobile_number=" + mobileNumber;

            case 2:

                // Values are appended exactly as typed after trimming. For example, a payment date
                // chosen in the picker goes into payment_date as the text shown in the field.
                return "https://api.example/restSavePaymentCollection&user_id=" +
                        PrefsHelper.getUserString(getActivity(), Permissions.USER_ID.get()) +
                        "&pg_id=" + PrefsHelper.getPgId(getActivity()) +
                        "&inmate_id=" + getInmateId() +
                        "&amount_to_be_paid=" + amountToBePaidData +
                        "&amount_paid=" + amountPaidData +
                        "&total_due=" + totalDueData +
                        "&payment_date=" + paymentDateData;
            default:
                return "";
        }
    }

    /**
     * Sends the lookup only while lookupPending is armed. The flag is cleared before the request
     * goes out, so a second call without re-arming sends nothing.
     */
    private void lookupInmateIfPending(boolean validate, final String mobileNumber) {
        if (lookupPending) {
            lookupPending = false;
            sendRequest(1, mobileNumber, "Loading...");
        }
    }
    /**
     * Set to true by the mobile focus listener just before it calls lookupInmateIfPending.
     */
    boolean lookupPending;


    /**
     * Must run before any other method here, because every view field stays null until it is
     * bound.
     */
    private void bindViews(View view) {
        viewHelper = PelbeZaViewHelper.newInstance();

        mobileLayout = view.findViewById(R.id.collections_input_mobile);
        nameLayout = view.findViewById(R.id.collections_input_name);
        emailLayout = view.findViewById(R.id.collections_input_email);
        amountToBePaidLayout = view.findViewById(R.id.collections_input_amount_tobe_paid);
        amountPaidLayout = view.findViewById(R.id.collections_input_amount_paid);
        totalDueLayout = view.findViewById(R.id.collections_input_total_due);
        paymentDateLayout = view.findViewById(R.id.collections_input_payment_date);

        mobileInput = view.findViewById(R.id.collections_mobile);
        nameInput = view.findViewById(R.id.collections_name);
        emailInput = view.findViewById(R.id.collections_email);
        amountToBePaidInput = view.findViewById(R.id.collections_amount_tobe_paid);
        amountPaidInput = view.findViewById(R.id.collections_amount_paid);
        totalDueInput = view.findViewById(R.id.collections_total_due);
        paymentDateInput = view.findViewById(R.id.collections_payment_date);

        contactSearchButton = view.findViewById(R.id.contact_search_button);
        unpaidAmountDetailsButton = view.findViewById(R.id.unpaid_amount_details_button);

        dynamicContent = view.findViewById(R.id.collections_dynamic_content);

        previousPaymentsContainer1 = view.findViewById(R.id.previous_payments_container_1);
        previousPaymentsContainer2 = view.findViewById(R.id.previous_payments_container_2);
        previousPaymentsContainer3 = view.findViewById(R.id.previous_payments_container_3);

        previousPaymentsHolder1 = view.findViewById(R.id.previous_payments_holder_1);
        previousPaymentsHolder2 = view.findViewById(R.id.previous_payments_holder_2);
        previousPaymentsHolder3 = view.findViewById(R.id.previous_payments_holder_3);

        saveButton = view.findViewById(R.id.collections_save_button);

        // Initially set previous payments to be empty
        previousPaymentsContainer1.setVisibility(View.VISIBLE);
        previousPaymentsHolder1.setText(R.string.not_available);
        previousPaymentsContainer2.setVisibility(View.GONE);
        previousPaymentsContainer3.setVisibility(View.GONE);


        // The watchers fire on programmatic setText calls as well as on typing. Because of this,
        // clearForm and a successful lookup both trigger validation and a recompute of the total
        // due.
        mobileInput.addTextChangedListener(new FieldTextWatcher(mobileInput));
        amountPaidInput.addTextChangedListener(new FieldTextWatcher(amountPaidInput));
        paymentDateInput.addTextChangedListener(new FieldTextWatcher(paymentDateInput));
        amountToBePaidInput.addTextChangedListener(new FieldTextWatcher(amountToBePaidInput));

        hasInmateDetails = false;
        hasAmountDue = false;
        unpaidAmountDetails = new ArrayList<>();

        // Does nothing until a lookup returns a nonzero amount to be paid.
        unpaidAmountDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasAmountDue) {
                    showAmountBreakup();
                }
            }
        });

        // The date is only entered through the picker. Its watcher then calls validatePaymentDate.
        paymentDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewHelper.showDatePicker(getActivity(), paymentDateInput);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        // The lookup starts when the mobile field loses focus. The mobile watcher moves focus to
        // amount paid once a tenth character is typed, so typing the tenth digit usually starts
        // the lookup.
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Not focused anymore
                if (!hasFocus) {

                    mobileNumber = mobileInput.getText().toString();

                    // Any length other than exactly 10 is skipped without a message. For example,
                    // both 9 and 11 characters are ignored here.
                    if (mobileNumber.isEmpty() ||
                            mobileNumber.length() != 10) {
                        return;
                    }
                    lookupPending = true;
                    lookupInmateIfPending(true, mobileNumber);
                }
            }
        });

        // The session is checked first, so an expired session shows the login dialog and no field
        // errors.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isSessionInvalid()) {
                    return;
                }

                submitForm();
            }
        });
    }

    /**
     * Shows at most the first three entries. Length 1 shows row 1, length 2 shows rows 1 and 2,
     * and anything else fills all three rows, so five payments show only the first three.
     */
    private void showPreviousPayments(JSONArray jsonArray) {

        // All three rows are made visible first, and each branch then hides the rows it does not
        // fill.
        previousPaymentsContainer1.setVisibility(View.VISIBLE);
        previousPaymentsContainer2.setVisibility(View.VISIBLE);
        previousPaymentsContainer3.setVisibility(View.VISIBLE);

        try {

            int length = jsonArray.length();

            if (length == 1) {

                previousPaymentsHolder1.setText(jsonArray.getString(0));

                previousPaymentsContainer2.setVisibility(View.GONE);
                previousPaymentsContainer3.setVisibility(View.GONE);

            } else if (length == 2) {

                previousPaymentsHolder1.setText(jsonArray.getString(0));
                previousPaymentsHolder2.setText(jsonArray.getString(1));

                previousPaymentsContainer3.setVisibility(View.GONE);

            } else {

                previousPaymentsHolder1.setText(jsonArray.getString(0));
                previousPaymentsHolder2.setText(jsonArray.getString(1));
                previousPaymentsHolder3.setText(jsonArray.getString(2));
            }

        } catch (JSONException | NullPointerException e) {

            // Set previous payments to be empty
            previousPaymentsContainer1.setVisibility(View.VISIBLE);
            previousPaymentsHolder1.setText(R.string.not_available);

            previousPaymentsContainer2.setVisibility(View.GONE);
            previousPaymentsContainer3.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the error text and tints the field's underline back to the main text color. This
     * undoes what showError does.
     */
    private void clearError(TextInputLayout layout, EditText input) {
        layout.setErrorEnabled(false);
        input.getBackground().setColorFilter(ContextCompat.getColor(getActivity(),
                R.color.mainTextColor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The soft keyboard is set to visible only if the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Every path dismisses the progress dialog that is handed to the client. The callback tells
     * the two request codes apart through the captured requestCode.
     */
    private void sendRequest(final int requestCode, final String mobileNumber, String message) {

        String url = buildUrl(requestCode, mobileNumber);

        final ProgressDialog progressDialog = viewHelper.createProgressDialog(message, "Please wait...", getActivity());
        PgApiClient apiClient = new PgApiClient(getActivity(), url, progressDialog);

        try {
            apiClient.requestJson(new ApiCallback() {
                @Override
                public void onSuccess(final JSONObject response) {

                    progressDialog.dismiss();
                    try {
                        // Any value other than "0" is treated as a server error, and its message
                        // is shown.
                        if (response.getString("error_code").equals("0")) {

                            if (requestCode == 1) {

                                // All keys are read before any field is changed. If one key is
                                // missing, the JSONException leaves the form exactly as it was and
                                // shows the network toast.
                                JSONObject data = response.getJSONObject("data");
                                JSONObject inmateDetails = data.getJSONObject("inmate_details");

                                String inmateId = inmateDetails.getString("inmate_id");
                                String inmateName = inmateDetails.getString("name");
                                String inmateEmail = inmateDetails.getString("email");
                                String inmateAmount = data.getString("amount_to_be_paid");
                                JSONArray payments = data.getJSONArray("payments");
                                JSONArray unpaidAmtDetails = data.getJSONArray("unpaid_amt_details");

                                setInmateId(inmateId);
                                nameInput.setText(inmateName);
                                emailInput.setText(inmateEmail);
                                amountToBePaidInput.setText(inmateAmount);

                                showPreviousPayments(payments);
                                // A zero amount such as "0.00" gives false, so the breakup button
                                // stays inactive. An amount such as "1500" gives true.
                                hasAmountDue = Double.valueOf(inmateAmount) != 0;
                                hasInmateDetails = true;

                                // The list is cleared first, so a second lookup replaces the
                                // breakdown instead of adding to it.
                                unpaidAmountDetails.clear();
                                for (int i = 0; i < unpaidAmtDetails.length(); i++) {
                                    unpaidAmountDetails.add(unpaidAmtDetails.getString(i));
                                }
                                // The rest of the form is hidden until the first successful
                                // lookup.
                                dynamicContent.setVisibility(View.VISIBLE);
                            } else {

                                // Collection saved, open its receipt

                                String paymentId = response.getJSONObject("data").getString("payment_id");
                                Toast.makeText(getActivity(), "Payment details have been updated successfully.", Toast.LENGTH_LONG).show();

                                openReceipt(paymentId);
                            }
                        } else {

                            // Applies to both codes. If an earlier inmate was loaded, their
                            // details and id are wiped so they cannot be saved against a number
                            // that failed.
                            if (hasInmateDetails) {
                                clearForm();
                            }

                            String error = response.getString("message");
                            // The dialog may already be dismissed at this point. A second dismiss
                            // on a dialog that is not showing has no effect.
                            progressDialog.dismiss();
                            viewHelper.showErrorDialog2(getActivity(), error);
                        }
                    }
                    catch (JSONException | NullPointerException e) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "Network error, please try again!", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int errorCode) {

                    // Network failures reset the form in the same way as server errors.
                    if (hasInmateDetails) {
                        clearForm();
                    }

                    progressDialog.dismiss();
                    viewHelper.showErrorDialog2(getActivity(), "Failed to connect to network, please try again!");
                }
            });

        } catch (Exception e) {
            progressDialog.dismiss();
            viewHelper.showErrorDialog2(getActivity(), "An error occurred, please try again!");
        }
    }

    /**
     * Always returns true, so isSessionInvalid can return its result directly. The dialog cannot
     * be cancelled, so the only way out is OK, which after 10 ms finishes this activity and opens
     * the login screen.
     */
    private boolean showSessionExpired() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle("PG Manager");
        dialog.setMessage("Session expired! Please login again to continue.");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        getActivity().finish();
                        Intent intent;
                        intent = new Intent(getActivity(), LoginActivity.class);
                        Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
                        getActivity().startActivity(intent, bundle);
                    }
                }, 10);
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();

        return true;
    }

    /**
     * Turns the underline red and moves focus to the field, which also raises the keyboard through
     * focusView.
     */
    private void showError(TextInputLayout layout, EditText input, String message) {
        layout.setError(message);
        input.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        focusView(input);
    }

    /**
     * For example, 5000 to be paid minus 1500 paid gives "3500.0". If 1500 is due and 2000 is
     * paid, the result is "-500.0", which validateTotalDue rejects. An empty or non-numeric amount
     * leaves the total blank.
     */
    private void computeTotalDue() {

        try {
            double amountToBePaidValue = Double.parseDouble(amountToBePaidInput.getText().toString());
            double amountPaidValue = Double.parseDouble(amountPaidInput.getText().toString().trim());
            double totalDue = amountToBePaidValue - amountPaidValue;
            totalDueInput.setText(String.valueOf(totalDue));
        } catch (NumberFormatException | NullPointerException e) {
            totalDueInput.setText("");
        }
    }

    private void showAmountBreakup() {

        // A new full-screen, focusable popup is inflated on every call. Rows are added after it is
        // shown, so each opening lists the current breakdown once.
        amountBreakupView = getActivity().getLayoutInflater().inflate(R.layout.amount_breakup, null);
        amountBreakupPopup = new PopupWindow(amountBreakupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        amountBreakupPopup.setAnimationStyle(android.R.style.Animation_Toast);

        amountBreakupPopup.setOutsideTouchable(false);
        amountBreakupPopup.setBackgroundDrawable(null);

        amountBreakupPopup.showAtLocation(amountBreakupView, Gravity.CENTER, 0, 0);

        LinearLayout amountBreakupContainer = amountBreakupView.findViewById(R.id.amount_breakup_container);
        CardView amountBreakupClose = amountBreakupView.findViewById(R.id.amount_breakup_close);

        // Each breakdown string becomes a text row with a 5-pixel top margin. An empty list shows
        // one not-available row instead.
        if (!unpaidAmountDetails.isEmpty()) {
            for (Object amountDetail : unpaidAmountDetails) {
                TextView textView = new TextView(getActivity());
                textView.setText((String) amountDetail);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                params.setMargins(0, 5, 0, 0);
                textView.setLayoutParams(params);
                amountBreakupContainer.addView(textView);
            }
        } else {
            TextView textView = new TextView(getActivity());
            textView.setText(R.string.not_available);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            params.setMargins(0, 5, 0, 0);
            textView.setLayoutParams(params);
            amountBreakupContainer.addView(textView);
        }
        amountBreakupClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountBreakupPopup.dismiss();
            }
        });
    }

    /**
     * Stops at the first validator that fails, so only one error is shown and focus goes to that
     * field. The order runs mobile, amount to be paid, amount paid, total due, then date.
     */
    private void submitForm() {

        if (!validateMobile(true)) {
            return;
        }

        if (!validateAmountToBePaid()) {
            return;

        }

        if (!validateAmountPaid(true)) {
            return;

        }

        if (!validateTotalDue()) {
            return;
        }

        if (!validatePaymentDate()) {
            return;
        }

        confirmSubmit();
    }

    /**
     * The watcher calls this with required false, which only clears the error. The submit path
     * uses true and rejects 100 or less, so "100" fails and "150" passes. An empty field fails in
     * both modes.
     */
    private boolean validateAmountPaid(boolean required) {
        if (amountPaidInput.getText().toString().trim().isEmpty()) {
            showError(amountPaidLayout, amountPaidInput, "Enter amount paid");
            return false;
        } else {
            if (required) {

                if (FormatUtils.parseAmount(amountPaidInput.getText().toString().trim(), 0) <= 100) {
                    showError(amountPaidLayout, amountPaidInput, "Enter a valid amount greater than Rs.100");
                    return false;
                }
            } else {
                clearError(amountPaidLayout, amountPaidInput);
            }
        }
        return true;
    }

    /**
     * Only emptiness is checked. The "0" that clearForm writes passes.
     */
    private boolean validateAmountToBePaid() {
        if (amountToBePaidInput.getText().toString().trim().isEmpty()) {
            showError(amountToBePaidLayout, amountToBePaidInput, "Invalid amount. Please check Check-in date and Monthly Rent");
            return false;
        } else {
            clearError(amountToBePaidLayout, amountToBePaidInput);
        }
        return true;
    }

    /**
     * With required true, only lengths under 10 are rejected. Longer numbers pass here, although
     * the lookup runs only for exactly 10 characters.
     */
    private boolean validateMobile(boolean required) {
        if (mobileInput.getText().toString().trim().isEmpty()) {
            showError(mobileLayout, mobileInput, "Enter a mobile number");
            return false;
        } else {

            if (required) {
                if (!(mobileInput.getText().toString().trim()).isEmpty() && mobileInput.getText().toString().trim().length() < 10) {
                    showError(mobileLayout, mobileInput, "Enter a valid 10 digit mobile number");
                    return false;
                }
            } else {
                clearError(mobileLayout, mobileInput);
            }
        }
        return true;
    }

    private boolean validatePaymentDate() {
        if (paymentDateInput.getText().toString().trim().isEmpty()) {
            showError(paymentDateLayout, paymentDateInput, "Select Payment Date");
            return false;
        } else {
            clearError(paymentDateLayout, paymentDateInput);
        }
        return true;
    }

    /**
     * A blank total, which comes from unparseable amounts, is rejected, as is a negative one. Zero
     * passes: 3000 to be paid with 3000 paid gives "0.0" and is accepted.
     */
    private boolean validateTotalDue() {
        if (totalDueInput.getText().toString().trim().isEmpty() || FormatUtils.parseAmount(totalDueInput.getText().toString(), -1) < 0) {
            showError(totalDueLayout, totalDueInput, "Invalid amount. Please check Amount Paid.");
            return false;
        } else {
            clearError(totalDueLayout, totalDueInput);
        }
        return true;
    }

    /**
     * Yes sends the save with code 2 and a null mobile number, which buildUrl does not read for
     * that code. No simply closes the dialog.
     */
    public void confirmSubmit() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle("PG Manager");
        dialog.setMessage("Are you sure you want to submit ?" + "\n" + "This cannot be undone!");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                sendRequest(2, null, "Saving...");

            }
        });

        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                return;
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * If the stored user id or PG id is null or empty, this shows the session-expired dialog and
     * returns true. Otherwise it returns false and shows nothing.
     */
    public boolean isSessionInvalid() {

        String userId = PrefsHelper.getUserString(getActivity(), Permissions.USER_ID.get());
        String pgId = PrefsHelper.getPgId(getActivity());

        if (userId == null || userId.isEmpty()) {
            return showSessionExpired();
        } else if (pgId == null || pgId.isEmpty()) {
            return showSessionExpired();
        } else {
            return false;
        }
    }

    private String getInmateId() {
        return inmateId;
    }

    private void setInmateId(String id) {
        inmateId = id;
    }

    /**
     * One watcher class serves four fields and dispatches on the id of the view it was created
     * with. Only afterTextChanged does any work.
     */
    private class FieldTextWatcher implements TextWatcher {

        private View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Amount paid both validates and recomputes the total. Amount to be paid only
            // recomputes. Mobile moves focus and validates. Payment date validates.
            switch (view.getId()) {

                case R.id.collections_amount_paid:
                    validateAmountPaid(false);
                    computeTotalDue();
                    break;

                case R.id.collections_amount_tobe_paid:
                    computeTotalDue();
                    break;

                case R.id.collections_mobile:
                    // Moving focus at exactly 10 characters makes the mobile field lose focus,
                    // which is what starts the lookup.
                    if (mobileInput.getText().toString().length() == 10) {
                        amountPaidInput.requestFocus();
                    }
                    validateMobile(false);
                    break;

                case R.id.collections_payment_date:
                    validatePaymentDate();
                    break;
            }
        }
    }

    /**
     * After 10 ms, finishes this activity and starts the receipt screen. The extras are requester
     * set to "collections" and the paymentId from the save response.
     */
    private void openReceipt(final String paymentId) {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                getActivity().finish();
                Intent intent;
                intent = new Intent(getActivity(), ReceiptActivity.class);
                intent.putExtra("requester", "collections");
                intent.putExtra("paymentId", paymentId);
                Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in, R.anim.slide_out).toBundle();
                getActivity().startActivity(intent, bundle);
            }
        }, 10);
    }
}
