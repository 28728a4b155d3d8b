/*
 * Drives the second page of a PG form. It reads a mode and a JSON record from the launching
 * intent, fills or clears the rent collection, amenity, food type, receipt and rent percent
 * controls, and wires the floating buttons for that mode. In add, register and edit modes, save
 * validates the food type and rent percent, writes the controls back into the shared record and
 * posts it to the server. In view mode the controls are disabled and cancel becomes delete. The
 * record, the intent extras and the mode flags are state shared by every handler, and each exit
 * finishes this activity and opens the next screen after a short delay.
 */
package com.pelbeza.activities.resources.managepg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.activities.resources.manageblocks.ConfigurePGActivity;
import com.pelbeza.helper.PelbeZaViewHelper;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pelbeza.net.ApiCallback;
import pelbeza.net.PgApiClient;

import app.support.PrefsHelper;

/**
 * Holds one PG's settings while the user views, creates, registers or edits it. pgDetails starts
 * as the JSON passed in the intent and is overwritten field by field just before a create or
 * update request.
 */
public class PgOperations2Activity extends AppCompatActivity {

    /**
     * Radio pair for rent collection type. populateFields checks exactly one of them, and
     * updatePgDetailsJson writes EOM when eomRadio is checked and BOM in every other case.
     */
    private RadioButton eomRadio;
    private RadioButton bomRadio;
    /**
     * The ten amenity boxes are stored and restored by their label text, not by id. Changing a
     * label in the layout therefore changes both what is sent and what matches on reload.
     */
    private CheckBox foodAmenity;
    private CheckBox internetAmenity;
    private CheckBox televisionAmenity;
    private CheckBox washingMachineAmenity;
    private CheckBox fridgeAmenity;
    private CheckBox acAmenity;
    private CheckBox gymAmenity;
    private CheckBox swimmingPoolAmenity;
    private CheckBox bikeParkingAmenity;
    private CheckBox carParkingAmenity;
    /**
     * Food type boxes are shown only while foodAmenity is checked. In that case validateFoodType
     * requires at least one of them.
     */
    private CheckBox vegFood;
    private CheckBox nonVegFood;
    /**
     * Receipt permission boxes map to Y or N flags in the JSON record.
     */
    private CheckBox viewReceipts;
    private CheckBox downloadReceipts;
    private CheckBox emailReceipts;

    private LinearLayout advancedOptionsTitle;
    private LinearLayout advancedOptionsContainer;

    private TextInputLayout rentPercentInputLayout;
    private EditText rentPercentEdit;

    private TextView foodTypeTitle;

    /**
     * Intent extras, kept so pgId can be read later when submitting, deleting or going back. Stays
     * null if the activity was started without extras.
     */
    private Bundle extras;
    /**
     * The PG record shared by every step. It is parsed from the data extra, read by
     * populateFields, updated by updatePgDetailsJson, sent as the request body and handed back to
     * page one. Stays null if parsing fails.
     */
    private JSONObject pgDetails;

    /**
     * Tracks whether the advanced options section is open. It starts false, so the first tap on
     * the title opens the section.
     */
    private boolean advancedOptionsExpanded;
    /**
     * Mode flags, set together in initViews so that at most one is true. If requestFrom matches
     * none of add, view, edit or register, all stay false and no buttons are wired.
     */
    private boolean addMode;
    private boolean editMode;
    private boolean viewMode;
    private boolean registerMode;

    private FloatingActionButton saveButton;
    private FloatingActionButton cancelButton;
    private FloatingActionButton previousPageButton;
    private RelativeLayout saveCancelButtonContainer;

    private PelbeZaViewHelper viewHelper;

    static {
        // Lets vector drawables referenced from resources be used through AppCompat. Runs once
        // when the class loads, before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Looks up every view, wires the food and advanced-options listeners, then picks the mode from
     * the requestFrom extra. Must run after setContentView, because every lookup depends on the
     * inflated layout.
     */
    private void initViews() {
        viewHelper = PelbeZaViewHelper.newInstance();

        bomRadio = findViewById(R.id.rc_type_bom);
        eomRadio = findViewById(R.id.rc_type_eom);

        foodAmenity = findViewById(R.id.amenities_food);
        internetAmenity = findViewById(R.id.amenities_internet);
        televisionAmenity = findViewById(R.id.amenities_television);
        washingMachineAmenity = findViewById(R.id.amenities_wahing_machine);
        fridgeAmenity = findViewById(R.id.amenities_fridge);
        acAmenity = findViewById(R.id.amenities_ac);
        gymAmenity = findViewById(R.id.amenities_gym);
        swimmingPoolAmenity = findViewById(R.id.amenities_swimming_pool);
        bikeParkingAmenity = findViewById(R.id.amenities_bike_parking);
        carParkingAmenity = findViewById(R.id.amenities_car_parking);

        viewReceipts = findViewById(R.id.enable_view_receipts);
        downloadReceipts = findViewById(R.id.enable_download_receipts);
        emailReceipts = findViewById(R.id.enable_email_receipts);

        advancedOptionsTitle = findViewById(R.id.pg_advanced_options_title);
        advancedOptionsContainer = findViewById(R.id.pg_advanced_options_container);

        rentPercentInputLayout = findViewById(R.id.input_pg_rent_receipt_percent);
        rentPercentEdit = findViewById(R.id.pg_rent_receipt_percent);
        // Default of 100 for new records; populateFields replaces it in view and edit modes.
        rentPercentEdit.setText("100");

        foodTypeTitle = findViewById(R.id.food_type_title);
        vegFood = findViewById(R.id.food_type_veg);
        nonVegFood = findViewById(R.id.food_type_nonveg);

        saveButton = findViewById(R.id.pg_save_button_2);
        cancelButton = findViewById(R.id.pg_cancel_button_2);
        previousPageButton = findViewById(R.id.pg_previous_page_button);

        saveCancelButtonContainer = findViewById(R.id.pg_save_cancel_button_container_2);

        // Showing or hiding the food choices follows this box, including when checkAmenities
        // checks it from code while filling the form.
        foodAmenity.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setFoodTypeVisible(b);
            }
        });

        final ScrollView scrollView = findViewById(R.id.pg_operations2_scrollview);
        advancedOptionsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!advancedOptionsExpanded) {
                    advancedOptionsContainer.setVisibility(View.VISIBLE);
                    advancedOptionsExpanded = true;

                    // Posted so the scroll runs after the newly shown container has been laid out;
                    // scrolling at once would stop at the old bottom.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                } else {
                    advancedOptionsContainer.setVisibility(View.GONE);
                    advancedOptionsExpanded = false;
                }
            }
        });

        Intent intent = getIntent();
        extras = intent.getExtras();
        // Without extras no mode is set, and the form keeps its layout defaults.
        if (extras != null) {
            String requestFrom = extras.getString("requestFrom");
            // pgId is not read here; it is fetched from extras each time a request or navigation
            // needs it.
            String data = extras.getString("data");

            // A malformed data extra lands in the catch. The dialog's OK button then leaves the
            // screen, but the mode setup below still runs first.
            try {
                pgDetails = new JSONObject(data);
            } catch (JSONException e) {
                showMessageDialog("Something went wrong, please try again!", false);
            }

            // Add starts from an enabled, empty form with the food choices hidden, and its dialogs
            // end at the PG list.
            if ("add".equalsIgnoreCase(requestFrom)) {
                addMode = true;
                viewMode = false;
                editMode = false;
                registerMode = false;

                enableForm();
                setFoodTypeVisible(false);
                setupButtons();
            } else if ("view".equalsIgnoreCase(requestFrom)) {
                addMode = false;
                viewMode = true;
                editMode = false;
                registerMode = false;

                populateFields();
                setupViewMode();
            } else if ("edit".equalsIgnoreCase(requestFrom)) {
                addMode = false;
                viewMode = false;
                editMode = true;
                registerMode = false;

                populateFields();
                setupButtons();
            } else if ("register".equalsIgnoreCase(requestFrom)) {
                addMode = false;
                viewMode = false;
                editMode = false;
                registerMode = true;

                enableForm();
                setFoodTypeVisible(false);
                setupButtons();
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the food rows take no space while food is not offered.
     */
    private void setFoodTypeVisible(boolean isVisible) {
        if (isVisible) {
            foodTypeTitle.setVisibility(View.VISIBLE);
            vegFood.setVisibility(View.VISIBLE);
            nonVegFood.setVisibility(View.VISIBLE);
        } else {
            foodTypeTitle.setVisibility(View.GONE);
            vegFood.setVisibility(View.GONE);
            nonVegFood.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the floating buttons for add, edit and register modes. The previous-page button ends
     * up visible only in edit mode, because add and register both hide it.
     */
    private void setupButtons() {
        saveCancelButtonContainer.setVisibility(View.VISIBLE);

        if (!addMode) {
            previousPageButton.setVisibility(View.VISIBLE);
        } else {
            previousPageButton.setVisibility(View.GONE);
        }

        if (registerMode) {
            previousPageButton.setVisibility(View.GONE);
        }

        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPgOperationsEdit();
            }
        });

        // Validation runs food type first, then rent percent. Each failure shows its own dialog
        // and returns before any request is sent. Add and register both create a PG, and edit
        // updates it.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!validateFoodType()) {
                    return;
                }

                if (!validateRentPercent()) {
                    return;
                }

                if (addMode || registerMode) {
                    submitPgRequest(1);
                } else if (editMode) {
                    submitPgRequest(2);
                }
            }
        });

        // In view mode this refuses to delete the PG currently selected on the account before
        // asking for confirmation. In the other modes it asks whether to discard unsaved input.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewMode) {
                    // The selected PG id is compared to the pgId extra ignoring case. A match
                    // stops here with guidance to switch PGs first.
                    String currentPgId = UserAccountActivity.getSelectedPgId(getApplicationContext());
                    String pgIdToDelete = extras.getString("pgId");

                    if (currentPgId.equalsIgnoreCase(pgIdToDelete)) {
                        viewHelper.showErrorDialog2(
                                PgOperations2Activity.this,
                                "This PG is your current selection under your account.\n"
                                        + "Please change the PG from Dashboard > Side Menu > Change PG.\n"
                                        + "Please don't select a PG that you want to delete."
                        );
                        return;
                    }

                    confirmDeletePg();
                } else {
                    showMessageDialog("Unsaved data will be lost.\nDo you want to continue.?", true);
                }
            }
        });
    }

    /**
     * View mode keeps only cancel, which acts as delete, and a previous-page button back to page
     * one. The selected-PG guard for delete is applied later, in submitPgRequest.
     */
    private void setupViewMode() {
        previousPageButton.setVisibility(View.VISIBLE);
        saveCancelButtonContainer.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);

        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPgOperations();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewMode) {
                    confirmDeletePg();
                } else {
                    showMessageDialog("Unsaved data will be lost.\nDo you want to continue.?", true);
                }
            }
        });
    }

    /**
     * Copies the record into the controls. Every key read here must exist, since getString throws
     * for a missing key, and the catch then shows a dialog that sends the user away.
     */
    private void populateFields() {
        try {
            String rentCollectionType = pgDetails.getString("rent_collection_type");
            String amenities = pgDetails.getString("amenities");
            String foodType = pgDetails.getString("food_type");

            // Any rent type other than BOM, matched ignoring case, checks EOM, including an empty
            // string.
            if ("BOM".equalsIgnoreCase(rentCollectionType)) {
                bomRadio.setChecked(true);
                eomRadio.setChecked(false);
            } else {
                bomRadio.setChecked(false);
                eomRadio.setChecked(true);
            }

            // Amenities must be checked before food type, because checkFoodType reads the food
            // amenity box to decide whether to show and fill the food choices.
            checkAmenities(amenities);
            checkFoodType(foodType);

            // Only Y, in any case, enables a receipt option; every other value leaves its box
            // unchecked.
            boolean enableView = "Y".equalsIgnoreCase(pgDetails.getString("enable_receipt_view"));
            boolean enableDownload = "Y".equalsIgnoreCase(pgDetails.getString("enable_receipt_download"));
            boolean enableEmail = "Y".equalsIgnoreCase(pgDetails.getString("enable_receipt_email"));

            if (enableView) {
                viewReceipts.setChecked(true);
            } else {
                viewReceipts.setChecked(false);
            }

            if (enableDownload) {
                downloadReceipts.setChecked(true);
            } else {
                downloadReceipts.setChecked(false);
            }

            if (enableEmail) {
                emailReceipts.setChecked(true);
            } else {
                emailReceipts.setChecked(false);
            }

            String rentPercent = pgDetails.getString("rent_percent");
            rentPercentEdit.setText(rentPercent);

            // View mode disables every control after filling it, while edit mode leaves them all
            // enabled.
            if (viewMode) {
                disableForm();
            } else {
                enableForm();
            }
        } catch (JSONException e) {
            showMessageDialog("Something went wrong, please try again!", false);
        }
    }

    /**
     * Food type is required only when food is offered. With the food box unchecked the veg boxes
     * are ignored here, although collectFoodType still writes a value.
     */
    private boolean validateFoodType() {
        if (foodAmenity.isChecked()) {
            if (!vegFood.isChecked() && !nonVegFood.isChecked()) {
                viewHelper.showErrorDialog2(PgOperations2Activity.this, "Please select a Food type");
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts a trimmed whole number from 10 to 100 inclusive: for example, 10 and 100 pass and 9
     * fails. Empty input fails before any parsing.
     */
    private boolean validateRentPercent() {
        String rentPercent = rentPercentEdit.getText().toString().trim();

        if (rentPercent.isEmpty()) {
            viewHelper.showErrorDialog2(PgOperations2Activity.this, "Please enter a number greater than 10 and less than 100");
            return false;
        }

        if (Integer.parseInt(rentPercent) >= 10 && Integer.parseInt(rentPercent) <= 100) {
            return true;
        }

        viewHelper.showErrorDialog2(PgOperations2Activity.this, "Please enter a number greater than 10 and less than 100");
        return false;
    }

    /**
     * Enables the radios, all fifteen boxes and the rent percent field. disableForm below mirrors
     * it exactly, so the two lists must stay in step.
     */
    private void enableForm() {
        bomRadio.setEnabled(true);
        eomRadio.setEnabled(true);

        List<CheckBox> checkBoxes = new ArrayList<>();
        checkBoxes.add(foodAmenity);
        checkBoxes.add(internetAmenity);
        checkBoxes.add(televisionAmenity);
        checkBoxes.add(washingMachineAmenity);
        checkBoxes.add(fridgeAmenity);
        checkBoxes.add(acAmenity);
        checkBoxes.add(gymAmenity);
        checkBoxes.add(swimmingPoolAmenity);
        checkBoxes.add(bikeParkingAmenity);
        checkBoxes.add(carParkingAmenity);
        checkBoxes.add(vegFood);
        checkBoxes.add(nonVegFood);
        checkBoxes.add(viewReceipts);
        checkBoxes.add(downloadReceipts);
        checkBoxes.add(emailReceipts);

        for (CheckBox checkBox : checkBoxes) {
            checkBox.setEnabled(true);
        }

        rentPercentEdit.setEnabled(true);
    }

    private void disableForm() {
        bomRadio.setEnabled(false);
        eomRadio.setEnabled(false);

        List<CheckBox> checkBoxes = new ArrayList<>();
        checkBoxes.add(foodAmenity);
        checkBoxes.add(internetAmenity);
        checkBoxes.add(televisionAmenity);
        checkBoxes.add(washingMachineAmenity);
        checkBoxes.add(fridgeAmenity);
        checkBoxes.add(acAmenity);
        checkBoxes.add(gymAmenity);
        checkBoxes.add(swimmingPoolAmenity);
        checkBoxes.add(bikeParkingAmenity);
        checkBoxes.add(carParkingAmenity);
        checkBoxes.add(vegFood);
        checkBoxes.add(nonVegFood);
        checkBoxes.add(viewReceipts);
        checkBoxes.add(downloadReceipts);
        checkBoxes.add(emailReceipts);

        for (CheckBox checkBox : checkBoxes) {
            checkBox.setEnabled(false);
        }

        rentPercentEdit.setEnabled(false);
    }

    /**
     * Writes the controls back into pgDetails just before a create or update request, falling back
     * to 100 for an empty rent percent. submitPgRequest carries on after it returns, whether or
     * not it failed.
     */
    private void updatePgDetailsJson() {
        try {
            String rentType = eomRadio.isChecked() ? "EOM" : "BOM";
            String rentPercent = rentPercentEdit.getText().toString().trim();
            String viewReceiptsChecked = viewReceipts.isChecked() ? "Y" : "N";
            String downloadReceiptsChecked = downloadReceipts.isChecked() ? "Y" : "N";
            String emailReceiptsChecked = emailReceipts.isChecked() ? "Y" : "N";

            if (rentPercent.isEmpty()) {
                rentPercent = "100";
            }

            // All seven keys are replaced, so every field that populateFields reads is present in
            // the body that is sent.
            pgDetails.put("rent_collection_type", rentType);
            pgDetails.put("amenities", collectAmenities());
            pgDetails.put("food_type", collectFoodType());
            pgDetails.put("enable_receipt_view", viewReceiptsChecked);
            pgDetails.put("enable_receipt_download", downloadReceiptsChecked);
            pgDetails.put("enable_receipt_email", emailReceiptsChecked);
            pgDetails.put("rent_percent", rentPercent);
        } catch (JSONException | NullPointerException e) {
            Toast.makeText(this, "Something went wrong, please try again!", Toast.LENGTH_LONG).show();
        }
    }

    // requestType: 1 = create, 2 = update, anything else = delete
    private void submitPgRequest(final int requestType) {
        // Builds the endpoint and progress message for the request type. Create sends a fixed
        // pg_id value, while update and delete take pgId from the extras.
        String url = "";
        String msg = "Saving details...";

        if (requestType == 1) {
            url = "https://api.example/api/rest/auth/pgmappreqs/?version=6.3.5&CPKP=CreatePG"
                    + "&user_id=" + UserAccountActivity.getUserId(getApplicationContext())
                    + "&pg_id=ep"
                    + "&pg_details=";
            updatePgDetailsJson();
        } else if (requestType == 2) {
            url = "https://api.example/api/rest/auth/pgmappreqs/?version=6.3.5&CPKP=UpdatePGDetails"
                    + "&user_id=" + UserAccountActivity.getUserId(getApplicationContext())
                    + "&pg_id=" + extras.getString("pgId")
                    + "&pg_details=";
            updatePgDetailsJson();
        } else {
            // Delete repeats the selected-PG check, because view mode's cancel button reaches this
            // path without it. A match returns before any dialog or request.
            String currentPgId = UserAccountActivity.getSelectedPgId(getApplicationContext());
            String pgIdToDelete = extras.getString("pgId");

            if (currentPgId.equalsIgnoreCase(pgIdToDelete)) {
                viewHelper.showErrorDialog2(
                        PgOperations2Activity.this,
                        "This PG is your current selection under your account.\n"
                                + "Please change the PG from Dashboard > Side Menu > Change PG.\n"
                                + "Please don't select a PG that you want to delete."
                );
                return;
            }

            msg = "Processing...";
            url = "https://api.example/api/rest/auth/pgmappreqs/?version=6.3.5&CPKP=DeletePGByID"
                    + "&user_id=" + UserAccountActivity.getUserId(getApplicationContext())
                    + "&pg_id=" + extras.getString("pgId")
                    + "&pg_details=";
        }

        // The progress dialog is handed to the client and dismissed in every callback and in the
        // catch below.
        final ProgressDialog progressDialog = viewHelper.createProgressDialog(msg, "Please wait...", PgOperations2Activity.this);
        PgApiClient apiClient = new PgApiClient(PgOperations2Activity.this, url, progressDialog);

        try {
            // The body is the record's JSON text in UTF-8 with a JSON content type, and it is sent
            // for delete as well.
            StringEntity re = new StringEntity(pgDetails.toString(), "UTF-8");
            re.setContentType(new BasicHeader("Content-Type", "application/json"));
            apiClient.postJson(re, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    progressDialog.dismiss();

                    try {
                        String errorCode = response.getString("error_code");

                        // Only an error_code of exactly 0 counts as success; any other code shows
                        // the server's message in an error dialog.
                        if (errorCode.equals("0")) {
                            if (requestType == 3) {
                                // For delete, the success message takes the PG name from the local
                                // record, not from the response.
                                String pgName = pgDetails.getString("name");
                                showMessageDialog(pgName + " PG has been deleted successfully.", false);
                            } else {
                                if (requestType == 1) {
                                    // For create, the data field of the response is taken as the
                                    // new PG's id and passed on to the configuration offer.
                                    String pgId = response.getString("data");
                                    showConfigureDialog("PG has been created successfully.\n"
                                            + "Would you like to configure your PG now ?", pgId);
                                } else {
                                    String message = response.getString("message");
                                    showMessageDialog(message, false);
                                }
                            }
                        } else {
                            String message = response.getString("message");
                            viewHelper.showErrorDialog2(PgOperations2Activity.this, message);
                        }
                    } catch (JSONException | NullPointerException e) {
                        progressDialog.dismiss();
                        Toast.makeText(PgOperations2Activity.this, "Network error, please try again!", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int responseCode) {
                    progressDialog.dismiss();
                    viewHelper.showErrorDialog2(PgOperations2Activity.this, "Failed to contact server, please try again!");
                }
            });
        } catch (Exception e) {
            progressDialog.dismiss();
            viewHelper.showErrorDialog2(PgOperations2Activity.this, "An error occurred, please try again!");
        }
    }

    /**
     * Joins the labels of checked amenity boxes, adding a comma after each one. For example,
     * checked boxes labelled A and C give "A,C,", and none checked gives an empty string.
     * checkAmenities reads this format back.
     */
    private String collectAmenities() {
        List<CheckBox> checkBoxes = new ArrayList<>();
        checkBoxes.add(foodAmenity);
        checkBoxes.add(internetAmenity);
        checkBoxes.add(televisionAmenity);
        checkBoxes.add(washingMachineAmenity);
        checkBoxes.add(fridgeAmenity);
        checkBoxes.add(acAmenity);
        checkBoxes.add(gymAmenity);
        checkBoxes.add(swimmingPoolAmenity);
        checkBoxes.add(bikeParkingAmenity);
        checkBoxes.add(carParkingAmenity);

        String amenities = "";
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                amenities += (checkBox.getText().toString() + ",");
            }
        }

        return amenities;
    }

    /**
     * Maps the two food boxes to one of three strings. Both checked gives Veg,Non-Veg, only veg
     * gives Veg, and every other case, including neither checked, gives Non-Veg.
     */
    private String collectFoodType() {
        String foodType = "";

        if (vegFood.isChecked() && nonVegFood.isChecked()) {
            foodType = "Veg,Non-Veg";
        } else if (vegFood.isChecked() && !nonVegFood.isChecked()) {
            foodType = "Veg";
        } else {
            foodType = "Non-Veg";
        }

        return foodType;
    }

    /**
     * Checks each amenity box whose label matches a listed name, ignoring case. split drops the
     * trailing empty piece, so "A,C," yields A and C. Boxes are only ever checked here, never
     * cleared, and unknown names are ignored.
     */
    private void checkAmenities(String amenities) {
        if (!amenities.isEmpty()) {
            String[] split = amenities.split(",");
            List<String> amenityList = Arrays.asList(split);

            List<CheckBox> checkBoxes = new ArrayList<>();
            checkBoxes.add(foodAmenity);
            checkBoxes.add(internetAmenity);
            checkBoxes.add(televisionAmenity);
            checkBoxes.add(washingMachineAmenity);
            checkBoxes.add(fridgeAmenity);
            checkBoxes.add(acAmenity);
            checkBoxes.add(gymAmenity);
            checkBoxes.add(swimmingPoolAmenity);
            checkBoxes.add(bikeParkingAmenity);
            checkBoxes.add(carParkingAmenity);

            for (String amenity : amenityList) {
                for (CheckBox checkBox : checkBoxes) {
                    if (checkBox.getText().toString().equalsIgnoreCase(amenity)) {
                        checkBox.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Shows the food choices only when the food amenity is checked. Any stored value other than
     * the two known strings checks Non-Veg alone.
     */
    private void checkFoodType(String foodType) {
        setFoodTypeVisible(foodAmenity.isChecked());

        if (foodAmenity.isChecked()) {
            if ("Veg,Non-Veg".equalsIgnoreCase(foodType)) {
                vegFood.setChecked(true);
                nonVegFood.setChecked(true);
            } else if ("Veg".equalsIgnoreCase(foodType)) {
                vegFood.setChecked(true);
                nonVegFood.setChecked(false);
            } else {
                vegFood.setChecked(false);
                nonVegFood.setChecked(true);
            }
        }
    }

    /**
     * Shows a modal dialog whose confirming button leaves the screen: to login in register mode,
     * otherwise to the PG list. With isCancelApplicable, No just closes the dialog and the user
     * stays.
     */
    private void showMessageDialog(String message, boolean isCancelApplicable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PgOperations2Activity.this);

        builder.setCancelable(false);
        builder.setTitle("PG Manager");
        builder.setMessage(message);

        if (isCancelApplicable) {
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // registerMode is read when the button is tapped, not when the dialog is
                    // built, so a dialog raised during initViews still sees the final mode.
                    if (registerMode) {
                        showLoginRequired();
                    } else {
                        goToManagePg();
                    }
                }
            });
        } else {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (registerMode) {
                        showLoginRequired();
                    } else {
                        goToManagePg();
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks the delete permission first, then asks for confirmation. Yes sends a delete request,
     * which still refuses the currently selected PG.
     */
    private void confirmDeletePg() {
        if (!UserAccountActivity.hasDeletePgPermission(PgOperations2Activity.this)) {
            viewHelper.showErrorDialog2(PgOperations2Activity.this, "You don't have permission to delete this PG.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(PgOperations2Activity.this);

        builder.setCancelable(false);
        builder.setTitle("PG Manager");
        builder.setMessage("Are you sure you want to delete this PG.?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submitPgRequest(3);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offered after a successful create: Yes opens configuration for the new PG id, and No leaves
     * the same way the other dialogs do.
     */
    private void showConfigureDialog(String message, final String pgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PgOperations2Activity.this);

        builder.setCancelable(false);
        builder.setTitle("PG Manager");
        builder.setMessage(message);

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (registerMode) {
                    showLoginRequired();
                } else {
                    goToManagePg();
                }
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openConfigurePg(pgId);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Only view mode, or no mode at all, leaves at once; the editing modes ask before
        // discarding input.
        if (!addMode && !editMode && !registerMode) {
            goToManagePg();
        } else {
            showMessageDialog("Unsaved data will be lost.\nDo you want to continue.?", true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initViews. The action bar's home and up buttons are
        // hidden, so the floating buttons and back are the only ways out.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pg_operations2);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        initViews();
    }

    /**
     * Returns to page one after 10 ms, passing the record, the pgId and a page2 marker, and
     * finishing this activity before starting the next.
     */
    private void goToPgOperations() {
        // A Handler created without a looper binds to the calling thread, here the main thread, so
        // the delayed run stays on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
                // Page 1 (PgOperationsActivity) is not in this tree, so it is named by class name.
            public void run() {
                finish();
                Intent intent = new Intent().setClassName(PgOperations2Activity.this, "com.pelbeza.activities.resources.managepg.PgOperationsActivity");
                intent.putExtra("requestFor", "page2");
                intent.putExtra("data", pgDetails.toString());
                intent.putExtra("pgId", extras.getString("pgId"));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }, 10);
    }

    /**
     * Same as goToPgOperations, except it marks the return as page2edit; it is reached only from
     * edit mode's previous-page button.
     */
    private void goToPgOperationsEdit() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
                // Page 1 (PgOperationsActivity) is not in this tree, so it is named by class name.
            public void run() {
                finish();
                Intent intent = new Intent().setClassName(PgOperations2Activity.this, "com.pelbeza.activities.resources.managepg.PgOperationsActivity");
                intent.putExtra("requestFor", "page2edit");
                intent.putExtra("data", pgDetails.toString());
                intent.putExtra("pgId", extras.getString("pgId"));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }, 10);
    }

    /**
     * Finishes and opens the configure screen for the new PG, passing register or newPG depending
     * on how this form was started.
     */
    private void openConfigurePg(final String pgId) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(PgOperations2Activity.this, ConfigurePGActivity.class);
                if (registerMode) {
                    intent.putExtra("requestFrom", "register");
                } else {
                    intent.putExtra("requestFrom", "newPG");
                }
                intent.putExtra("pgId", pgId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }, 10);
    }

    /**
     * Finishes and opens the PG list with a managePG marker; every non-register exit from the
     * dialogs ends here.
     */
    private void goToManagePg() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(PgOperations2Activity.this, ManagePgActivity.class);
                intent.putExtra("requestFrom", "managePG");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }, 10);
    }

    /**
     * Shows a toast, clears the logged-in flag and opens the login screen. Register mode uses it
     * in place of the PG list at the end of every dialog path.
     */
    private void showLoginRequired() {
        Toast.makeText(PgOperations2Activity.this, "Please login to continue!", Toast.LENGTH_LONG).show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PrefsHelper.setLoggedIn(getApplicationContext(), false);
                finish();
                Intent intent = new Intent(PgOperations2Activity.this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }, 10);
    }
}
