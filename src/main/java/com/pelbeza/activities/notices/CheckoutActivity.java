/*
 * Runs a checkout from a CheckoutDetailsModel passed as the serializable "data" extra. It shows
 * the inmate's details, renders one editable row per existing payment, and lets the user add extra
 * payments through a bottom popup. Each row's amount fields and tax checkbox write straight into
 * their CheckoutPaymentDto through watcher and listener objects, so the shared model holds the
 * user's edits. On checkout, checkPaymentDues requires collected and returned amounts on every
 * payment, asks the backend for a due count and shows a confirm dialog. submitCheckout then POSTs
 * the whole model as JSON. Success and back both return to UserAccountActivity with a
 * fragmentIndex chosen from the requester extra.
 */
package com.pelbeza.activities.notices;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.CheckoutDetailsModel;
import com.pelbeza.model.PaymentType;
import com.pelbeza.model.RentCollectionFrequency;
import com.pelbeza.model.dto.CheckoutPaymentDto;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.UiHelper;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

import dialogs.ConfirmDialog;

public class CheckoutActivity extends BaseActivity {

    private RelativeLayout rootLayout;

    private ScrollView scrollView;

    private TextView mobileText;

    private TextView inmateNameText;

    private TextView checkoutDateText;

    private TextView advancePaidText;

    private TextView rentText;

    private TextView bedInfoText;

    private TextView addPaymentButton;

    /**
     * Replaced each time the add-payment popup opens; dismissPopup and savePayment act on the
     * latest one.
     */
    private AddOptionPopup addPaymentPopup;

    private TextView checkoutButton;

    private Bundle intentExtras;

    /**
     * Copied from the model in bindViews and read by addPaymentRow to show or hide each row's tax
     * checkbox, so it must be set before rows render.
     */
    private boolean gstEnabled;

    /**
     * Each requester flag compares the extra with one string ignoring case, so at most one is
     * true. navigateBack checks fromNotice first, then fromInmates.
     */
    private boolean fromNotice;

    /**
     * Kept so that the positive-button handler can dismiss the dialog it belongs to.
     */
    private ConfirmDialog checkoutDialog;

    private boolean fromCheckout;

    private boolean fromInmates;

    private LinearLayout paymentsContainer;

    /**
     * This field and the next three belong to the currently open popup and are rebound by
     * showAddPaymentPopup. The validators and savePayment read them.
     */
    private TextInputLayout paymentTypeInput;

    private TextInputLayout amountCollectedInput;

    private AutoCompleteTextView paymentTypeText;

    private TextInputEditText amountCollectedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        enableHomeButton();
        bindViews();
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.activity_checkout);
        scrollView = findViewById(R.id.checkoutScrollView);
        mobileText = findViewById(R.id.mobileText);
        inmateNameText = findViewById(R.id.inmateNameText);
        checkoutDateText = findViewById(R.id.checkoutDateText);
        advancePaidText = findViewById(R.id.advancePaidText);
        rentText = findViewById(R.id.rentText);
        bedInfoText = findViewById(R.id.bedInfoText);
        paymentsContainer = findViewById(R.id.paymentsContainer);
        addPaymentButton = findViewById(R.id.addPaymentButton);
        checkoutButton = findViewById(R.id.checkoutButton);
        // Without extras nothing is filled in and neither button gets a listener.
        intentExtras = getIntent().getExtras();

        if (intentExtras != null) {
            String requester = intentExtras.getString("requester");
            fromNotice = "notice".equalsIgnoreCase(requester);
            fromInmates = "inmates".equalsIgnoreCase(requester);
            fromCheckout = "checkout".equalsIgnoreCase(requester);
            // This one model instance is captured by both click listeners and changed as rows are
            // edited, so submitCheckout sends every edit made on screen.
            CheckoutDetailsModel checkoutDetails = (CheckoutDetailsModel) intentExtras.getSerializable("data");
            inmateNameText.setText(checkoutDetails.getName());
            mobileText.setText(checkoutDetails.getMobile());
            checkoutDateText.setText(checkoutDetails.getCheckoutDate());
            // A null advance or rent is shown as 0. The values are formatted with 2 digits.
            Double advance = checkoutDetails.getAdvancePaid() == null ? 0d : checkoutDetails.getAdvancePaid();
            Double rent = checkoutDetails.getRent() == null ? 0d : checkoutDetails.getRent();
            advancePaidText.setText(FormatUtils.formatCurrencyWithDigits(advance, 2));
            rentText.setText(FormatUtils.formatCurrencyWithDigits(rent, 2));
            bedInfoText.setText(checkoutDetails.getBedInfo());
            // Must run before renderPayments, because each row reads the flag when it is built.
            setGstEnabled(checkoutDetails.isGstEnabled());
            renderPayments(checkoutDetails);
            checkoutButton.setOnClickListener(view -> onCheckoutClicked(checkoutDetails, view));
            addPaymentButton.setOnClickListener(view -> onAddPaymentClicked(checkoutDetails, view));
        }
    }

    private void renderPayments(CheckoutDetailsModel checkoutDetails) {
        // A null or empty list renders no rows. Otherwise each payment gets a row formatted for
        // the model's rent collection frequency.
        List<CheckoutPaymentDto> payments = checkoutDetails.getPayments();

        if (payments != null && !payments.isEmpty()) {
            String frequency = checkoutDetails.getRentCollectionFrequency();
            payments.forEach(payment -> addPaymentRowFor(frequency, payment));
        }
    }

    /**
     * Builds a new popup on every call and rebinds the popup field views. It is shown at the
     * bottom with the slide-up style, with outside touches turned off.
     */
    private void showAddPaymentPopup(CheckoutDetailsModel checkoutDetails) {
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.add_payment_popup, getRootLayout(), false);
        addPaymentPopup = new AddOptionPopup(getRootLayout(), popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        addPaymentPopup.setAnimationStyle(R.style.SlideUpAnimation);
        addPaymentPopup.setOutsideTouchable(false);
        addPaymentPopup.setBackgroundDrawable(null);
        addPaymentPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(getString(R.string.payment_details));
        ImageView closeButton = popupView.findViewById(R.id.popupCloseButton);
        paymentTypeInput = popupView.findViewById(R.id.paymentTypeInput);
        amountCollectedInput = popupView.findViewById(R.id.amountCollectedInput);
        paymentTypeText = popupView.findViewById(R.id.paymentTypeText);
        amountCollectedText = popupView.findViewById(R.id.amountCollectedText);
        TextView addButton = popupView.findViewById(R.id.addButton);
        closeButton.setOnClickListener(this::dismissPopup);
        // Rent, maintenance and advance are not offered as extra checkout payments
        List<String> paymentTypes = Arrays.stream(PaymentType.values()).map(PaymentType::type).collect(Collectors.toList());
        paymentTypes.remove(PaymentType.RENT.type());
        paymentTypes.remove(PaymentType.MAINTENANCE.type());
        paymentTypes.remove(PaymentType.ADVANCE.type());
        ArrayAdapter<String> paymentTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paymentTypes);
        paymentTypeText.setAdapter(paymentTypeAdapter);
        // Tapping the field opens the full list of payment types without any typing.
        paymentTypeText.setOnClickListener(this::showPaymentTypeDropdown);
        // Each edit revalidates its field, so a missing-value error clears as soon as text
        // appears.
        paymentTypeText.addTextChangedListener(new RequiredFieldWatcher(paymentTypeText));
        amountCollectedText.addTextChangedListener(new RequiredFieldWatcher(amountCollectedText));
        // When the model has no payment list, a new empty list is made here. It is attached to the
        // model only once a payment is saved.
        List<CheckoutPaymentDto> payments = Optional.ofNullable(checkoutDetails.getPayments()).orElse(new ArrayList<>());
        addButton.setOnClickListener(view -> savePayment(checkoutDetails, payments, view));
    }

    private void dismissPopup(View view) {
        addPaymentPopup.dismiss();
    }

    private void showPaymentTypeDropdown(View view) {
        paymentTypeText.showDropDown();
    }

    /**
     * Checks the type first, then the amount, and stops at the first failure, so the amount error
     * is not shown while the type is still missing.
     */
    private void savePayment(CheckoutDetailsModel checkoutDetails, List<CheckoutPaymentDto> payments, View view) {
        if (!validatePaymentType()) {
            return;
        }

        if (!validateAmount()) {
            return;
        }

        String paymentType = paymentTypeText.getText().toString();
        double amountCollected;
        try {
            // Non-empty text that is not a number, such as "5..0", shows the invalid-amount error
            // and keeps the popup open.
            amountCollected = Double.parseDouble(amountCollectedText.getText().toString());
        } catch (NumberFormatException e) {
            showInputError(amountCollectedInput, getString(R.string.invalid_amount));
            return;
        }
        CheckoutPaymentDto paymentDto = new CheckoutPaymentDto();
        paymentDto.setPaymentType(PaymentType.fromString(paymentType));
        paymentDto.setAmountCollected(amountCollected);
        // The entered amount fills collected, to be paid, paid and due alike, and returnable is 0.
        // For example, entering 500 gives a row showing 500 in every amount and 0 returnable.
        paymentDto.setAmountToBePaid(amountCollected);
        paymentDto.setAmountPaid(amountCollected);
        paymentDto.setAmountDue(amountCollected);
        paymentDto.setReturnableAmount(0d);
        // The checkout date serves as both the from and the to month of the new payment.
        paymentDto.setMonth(checkoutDetails.getCheckoutDate());
        paymentDto.setToMonth(checkoutDetails.getCheckoutDate());
        payments.add(paymentDto);
        // Needed when the list was made in the popup; otherwise the same list is set back on the
        // model.
        checkoutDetails.setPayments(payments);
        addPaymentPopup.dismiss();
        addPaymentRow(checkoutDetails.getRentCollectionFrequency(), paymentDto);
        // Posted so that the scroll runs after the new row has been laid out; scrolling at once
        // could stop short of it.
        scrollView.post(this::scrollToBottom);

    }

    private boolean validatePaymentType() {
        // Trimmed, so text made only of spaces counts as missing.
        if (paymentTypeText.getText().toString().trim().isEmpty()) {
            showInputError(paymentTypeInput, getString(R.string.payment_type_missing));
            return false;
        } else {
            clearInputError(paymentTypeInput);
        }
        return true;
    }

    private boolean validateAmount() {
        if (amountCollectedText.getText().toString().trim().isEmpty()) {
            showInputError(amountCollectedInput, getString(R.string.amount_missing));
            return false;
        } else {
            clearInputError(amountCollectedInput);
        }
        return true;
    }

    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void addPaymentRow(String frequency, CheckoutPaymentDto payment) {
        // Inflated with no parent; it is attached to paymentsContainer only at the end of this
        // method.
        View paymentView = getLayoutInflater().inflate(R.layout.checkout_payment_layout, null);
        TextView paymentInfoText = paymentView.findViewById(R.id.paymentInfoText);
        TextView amountToBePaidText = paymentView.findViewById(R.id.amountToBePaidText);
        TextView amountPaidText = paymentView.findViewById(R.id.amountPaidText);
        TextView amountDueText = paymentView.findViewById(R.id.amountDueText);
        TextView returnableAmountText = paymentView.findViewById(R.id.returnableAmountText);
        TextInputLayout amountCollectedInput = paymentView.findViewById(R.id.amountCollectedInput);
        TextInputLayout amountReturnedInput = paymentView.findViewById(R.id.amountReturnedInput);
        TextInputEditText amountCollected = paymentView.findViewById(R.id.amountCollectedText);
        TextInputEditText amountReturned = paymentView.findViewById(R.id.amountReturnedText);
        CheckBox doNotCollectTaxCheckbox = paymentView.findViewById(R.id.doNotCollectTaxCheckbox);

        if (isGstEnabled()) {
            doNotCollectTaxCheckbox.setVisibility(View.VISIBLE);
        } else {
            doNotCollectTaxCheckbox.setVisibility(View.GONE);
        }

        // Frequency is matched case-sensitively against the type() strings. Monthly shows one
        // month, and the longer periods show a from–to range. Any other value, or null, puts the
        // raw dates into the range text without reformatting.
        if (RentCollectionFrequency.MONTHLY.type().equals(frequency)) {
            String month = FormatUtils.reformatDateMonthYear(payment.getMonth());
            paymentInfoText.setText(getString(R.string.payment_info, payment.getPaymentType().type(), month));
        } else if (RentCollectionFrequency.QUARTERLY.type().equals(frequency) || RentCollectionFrequency.HALF_YEARLY.type().equals(frequency)
                || RentCollectionFrequency.YEARLY.type().equals(frequency)) {
            String fromMonth = FormatUtils.reformatDateMonthYear(payment.getMonth());
            String toMonth = FormatUtils.reformatDateMonthYear(payment.getToMonth());
            paymentInfoText.setText(getString(R.string.payment_info2, payment.getPaymentType().type(), fromMonth, toMonth));
        } else {
            paymentInfoText.setText(getString(R.string.payment_info2, payment.getPaymentType().type(), payment.getMonth(), payment.getToMonth()));
        }
        // Watchers are attached before the fields are filled, so the setText calls below also run
        // them. That copies the initial due and returnable amounts into the payment's collected
        // and returned amounts.
        amountCollected.addTextChangedListener(new AmountTextWatcher(amountCollectedInput, amountCollected, payment));
        amountReturned.addTextChangedListener(new AmountTextWatcher(amountReturnedInput, amountReturned, payment));
        doNotCollectTaxCheckbox.setOnCheckedChangeListener(new TaxCheckChangeListener(payment));
        amountToBePaidText.setText(FormatUtils.formatCurrencyWithDigits(payment.getAmountToBePaid(), 2));
        amountPaidText.setText(FormatUtils.formatCurrencyWithDigits(payment.getAmountPaid(), 2));
        amountDueText.setText(FormatUtils.formatCurrencyWithDigits(payment.getAmountDue(), 2));
        returnableAmountText.setText(FormatUtils.formatCurrencyWithDigits(payment.getReturnableAmount(), 2));
        // For example, a payment due 1200.0 gets collected text "1200.0" and its watcher sets
        // amountCollected to 1200.0, so an untouched row passes checkPaymentDues.
        amountCollected.setText(String.valueOf(payment.getAmountDue()));
        amountReturned.setText(String.valueOf(payment.getReturnableAmount()));
        paymentsContainer.addView(paymentView);
    }

    private void addPaymentRowFor(String frequency, CheckoutPaymentDto payment) {
        addPaymentRow(frequency, payment);
    }

    private void onAddPaymentClicked(CheckoutDetailsModel checkoutDetails, View view) {
        showAddPaymentPopup(checkoutDetails);
    }

    private void onCheckoutClicked(CheckoutDetailsModel checkoutDetails, View view) {
        checkPaymentDues(checkoutDetails);
    }

    /**
     * fragmentIndex is 9 when coming from notices, 4 from inmates, and 10 for any other requester.
     */
    private void navigateBack() {
        Bundle extras = new Bundle();
        if (fromNotice) {
            extras.putInt("fragmentIndex", 9);
        } else if (fromInmates) {
            extras.putInt("fragmentIndex", 4);
        } else {
            extras.putInt("fragmentIndex", 10);
        }
        UiHelper.switchActivityWithExtras(this, UserAccountActivity.class, extras);
    }

    private void checkPaymentDues(CheckoutDetailsModel checkoutDetails) {
        boolean inValid = false;
        // Every payment row needs both a collected and a returned amount before checkout
        if (checkoutDetails.getPayments() != null) {
            for (CheckoutPaymentDto payment : checkoutDetails.getPayments()) {
                if (payment.getAmountCollected() == null || payment.getAmountReturned() == null) {
                    inValid = true;
                }
            }
        }

        if (inValid) {
            showDialog(this, getString(R.string.checkout_payments_missing));
            return;
        }
        // Asks for the due count for this inmate up to the checkout date. The response body is
        // read as a plain integer.
        String requestUrl = resolveString(this, "https://backend.example/rest/{pgId}/payment/dueCount");
        RequestParams requestParams = new RequestParams();
        requestParams.add("inmateUuid", checkoutDetails.getInmateUuid());
        requestParams.add("checkoutDate", checkoutDetails.getCheckoutDate());
        LoadingDialog loadingDialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, requestUrl, loadingDialog);
        apiClient.sendGet(requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                String body2 = new String(body);
                Integer paymentDue = Integer.parseInt(body2);
                // A positive count goes into the prompt: for example, 2 uses the payment-due text
                // with 2. Zero or less uses the plain prompt.
                if (paymentDue > 0) {
                    showCheckoutConfirm(getString(R.string.checkout_prompt_text_with_payment_due, paymentDue), checkoutDetails);
                } else {
                    showCheckoutConfirm(getString(R.string.checkout_prompt_text), checkoutDetails);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                showMessage(rootLayout, errorResponse);
            }
        });
    }

    private void showCheckoutConfirm(String message, CheckoutDetailsModel checkoutDetails) {
        (checkoutDialog = ConfirmDialog.create(this).setCancelable(true).setMessage(message).setPositiveText(getString(R.string.yes)).setPositiveListener(view -> confirmCheckout(checkoutDetails, view))).show();
    }

    private void confirmCheckout(CheckoutDetailsModel checkoutDetails, View view) {
        // Closes the confirm dialog before the save request and its saving dialog start.
        checkoutDialog.dismiss();
        submitCheckout(checkoutDetails);
    }

    private void submitCheckout(CheckoutDetailsModel checkoutDetails) {
        try {
            // Serializes the whole model, including each payment's edited amounts and
            // doNotCollectTax flag.
            StringEntity entity = new StringEntity(JsonUtils.toJson(checkoutDetails), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            String requestUrl = this.resolveString(this, "https://backend.example/rest/{pgId}/checkout");
            LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
            ApiClient apiClient = new ApiClient(this, requestUrl, loadingDialog);
            apiClient.sendPostJson(entity, new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    // Navigation waits until the user taps the success dialog.
                    showSuccessWithListener(CheckoutActivity.this, getString(R.string.checkout_successful), this::onSavedClicked);
                }

                private void onSavedClicked(View view) {
                    navigateBack();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                    showMessage(rootLayout, errorResponse);
                }
            });
        } catch (Exception e) {
            // Failures while building the JSON entity or the request show the generic error
            // message.
            showMessage(rootLayout, getString(R.string.exception_message));
        }
    }

    /**
     * Public accessors for the GST flag; within this class they are used by bindViews and
     * addPaymentRow.
     */
    public void setGstEnabled(boolean gstEnabled) {
        this.gstEnabled = gstEnabled;
    }

    public boolean isGstEnabled() {
        return gstEnabled;
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    /**
     * Validates the popup field it watches after every change. The view id picks which check runs,
     * and any other id does nothing.
     */
    private class RequiredFieldWatcher implements TextWatcher {

        private final View view;

        public RequiredFieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            int id = view.getId();
            if (id == R.id.paymentTypeText) {
                validatePaymentType();
            } else if (id == R.id.amountCollectedText) {
                validateAmount();
            }
        }
    }

    /**
     * Keeps one payment's collected or returned amount in step with its row input. The input's id
     * chooses which of the two amounts is set.
     */
    private class AmountTextWatcher implements TextWatcher {

        private final TextInputLayout layout;

        private final TextInputEditText input;

        private final CheckoutPaymentDto payment;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            int id = input.getId();
            String inputText = input.getText().toString();

            if (id == R.id.amountCollectedText) {
                // Empty text sets the amount to null, which checkPaymentDues treats as missing.
                if (!(checkAmountInput())) {
                    payment.setAmountCollected(null);
                    return;
                }
                // parseAmount also returns null for text that cannot be parsed, so an invalid
                // number blocks checkout too.
                payment.setAmountCollected(parseAmount(inputText));
            } else if (id == R.id.amountReturnedText) {
                if (!(checkAmountInput())) {
                    payment.setAmountReturned(null);
                    return;
                }
                payment.setAmountReturned(parseAmount(inputText));
            }
        }

        private boolean checkAmountInput() {
            if (input.getText().toString().trim().isEmpty()) {
                showInputError(layout, getString(R.string.amount_missing));
                return false;
            } else {
                clearInputError(layout);
            }
            return true;
        }


        /**
         * On NumberFormatException, for example for a lone "-", it shows the invalid-amount error
         * and returns null.
         */
        private Double parseAmount(String text) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                showInputError(layout, getString(R.string.invalid_amount));
                return null;
            }
        }

        /**
         * The second parameter may be either the collected or the returned input, whatever its
         * name says.
         */
        private AmountTextWatcher(TextInputLayout layout, TextInputEditText amountCollected, CheckoutPaymentDto payment) {
            this.layout = layout;
            this.input = amountCollected;
            this.payment = payment;
        }
    }

    private class TaxCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        private final CheckoutPaymentDto payment;

        public TaxCheckChangeListener(CheckoutPaymentDto payment) {
            this.payment = payment;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Copies the row's checkbox state into the payment, so the flag goes out with the
            // checkout JSON.
            payment.setDoNotCollectTax(isChecked);
        }
    }
}
