/*
 * Lists the payment options for the entity named by the "pgId" intent extra, and lets the user
 * add, select or delete them through a REST backend. onCreate sets up the list and loads it with a
 * GET, and each successful add, select or delete loads it again, which installs a new adapter.
 * Button taps on a card come back through the adapter's listener and are checked against the
 * stored permission names. They then pass through a confirm dialog before the PATCH or DELETE
 * request. The add popup is a form whose required fields are flagged by view tags "1" or "0";
 * picking a type sets these flags, and both submit validation and the live text watchers read
 * them.
 */
package com.pelbeza.activities.profile.paymentoptions;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.dto.PaymentOptionDto;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

import dialogs.ConfirmDialog;

public class PaymentSettingsActivity extends BaseActivity {
    private RecyclerView paymentOptionsRecyclerView;
    private RelativeLayout rootLayout;
    /**
     * Read once in setupViews. Every request URL takes its pgId string from these extras.
     */
    private Bundle extras;
    private ProgressBar progressBar;
    /**
     * Replaced each time the add popup opens. It is dismissed by the close button or after a
     * successful post.
     */
    private AddOptionPopup addOptionPopup;
    private TextInputLayout paymentTypeInputLayout;
    private AutoCompleteTextView paymentTypeField;
    private LinearLayout textInputContainer;
    private TextInputLayout accountNumberInputLayout;
    private TextInputLayout upiIdInputLayout;
    private TextInputLayout ifscInputLayout;
    private TextInputLayout bankNameInputLayout;
    private TextInputLayout bankBranchInputLayout;
    private TextInputLayout accHolderInputLayout;
    private TextInputLayout paymentLinkInputLayout;
    private TextInputEditText accountNumberField;
    private TextInputEditText upiIdField;
    private TextInputEditText ifscField;
    private TextInputEditText bankNameField;
    private TextInputEditText bankBranchField;
    private TextInputEditText accHolderNameField;
    private TextInputEditText paymentLinkField;
    /**
     * Holds the most recent confirm dialog so its positive listener can dismiss it. The select and
     * delete flows share this one field.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Permission names loaded from preferences in setupViews. The add and edit checks match them
     * by exact string.
     */
    private List permissions;
    /**
     * Root view of the current add popup. Post failures are shown on this view rather than on
     * rootLayout, and the popup stays open.
     */
    private View popupView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_settings);
        enableHomeButton();
        setupViews();
    }

    private void setupViews() {
        extras = getIntent().getExtras();
        rootLayout = findViewById(R.id.activity_payment_settings);
        progressBar = findViewById(R.id.progressBar);

        paymentOptionsRecyclerView = findViewById(R.id.payment_options_recycler_view);
        paymentOptionsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearManager = new LinearLayoutManager(PaymentSettingsActivity.this);
        paymentOptionsRecyclerView.setLayoutManager(linearManager);

        FloatingActionButton addButton = findViewById(R.id.addPaymentOptionButton);
        // Loaded once here, so a change to the stored permissions takes effect only when the
        // activity is created again.
        permissions = PrefsHelper.getUserStringList(PaymentSettingsActivity.this, Permissions.PERMISSIONS.get());
        // Users without this permission never see the add button. The click listener below is
        // still attached, but a GONE button cannot be tapped.
        if (!permissions.contains("Add payment configurations")) {
            addButton.setVisibility(View.GONE);
        }

        addButton.setOnClickListener(this::onAddClicked);
        // First load; later loads follow each successful add, select or delete.
        loadPaymentOptions();
    }

    private void onAddClicked(View button) {
        showAddPopup();
    }

    private void loadPaymentOptions() {
        // Clears any earlier error text before a new request starts, so a retry that succeeds
        // leaves no stale message.
        hideStatusMessage();
        // The URL template contains a {pgId} placeholder, and applyPgId receives it together with
        // the pgId extra.
        String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/paymentSettings");
        new ApiClient(PaymentSettingsActivity.this, url,
                progressBar).sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // The body is parsed as a JSON array of PaymentOptionDto. The anonymous TypeToken
                // subclass keeps the generic element type that Gson needs at runtime.
                List<PaymentOptionDto> options = (List<PaymentOptionDto>) JsonUtils.fromJson(body,
                        new TypeToken<ArrayList<PaymentOptionDto>>() {
                        }.getType());
                showPaymentOptions(options);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body) {
                // On failure the list is replaced by an empty one before the error is shown, so
                // cards from an earlier load do not stay on screen.
                List<PaymentOptionDto> emptyList = Collections.emptyList();
                showPaymentOptions(emptyList);
                showStatusMessage(body);
            }
        });
    }

    /**
     * A new adapter is built for every load rather than updating the old one. The click listener
     * is attached right after setAdapter, before any tap can reach a holder.
     */
    private void showPaymentOptions(List<PaymentOptionDto> paymentOptionDtos) {
        PaymentOptionsAdapter adapter = new PaymentOptionsAdapter(PaymentSettingsActivity.this,
                paymentOptionDtos);
        paymentOptionsRecyclerView.setAdapter(adapter);
        adapter.setOptionClickListener(this::onOptionClicked);
    }

    /**
     * Both select and delete need the edit permission. Without it only a message is shown and no
     * dialog opens.
     */
    private void onOptionClicked(int position, View optionElement) {
        if (!permissions.contains("Edit payment configurations")) {
            showMessage(rootLayout, getString(R.string.permission_error));
            return;
        }
        // The tag is the option id that PaymentOptionsAdapter.bind set on both buttons. The view
        // id then tells which of the two buttons was tapped.
        Long paymentOptionId = (Long) optionElement.getTag();
        if (optionElement.getId() == R.id.payment_option_select) {
            confirmSelect(paymentOptionId);
        }
        else if (optionElement.getId() == R.id.payment_option_delete) {
            confirmDelete(paymentOptionId);
        }
    }

    /**
     * Only a positive listener is set, so the PATCH is sent only after the user confirms.
     */
    private void confirmSelect(Long paymentOptionId) {
        String promptText = getString(R.string.select_payment_option_prompt_text);
        confirmDialog = ConfirmDialog
                .create(PaymentSettingsActivity.this)
                .setCancelable(true)
                .setMessage(promptText)
                .setPositiveText(getString(R.string.yes))
                .setNegativeText(getString(R.string.no))
                .setPositiveListener(view -> onSelectConfirmed(paymentOptionId, view));
        confirmDialog.show();
    }

    private void onSelectConfirmed(Long paymentOptionId, View buttonView) {
        // The shared field still holds this dialog, because each confirm call replaces the field
        // just before showing its dialog.
        confirmDialog.dismiss();
        selectPaymentOption(paymentOptionId);
    }

    private void selectPaymentOption(Long paymentOptionId) {
        // The option id goes into the path, so id 42 gives a path ending in
        // paymentSettings/42/select.
        String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/paymentSettings/" + paymentOptionId + "/select");
        LoadingDialog progressDialog = showProgressDialog(PaymentSettingsActivity.this,
                getString(R.string.saving));
        // Params are empty because the target option is named in the path.
        RequestParams requestParams = new RequestParams();
        // The loading dialog goes to ApiClient with the URL; neither callback here dismisses it.
        new ApiClient(PaymentSettingsActivity.this, url, progressDialog)
                .sendPatch(requestParams, new ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String body) {
                        // On failure the server's body text is shown and the list is not reloaded.
                        showMessage(rootLayout, body);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        showSuccessMessage(rootLayout,
                                getString(R.string.payment_option_selection_successful));
                        // The list is reloaded so the selected label moves to the newly active
                        // option.
                        loadPaymentOptions();
                    }
                });
    }

    private void confirmDelete(Long paymentOptionId) {
        String promptText = getString(R.string.delete_payment_option_prompt_text);
        confirmDialog = ConfirmDialog
                .create(PaymentSettingsActivity.this)
                .setCancelable(true)
                .setMessage(promptText)
                .setPositiveText(getString(R.string.yes))
                .setNegativeText(getString(R.string.no))
                .setPositiveListener(view -> onDeleteConfirmed(paymentOptionId, view));
        confirmDialog.show();
    }

    private void onDeleteConfirmed(Long paymentOptionId, View buttonView) {
        confirmDialog.dismiss();
        deletePaymentOption(paymentOptionId);
    }

    private void deletePaymentOption(Long id) {
        // The option id is the last path segment, so id 42 gives a path ending in
        // paymentSettings/42.
        String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/paymentSettings/" + id);
        LoadingDialog progressDialog = showProgressDialog(PaymentSettingsActivity.this,
                getString(R.string.saving));
        RequestParams requestParams = new RequestParams();
        new ApiClient(PaymentSettingsActivity.this, url, progressDialog)
                .sendDelete(requestParams, new ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String body) {
                        showMessage(rootLayout, body);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        showSuccessMessage(rootLayout,
                                getString(R.string.payment_option_deletion_successful));
                        // The list is reloaded so the deleted card disappears.
                        loadPaymentOptions();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        openManagePg();
    }

    private void openManagePg() {
        Bundle extras = new Bundle();
        extras.putString("requester", "paymentSettings");
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, extras);
    }

    /**
     * Each call inflates a fresh popup and rebinds every form field reference. Fields, tags and
     * watchers from an earlier popup are replaced, and each new popup starts with no type chosen.
     */
    private void showAddPopup() {
        LayoutInflater layoutInflater = getLayoutInflater();
        popupView = layoutInflater.inflate(R.layout.add_payment_option_popup,
                getRootLayout(), false);
        addOptionPopup = new
                AddOptionPopup(getRootLayout(), popupView, -1,
                -2, true);
        addOptionPopup.setAnimationStyle(R.style.SlideUpAnimation);
        addOptionPopup.setOutsideTouchable(false);
        addOptionPopup.setBackgroundDrawable(null);
        addOptionPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(getString(R.string.add_payment_option));
        ImageView closeButton = popupView.findViewById(R.id.popupCloseButton);
        paymentTypeInputLayout = popupView.findViewById(R.id.input_payment_option_type);
        paymentTypeField = popupView.findViewById(R.id.payment_option_type);
        textInputContainer = popupView.findViewById(R.id.text_input_container);
        accountNumberInputLayout = popupView.findViewById(R.id.input_account_number);
        upiIdInputLayout = popupView.findViewById(R.id.input_upi_id);
        ifscInputLayout = popupView.findViewById(R.id.input_bank_ifsc);
        bankNameInputLayout = popupView.findViewById(R.id.input_bank_name);
        bankBranchInputLayout = popupView.findViewById(R.id.input_bank_branch);
        accHolderInputLayout = popupView.findViewById(R.id.input_acc_holder_name);
        accountNumberField = popupView.findViewById(R.id.account_number);
        upiIdField = popupView.findViewById(R.id.upi_id);
        ifscField = popupView.findViewById(R.id.bank_ifsc);
        bankNameField = popupView.findViewById(R.id.bank_name);
        bankBranchField = popupView.findViewById(R.id.bank_branch);
        accHolderNameField = popupView.findViewById(R.id.acc_holder_name);
        paymentLinkInputLayout = popupView.findViewById(R.id.payment_link_input);
        paymentLinkField = popupView.findViewById(R.id.payment_link);
        TextView submitButton = popupView.findViewById(R.id.submitButton);
        // The dropdown shows the entries of R.array.payment_options. TypeSelectedListener switches
        // on their positions, so the order of that array decides which fields become required.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.payment_options));
        paymentTypeField.setAdapter(arrayAdapter);

        // Tapping the field opens the full list at once instead of waiting for typed text.
        paymentTypeField.setOnClickListener(this::onTypeClicked);
        paymentTypeField.setOnItemClickListener(new TypeSelectedListener());
        // Each field gets its own watcher that knows its view, so afterTextChanged re-checks only
        // the field being edited.
        paymentTypeField.addTextChangedListener(new FieldWatcher(paymentTypeField));
        accountNumberField.addTextChangedListener(new FieldWatcher(accountNumberField));
        upiIdField.addTextChangedListener(new FieldWatcher(upiIdField));
        ifscField.addTextChangedListener(new FieldWatcher(ifscField));
        bankNameField.addTextChangedListener(new FieldWatcher(bankNameField));
        bankBranchField.addTextChangedListener(new FieldWatcher(bankBranchField));
        accHolderNameField.addTextChangedListener(new FieldWatcher(accHolderNameField));
        paymentLinkField.addTextChangedListener(new FieldWatcher(paymentLinkField));


        closeButton.setOnClickListener(this::onPopupCloseClicked);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    private void onTypeClicked(View view) {
        paymentTypeField.showDropDown();
    }

    private void onPopupCloseClicked(View closeButton) {
        addOptionPopup.dismiss();
    }

    private void onSubmitClicked(View submitButton) {
        submitPaymentOption();
    }

    /**
     * The type is always validated, while every other field is checked only when its tag is "1". A
     * tag never set makes String.valueOf return "null", so that field is skipped. Checks stop at
     * the first failing field.
     */
    private void submitPaymentOption() {
        if (!validateType()) {
            return;
        }
        if ("1".equals(String.valueOf(accountNumberField.getTag())) && !validateAccountNumber()) {
            return;
        }
        if ("1".equals(String.valueOf(upiIdField.getTag())) && !validateUpiId()) {
            return;
        }
        if ("1".equals(String.valueOf(ifscField.getTag())) && !validateIfsc()) {
            return;
        }
        if ("1".equals(String.valueOf(bankNameField.getTag())) && !validateBankName()) {
            return;
        }
        if ("1".equals(String.valueOf(bankBranchField.getTag())) && !validateBankBranch()) {
            return;
        }
        if ("1".equals(String.valueOf(accHolderNameField.getTag())) && !validateAccHolderName()) {
            return;
        }
        if ("1".equals(String.valueOf(paymentLinkField.getTag())) && !validatePaymentLink()) {
            return;
        }

        // The type is sent untrimmed and the other values are trimmed. Fields not required for the
        // chosen type are still sent, either empty or holding whatever was typed into them.
        String type = paymentTypeField.getText().toString();
        String accountNumber = accountNumberField.getText().toString().trim();
        String upiId = upiIdField.getText().toString().trim();
        String ifsc = ifscField.getText().toString().trim();
        String bankName = bankNameField.getText().toString().trim();
        String bankBranch = bankBranchField.getText().toString().trim();
        String accHolderName = accHolderNameField.getText().toString().trim();
        String paymentLink = paymentLinkField.getText().toString().trim();

        StringEntity entity;
        try {
            PaymentOptionDto paymentOptionDto = new PaymentOptionDto();
            paymentOptionDto.setType(type);
            paymentOptionDto.setAccountNumber(accountNumber);
            paymentOptionDto.setUpiId(upiId);
            paymentOptionDto.setIfsc(ifsc);
            paymentOptionDto.setBank(bankName);
            paymentOptionDto.setBranch(bankBranch);
            paymentOptionDto.setAccountHolderName(accHolderName);
            paymentOptionDto.setPaymentLink(paymentLink);
            // The DTO is serialized to JSON, encoded as UTF-8, and given an explicit JSON
            // Content-Type header for the POST.
            entity = new StringEntity(JsonUtils.toJson(paymentOptionDto), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/paymentSettings");
            postPaymentOption(url, entity);
        } catch (Exception e) {
            showMessage(rootLayout, getString(R.string.exception_message));
        }
    }

    private void postPaymentOption(String url, StringEntity entity) {
        LoadingDialog progressDialog = showProgressDialog(PaymentSettingsActivity.this,
                getString(R.string.saving));
        new ApiClient(PaymentSettingsActivity.this, url,
                progressDialog).sendPostJson(entity, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // The popup closes only on success, so a failed post leaves the user's input in
                // place.
                addOptionPopup.dismiss();
                showSuccessMessage(rootLayout,
                        getString(R.string.payment_option_save_successful));
                loadPaymentOptions();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body) {
                showMessage(popupView, body);
            }
        });
    }

    private boolean validateType() {
        // The type text is not trimmed here, unlike the other fields.
        if (paymentTypeField.getText().toString().isEmpty()) {
            showInputError(paymentTypeInputLayout,
                    getString(R.string.payment_option_type_missing));
            return false;
        } else {
            clearInputError(paymentTypeInputLayout);
            return true;
        }
    }

    private boolean validateAccountNumber() {
        if (accountNumberField.getText().toString().trim().isEmpty()) {
            showInputError(accountNumberInputLayout,
                    getString(R.string.account_number_missing));
            return false;
        } else {
            clearInputError(accountNumberInputLayout);
            return true;
        }
    }

    private boolean validateUpiId() {
        if (upiIdField.getText().toString().trim().isEmpty()) {
            showInputError(upiIdInputLayout,
                    getString(R.string.upi_missing));
            return false;
        } else {
            clearInputError(upiIdInputLayout);
            return true;
        }
    }

    private boolean validateIfsc() {
        if (ifscField.getText().toString().trim().isEmpty()) {
            showInputError(ifscInputLayout,
                    getString(R.string.ifsc_missing));
            return false;
        } else {
            clearInputError(ifscInputLayout);
            return true;
        }
    }

    private boolean validateBankName() {
        if (bankNameField.getText().toString().trim().isEmpty()) {
            showInputError(bankNameInputLayout,
                    getString(R.string.bank_name_missing));
            return false;
        } else {
            clearInputError(bankNameInputLayout);
            return true;
        }
    }

    private boolean validateBankBranch() {
        if (bankBranchField.getText().toString().trim().isEmpty()) {
            showInputError(bankBranchInputLayout,
                    getString(R.string.bank_branch_missing));
            return false;
        } else {
            clearInputError(bankBranchInputLayout);
            return true;
        }
    }

    private boolean validateAccHolderName() {
        if (accHolderNameField.getText().toString().trim().isEmpty()) {
            showInputError(accHolderInputLayout,
                    getString(R.string.account_holder_name_missing));
            return false;
        } else {
            clearInputError(accHolderInputLayout);
            return true;
        }
    }

    private boolean validatePaymentLink() {
        if (paymentLinkField.getText().toString().trim().isEmpty()) {
            showInputError(paymentLinkInputLayout,
                    getString(R.string.payment_link_missing));
            return false;
        }
        if (!paymentLinkField.getText().toString().toLowerCase().startsWith("http")) {
            showInputError(paymentLinkInputLayout,
                    getString(R.string.invalid_payment_link));
            return false;
        } else {
            clearInputError(paymentLinkInputLayout);
            return true;
        }
    }



    /**
     * Revalidates the field it is attached to after each edit, so errors appear and clear as the
     * user types. Fields whose tag is not "1" are skipped, while the type field is always checked.
     */
    private class FieldWatcher implements TextWatcher {
        private final View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignored
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignored
        }

        @Override
        public void afterTextChanged(Editable s) {
            int viewId = view.getId();
            if (viewId == R.id.payment_option_type) {
                validateType();
            } else if (viewId == R.id.account_number
                    && "1".equals(String.valueOf(view.getTag()))) {
                validateAccountNumber();
            } else if (viewId == R.id.upi_id
                    && "1".equals(String.valueOf(view.getTag()))) {
                validateUpiId();
            } else if (viewId == R.id.bank_ifsc
                    && "1".equals(String.valueOf(view.getTag()))) {
                validateIfsc();
            } else if (viewId == R.id.bank_name
                    && "1".equals(String.valueOf(view.getTag()))) {
                validateBankName();
            } else if (viewId == R.id.bank_branch
                    && "1".equals(String.valueOf(view.getTag()))) {
                validateBankBranch();
            } else if (viewId == R.id.acc_holder_name
                    && "1".equals(String.valueOf(view.getTag()))) {
                validateAccHolderName();
            } else if (viewId == R.id.payment_link
                    && "1".equals(String.valueOf(view.getTag()))) {
                validatePaymentLink();
            }
        }
    }

    /**
     * Sets the required flag on each field from the position of the chosen type in
     * R.array.payment_options. It also shows either the text input container or the payment link
     * input. Positions 3 and 0 share one setup, and any other position leaves the tags and
     * visibility unchanged.
     */
    private class TypeSelectedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 3:
                    // fall-through
                case 0: {
                    // Every field except the UPI ID is required
                    accountNumberField.setTag("1");
                    ifscField.setTag("1");
                    bankNameField.setTag("1");
                    bankBranchField.setTag("1");
                    upiIdField.setTag("0");
                    accHolderNameField.setTag("1");
                    // The link input is hidden and its tag set to "0", so submit and the watcher
                    // both skip it.
                    textInputContainer.setVisibility(View.VISIBLE);
                    paymentLinkInputLayout.setVisibility(View.GONE);
                    paymentLinkField.setTag("0");
                    break;
                }
                case 1: {
                    // Only bank name, UPI ID and receiver name are required
                    accountNumberField.setTag("0");
                    ifscField.setTag("0");
                    bankNameField.setTag("1");
                    bankBranchField.setTag("0");
                    upiIdField.setTag("1");
                    accHolderNameField.setTag("1");
                    textInputContainer.setVisibility(View.VISIBLE);
                    paymentLinkInputLayout.setVisibility(View.GONE);
                    paymentLinkField.setTag("0");
                    break;
                }
                case 2: {
                    // Only the payment link is required
                    accountNumberField.setTag("0");
                    ifscField.setTag("0");
                    bankNameField.setTag("0");
                    bankBranchField.setTag("0");
                    upiIdField.setTag("0");
                    accHolderNameField.setTag("0");
                    // The container is hidden while the link input is shown. Its fields are still
                    // read and sent on submit.
                    textInputContainer.setVisibility(View.GONE);
                    paymentLinkInputLayout.setVisibility(View.VISIBLE);
                    paymentLinkField.setTag("1");
                    break;
                }
            }
        }
    }
}
