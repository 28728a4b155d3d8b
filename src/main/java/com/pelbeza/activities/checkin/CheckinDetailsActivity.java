/*
 * Collects check-in details for an inmate, checks them, and posts them to the server as a
 * CheckInDetailsDto. onCreate registers the bed picker and calls loadRentCollectionData. Only the
 * success callback of that request stores the collection type, collection day and GST data and
 * then calls bindViews, so every view field stays null until the response arrives. After binding,
 * FieldWatcher, the dropdown listeners and the two checkbox listeners recompute rent to be paid
 * (proration, per-day or per-week multiplication, tax), the totals and the amount due on every
 * edit. They also write computed values back into the rent-paid field. Submitting runs the
 * validators in a fixed order and posts the DTO; success, a failed load and Back all switch to
 * UserAccountActivity.
 */
package com.pelbeza.activities.checkin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.resources.managedefaults.DefaultsManager;
import com.pelbeza.activities.resources.managedefaults.RentDefaults;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.BedInfo;
import com.pelbeza.model.PGRentCollectionData;
import com.pelbeza.model.RentCollectionType;
import com.pelbeza.model.dto.CheckInDetailsDto;
import com.pelbeza.model.dto.InmateDto;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.Calendar;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.calc.DateUtils;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import dialogs.LoadingDialog;

public class CheckinDetailsActivity extends BaseActivity {

    /**
     * Created in onCreate, not when the bed field is clicked, because the Activity Result API only
     * accepts registrations made before the activity is started.
     */
    private ActivityResultLauncher<Intent> bedSelectionLauncher;

    /**
     * Collection day of month as the server sends it; computeRentToBePaid parses it with
     * Integer.parseInt for the selective type, and validateRentPaid passes it to
     * DateUtils.getSameDayNextMonth.
     */
    private String rentCollectionDay;
    /**
     * Chosen by the server response; it decides which proration branch computeRentToBePaid takes,
     * which checkbox and dropdown bindViews shows, and whether validateCheckinDate applies its day
     * limits.
     */
    private RentCollectionType rentCollectionType;
    /**
     * Supplies the GST flags and percent that are read each time an amount is computed; it is
     * non-null only after loadRentCollectionData succeeds.
     */
    private PGRentCollectionData rentCollectionData;

    /**
     * Set by onBedSelected or from the availability extras; validateBed fails while it is null,
     * even when the bed text is filled in.
     */
    private Long bedId;
    /**
     * Defaults stored for the current PG id; null means none are stored, and applyDefaults then
     * leaves the amount fields as they are.
     */
    private RentDefaults defaultValues;
    /**
     * Sharing count of the chosen bed; applyDefaults maps 1 to 10 onto the matching default rent.
     */
    private Integer sharingType;
    private ScrollView scrollView;

    private LinearLayout checkinDetailsLayout;
    private LinearLayout advancedOptionsLayout;
    private TextInputLayout checkinDateLayout;
    private TextInputLayout bedDetailsLayout;
    private TextInputLayout checkinTypeLayout;
    private TextInputLayout daysLayout;
    private TextInputLayout monthlyRentLayout;
    private TextInputLayout rentCollectionDayLayout;
    private TextInputLayout advanceLayout;
    private TextInputLayout maintenanceLayout;
    private TextInputLayout monthlyRentPaidLayout;
    private TextInputLayout advancePaidLayout;
    private TextInputLayout maintenancePaidLayout;

    private TextInputEditText checkinDateField;
    private TextInputEditText renterBedDetails;
    private TextInputEditText renterDays;
    private TextInputEditText renterMonthlyRent;
    private TextInputEditText renterMonthlyRentPaid;
    private TextInputEditText renterAdvance;
    private TextInputEditText renterAdvancePaid;
    private TextInputEditText renterMaintenance;
    private TextInputEditText renterMaintenancePaid;
    private TextInputEditText renterComments;
    private TextInputEditText renterBiometricId;

    private AutoCompleteTextView renterCheckinType;
    private AutoCompleteTextView rentCollectionDayInput;

    /**
     * The three total views hold plain numeric strings that updateAmountDue and the validators
     * parse back into doubles, so anything written to them must stay parseable.
     */
    private TextView renterAmountToBePaid;
    private TextView renterAmountPaid;
    private TextView renterTotalDue;

    private CheckBox collectFullRentCheckbox;
    private CheckBox doNotCollectTaxCheckbox;
    private TextView rentToBePaidText;
    private TextView maintenanceToBePaidText;
    private TextView advancedOptionsTitle;

    /**
     * Tracks whether the advanced section is shown; toggleAdvancedOptions flips it on each tap of
     * the section title.
     */
    private boolean advancedOptionsExpanded;
    /**
     * True when the "requester" extra is "availability"; in that case the bed comes from the
     * intent extras instead of the bed picker.
     */
    private boolean fromAvailability;
    /**
     * Mirrors the full-rent checkbox through CollectFullRentListener and is reset to false in
     * bindViews; while it is true, validateRentPaid skips its cap at rent to be paid.
     */
    private boolean collectFullRent;

    /**
     * Extras of the launching intent, kept after bindViews reads the requester, bed and inmate
     * from them.
     */
    private Bundle intentExtras;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Views are inflated here, but they are looked up and wired only later in bindViews, after
        // the rent collection data has loaded.
        setContentView(R.layout.activity_checkin_details);
        registerBedLauncher();
        enableHomeButton();
        loadRentCollectionData();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity on its own; it goes through goBack, as do a successful
        // check-in and a failed load.
        goBack();
    }

    private void onCheckinTypeClick(View view) {
        renterCheckinType.showDropDown();
    }

    private void onRentDayClick(View view) {
        rentCollectionDayInput.showDropDown();
    }

    private void onDateClick(View view) {
        showDatePicker(getSupportFragmentManager(), checkinDateField);
    }

    private void onBedClick(View field) {
        openBedSelection();
    }

    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * The inmate comes from the "data" extra; its uuid is the only value taken from it for the
     * DTO.
     */
    private void onSubmitClick(InmateDto inmate, View v) {
        submitForm(inmate.getUuid());
    }

    private void goBack() {
        // A single destination keeps Back, a failed load and a successful submit consistent;
        // UiHelper performs the actual switch.
        UiHelper.switchActivity(this, UserAccountActivity.class);
    }

    public RentCollectionType getRentCollectionType() {
        return rentCollectionType;
    }

    public PGRentCollectionData getRentCollectionData() {
        return rentCollectionData;
    }

    public Long getBedId() {
        return bedId;
    }

    private void registerBedLauncher() {
        // The result callback runs onBedSelected, which fills the bed fields and then applies the
        // stored defaults.
        bedSelectionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onBedSelected(result)
        );
    }

    /**
     * The selection is a millisecond value from MaterialDatePicker. The validators split the
     * formatted text on "-" and read the day first and the month second, so FormatUtils.formatDate
     * must keep that order.
     */
    private static void setDateText(EditText field, Long selection) {
        field.setText(FormatUtils.formatDate(selection));
    }

    private void toggleAdvancedOptions(View view) {
        if (!advancedOptionsExpanded) {
            advancedOptionsLayout.setVisibility(View.VISIBLE);
            advancedOptionsExpanded = true;
            // Posted so the scroll runs after the section has been laid out; scrolling at once
            // would stop at the old bottom, before the expanded section.
            scrollView.post(() -> scrollToBottom());
        } else {
            advancedOptionsLayout.setVisibility(View.GONE);
            advancedOptionsExpanded = false;
        }
    }

    public String getRentCollectionDay() {
        return rentCollectionDay;
    }

    public Integer getSharingType() {
        return sharingType;
    }

    public void setCollectFullRent(boolean collectRent) {
        this.collectFullRent = collectRent;
    }

    /**
     * Acts only on RESULT_OK, so cancelling the picker keeps the previous bed. The BedInfo arrives
     * as a Serializable under the "data" key.
     */
    private void onBedSelected(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            Bundle extras = data.getExtras();
            BedInfo bed = (BedInfo) extras.getSerializable("data");

            setBedId(bed.getBedId());
            setSharingType(bed.getSharingType());
            renterBedDetails.setText(bed.getBedInfo());
            // Runs after the sharing type is set, because the choice of default rent depends on
            // it.
            applyDefaults();
        }
    }

    private void openBedSelection() {
        Intent intent = new Intent(this, BedSelectionActivity.class);
        // Tells BedSelectionActivity which screen asked for a bed.
        intent.putExtra("requester", "checkInDetails");
        bedSelectionLauncher.launch(intent);
    }

    /**
     * Loads the defaults for the PG id in prefs and fills rent, advance and maintenance. Each
     * setText fires FieldWatcher, so rent paid, the totals and the amount due are recomputed along
     * the way.
     */
    private void applyDefaults() {
        DefaultsManager store = new DefaultsManager(this);
        String pgUuid = PrefsHelper.getPgId(this);
        defaultValues = store.getEntry(pgUuid);

        if (defaultValues == null) {
            return;
        }

        String defaultRent;
        String defaultAdvance = defaultValues.getDefaultAdvance();

        // Example: a sharing type of 3 takes getThreeSharingRent(); a value outside 1 to 10 falls
        // to the default case and clears the rent field.
        switch (getSharingType()) {
            case 1:
                defaultRent = defaultValues.getNoSharingRent();
                break;
            case 2:
                defaultRent = defaultValues.getTwoSharingRent();
                break;
            case 3:
                defaultRent = defaultValues.getThreeSharingRent();
                break;
            case 4:
                defaultRent = defaultValues.getFourSharingRent();
                break;
            case 5:
                defaultRent = defaultValues.getFiveSharingRent();
                break;
            case 6:
                defaultRent = defaultValues.getSixSharingRent();
                break;
            case 7:
                defaultRent = defaultValues.getSevenSharingRent();
                break;
            case 8:
                defaultRent = defaultValues.getEightSharingRent();
                break;
            case 9:
                defaultRent = defaultValues.getNineSharingRent();
                break;
            case 10:
                defaultRent = defaultValues.getTenSharingRent();
                break;
            default:
                defaultRent = "";
        }

        // For Monthly the rent watcher copies this rent into advance, so a non-empty default
        // advance written next replaces that copy.
        renterMonthlyRent.setText(defaultRent);

        // An empty default advance leaves the field as it is, which keeps the "0" from bindViews
        // or the copied rent.
        if (defaultAdvance != null && !defaultAdvance.isEmpty()) {
            renterAdvance.setText(defaultAdvance);
        }

        // If this leaves the field blank, the maintenance watcher turns it back into "0".
        renterMaintenance.setText(defaultValues.getDefaultMaintenance());
    }

    /**
     * Sums the three paid fields and shows the sum rounded to a whole number. For example, 4500.5
     * + 0 + 0 shows "4501". If any one field fails to parse, the whole total shows "0" rather than
     * a partial sum.
     */
    private void updateRentPaidTotal() {
        try {
            double rentPaid = Double.parseDouble(renterMonthlyRentPaid.getText().toString());
            double advancePaid = Double.parseDouble(renterAdvancePaid.getText().toString());
            double maintenancePaid = Double.parseDouble(renterMaintenancePaid.getText().toString());

            double total = rentPaid + advancePaid + maintenancePaid;
            renterAmountPaid.setText(String.valueOf(Math.round(total)));
        } catch (NullPointerException | NumberFormatException e) {
            renterAmountPaid.setText("0");
        }
    }

    /**
     * Amount due is amount to be paid minus amount paid, shown through String.valueOf(double). For
     * example, 10000.0 - 4501 shows "5499.0". Text that does not parse blanks the field, and
     * validateTotalDue then rejects the blank.
     */
    private void updateAmountDue() {
        try {
            String amountToBePaid = renterAmountToBePaid.getText().toString();
            String amountPaid = renterAmountPaid.getText().toString().trim();

            double toBePaid = Double.parseDouble(amountToBePaid);
            double paid = Double.parseDouble(amountPaid);
            double due = toBePaid - paid;

            renterTotalDue.setText(String.valueOf(due));
        } catch (NumberFormatException | NullPointerException e) {
            renterTotalDue.setText("");
        }
    }

    /**
     * Validators run in this order and the first failure stops the submit. Each validator sets or
     * clears only its own error, so an error shown earlier on a later field stays until that field
     * is validated again.
     */
    private void submitForm(String inmateUuid) {

        String selectedCheckinType = renterCheckinType.getText().toString();
        boolean showNumberOfDays = false;
        // The number-of-days field is checked only for these two frequencies; it holds weeks for
        // Weekly and days for Daily.
        if ("Weekly".equals(selectedCheckinType) || "Daily".equals(selectedCheckinType)) {
            showNumberOfDays = true;
        }

        if (!validateCheckinDate()) {
            return;
        }
        if (!validateBed()) {
            return;
        }

        if (!validateCheckinType()) {
            return;
        }
        if (showNumberOfDays) {
            if ("Weekly".equals(selectedCheckinType)) {
                if (!validateWeeks()) {
                    return;
                }
            }

            if ("Daily".equals(selectedCheckinType)) {
                if (!validateDays()) {
                    return;
                }
            }
        }

        // Passing true adds the minimum-length rule that the watcher skips while the user is still
        // typing.
        if (!validateRent(true)) {
            return;
        }
        if (!validateRentPaid()) {
            return;
        }
        if (!validateAdvancePaid()) {
            return;
        }
        if (!validateMaintenancePaid()) {
            return;
        }
        if (!validateAmountToBePaid()) {
            return;
        }

        if (!validateTotalDue()) {
            return;
        }

        // Everything is read after validation, so rent is non-empty here and the paid fields have
        // already parsed once.
        String checkInDate = checkinDateField.getText().toString();

        String rent = renterMonthlyRent.getText().toString().trim();
        String advance = renterAdvance.getText().toString().trim();
        String maintenance = renterMaintenance.getText().toString().trim();

        String rentPaid = renterMonthlyRentPaid.getText().toString().trim();
        String advancePaid = renterAdvancePaid.getText().toString().trim();
        String maintenancePaid = renterMaintenancePaid.getText().toString().trim();
        String biometricId = renterBiometricId.getText().toString().trim();
        String comments = renterComments.getText().toString().trim();

        String defaultRentCollectionDay = rentCollectionDayInput.getText().toString();
        // An empty collection day becomes null in the DTO; the dropdown is visible only for the
        // custom type.
        Integer rentCollectionDay = defaultRentCollectionDay.isEmpty() ? null :
                Integer.parseInt(defaultRentCollectionDay);

        String numberOfDays = renterDays.getText().toString();
        // The days field is usually empty for the other frequencies, so the count is then sent as
        // null.
        Integer days = numberOfDays.isEmpty() ? null : Integer.parseInt(numberOfDays);

        try {
            // Despite its name, rentToBePaid holds the parsed rent-paid field; every empty amount
            // is sent as 0.
            Double rentToBePaid = rentPaid.isEmpty() ? 0 : Double.parseDouble(rentPaid);
            Double advanceAmount = advance.isEmpty() ? 0 : Double.parseDouble(advance);
            Double advanceAmountPaid = advancePaid.isEmpty() ? 0 : Double.parseDouble(advancePaid);
            Double maintenanceAmount = maintenance.isEmpty() ? 0 : Double.parseDouble(maintenance);
            Double maintenanceAmountPaid = maintenancePaid.isEmpty() ? 0 : Double.parseDouble(maintenancePaid);

            CheckInDetailsDto dto = new CheckInDetailsDto();
            dto.setInmateUuid(inmateUuid);
            dto.setPgUuid(PrefsHelper.getPgId(this));
            dto.setCheckInDate(checkInDate);
            dto.setSharingType(getSharingType());
            dto.setBedId(getBedId());
            dto.setAdvance(advanceAmount);
            // Parsed directly because validateRent has already rejected an empty rent.
            dto.setRent(Double.parseDouble(rent));
            dto.setMaintenance(maintenanceAmount);
            dto.setRentPaid(rentToBePaid);
            dto.setAdvancePaid(advanceAmountPaid);
            dto.setMaintenancePaid(maintenanceAmountPaid);
            dto.setRentCollectionFrequency(selectedCheckinType);
            dto.setRentCollectionDay(rentCollectionDay);
            dto.setDaysWeeksCount(days);
            dto.setBiometricId(biometricId);
            dto.setComments(comments);
            // Both flags are read straight from the checkboxes, including when they are hidden.
            dto.setCollectFullMonthRent(collectFullRentCheckbox.isChecked());
            dto.setDoNotCollectTax(doNotCollectTaxCheckbox.isChecked());

            // The DTO is serialized to JSON in UTF-8 and given a JSON content type before it is
            // posted.
            StringEntity entity = new StringEntity(JsonUtils.toJson(dto), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            // The endpoint template is passed through resolveString from BaseActivity before it is
            // used.
            String url = resolveString(this, "https://service.example/rest/{pgId}/inmate/checkIn");

            submitCheckIn(url, entity);
        } catch (Exception ex) {
            showMessage(checkinDetailsLayout, getString(R.string.exception_message));
        }
    }

    private boolean validateCheckinDate() {
        String dateStr = checkinDateField.getText().toString();
        if (dateStr.trim().isEmpty()) {
            showInputError(checkinDateLayout, getString(R.string.check_in_date_missing));
            return false;
        }

        // Day limits apply only when the collection type is checkin. For example, "30-01-…" is
        // rejected with the January error and "31-03-…" with the end-of-month error. February and
        // day 31 of January's successors are handled by these two rules; a February date is not
        // checked.
        if (RentCollectionType.checkin == getRentCollectionType()) {
            String[] parts = dateStr.split("-");
            int selectedDay = Integer.valueOf(parts[0]);
            int selectedMonth = Integer.valueOf(parts[1]);

            if (selectedMonth == 1 && selectedDay > 28) {
                showInputError(checkinDateLayout,
                        getString(R.string.january_check_in_date_error));
                return false;
            } else if (selectedMonth > 2 && selectedDay == 31) {
                showInputError(checkinDateLayout,
                        getString(R.string.eom_check_in_date_error));
                return false;
            }
        }

        clearInputError(checkinDateLayout);
        return true;
    }

    private boolean validateBed() {
        // Both the text and the id are required, so typed or leftover text without a picked bed
        // still fails.
        if (renterBedDetails.getText().toString().trim().isEmpty() || getBedId() == null) {
            showInputError(bedDetailsLayout, getString(R.string.bed_missing));
            return false;
        }
        clearInputError(bedDetailsLayout);
        return true;
    }

    private boolean validateCheckinType() {
        String text = renterCheckinType.getText().toString();
        if (text.trim().isEmpty()) {
            showInputError(checkinTypeLayout, getString(R.string.check_in_type_missing));
            return false;
        }
        clearInputError(checkinTypeLayout);
        return true;
    }

    /**
     * An empty count fails, and a count above 29 fails; "0" passes this check but then fails
     * validateRentPaid, because rent to be paid becomes 0.
     */
    private boolean validateDays() {
        String days = renterDays.getText().toString().trim();
        int numberOfDays = days.isEmpty() ? 0 : Integer.valueOf(days);

        if (renterDays.getText().toString().trim().isEmpty()) {
            showInputError(daysLayout, getString(R.string.invalid_number_of_days));
            return false;
        }

        if (numberOfDays > 29) {
            showInputError(daysLayout, getString(R.string.invalid_number_of_days_2));
            return false;
        }
        clearInputError(daysLayout);
        return true;
    }

    /**
     * Shares the days field with validateDays but allows at most 3 weeks; empty fails.
     */
    private boolean validateWeeks() {
        String value = renterDays.getText().toString().trim();
        int numberOfWeeks = value.isEmpty() ? 0 : Integer.valueOf(value);

        if (renterDays.getText().toString().trim().isEmpty()) {
            showInputError(daysLayout, getString(R.string.invalid_number_weeks));
            return false;
        }

        if (numberOfWeeks > 3) {
            showInputError(daysLayout, getString(R.string.invalid_number_weeks_2));
            return false;
        }
        clearInputError(daysLayout);
        return true;
    }

    /**
     * An empty rent always fails. With showError, fewer than three characters also fails, so "999"
     * passes and "99" does not. The watcher passes false so partial input is not flagged while
     * typing.
     */
    private boolean validateRent(boolean showError) {
        String rent = renterMonthlyRent.getText().toString().trim();
        if (rent.isEmpty()) {
            showInputError(monthlyRentLayout, getString(R.string.rent_missing));
            return false;
        }

        if (showError) {
            if (renterMonthlyRent.getText().toString().trim().length() < 3) {
                showInputError(monthlyRentLayout, getString(R.string.invalid_rent));
                return false;
            }
        }

        clearInputError(monthlyRentLayout);

        return true;
    }

    /**
     * Rent paid may not exceed the rent due now unless collectFullRent has been set through the
     * full-rent box. When it does, the field shows an error and a toast explains the limit, worded
     * for the frequency and the collection type. Any unparseable amount returns false with the
     * invalid-amount error.
     */
    private boolean validateRentPaid() {
        // The frequency flags are derived from the dropdown text and have to match the literals
        // used in computeRentToBePaid.
        boolean collectFullMonthRent = false;
        boolean showRentCollectionDay = false;
        String checkInType = renterCheckinType.getText().toString();
        if ("Monthly".equals(checkInType)) {
            collectFullMonthRent = true;
        } else if ("Quarterly".equals(checkInType) || "Half-Yearly".equals(checkInType) || "Yearly".equals(checkInType)) {
            showRentCollectionDay = true;
        }
        boolean showDays = false;
        if ("Weekly".equals(checkInType) || "Daily".equals(checkInType)) {
            showDays = true;
        }

        try {
            double rentInDouble = Double.parseDouble(renterMonthlyRent.getText().toString().trim());
            double rentPaidInDouble = Double.parseDouble(renterMonthlyRentPaid.getText().toString().trim());
            // computeRentToBePaid also refreshes the rent-to-be-paid label as a side effect.
            double rentToBePaid = computeRentToBePaid();

            if (rentPaidInDouble > rentToBePaid && !collectFullRent) {
                String checkInDate = checkinDateField.getText().toString();

                showInputError(monthlyRentPaidLayout, getString(R.string.invalid_rent_paid,
                        rentToBePaid));

                String message;
                if (collectFullMonthRent) {
                    switch (getRentCollectionType()) {
                        case selective:
                            // The toast names the next collection date: the server's collection
                            // day for selective, the check-in date next month for checkin, the
                            // dropdown day for custom, and an end-of-month label for BOM or any
                            // other type.
                            message = getString(R.string.invalid_rent_paid_monthly_checkin, checkInDate, DateUtils.getSameDayNextMonth(getRentCollectionDay()), rentToBePaid, rentToBePaid);
                            break;
                        case checkin:
                            message = getString(R.string.invalid_rent_paid_monthly_checkin, checkInDate, DateUtils.getDateNextMonth(checkInDate), rentToBePaid, rentToBePaid);
                            break;
                        case custom:
                            message = getString(R.string.invalid_rent_paid_monthly_checkin, checkInDate, DateUtils.getSameDayNextMonth(rentCollectionDayInput.getText().toString()), rentToBePaid, rentToBePaid);
                            break;
                        case BOM:
                        default:
                            message = getString(R.string.invalid_rent_paid_monthly_checkin, checkInDate, getString(R.string.end_of_month), rentToBePaid, rentToBePaid);
                            break;
                    }
                } else if (showRentCollectionDay) {
                    // Removing "ly" turns "Quarterly" into "Quarter", "Half-Yearly" into
                    // "Half-Year" and "Yearly" into "Year" for the message.
                    String frequency = checkInType.replaceAll("ly", "");
                    message = getString(R.string.invalid_rent_paid_quarterly_checkin,
                            frequency, rentToBePaid, rentToBePaid);
                } else {
                    message = getString(R.string.invalid_rent_paid, rentToBePaid);
                }

                showToast(this, message);
                return false;
            } else if (rentPaidInDouble > rentInDouble && !showDays) {
                if (!getRentCollectionData().isGstEnabled()) {
                    showInputError(monthlyRentPaidLayout, getString(R.string.invalid_rent_paid,
                            rentInDouble));
                    return false;
                } else {
                    if (rentPaidInDouble > rentToBePaid) {
                        showInputError(monthlyRentPaidLayout, getString(R.string.invalid_rent_paid,
                                rentToBePaid));
                        return false;
                    }
                }
            } else if (showDays && rentPaidInDouble <= 0) {
                showInputError(monthlyRentPaidLayout, getString(R.string.invalid_amount));
                return false;
            }

            clearInputError(monthlyRentPaidLayout);
            return true;

        } catch (Exception ex) {
            showInputError(monthlyRentPaidLayout, getString(R.string.invalid_amount));
            return false;
        }
    }

    /**
     * Advance paid may equal the advance but not exceed it; either field failing to parse gives
     * the invalid-amount error.
     */
    private boolean validateAdvancePaid() {
        try {
            String advance = renterAdvance.getText().toString().trim();
            double advanceInDouble = Double.parseDouble(advance);
            String advancePaid = renterAdvancePaid.getText().toString().trim();
            double advancePaidInDouble = Double.parseDouble(advancePaid);

            if (advancePaidInDouble > advanceInDouble) {
                showInputError(advancePaidLayout, getString(R.string.invalid_advance_paid));
                return false;
            }
            clearInputError(advancePaidLayout);
            return true;

        } catch (Exception ex) {
            showInputError(advancePaidLayout, getString(R.string.invalid_amount));
            return false;
        }
    }

    private boolean validateMaintenancePaid() {
        try {
            String maintenanceValue = renterMaintenance.getText().toString().trim();
            // Parsed only so that a non-numeric maintenance reaches the invalid-amount error; the
            // limit itself is the taxed value computed below.
            double maintenanceDetailsInDouble = Double.parseDouble(maintenanceValue);
            String maintenancePaid = renterMaintenancePaid.getText().toString().trim();
            double maintenancePaidInDouble = Double.parseDouble(maintenancePaid);

            double computeMaintenanceValue = getComputeMaintenanceValue();

            // Example: maintenance 1000 with 18% exclusive GST gives a limit of 1180, so 1180 paid
            // passes and 1181 fails.
            if (maintenancePaidInDouble > computeMaintenanceValue) {
                showInputError(maintenancePaidLayout, getString(R.string.invalid_maintenance_paid));
                return false;
            }
            clearInputError(maintenancePaidLayout);
            return true;

        } catch (Exception ex) {
            showInputError(maintenancePaidLayout, getString(R.string.invalid_amount));
            return false;
        }
    }

    private boolean validateAmountToBePaid() {
        String amountStr = renterAmountToBePaid.getText().toString().trim();
        // For BOM an amount of 0 is also rejected; the other types reject only an empty amount.
        if (RentCollectionType.BOM == getRentCollectionType()) {
            if (amountStr.isEmpty()) {
                showMessage(checkinDetailsLayout, getString(R.string.invalid_amount_to_be_paid));
                return false;
            }
            double amountDue = Double.parseDouble(renterAmountToBePaid.getText().toString());
            if (amountDue == 0) {
                showMessage(checkinDetailsLayout, getString(R.string.invalid_amount_to_be_paid));
                return false;
            }
        } else if (amountStr.isEmpty()) {
            showMessage(checkinDetailsLayout, getString(R.string.invalid_amount_to_be_paid));
            return false;
        }
        return true;
    }

    /**
     * Passes only a parseable, non-negative due; zero passes and an overpayment such as "-100.0"
     * fails.
     */
    private boolean validateTotalDue() {
        String total = renterTotalDue.getText().toString().trim();
        if (!total.isEmpty()) {
            if (!(Double.parseDouble(renterTotalDue.getText().toString()) < 0d)) {
                return true;
            }
        }
        showMessage(checkinDetailsLayout, getString(R.string.invalid_due));
        return false;
    }

    /**
     * Amount to be paid is advance plus rent to be paid plus maintenance to be paid, the last two
     * including tax. The text watcher resets blank amount fields to "0" before it calls
     * updateTotal; an advance that does not parse yet (a lone ".") counts as 0.
     */
    private String computeTotal() {
        double advance;
        try {
            advance = Double.parseDouble(renterAdvance.getText().toString());
        } catch (NumberFormatException e) {
            advance = 0;
        }
        // Both helpers also update their "to be paid" labels while they compute.
        double rent = computeRentToBePaid();
        // Example: advance 10000, taxed rent 5000 and taxed maintenance 1180 give "16180.0".
        double total = advance + rent + getComputeMaintenanceValue();
        return String.valueOf(total);
    }

    /**
     * Adds exclusive GST unless the no-tax box is checked and rounds up. For example, 999 at 18%
     * is 999 + 179.82 = 1178.82, which becomes 1179. The taxed value is shown in the label;
     * otherwise the label is hidden. A parse failure returns 0 and leaves the label as it is.
     */
    private double getComputeMaintenanceValue() {
        try {
            double maintenance = Double.parseDouble(renterMaintenance.getText().toString());
            if (getRentCollectionData().isGstEnabled() && !getRentCollectionData().isGstInclusive() && !doNotCollectTaxCheckbox.isChecked()) {
                double gstPercentage = getRentCollectionData().getGstPercent();
                double gstAmount = maintenance * gstPercentage / 100;
                maintenance = maintenance + gstAmount;
                maintenance = Math.ceil(maintenance);
                String text = getString(R.string.maintenance_to_be_paid_with_tax_label,
                        maintenance, gstPercentage);
                maintenanceToBePaidText.setText(text);
                maintenanceToBePaidText.setVisibility(View.VISIBLE);
            } else {
                maintenanceToBePaidText.setVisibility(View.GONE);
            }
            return maintenance;
        } catch (NumberFormatException | NullPointerException ex) {
            return 0;
        }
    }

    private void updateTotal() {
        String total = computeTotal();
        // The watcher on this view has no matching case, so callers call updateAmountDue
        // themselves afterwards.
        renterAmountToBePaid.setText(total);
    }

    /**
     * Fetches the PG's rent collection settings. On success it stores the type, day and data in
     * that order before bindViews, because bindViews switches on the type and reads the GST flags.
     * On failure a dialog shows the error, and its action returns via goBack.
     */
    private void loadRentCollectionData() {
        String url = resolveString(this, "https://service.example/rest/{pgId}/pg/rentCollectionData");
        LoadingDialog loader = showLoadingDialog(this);
        ApiClient client = new ApiClient(this, url, loader);

        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                PGRentCollectionData rentCollectionData = (PGRentCollectionData) JsonUtils.fromJson(response,
                        PGRentCollectionData.class);

                setRentCollectionType(rentCollectionData.getRentCollectionType());
                setRentCollectionDay(rentCollectionData.getRentCollectionDay());
                setRentCollectionData(rentCollectionData);
                bindViews();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showDialogWithListener(CheckinDetailsActivity.this, error,
                        v -> returnToParent(v));
            }

            private void returnToParent(View v) {
                goBack();
            }
        });
    }

    /**
     * Monthly is prorated by the branches below; Weekly and Daily multiply the rent by the count;
     * Quarterly, Half-Yearly and Yearly keep the rent as entered. The result is rounded up, then
     * exclusive GST is added and rounded up again. A parse failure returns 0 without touching the
     * label.
     */
    private double computeRentToBePaid() {
        boolean collectFullMonthRent = false;
        boolean showRentCollectionDay = false;
        String checkInType = renterCheckinType.getText().toString();
        if ("Monthly".equals(checkInType)) {
            collectFullMonthRent = true;
        } else if ("Quarterly".equals(checkInType) || "Half-Yearly".equals(checkInType) || "Yearly".equals(checkInType)) {
            showRentCollectionDay = true;
        }

        try {
            String checkInDate = checkinDateField.getText().toString();
            String rent = renterMonthlyRent.getText().toString();
            double amount = Double.parseDouble(rent);

            if (collectFullMonthRent) {
                // Prorate the first month's rent up to the next collection day
                if (!collectFullRentCheckbox.isChecked() && RentCollectionType.checkin != getRentCollectionType()
                        && FormatUtils.isSameMonth(checkInDate)) {
                    String day = checkInDate.split("-")[0];
                    int dayValue = Integer.parseInt(day);
                    if (RentCollectionType.selective == getRentCollectionType()) {
                        // The selective type prorates over a 30-day month up to the server's
                        // collection day. A count of 0 means a full month; a count of 12 on 9000
                        // gives 9000 * 12 / 30 = 3600.
                        int count = DateUtils.getDaysUntil(Integer.parseInt(checkInDate.split("-")[0]), Integer.parseInt(getRentCollectionDay()));
                        if (count == 0) {
                            count = 30;
                        }
                        amount = (amount * count) / 30;
                    } else if (RentCollectionType.custom != getRentCollectionType()) {
                        int daysInMonth = DateUtils.getDaysInMonth(checkInDate);
                        int diff = daysInMonth - dayValue + 1;
                        amount = (amount * diff) / daysInMonth;
                    } else {
                        // The custom type works like selective but takes the collection day from
                        // the dropdown, which must hold a number here or the method returns 0.
                        int count = DateUtils.getDaysUntil(Integer.parseInt(checkInDate.split("-")[0]), Integer.parseInt(rentCollectionDayInput.getText().toString()));
                        if (count == 0) {
                            count = 30;
                        }
                        amount = (amount * count) / 30;
                    }
                }
            } else if (!showRentCollectionDay) {
                String days = renterDays.getText().toString().trim();
                // An empty count multiplies by 0, so rent to be paid stays 0 until the days field
                // is filled.
                amount *= (days.isEmpty() ? 0 : Integer.valueOf(days));
            }
            amount = Math.ceil(amount);
            String rentToBePaid = getString(R.string.rent_to_be_paid_label, amount);
            if (getRentCollectionData().isGstEnabled() && !getRentCollectionData().isGstInclusive() && !doNotCollectTaxCheckbox.isChecked()) {
                double gstPercentage = getRentCollectionData().getGstPercent();
                double gstAmount = amount * gstPercentage / 100;
                amount = amount + gstAmount;
                // Example: 6300 at 18% is 6300 + 1134 = 7434; the second ceiling keeps a
                // fractional tax from producing paise.
                amount = Math.ceil(amount);
                rentToBePaid = getString(R.string.rent_to_be_paid_with_tax_label,
                        amount, gstPercentage);
            }
            rentToBePaidText.setText(rentToBePaid);
            return amount;
        } catch (NumberFormatException | NullPointerException ex) {
            return 0;
        }
    }

    public void setRentCollectionData(PGRentCollectionData rentCollectionData) {
        this.rentCollectionData = rentCollectionData;
    }

    public void setRentCollectionDay(String rentCollectionDay) {
        this.rentCollectionDay = rentCollectionDay;
    }

    public void setRentCollectionType(RentCollectionType rentCollectionType) {
        this.rentCollectionType = rentCollectionType;
    }

    public void setBedId(Long bedId) {
        this.bedId = bedId;
    }

    public void setSharingType(Integer sharingType) {
        this.sharingType = sharingType;
    }

    /**
     * The start bound and DateValidatorPointForward.now() only let the user pick today or a later
     * date. The title also serves as the fragment tag.
     */
    private void showDatePicker(FragmentManager manager, EditText input) {
        String title = getString(R.string.checkin_date);
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setStart(timeInMillis)
                .setValidator(DateValidatorPointForward.now())
                .build();

        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(title)
                .setCalendarConstraints(constraints)
                .build();

        // The picker returns UTC milliseconds, which setDateText formats into the field; this
        // fires the date watcher.
        picker.addOnPositiveButtonClickListener(selection -> setDateText(input, (Long) selection));
        picker.show(manager, title);
    }

    /**
     * Posts the JSON with a progress dialog. Success shows a dialog whose action goes back.
     * Failure shows the server's error and stays on the form, so it can be submitted again.
     */
    private void submitCheckIn(String url, StringEntity entity) {
        LoadingDialog loader = showProgressDialog(this, getString(R.string.saving));
        ApiClient client = new ApiClient(this, url, loader);

        client.sendPostJson(entity, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessWithListener(CheckinDetailsActivity.this,
                        getString(R.string.checkin_successful),
                        v -> returnToParent(v));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error) {
                showMessage(checkinDetailsLayout, error);
            }

            private void returnToParent(View v) {
                goBack();
            }
        });
    }

    /**
     * Runs only after the rent collection data has loaded, since its type switch and GST check
     * read that data.
     */
    private void bindViews() {
        checkinDetailsLayout = findViewById(R.id.checkin_details);
        checkinDateLayout = findViewById(R.id.input_renter_checkin_date);
        bedDetailsLayout = findViewById(R.id.input_renter_bed_details);
        checkinTypeLayout = findViewById(R.id.input_renter_checkin_type);
        daysLayout = findViewById(R.id.input_renter_days);
        monthlyRentLayout = findViewById(R.id.input_renter_monthly_rent);
        rentCollectionDayLayout = findViewById(R.id.input_rent_collection_day);
        advanceLayout = findViewById(R.id.input_renter_advance);
        maintenanceLayout = findViewById(R.id.input_renter_maintenance);
        monthlyRentPaidLayout = findViewById(R.id.input_renter_monthly_rent_paid);
        advancePaidLayout = findViewById(R.id.input_renter_advance_paid);
        maintenancePaidLayout = findViewById(R.id.input_renter_maintenance_paid);

        checkinDateField = findViewById(R.id.renter_checkin_date);
        renterBedDetails = findViewById(R.id.renter_bed_details);
        renterDays = findViewById(R.id.renter_days);
        renterMonthlyRent = findViewById(R.id.renter_monthly_rent);
        renterMonthlyRentPaid = findViewById(R.id.renter_monthly_rent_paid);
        renterAdvance = findViewById(R.id.renter_advance);
        renterAdvancePaid = findViewById(R.id.renter_advance_paid);
        renterMaintenance = findViewById(R.id.renter_maintenance);
        renterMaintenancePaid = findViewById(R.id.renter_maintenance_paid);
        renterBiometricId = findViewById(R.id.renter_biometric_id);
        renterComments = findViewById(R.id.renter_comments);

        renterCheckinType = findViewById(R.id.renter_checkin_type);
        rentCollectionDayInput = findViewById(R.id.rent_collection_day);

        rentToBePaidText = findViewById(R.id.rent_to_be_paid_text);
        maintenanceToBePaidText = findViewById(R.id.maintenance_to_be_paid_text);

        renterAmountToBePaid = findViewById(R.id.renter_amount_to_be_paid);
        renterAmountPaid = findViewById(R.id.renter_amount_paid);
        renterTotalDue = findViewById(R.id.renter_total_due);

        advancedOptionsTitle = findViewById(R.id.checkin_details_advanced_options_title);

        collectFullRentCheckbox = findViewById(R.id.collect_full_rent_checkbox);
        doNotCollectTaxCheckbox = findViewById(R.id.doNotCollectTaxCheckbox);

        collectFullRentCheckbox.setOnCheckedChangeListener(new CollectFullRentListener());
        doNotCollectTaxCheckbox.setOnCheckedChangeListener(new TaxCheckedListener());

        TextView mainButton = findViewById(R.id.checkInButton);
        advancedOptionsLayout = findViewById(R.id.checkin_details_advanced_options);

        scrollView = findViewById(R.id.checkin_details_scrollview);

        // The starting zeros are set before any watcher is added, so they do not trigger
        // recomputation or validation.
        renterAdvance.setText("0");
        renterMaintenance.setText("0");

        renterMonthlyRentPaid.setText("0");
        renterAdvancePaid.setText("0");
        renterMaintenancePaid.setText("0");

        // The listener maps positions 0 to 5 to Monthly, Weekly, Daily, Quarterly, Half-Yearly and
        // Yearly. The array has to follow that order, and its texts must match the literals
        // compared elsewhere.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.checkin_type_array));
        renterCheckinType.setAdapter(arrayAdapter);
        renterCheckinType.setOnClickListener(v -> onCheckinTypeClick(v));
        renterCheckinType.setOnItemClickListener(new CheckinTypeItemClickListener(this, renterCheckinType));

        ArrayAdapter<String> rentCollectionDayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.rent_collection_day_array));
        rentCollectionDayInput.setAdapter(rentCollectionDayAdapter);
        rentCollectionDayInput.setOnClickListener(v -> onRentDayClick(v));
        // The same listener class is reused here; its id check skips the layout switch, but it
        // still recomputes the totals when a collection day is picked.
        rentCollectionDayInput.setOnItemClickListener(new CheckinTypeItemClickListener(this, rentCollectionDayInput));

        checkinDateField.addTextChangedListener(new FieldWatcher(checkinDateField));
        renterBedDetails.addTextChangedListener(new FieldWatcher(renterBedDetails));
        renterCheckinType.addTextChangedListener(new FieldWatcher(renterCheckinType));
        renterDays.addTextChangedListener(new FieldWatcher(renterDays));
        renterMonthlyRent.addTextChangedListener(new FieldWatcher(renterMonthlyRent));
        // The watchers on the two total views match no case in FieldWatcher, so changes to them
        // trigger nothing.
        renterAmountPaid.addTextChangedListener(new FieldWatcher(renterAmountPaid));
        renterAmountToBePaid.addTextChangedListener(new FieldWatcher(renterAmountToBePaid));
        renterAdvance.addTextChangedListener(new FieldWatcher(renterAdvance));
        renterMaintenance.addTextChangedListener(new FieldWatcher(renterMaintenance));
        renterMonthlyRentPaid.addTextChangedListener(new FieldWatcher(renterMonthlyRentPaid));
        renterAdvancePaid.addTextChangedListener(new FieldWatcher(renterAdvancePaid));
        renterMaintenancePaid.addTextChangedListener(new FieldWatcher(renterMaintenancePaid));

        checkinDateField.setOnClickListener(v -> onDateClick(v));
        renterBedDetails.setOnClickListener(field -> onBedClick(field));
        advancedOptionsTitle.setOnClickListener(v -> toggleAdvancedOptions(v));

        Intent intent = getIntent();
        intentExtras = intent.getExtras();
        if (intentExtras != null) {
            String caller = intentExtras.getString("requester");

            boolean fromCheckIn = "checkIn".equalsIgnoreCase(caller);
            boolean fromInmatesList = "inmates".equalsIgnoreCase(caller);

            // The availability screen sends the sharing type as a string, which is parsed to an
            // int, and the bed id as a long.
            fromAvailability = "availability".equalsIgnoreCase(caller);
            if (fromAvailability) {
                setSharingType(Integer.parseInt(intentExtras.getString("sharingType")));
                setBedId(intentExtras.getLong("bedId"));
                renterBedDetails.setText(intentExtras.getString("bedDetails"));
            }

            InmateDto inmate = (InmateDto) intentExtras.getSerializable("data");

            // The submit button gets a listener only when the intent carries extras.
            mainButton.setOnClickListener(v -> onSubmitClick(inmate, v));
        }

        // Starts with the full-rent cap active, to match the unchecked checkbox.
        setCollectFullRent(false);

        // Selective and BOM offer full-rent collection; checkin offers neither option; custom also
        // shows the collection-day dropdown.
        switch (rentCollectionType) {
            case selective:
            case BOM:
                collectFullRentCheckbox.setVisibility(View.VISIBLE);
                rentCollectionDayLayout.setVisibility(View.GONE);
                break;
            case checkin:
                collectFullRentCheckbox.setVisibility(View.GONE);
                rentCollectionDayLayout.setVisibility(View.GONE);
                break;
            case custom:
                collectFullRentCheckbox.setVisibility(View.VISIBLE);
                rentCollectionDayLayout.setVisibility(View.VISIBLE);
                break;
        }

        // The maintenance label shown here is hidden again by getComputeMaintenanceValue when GST
        // is inclusive or the no-tax box is checked.
        if (getRentCollectionData().isGstEnabled()) {
            doNotCollectTaxCheckbox.setVisibility(View.VISIBLE);
            maintenanceToBePaidText.setVisibility(View.VISIBLE);
        } else {
            doNotCollectTaxCheckbox.setVisibility(View.GONE);
            maintenanceToBePaidText.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the id of the watched view. Setting text inside a case fires the watcher of
     * the changed field, such as rent paid or advance. A blank field reset to "0" re-enters once
     * for the same field, then stops because the text is no longer blank.
     */
    private class FieldWatcher implements TextWatcher {

        private final View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Read before the switch because several cases act differently for Monthly, Weekly and
            // Daily.
            String selectedType = renterCheckinType.getText().toString();

            switch (view.getId()) {
                case R.id.renter_checkin_type:
                    validateCheckinType();
                    break;
                case R.id.renter_bed_details:
                    validateBed();
                    break;
                case R.id.renter_checkin_date:
                    updateTotal();
                    updateAmountDue();
                    validateCheckinDate();
                    if ("Monthly".equals(selectedType)) {
                        // Proration depends on the date, so for Monthly the rent paid is re-seeded
                        // with the new rent to be paid.
                        renterMonthlyRentPaid.setText(String.valueOf(computeRentToBePaid()));
                    }
                    break;
                case R.id.renter_days:
                    if ("Weekly".equals(selectedType)) {
                        validateWeeks();
                    } else if ("Daily".equals(selectedType)) {
                        validateDays();
                    }
                    // Any earlier manual rent-paid entry is overwritten with rent times the new
                    // count.
                    renterMonthlyRentPaid.setText(String.valueOf(computeRentToBePaid()));
                    updateTotal();
                    updateAmountDue();
                    break;
                case R.id.renter_monthly_rent:
                    if ("Monthly".equals(selectedType)) {
                        // For Monthly the advance follows the rent; this fires the advance
                        // watcher, which recomputes the totals.
                        renterAdvance.setText(renterMonthlyRent.getText().toString().trim());
                    }
                    renterMonthlyRentPaid.setText(String.valueOf(computeRentToBePaid()));
                    validateRentPaid();
                    updateTotal();
                    updateAmountDue();
                    // Rent is checked without the length rule while the user types.
                    validateRent(false);
                    break;
                case R.id.renter_monthly_rent_paid:
                    if (renterMonthlyRentPaid.getText().toString().trim().isEmpty()) {
                        renterMonthlyRentPaid.setText("0");
                    }
                    updateRentPaidTotal();
                    updateAmountDue();
                    validateRentPaid();
                    break;
                case R.id.renter_advance:
                    if (renterAdvance.getText().toString().trim().isEmpty()) {
                        renterAdvance.setText("0");
                    }
                    updateTotal();
                    updateAmountDue();
                    validateAdvancePaid();
                    break;
                case R.id.renter_maintenance:
                    if (renterMaintenance.getText().toString().trim().isEmpty()) {
                        renterMaintenance.setText("0");
                    }
                    updateTotal();
                    updateAmountDue();
                    validateMaintenancePaid();
                    break;
                case R.id.renter_advance_paid:
                    if (renterAdvancePaid.getText().toString().trim().isEmpty()) {
                        renterAdvancePaid.setText("0");
                    }
                    updateRentPaidTotal();
                    updateAmountDue();
                    validateAdvancePaid();
                    break;
                case R.id.renter_maintenance_paid:
                    if (renterMaintenancePaid.getText().toString().trim().isEmpty()) {
                        renterMaintenancePaid.setText("0");
                    }
                    updateRentPaidTotal();
                    updateAmountDue();
                    validateMaintenancePaid();
                    break;
            }
        }
    }

    /**
     * Shows the rent, days and checkbox controls that fit the chosen frequency. It then recomputes
     * the totals and resets rent paid to the computed rent to be paid.
     */
    private class CheckinTypeItemClickListener implements AdapterView.OnItemClickListener {

        private final AutoCompleteTextView input;
        private final Context context;

        public CheckinTypeItemClickListener(Context context, AutoCompleteTextView input) {
            this.context = context;
            this.input = input;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (input.getId() == R.id.renter_checkin_type) {
                switch (position) {
                    case 0:
                        monthlyRentLayout.setVisibility(View.VISIBLE);
                        monthlyRentLayout.setHint(getString(R.string.monthly_rent));
                        rentToBePaidText.setVisibility(View.VISIBLE);
                        if (RentCollectionType.checkin != getRentCollectionType()) {
                            collectFullRentCheckbox.setVisibility(View.VISIBLE);
                        }
                        if (RentCollectionType.custom == getRentCollectionType()) {
                            rentCollectionDayLayout.setVisibility(View.VISIBLE);
                        }
                        daysLayout.setVisibility(View.GONE);
                        break;

                    case 1:
                        daysLayout.setVisibility(View.VISIBLE);
                        daysLayout.setHint(getString(R.string.number_of_weeks));
                        monthlyRentLayout.setVisibility(View.VISIBLE);
                        monthlyRentLayout.setHint(getString(R.string.weekly_rent));
                        rentToBePaidText.setVisibility(View.VISIBLE);
                        // Unchecking fires CollectFullRentListener, which re-seeds rent paid and
                        // clears collectFullRent before this listener's own recalculation.
                        collectFullRentCheckbox.setChecked(false);
                        collectFullRentCheckbox.setVisibility(View.GONE);
                        rentCollectionDayLayout.setVisibility(View.GONE);
                        break;

                    case 2:
                        daysLayout.setVisibility(View.VISIBLE);
                        daysLayout.setHint(getString(R.string.number_of_days));
                        monthlyRentLayout.setVisibility(View.VISIBLE);
                        monthlyRentLayout.setHint(getString(R.string.daily_rent));
                        rentToBePaidText.setVisibility(View.VISIBLE);
                        collectFullRentCheckbox.setChecked(false);
                        collectFullRentCheckbox.setVisibility(View.GONE);
                        rentCollectionDayLayout.setVisibility(View.GONE);
                        break;

                    case 3:
                        monthlyRentLayout.setVisibility(View.VISIBLE);
                        monthlyRentLayout.setHint(getString(R.string.quarterly_rent));
                        rentToBePaidText.setVisibility(View.GONE);
                        collectFullRentCheckbox.setChecked(false);
                        collectFullRentCheckbox.setVisibility(View.GONE);
                        daysLayout.setVisibility(View.GONE);
                        rentCollectionDayLayout.setVisibility(View.GONE);
                        break;

                    case 4:
                        monthlyRentLayout.setVisibility(View.VISIBLE);
                        monthlyRentLayout.setHint(getString(R.string.half_yearly_rent));
                        rentToBePaidText.setVisibility(View.GONE);
                        collectFullRentCheckbox.setChecked(false);
                        collectFullRentCheckbox.setVisibility(View.GONE);
                        daysLayout.setVisibility(View.GONE);
                        rentCollectionDayLayout.setVisibility(View.GONE);
                        break;

                    case 5:
                        monthlyRentLayout.setVisibility(View.VISIBLE);
                        monthlyRentLayout.setHint(getString(R.string.yearly_rent));
                        rentToBePaidText.setVisibility(View.GONE);
                        collectFullRentCheckbox.setChecked(false);
                        collectFullRentCheckbox.setVisibility(View.GONE);
                        daysLayout.setVisibility(View.GONE);
                        rentCollectionDayLayout.setVisibility(View.GONE);
                        break;
                }
            }
            // Runs for both dropdowns, so picking a collection day also refreshes the custom-type
            // proration.
            updateTotal();
            updateAmountDue();
            renterMonthlyRentPaid.setText(String.valueOf(computeRentToBePaid()));
        }
    }

    /**
     * Checked: rent paid becomes the full rent plus exclusive tax, with no proration; for example,
     * 9000 at 18% gives "10620.0". Without tax, or when rent does not parse, the raw rent text is
     * copied unchanged. Unchecked: rent paid returns to the computed, possibly prorated, amount.
     */
    private class CollectFullRentListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                String rentToBePaid = renterMonthlyRent.getText().toString();
                try {
                    double rent = Double.parseDouble(rentToBePaid);
                    if (getRentCollectionData().isGstEnabled() && !getRentCollectionData().isGstInclusive() && !doNotCollectTaxCheckbox.isChecked()) {
                        double gstPercentage = getRentCollectionData().getGstPercent();
                        double gstAmount = rent * gstPercentage / 100;
                        rent = rent + gstAmount;
                        rent = Math.ceil(rent);
                        rentToBePaid = String.valueOf(rent);
                    }
                } catch (NumberFormatException nfe) {
                }
                renterMonthlyRentPaid.setText(rentToBePaid);
            } else {
                renterMonthlyRentPaid.setText(String.valueOf(computeRentToBePaid()));
            }
            setCollectFullRent(isChecked);
            updateTotal();
            updateAmountDue();
        }
    }

    /**
     * Only the totals and the due amount are refreshed here; rent paid keeps its value, so
     * validateRentPaid may then flag it against the new taxed limit.
     */
    private class TaxCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateTotal();
            updateAmountDue();
        }
    }
}
