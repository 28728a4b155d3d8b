/*
 * Shows an inmate's check-in record as an editable form, checks it, and saves it back to the
 * server as JSON with an HTTP PUT. bindViews reads a CheckInDetailsWrapper from the intent extras
 * under "data" and passes it to populateForm, which copies it into the fields. Every button
 * handler then shares that same wrapper object, and fillWrapperFromForm copies the edited fields
 * back into it before submitting or opening the uploads screen. A bottom popup manages additional
 * amounts: they are fetched with a GET, kept in the shared `amounts` set while being added or
 * removed, and posted back as one list. A bed picker launched through an activity-result launcher
 * updates `bedId` and the bed and sharing-type fields; that launcher has to be registered in
 * onCreate before the activity starts.
 */
package com.pelbeza.activities.inmates;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.checkin.BedSelectionActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.BedInfo;
import com.pelbeza.model.PaymentType;
import com.pelbeza.model.dto.CheckInDetailsDto;
import com.pelbeza.model.dto.InmateAdditionalAmountDto;
import com.pelbeza.model.dto.InmateDetailsDto;
import com.pelbeza.model.dto.InmateDto;
import com.pelbeza.model.wrapper.CheckInDetailsWrapper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.UiHelper;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class InmateDetailsActivity extends BaseActivity {

    private RelativeLayout rootLayout;
    private TextInputLayout nameLayout, mobileLayout, emailLayout, emergencyNameLayout, emergencyNumberLayout,
            addressLayout, checkInDateLayout, rentLayout, sharingTypeLayout, advanceLayout, maintenanceLayout,
            bedLayout;
    private TextInputEditText nameEdit, mobileEdit, emailEdit, emergencyNameEdit, emergencyNumberEdit, addressEdit,
            checkInDateEdit, rentEdit, advanceEdit, bedEdit, sharingTypeEdit,
            commentsEdit, biometricEdit, maintenanceEdit, collegeEdit, collegeAddressEdit, reference1Edit,
            reference2Edit, reference1NumberEdit, reference2NumberEdit;
    private FloatingActionMenu opsMenu;
    private FloatingActionButton uploadsButton, additionalAmountButton;
    /**
     * The intent's own extras bundle; openUploads writes the refreshed wrapper back into it under
     * "data" and then forwards the same bundle, so its other keys travel along.
     */
    private Bundle extras;
    /**
     * The popup fields and the popup input views below are replaced every time
     * showAdditionalAmountsPopup runs, so dismissPopup, saveAdditionalAmounts and the validators
     * always act on the latest popup.
     */
    private AddOptionPopup popupWindow;
    private View popupView;
    private TextInputLayout amountTypeLayout, amountLayout;
    private AutoCompleteTextView amountTypeInput;
    private TextInputEditText amountInput;
    /**
     * A TreeSet of InmateAdditionalAmountDto, so its iteration order and which entries count as
     * duplicates come from the DTO's ordering, not from equals.
     */
    private Set amounts;
    /**
     * Registered in onCreate and launched by openBedSelection; results arrive in onBedSelected.
     */
    private ActivityResultLauncher bedSelectionLauncher;
    /**
     * Filled from the wrapper by populateForm and from a picked bed by onBedSelected;
     * fillWrapperFromForm copies it into the check-in details, and it stays null if neither source
     * sets it.
     */
    private Long bedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inmate_details);
        // AndroidX requires registerForActivityResult to be called before the activity reaches
        // STARTED; registering later, for example from the bed picker's click, would throw
        // IllegalStateException.
        registerBedLauncher();
        enableHomeButton();
        // bindViews must come after setContentView, because every findViewById it calls looks
        // inside that layout.
        bindViews();
    }

    /**
     * Looks up all form views, attaches the live validators, and wires the buttons. The submit,
     * uploads, additional-amount and bed-picker handlers are attached only when the intent carries
     * extras; the mobile copy icon is wired in every case.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.inmate_details);
        nameLayout = findViewById(R.id.input_inmate_name);
        mobileLayout = findViewById(R.id.input_inmate_mobile);
        emailLayout = findViewById(R.id.input_inmate_email);
        emergencyNameLayout = findViewById(R.id.input_emergency_contact_name_inmate);
        emergencyNumberLayout = findViewById(R.id.input_emergency_contact_number_inmate);
        addressLayout = findViewById(R.id.input_inmate_address);
        checkInDateLayout = findViewById(R.id.input_inmate_checkin_date);
        sharingTypeLayout = findViewById(R.id.input_inmate_sharing_type);
        rentLayout = findViewById(R.id.input_inmate_monthly_rent);
        advanceLayout = findViewById(R.id.input_inmate_advance);
        maintenanceLayout = findViewById(R.id.input_inmate_maintenance);
        bedLayout = findViewById(R.id.inmate_input_bed_details);
        
        nameEdit = findViewById(R.id.inmate_name);
        mobileEdit = findViewById(R.id.inmate_mobile);
        emailEdit = findViewById(R.id.inmate_email);
        emergencyNameEdit = findViewById(R.id.emergency_contact_name_inmate);
        emergencyNumberEdit = findViewById(R.id.emergency_contact_number_inmate);
        addressEdit = findViewById(R.id.inmate_address);
        checkInDateEdit = findViewById(R.id.inmate_checkin_date);
        sharingTypeEdit = findViewById(R.id.inmate_sharing_type);
        rentEdit = findViewById(R.id.inmate_monthly_rent);
        advanceEdit = findViewById(R.id.inmate_advance);
        maintenanceEdit = findViewById(R.id.inmate_maintenance);
        collegeEdit = findViewById(R.id.inmate_company_college);
        collegeAddressEdit = findViewById(R.id.inmate_company_college_location);
        reference1Edit = findViewById(R.id.inmate_reference_1);
        reference2Edit = findViewById(R.id.inmate_reference_2);
        reference1NumberEdit = findViewById(R.id.inmate_reference_1_mobile);
        reference2NumberEdit = findViewById(R.id.inmate_reference_2_mobile);
        biometricEdit = findViewById(R.id.inmate_biometric_id);
        commentsEdit = findViewById(R.id.inmate_comments);
        bedEdit = findViewById(R.id.inmate_bed_details);

        // Each watcher runs the matching validator after every edit, so an error appears or clears
        // while the user types. The sharing-type and bed fields get no watcher and are only
        // checked on submit.
        nameEdit.addTextChangedListener(new ValidationWatcher(nameEdit));
        mobileEdit.addTextChangedListener(new ValidationWatcher(mobileEdit));
        emailEdit.addTextChangedListener(new ValidationWatcher(emailEdit));
        emergencyNameEdit.addTextChangedListener(new ValidationWatcher(emergencyNameEdit));
        emergencyNumberEdit.addTextChangedListener(new ValidationWatcher(emergencyNumberEdit));
        addressEdit.addTextChangedListener(new ValidationWatcher(addressEdit));
        checkInDateEdit.addTextChangedListener(new ValidationWatcher(checkInDateEdit));
        rentEdit.addTextChangedListener(new ValidationWatcher(rentEdit));
        advanceEdit.addTextChangedListener(new ValidationWatcher(advanceEdit));
        maintenanceEdit.addTextChangedListener(new ValidationWatcher(maintenanceEdit));
        // A tap on the check-in date field hands that field to UiHelper.showDatePicker instead of
        // relying on typing.
        checkInDateEdit.setOnClickListener(this::showCheckInDatePicker);
        
        opsMenu = findViewById(R.id.inmate_ops_buttons_container);
        uploadsButton = findViewById(R.id.inmate_uploads_button);
        additionalAmountButton = findViewById(R.id.additional_amount_button);
        extras = getIntent().getExtras();

        if (extras != null) {
            String requester = extras.getString("requester");
            // The cast wrapper is captured by each lambda below, so populateForm, submit, uploads
            // and the additional amounts all work on this one instance.
            CheckInDetailsWrapper wrapper = (CheckInDetailsWrapper) extras.getSerializable("data");
            populateForm(wrapper);
            findViewById(R.id.submitButton).setOnClickListener(view -> onSubmitClick(wrapper, view));
            uploadsButton.setOnClickListener(view -> onUploadsClick(wrapper, view));
            additionalAmountButton.setOnClickListener(view -> onAdditionalAmountClick(wrapper, view));
            bedLayout.setEndIconOnClickListener(this::onBedPickerClick);
        }
        mobileLayout.setEndIconOnClickListener(this::onMobileCopyClick);
    }

    /**
     * Copies the trimmed mobile text, even when it is empty, to the clipboard as plain text
     * labelled "mobileNumber", then confirms with a snackbar on the root layout.
     */
    private void copyMobileNumber() {
        String mobileNumber = mobileEdit.getText().toString().trim();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("mobileNumber", mobileNumber);
        clipboard.setPrimaryClip(clip);
        showSuccessSnackbar(rootLayout, getString(R.string.mobile_number_copied));
    }

    /**
     * Writes the trimmed form text into the wrapper's own inmate, details and check-in objects and
     * returns the same wrapper, so the caller's reference sees every change. Numeric fields go
     * through Integer.parseInt and Double.parseDouble, which throw NumberFormatException on empty
     * or non-numeric text. The text fields are already written by then, so a failed parse leaves
     * the wrapper partly updated.
     */
    private CheckInDetailsWrapper fillWrapperFromForm(CheckInDetailsWrapper wrapper) {
        String name = nameEdit.getText().toString().trim();
        String mobile = mobileEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String emergencyNumber = emergencyNumberEdit.getText().toString().trim();
        String emergencyName = emergencyNameEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        String checkinDate = checkInDateEdit.getText().toString().trim();
        String sharingType = sharingTypeEdit.getText().toString().trim();
        String bedDetails = bedEdit.getText().toString().trim();
        String rent = rentEdit.getText().toString().trim();
        String advance = advanceEdit.getText().toString().trim();
        String maintenance = maintenanceEdit.getText().toString().trim();
        String college = collegeEdit.getText().toString().trim();
        String collegeLoc = collegeAddressEdit.getText().toString().trim();
        String reference1 = reference1Edit.getText().toString().trim();
        String reference1Number = reference1NumberEdit.getText().toString().trim();
        String reference2 = reference2Edit.getText().toString().trim();
        String reference2Number = reference2NumberEdit.getText().toString().trim();
        String biometricId = biometricEdit.getText().toString().trim();
        String comments = commentsEdit.getText().toString().trim();
        // These are the wrapper's nested objects, not copies, so each setter below changes the
        // wrapper directly.
        InmateDetailsDto details = wrapper.getInmate().getInmateDetails();
        CheckInDetailsDto checkInDetails = wrapper.getCheckInDetails();
        wrapper.getInmate().setMobile(mobile);
        details.setName(name);
        details.setEmail(email);
        details.setEmergencyContactName(emergencyName);
        details.setEmergencyContactNumber(emergencyNumber);
        details.setAddress(address);
        details.setWorkplaceCollege(college);
        details.setWorkplaceCollegeAddress(collegeLoc);
        details.setReference1(reference1);
        details.setReference1Number(reference1Number);
        details.setReference2(reference2);
        details.setReference2Number(reference2Number);
        checkInDetails.setCheckInDate(checkinDate);
        // "2" becomes 2, but "2.0" or an empty field throws; validateSharingType only rules out
        // empty and zero before this runs on submit.
        checkInDetails.setSharingType(Integer.parseInt(sharingType));
        // The "5000.0" form that populateForm writes parses back to 5000.0, but text such as
        // "5,000" throws and ends in the caller's catch.
        checkInDetails.setRent(Double.parseDouble(rent));
        checkInDetails.setAdvance(Double.parseDouble(advance));
        checkInDetails.setMaintenance(Double.parseDouble(maintenance));
        checkInDetails.setBiometricId(biometricId);
        checkInDetails.setComments(comments);
        // The bed id comes from the activity field, not from the bed text, so only populateForm or
        // a picked bed can change what is saved here.
        checkInDetails.setBedId(getBedId());
        return wrapper;
    }

    /**
     * The reverse of fillWrapperFromForm. Because the watchers are attached earlier in bindViews,
     * each setText here runs that field's validator, so a value the wrapper lacks shows its error
     * as soon as the form opens.
     */
    private void populateForm(CheckInDetailsWrapper wrapper) {
        InmateDto inmate = wrapper.getInmate();
        InmateDetailsDto details = inmate.getInmateDetails();
        CheckInDetailsDto checkInDetails = wrapper.getCheckInDetails();
        // A null number is kept as null text so the field shows empty; String.valueOf on the boxed
        // null would otherwise display "null". A rent of 5000.0 is shown as "5000.0".
        String sharingType = checkInDetails.getSharingType() == null ? null : String.valueOf(checkInDetails.getSharingType());
        String rent = checkInDetails.getRent() == null ? null : String.valueOf(checkInDetails.getRent());
        String advance = checkInDetails.getAdvance() == null ? null : String.valueOf(checkInDetails.getAdvance());
        String maintenance = checkInDetails.getMaintenance() == null ? null : String.valueOf(checkInDetails.getMaintenance());
        nameEdit.setText(details.getName());
        mobileEdit.setText(inmate.getMobile());
        emailEdit.setText(details.getEmail());
        emergencyNameEdit.setText(details.getEmergencyContactName());
        emergencyNumberEdit.setText(details.getEmergencyContactNumber());
        addressEdit.setText(details.getAddress());
        checkInDateEdit.setText(checkInDetails.getCheckInDate());
        sharingTypeEdit.setText(sharingType);
        bedEdit.setText(checkInDetails.getBedInfo());
        rentEdit.setText(rent);
        advanceEdit.setText(advance);
        maintenanceEdit.setText(maintenance);
        collegeEdit.setText(details.getWorkplaceCollege());
        collegeAddressEdit.setText(details.getWorkplaceCollegeAddress());
        reference1Edit.setText(details.getReference1());
        reference1NumberEdit.setText(details.getReference1Number());
        reference2Edit.setText(details.getReference2());
        reference2NumberEdit.setText(details.getReference2Number());
        biometricEdit.setText(checkInDetails.getBiometricId());
        commentsEdit.setText(checkInDetails.getComments());
        // The bed text field only shows a description, so the id needed for saving is kept
        // separately in `bedId`.
        setBedId(checkInDetails.getBedId());
    }

    private void showCheckInDatePicker(View view) {
        UiHelper.showDatePicker(getSupportFragmentManager(), checkInDateEdit, getString(R.string.checkin_date), false);
    }

    private void onUploadsClick(CheckInDetailsWrapper wrapper, View view) {
        // Closes the floating action menu with its animation before leaving the screen.
        opsMenu.close(true);
        openUploads(wrapper);
    }

    /**
     * Closes the menu first; the popup itself only opens once fetchAdditionalAmounts gets a
     * response, whether success or failure.
     */
    private void onAdditionalAmountClick(CheckInDetailsWrapper wrapper, View view) {
        opsMenu.close(true);
        String uuid = wrapper.getInmate().getUuid();
        fetchAdditionalAmounts(uuid);
    }

    /**
     * GETs the inmate's saved additional amounts and opens the popup with them. The loading dialog
     * is handed to ApiClient along with the URL.
     */
    private void fetchAdditionalAmounts(String uuid) {
        String url = resolveString(this, "https://rentals.example/rest/{pgId}/inmate/" + uuid + "/additionalAmount");
        LoadingDialog progressDialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, url, progressDialog);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The anonymous TypeToken subclass keeps the generic type
                // ArrayList<InmateAdditionalAmountDto> at runtime; without it Gson would not know
                // the element type and would not build DTOs.
                Type setType = new TypeToken<ArrayList<InmateAdditionalAmountDto>>() {
                }.getType();
                List additionalAmounts = JsonUtils.fromJson(response, setType);
                showAdditionalAmountsPopup(uuid, additionalAmounts);
            }

            // The popup is still shown, starting with no amounts
            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                showAdditionalAmountsPopup(uuid, new ArrayList<>());
            }
        });
    }

    /**
     * Inflates a new popup on every call and pins it to the bottom of the screen. Touches outside
     * it do not dismiss it, so the close and save paths are the ways out.
     */
    private void showAdditionalAmountsPopup(String uuid, List additionalAmounts) {
        popupView = getLayoutInflater().inflate(R.layout.additional_amounts_popup, getRootLayout(), false);
        popupWindow = new AddOptionPopup(getRootLayout(), popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(getString(R.string.additional_amounts));
        ImageView popupCloseButton = popupView.findViewById(R.id.popupCloseButton);
        LinearLayout dataContainer = popupView.findViewById(R.id.additional_amount_data_container);
        amountTypeLayout = popupView.findViewById(R.id.additional_amount_type_input);
        amountLayout = popupView.findViewById(R.id.additional_amount_input);
        amountTypeInput = popupView.findViewById(R.id.additional_amount_type);
        amountInput = popupView.findViewById(R.id.additional_amount);
        TextView addButton = popupView.findViewById(R.id.addButton);
        TextView saveButton = popupView.findViewById(R.id.submitButton);
        popupCloseButton.setOnClickListener(this::dismissPopup);
        // The watchers are kept as locals and passed to addAdditionalAmount, so it can detach and
        // reattach exactly these instances.
        ValidationWatcher amountTypeWatcher = new ValidationWatcher(amountTypeInput);
        ValidationWatcher amountWatcher = new ValidationWatcher(amountInput);
        amountTypeInput.addTextChangedListener(amountTypeWatcher);
        amountInput.addTextChangedListener(amountWatcher);
        // Copying into a TreeSet sorts the fetched amounts and drops any the DTO ordering treats
        // as equal; after a failed fetch it starts empty.
        amounts = new TreeSet(additionalAmounts);
        // The container is freshly inflated and has no children yet, so every amount in the set
        // gets a view.
        renderAdditionalAmounts(dataContainer, amounts);
        // Rent, maintenance and advance are not offered as additional amounts
        List<String> amountTypes = Arrays.stream(PaymentType.values()).map(PaymentType::type).collect(Collectors.toList());
        amountTypes.remove(PaymentType.RENT.type());
        amountTypes.remove(PaymentType.MAINTENANCE.type());
        amountTypes.remove(PaymentType.ADVANCE.type());
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, amountTypes);
        amountTypeInput.setAdapter(adapter);
        // A tap opens the full type list, so a type can be picked without typing a prefix.
        amountTypeInput.setOnClickListener(this::showAmountTypeDropDown);
        addButton.setOnClickListener(view -> addAdditionalAmount(uuid, dataContainer, amountTypeWatcher, amountWatcher, view));
        saveButton.setOnClickListener(view -> onSaveAmountsClick(uuid, view));
    }

    /**
     * Checks the type first and then the amount, stopping at the first failure, so at most one of
     * the two errors is newly shown. A valid pair becomes a DTO that is added to `amounts` and
     * rendered.
     */
    private void addAdditionalAmount(String uuid, LinearLayout dataContainer, ValidationWatcher amountTypeWatcher, ValidationWatcher amountWatcher, View view) {
        if (!validateAmountType()) {
            return;
        }
        if (!validateAdditionalAmount()) {
            return;
        }
        String amountType = amountTypeInput.getText().toString();
        Double amount = Double.parseDouble(amountInput.getText().toString());
        // The typed text is turned back into a PaymentType with fromString before it is compared
        // with existing entries.
        InmateAdditionalAmountDto dto = new InmateAdditionalAmountDto(uuid, PaymentType.fromString(amountType), amount);
        // contains() on a TreeSet uses the DTO ordering. If an equal entry already exists, the
        // message names its type and nothing is added; the inputs also keep their text.
        if (amounts.contains(dto)) {
            showMessage(popupView, getString(R.string.additional_amount_type_exists, dto.getAdditionalAmountType().type()));
            return;
        }
        amounts.add(dto);
        // Only the new DTO gets a view, because renderAdditionalAmounts skips amounts whose views
        // are already tagged in the container.
        renderAdditionalAmounts(dataContainer, amounts);
        // Clear the inputs without triggering validation errors
        amountTypeInput.removeTextChangedListener(amountTypeWatcher);
        amountInput.removeTextChangedListener(amountWatcher);
        amountInput.setText(null);
        amountTypeInput.setText(null);
        amountInput.clearFocus();
        amountTypeInput.addTextChangedListener(amountTypeWatcher);
        amountInput.addTextChangedListener(amountWatcher);
    }

    // Adds views only for amounts that the container does not show yet
    private void renderAdditionalAmounts(LinearLayout dataContainer, Set amounts) {
        Set amountsToAdd = new TreeSet(amounts);
        int addedAmounts = dataContainer.getChildCount();

        if (addedAmounts > 0) {
            for (int index = 0; index < addedAmounts; index++) {
                View amountView = dataContainer.getChildAt(index);
                // Each view's tag is the DTO it was built for, set below; TreeSet.remove then
                // matches it by the DTO ordering.
                InmateAdditionalAmountDto amountDto = (InmateAdditionalAmountDto) amountView.getTag();
                amountsToAdd.remove(amountDto);
            }
        }

        for (Object amount : amountsToAdd) {
            InmateAdditionalAmountDto dto = (InmateAdditionalAmountDto) amount;
            View additionalAmountView = getLayoutInflater().inflate(R.layout.additional_amount_details, null);
            TextView additionalAmountType = additionalAmountView.findViewById(R.id.additional_amount_type_label);
            TextView payableLabel = additionalAmountView.findViewById(R.id.additional_amount_payable_label);
            TextView amountView = additionalAmountView.findViewById(R.id.amount);
            additionalAmountType.setText(dto.getAdditionalAmountType().type());
            // The payable label is hidden in this popup, leaving just the type and amount.
            payableLabel.setVisibility(View.GONE);
            // The Double is formatted through the rupees_label string resource, for example 500.0
            // into that template.
            amountView.setText(getString(R.string.rupees_label, dto.getAmount()));
            ImageView deleteButton = additionalAmountView.findViewById(R.id.delete_additional_amount_button);
            // This tag lets a later render recognise the view as already shown and skip it.
            additionalAmountView.setTag(dto);
            // The delete handler captures this DTO and this view, so it removes exactly this row
            // no matter where it sits later.
            deleteButton.setOnClickListener(view -> removeAdditionalAmount(dto, dataContainer, additionalAmountView, view));
            dataContainer.addView(additionalAmountView);
        }
    }

    /**
     * Changes only the local set and the screen; the server sees the removal only when the list is
     * saved.
     */
    private void removeAdditionalAmount(InmateAdditionalAmountDto dto, LinearLayout dataContainer, View additionalAmountView, View view) {
        amounts.remove(dto);
        dataContainer.removeView(additionalAmountView);
    }

    private void onSaveAmountsClick(String uuid, View view) {
        saveAdditionalAmounts(uuid);
    }

    private void onBedPickerClick(View view) {
        openBedSelection();
    }

    private void onMobileCopyClick(View view) {
        copyMobileNumber();
    }

    private void dismissPopup(View view) {
        popupWindow.dismiss();
    }

    private void onSubmitClick(CheckInDetailsWrapper wrapper, View view) {
        submitInmate(wrapper);
    }

    /**
     * POSTs every amount currently in the set, both fetched and new, as one JSON array in the
     * set's order. On success the popup closes and a message appears on the root layout. On
     * failure the server's response text is shown inside the still-open popup so the user can
     * retry, and any exception while building the request shows the generic message there.
     */
    private void saveAdditionalAmounts(String uuid) {
        try {
            String url = resolveString(this, "https://rentals.example/rest/{pgId}/inmate/" + uuid + "/additionalAmount");
            List additionalAmounts = new ArrayList<>(amounts);
            String requestJson = JsonUtils.toJson(additionalAmounts);
            // The StringEntity constructor that takes a charset labels the body as plain text, so
            // the header set next replaces that with application/json.
            StringEntity entity = new StringEntity(requestJson, "UTF-8");
            Header header = new BasicHeader("Content-Type", "application/json");
            entity.setContentType(header);
            LoadingDialog progressDialog = showProgressDialog(this, getString(R.string.saving));
            ApiClient apiClient = new ApiClient(this, url, progressDialog);
            apiClient.sendPostJson(entity, new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    popupWindow.dismiss();
                    showSuccessMessage(rootLayout, getString(R.string.additional_amounts_saved));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response) {
                    showMessage(popupView, response);
                }
            });
        } catch (Exception e) {
            showMessage(popupView, getString(R.string.exception_message));
        }
    }

    private void showAmountTypeDropDown(View view) {
        amountTypeInput.showDropDown();
    }

    /**
     * Runs the validators in screen order and returns at the first failure, so only the first bad
     * field is newly marked. Mobile, email and rent are checked in their strict mode here, while
     * the watchers use the relaxed mode. Advance and maintenance are only checked for blankness,
     * so a non-numeric value there fails inside fillWrapperFromForm and lands in the catch below.
     */
    private void submitInmate(CheckInDetailsWrapper wrapper) {
        if (!validateName()) {
            return;
        }
        if (!validateMobile(true)) {
            return;
        }
        if (!validateEmail(true)) {
            return;
        }
        if (!validateEmergencyName()) {
            return;
        }
        if (!validateEmergencyNumber()) {
            return;
        }
        if (!validateAddress()) {
            return;
        }
        if (!validateCheckInDate()) {
            return;
        }
        if (!validateSharingType()) {
            return;
        }
        if (!validateBed()) {
            return;
        }
        if (!validateRent(true)) {
            return;
        }
        if (!validateAdvance()) {
            return;
        }
        if (!validateMaintenance()) {
            return;
        }
        try {
            // fillWrapperFromForm changes the shared wrapper before serialisation, so the form's
            // edits stay in it even if the request later fails.
            String json = JsonUtils.toJson(fillWrapperFromForm(wrapper));
            StringEntity entity = new StringEntity(json, "UTF-8");
            Header header = new BasicHeader("Content-Type", "application/json");
            entity.setContentType(header);
            String url = resolveString(this, "https://rentals.example/rest/{pgId}/inmate");
            saveInmate(url, entity);
        } catch (Exception e) {
            showMessage(rootLayout, getString(R.string.exception_message));
        }
    }

    /**
     * Sends the PUT with a "saving" progress dialog. On success a message appears whose listener
     * opens the user account screen; on failure the server's response text is shown on the root
     * layout.
     */
    private void saveInmate(String url, StringEntity entity) {
        LoadingDialog progressDialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, url, progressDialog);
        apiClient.sendPutJson(entity, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessWithListener(InmateDetailsActivity.this, getString(R.string.inmate_details_saved), view -> openAccountAfterSave(view));
            }

            private void openAccountAfterSave(View view) {
                openUserAccount();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                showMessage(rootLayout, response);
            }
        });
    }

    /**
     * Marks the request with the "inmateDetails" requester extra and starts the bed picker through
     * the registered launcher, so its result comes back to onBedSelected.
     */
    private void openBedSelection() {
        Intent bedSelectionIntent = new Intent(this, BedSelectionActivity.class);
        bedSelectionIntent.putExtra("requester", "inmateDetails");
        bedSelectionLauncher.launch(bedSelectionIntent);
    }

    /**
     * Copies the current form into the wrapper first, so the uploads screen gets the unsaved edits
     * as well. If a number field cannot be parsed, it shows the generic message and stays on this
     * screen, though the wrapper may already be partly updated.
     */
    private void openUploads(CheckInDetailsWrapper wrapper) {
        CheckInDetailsWrapper inmate;
        try {
            inmate = fillWrapperFromForm(wrapper);
        } catch (NumberFormatException e) {
            showMessage(rootLayout, getString(R.string.exception_message));
            return;
        }
        extras.putSerializable("data", inmate);
        UiHelper.switchActivityWithExtras(this, DownloadUploadActivity.class, extras);
    }

    private void openUserAccount() {
        // This local bundle hides the `extras` field, so the field and the wrapper stored in it
        // are left unchanged.
        Bundle extras = new Bundle();
        extras.putInt("fragmentIndex", 4);
        UiHelper.switchActivityWithExtras(this, UserAccountActivity.class, extras);
    }

    private void registerBedLauncher() {
        bedSelectionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBedSelected);
    }

    /**
     * Acts only on RESULT_OK and expects a Serializable BedInfo under "data". It copies the picked
     * bed's id, sharing type and description into the activity; neither field it sets has a
     * watcher, so any old error on them stays until the next submit.
     */
    private void onBedSelected(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            Bundle extras = data.getExtras();
            BedInfo bedInfo = (BedInfo) extras.getSerializable("data");
            setBedId(bedInfo.getBedId());
            sharingTypeEdit.setText(String.valueOf(bedInfo.getSharingType()));
            bedEdit.setText(bedInfo.getBedInfo());
        }
    }

    public Long getBedId() {
        return bedId;
    }

    public void setBedId(Long bedId) {
        this.bedId = bedId;
    }

    /**
     * An empty field gets the "missing" error; otherwise the amount is checked through
     * FormatUtils.parseAmount with 0 as the default.
     */
    private boolean validateAdditionalAmount() {
        String amount = amountInput.getText().toString().trim();
        if (amount.isEmpty()) {
            showInputError(amountLayout, getString(R.string.amount_missing));
            return false;
        }
        // A value equal to zero, such as "0" or "0.00", is rejected, and so is one that is no
        // number, such as ".".
        if (FormatUtils.parseAmount(amount, 0) == 0) {
            showInputError(amountLayout, getString(R.string.invalid_amount));
            return false;
        }
        clearInputError(amountLayout);
        return true;
    }

    private boolean validateAmountType() {
        String amountType = amountTypeInput.getText().toString().trim();
        if (amountType.isEmpty()) {
            showInputError(amountTypeLayout, getString(R.string.additional_amount_type_missing));
            return false;
        }
        clearInputError(amountTypeLayout);
        return true;
    }

    /**
     * Like the other single-field validators below, this sets the layout error and returns false
     * when the trimmed text is blank. Clearing the error on success is what lets the watcher
     * remove a message as soon as text appears.
     */
    private boolean validateAddress() {
        String address = addressEdit.getText().toString().trim();
        if (address.isEmpty()) {
            showInputError(addressLayout, getString(R.string.address_missing));
            return false;
        }
        clearInputError(addressLayout);
        return true;
    }

    private boolean validateAdvance() {
        String advance = advanceEdit.getText().toString().trim();
        if (advance.isEmpty()) {
            showInputError(advanceLayout, getString(R.string.advance_missing));
            return false;
        }
        clearInputError(advanceLayout);
        return true;
    }

    private boolean validateBed() {
        String bedName = bedEdit.getText().toString().trim();
        if (bedName.isEmpty()) {
            showInputError(bedLayout, getString(R.string.bed_missing));
            return false;
        }
        clearInputError(bedLayout);
        return true;
    }

    private boolean validateCheckInDate() {
        String checkinDate = checkInDateEdit.getText().toString().trim();
        if (checkinDate.isEmpty()) {
            showInputError(checkInDateLayout, getString(R.string.checkin_date_missing));
            return false;
        }
        clearInputError(checkInDateLayout);
        return true;
    }

    /**
     * With enableValidation false, as the watcher passes, only blankness is checked, so a partial
     * address such as "a@" is not flagged while typing. Submit passes true, which also applies the
     * Patterns.EMAIL_ADDRESS match.
     */
    private boolean validateEmail(boolean enableValidation) {
        String email = emailEdit.getText().toString().trim();
        if (email.isEmpty()) {
            showInputError(emailLayout, getString(R.string.empty_email));
            return false;
        }
        if (enableValidation && !isValidEmail(email)) {
            showInputError(emailLayout, getString(R.string.invalid_email));
            return false;
        }
        clearInputError(emailLayout);
        return true;
    }

    private boolean validateEmergencyName() {
        String emergencyContactName = emergencyNameEdit.getText().toString().trim();
        if (emergencyContactName.isEmpty()) {
            showInputError(emergencyNameLayout, getString(R.string.emergency_contact_name_missing));
            return false;
        }
        clearInputError(emergencyNameLayout);
        return true;
    }

    private boolean validateEmergencyNumber() {
        String emergencyContactNumber = emergencyNumberEdit.getText().toString().trim();
        if (emergencyContactNumber.isEmpty()) {
            showInputError(emergencyNumberLayout, getString(R.string.emergency_contact_number_missing));
            return false;
        }
        clearInputError(emergencyNumberLayout);
        return true;
    }

    private boolean validateMaintenance() {
        String maintenance = maintenanceEdit.getText().toString().trim();
        if (maintenance.isEmpty()) {
            showInputError(maintenanceLayout, getString(R.string.maintenance_missing));
            return false;
        }
        clearInputError(maintenanceLayout);
        return true;
    }

    /**
     * Blank and short input get the same invalid_mobile error. The strict check counts only
     * trimmed characters, not digits: "98765" fails with 5 characters, while "+91 98765" has 9 and
     * also fails.
     */
    private boolean validateMobile(boolean enableValidation) {
        String mobile = mobileEdit.getText().toString().trim();
        if (mobile.isEmpty()) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }
        if (enableValidation && (mobileEdit.getText().toString().trim().length() < 10)) {
            showInputError(mobileLayout, getString(R.string.invalid_mobile));
            return false;
        }
        clearInputError(mobileLayout);
        return true;
    }

    /**
     * In strict mode the parsed rent must be at least 100: "99.5" is rejected and "100" accepted.
     * Text that parseAmount cannot read falls to the default 0 and is rejected too. The watcher's
     * relaxed mode checks only blankness.
     */
    private boolean validateRent(boolean enableValidation) {
        String rent = rentEdit.getText().toString().trim();
        if (rent.isEmpty()) {
            showInputError(rentLayout, getString(R.string.rent_missing));
            return false;
        }
        if (enableValidation && FormatUtils.parseAmount(rent, 0) < 100.0) {
            showInputError(rentLayout, getString(R.string.invalid_rent));
            return false;
        }
        clearInputError(rentLayout);
        return true;
    }

    private boolean validateName() {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            showInputError(nameLayout, getString(R.string.name_missing));
            return false;
        }
        clearInputError(nameLayout);
        return true;
    }

    /**
     * Besides blankness this rejects a parsed zero, so "0" fails while "2" passes.
     */
    private boolean validateSharingType() {
        String sharingType = sharingTypeEdit.getText().toString().trim();
        if (sharingType.isEmpty()) {
            showInputError(sharingTypeLayout, getString(R.string.sharing_type));
            return false;
        }
        if (Integer.parseInt(sharingTypeEdit.getText().toString()) == 0) {
            showInputError(sharingTypeLayout, getString(R.string.invalid_sharing_type));
            return false;
        }
        clearInputError(sharingTypeLayout);
        return true;
    }

    /**
     * Android's built-in email pattern does the match; the TextUtils guard makes empty or null
     * input return false before matching.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Back does not call super, so instead of the default behaviour it always opens the user
     * account screen, the same target as after a successful save.
     */
    @Override
    public void onBackPressed() {
        openUserAccount();
    }

    /**
     * One watcher class serves the fields on both the form and the popup. It uses the watched
     * view's id to pick a validator and passes false wherever a validator has a strict mode.
     */
    private class ValidationWatcher implements TextWatcher {

        private final View watchedView;

        private ValidationWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Ids without a branch here, such as the check-in date field's, make the watcher do
            // nothing.
            int viewId = watchedView.getId();
            if (viewId == R.id.inmate_name) {
                validateName();
            } else if (viewId == R.id.inmate_mobile) {
                validateMobile(false);
            } else if (viewId == R.id.inmate_email) {
                validateEmail(false);
            } else if (viewId == R.id.emergency_contact_name_inmate) {
                validateEmergencyName();
            } else if (viewId == R.id.emergency_contact_number_inmate) {
                validateEmergencyNumber();
            } else if (viewId == R.id.inmate_address) {
                validateAddress();
            } else if (viewId == R.id.inmate_monthly_rent) {
                validateRent(false);
            } else if (viewId == R.id.inmate_advance) {
                validateAdvance();
            } else if (viewId == R.id.inmate_maintenance) {
                validateMaintenance();
            } else if (viewId == R.id.additional_amount_type) {
                validateAmountType();
            } else if (viewId == R.id.additional_amount) {
                validateAdditionalAmount();
            }
        }
    }

}
