package com.pelbeza.activities.resources.managepg;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.R;
import com.pelbeza.activities.PgSelectionActivity;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.activities.resources.manageblocks.ConfigurePGActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.dto.PGDetailsDto;
import com.pelbeza.model.dto.PGDto;
import com.pelbeza.model.wrapper.StatesAndCitiesWrapper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.UiHelper;

import dialogs.ConfirmDialog;

// The launching activity passes the extras "requester" and "action" ("add" or "edit"),
// and "pgId" when editing an existing PG.

public class PGDetailsActivity extends BaseActivity {

    /**Validates the watched input field whenever its text changes.*/
    private class FieldWatcher implements TextWatcher
    {
    	/**
    	 * The view whose id decides which validator afterTextChanged runs.
    	 */
    	private final View watchedView;
    	
    	private FieldWatcher(View view)
    	{
    		watchedView = view;
    	}
    	    	
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        /**
         * Runs only the lenient checks: emptiness for every field and digits-only for the pin.
         * List membership and pin length are left to submitForm, so a half-typed value shows no
         * error. The setText calls in fillForm also pass through here.
         */
        @Override
        public void afterTextChanged(Editable editable) {
        	int id = watchedView.getId();
        	
        	if(id == R.id.pg_nameText)
        		validateName();
        	else if(id == R.id.pg_addressText)
        		validateAddress();
        	else if(id == R.id.pg_cityText)
        		validateCity(false);
        	else if(id == R.id.pg_stateText)
        		validateState(false);
        	else if(id == R.id.pg_countryText)
        		validateCountry(false);
        	else if(id == R.id.pg_pinText)
        		validatePin(false);
        }

    }
    
    
    private List states, cities, countries;
    private boolean fromManagePg, addMode, editMode; //flags taken from the extras.
    private Bundle extras; //receives the data sent by launching activity.
    private RelativeLayout layout; //root layout, used for showing messages.
    private TextInputLayout nameLayout, addressLayout, cityLayout, stateLayout, countryLayout, pinLayout;
    private TextInputEditText nameInput, addressInput, pinInput;
    private AutoCompleteTextView cityInput, stateInput, countryInput;
    private RadioGroup pgTypeGroup;
    private RadioButton pgRadio, apartmentRadio;
    private RadioGroup typeGroup;
    private RadioButton maleRadio, femaleRadio, otherRadio;
    private CheckBox foodCheck, internetCheck, televisionCheck, washingMachineCheck, fridgeCheck,
			         acCheck, gymCheck, swimmingPoolCheck, bikeParkingCheck, carParkingCheck;
    private CheckBox vegCheck, nonVegCheck;
    private TextView foodTypeTitle;
    private Button submitButton; //This is the positive button of this activity's form.
    private ConfirmDialog dialog; //Shown after a PG has been created.



    /**Populates the adapters of the AutoCompleteTextViews for
     * city, state and country.*/
    private void populateLocationAdapters(StatesAndCitiesWrapper statesAndCities) {
        //First, we will populate the fields and later use them for validation!
        cities = statesAndCities.getCities();
        // These lists back the strict validators. While they are still null, every strict city,
        // state or country check fails.
        states = statesAndCities.getStates();
        // Countries come from a local resource array, not from the server response.
        countries = Arrays.asList(getResources().getStringArray(R.array.countries));

        //For city.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, cities);
        cityInput.setAdapter(adapter);

        //For state.
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, states);
        stateInput.setAdapter(adapter);

        //For country.
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, countries);
        countryInput.setAdapter(adapter);

    }


    /**This helper method fill up/lays out the views using the information contained
     * in the PG as its parameter. Useful for preparing forms easily!*/
    private void fillForm(PGDto pg) {
        PGDetailsDto pgDetails = pg.getPgDetails();

        //Form Header...
        nameInput.setText(pg.getName());

        //General fields...
        addressInput.setText(pgDetails.getAddress());
        cityInput.setText(pgDetails.getCity());
        stateInput.setText(pgDetails.getState());
        countryInput.setText(pgDetails.getCountry());
        pinInput.setText(pgDetails.getPin());

        //PG Type...
        String pgType = pg.getPgType();
        // The stored PG type is the lowercased label sent by submitForm, so it is compared
        // ignoring case. For example, a label "PG" is sent as "pg" and still matches here.
        pgRadio.setChecked(pgType.equalsIgnoreCase(getString(R.string.pg)));
        apartmentRadio.setChecked(pgType.equalsIgnoreCase(getString(R.string.apartment)));

        //Type...
        String type = pgDetails.getType();
        // Sub-types are sent as the radio label text and matched back against the same labels. A
        // value that matches none of them leaves all three unchecked.
        maleRadio.setChecked(type.equalsIgnoreCase(getString(R.string.male)));
        femaleRadio.setChecked(type.equalsIgnoreCase(getString(R.string.female)));
        otherRadio.setChecked(type.equalsIgnoreCase(getString(R.string.other)));

        //Amenities...
        List<String> amenities = pgDetails.getAmenities();
        // Amenities must be restored before food types, because restoreFoodTypes reads the food
        // checkbox that this call checks or unchecks.
        checkAmenities(amenities);

        //Food type...
        List<String> foodTypes = pgDetails.getFoodType();
        restoreFoodTypes(foodTypes);

    }


    /**Sets the visibility of food type views...*/
    private void setFoodTypeVisible(boolean visible) {
        if(visible) {
            foodTypeTitle.setVisibility(View.VISIBLE);

            vegCheck.setVisibility(View.VISIBLE);
            nonVegCheck.setVisibility(View.VISIBLE);
        }
        else {
            foodTypeTitle.setVisibility(View.GONE);

            vegCheck.setVisibility(View.GONE);
            nonVegCheck.setVisibility(View.GONE);
        }

    }


    /**Restores food type option with +food checkbox*/
    private void restoreFoodTypes(List<String> foodTypes) {
        // Visibility follows the food checkbox as already restored from the amenities list. Veg
        // and non-veg are matched by their checkbox label text, and a null list leaves their
        // checked state as it was.
        setFoodTypeVisible(foodCheck.isChecked());
        if(foodCheck.isChecked()) {
            if(foodTypes != null) {
                vegCheck.setChecked(
                        foodTypes.contains(vegCheck.getText().toString())
                );
                nonVegCheck.setChecked(
                        foodTypes.contains(nonVegCheck.getText().toString())
                );
            }
        }

    }


    //EVENTS FOR DIALOG
    private void openConfigureAfterCreate(PGDto pgDto, View view) {
        dialog.dismiss();
        openConfigurePg(pgDto.getUuid(), pgDto.getPgType());

    }

    private void goBackAfterCreate(View view) {
        dialog.dismiss();
        onBackPressed();

    }


    //NAVIGATION METHODS
    private void openConfigurePg(String pgId, String pgType) {
        //The pg ID & type is must for supporting this action.

        Bundle bundle = new Bundle();
        bundle.putString("requester", "pgDetails");
        bundle.putString("pgId", pgId);
        bundle.putString("pgType", pgType);
        // The original action is passed on so the configure screen knows whether this was an add
        // or an edit.
        bundle.putString("action", extras.getString("action"));
        UiHelper.switchActivityWithExtras(this, ConfigurePGActivity.class, bundle);

    }

    private void openManagePg() {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "managePG");
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);

    }

    /**
     * PG selection is opened as if it came from login.
     */
    private void openPgSelection() {
    	Bundle args = new Bundle();
    	args.putString("requester", "login");
    	
        UiHelper.switchActivityWithExtras(this, PgSelectionActivity.class, args);

    }


    /**
     * Creates the PG with POST. On success the PGDto from the server, not the local one, feeds the
     * dialog.
     */
    private void createPg(StringEntity data) {
        ApiClient client = new ApiClient(PGDetailsActivity.this, "https://backend.example/rest/ep/pg", submitButton);
        client.sendPostJson(data, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                PGDto pg = JsonUtils.fromJson(response, PGDto.class);
                showCreatedDialog(pg);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                showMessage(PGDetailsActivity.this.layout, response);

            }
        });
    }


    /**
     * Checks run in form order and stop at the first failure, so each tap shows at most one new
     * error. In strict mode city, state and country must be in the loaded lists, and the pin must
     * have at least six digits.
     */
    private void submitForm() {
        //Let's validate input fields first...
        if(!validateName())
            return;
        if(!validateAddress())
            return; //It will come here only if the name is at least valid.
        if(!validateCity(true))
            return;
        if(!validateState(true))
            return;
        if(!validateCountry(true))
            return;
        if(!validatePin(true))
            return;
        if(!validateFoodType())
            return;

        //Now, let's collect required data and package it up...
        //For the type RadioButton.
        RadioButton radio_button = findViewById(typeGroup.getCheckedRadioButtonId());

        String name = nameInput.getText().toString().trim();
        // The PG type sent is the label of the chosen kind, lowercased. Any state other than
        // pgRadio checked sends the apartment label.
        String type = getString(pgRadio.isChecked() ? R.string.pg : R.string.apartment).toLowerCase();
        String subType = radio_button.getText().toString(); //Directly from its label!
        String address = addressInput.getText().toString().trim();
        String city = cityInput.getText().toString().trim();
        String state = stateInput.getText().toString(); //no trim.
        String country = countryInput.getText().toString(); //Same...
        String pin = pinInput.getText().toString().trim();

        //Pack the data...
        PGDetailsDto details = new PGDetailsDto();
        details.setType(subType);
        details.setAddress(address);
        details.setCity(city);
        details.setState(state);
        details.setCountry(country);
        details.setPin(pin);
        details.setAmenities(collectAmenities());
        details.setFoodType(collectFoodTypes());

        PGDto credentials = new PGDto();
        credentials.setName(name);
        credentials.setPgType(type);
        // In edit mode the id from the extras is set on both the PG and its details. In add mode
        // neither carries a uuid, and the PG returned by the server supplies one.
        if(editMode) {
        	String uuid = extras.getString("pgId");
        	details.setUuid(uuid);
        	credentials.setUuid(uuid);
        }
        credentials.setPgDetails(details);

        // Building the string entity can throw, so any failure while packing or starting the
        // request shows a generic message instead of crashing.
        try {
            //Now, we are all set!
            //Let's convert to a proper data frame...
            StringEntity data = new StringEntity(JsonUtils.toJson(credentials), "UTF-8");
            data.setContentType(new BasicHeader("Content-Type", "application/json"));
            
            if(!editMode)
            	createPg(data); //Let's send our request to the server...
            else
            	updatePg(data); //Add mode has been ruled out!

        } catch (Exception e) {
            showMessage(layout, getString(R.string.exception_message));

        }

    }
    
    
    /**
     * The id comes from the extras and replaces the {pgId} placeholder in the URL.
     */
    private void updatePg(StringEntity data) {
    	String uuid = extras.getString("pgId");
    	String url = applyPgId(uuid, "https://backend.example/rest/{pgId}/pg"); //The URL has {pgId} placeholder!
    	
    	ApiClient client = new ApiClient(PGDetailsActivity.this, url, submitButton);
    	client.sendPutJson(data, new ResponseCallback() {

			// The success text is shown in a dialog whose OK goes back. That leads to manage PG or
			// PG selection, depending on the requester.
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				//Dialog for success...
				showSuccessWithListener(PGDetailsActivity.this,
						               getString(R.string.pg_updated_successfully),
				                        view -> onDialogOk(view));
				
			}
			
			
			private void onDialogOk(View view) {
				PGDetailsActivity.this.onBackPressed(); //navigate back...
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response) {
				showMessage(PGDetailsActivity.this.layout, response);
				
			}
    		
    	});
    	
    }


    //Validators...
    private boolean validateName() {
        String feature_title = nameInput.getText().toString().trim();
        if(feature_title.isEmpty()) {
            showInputError(nameLayout, getString(R.string.pg_name_missing));
            return false;
        }
        else
            clearInputError(nameLayout);
        return true;
    }


    private boolean validateAddress() {
        String address = addressInput.getText().toString().trim();
        if(address.isEmpty()) {
            showInputError(addressLayout, getString(R.string.address_missing));
            return false;
        }
        else
            clearInputError(addressLayout);
        return true;
    }


    /**
     * Strict mode also needs the loaded city list to contain the trimmed text exactly, with case
     * counted. A list holding "Abc" rejects "abc".
     */
    private boolean validateCity(boolean in_strict) {
        String city = cityInput.getText().toString().trim();
        if(city.isEmpty()) {
            showInputError(cityLayout, getString(R.string.empty_field_error));
            return false;
        }
        else if(in_strict) {
            //We need to do strict check...
            if(cities == null || !cities.contains(city)) {
                showInputError(cityLayout, getString(R.string.invalid_city));
                return false;
            }
        }
        clearInputError(cityLayout);
        return true;
    }


    private boolean validateState(boolean strict_check) {
        String state = stateInput.getText().toString().trim();
        if(state.isEmpty()) {
            showInputError(stateLayout, getString(R.string.empty_field_error));
            return false;
        }
        else if(strict_check) {
            //We need to do strict check...
            if(states == null || !states.contains(state)) {
                showInputError(stateLayout, getString(R.string.invalid_state));
                return false;
            }
        }
        clearInputError(stateLayout);
        return true;
    }


    private boolean validateCountry(boolean in_strict) {
        String country = countryInput.getText().toString().trim();
        if(country.isEmpty()) {
            showInputError(countryLayout, getString(R.string.empty_field_error));
            return false;
        }
        else if(in_strict) {
            //We need to do strict check...
            if(countries == null || !countries.contains(country)) {
                showInputError(countryLayout, getString(R.string.invalid_country));
                return false;
            }
        }
        clearInputError(countryLayout);
        return true;
    }


    /**
     * Lenient mode accepts any non-empty digit string, such as "123" while typing. Strict mode
     * rejects that and needs at least six digits. There is no upper limit, so "1234567" also
     * passes.
     */
    private boolean validatePin(boolean strict_mode) {
        //Invalidates the given pin if it is empty or if it is not a digit type only.
        //If it is a valid pin code, then returns true.
        String pin = pinInput.getText().toString().trim();
        if(pin.isEmpty()) {
            showInputError(pinLayout, getString(R.string.empty_field_error));
            return false;
        }
        else if(!TextUtils.isDigitsOnly(pin)) {
            showInputError(pinLayout, getString(R.string.invalid_pin_code));
            return false;
        }
        else if(strict_mode) {
            //In strict mode, even if it is a digit only, it must contain
            //at least 6 digits!
            if(pin.length() < 6) {
                showInputError(pinLayout, getString(R.string.invalid_pin_code));
                return false;
            }
        }

        //and here it is a valid one...
        //so clear error...
        clearInputError(pinLayout);
        return true;
    }


    /**Validates the food type selection...*/
    private boolean validateFoodType() {
        // Only when food is offered must veg or non-veg be chosen. The error goes to the layout
        // message, not to a field.
        if(foodCheck.isChecked()) {
            if(!vegCheck.isChecked()) {
                //if none of them is checked!
                if(!nonVegCheck.isChecked()) {
                	showMessage(layout, getString(R.string.food_type_missing));
                    return false;

                }
            }
        }
        return true;

    }


    //EVENT METHODS
    private void onSubmitClicked(View view) {
        submitForm();

    }

    //When [+food] checkbox is checked, food types will be shown. Otherwise,
    //they will be hidden!
    private void onFoodCheckChanged(CompoundButton view, boolean checked) {
        setFoodTypeVisible(checked);

    }


    private void showCreatedDialog(PGDto pgDto) {
        String message = getString(R.string.pg_created_successfully);
        // Yes opens the configure screen with the uuid and type returned by the server, and No
        // goes back. The dialog is cancelable, so dismissing it leaves the user on this form.
        dialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveText(getString(R.string.yes))
                .setNegativeText(getString(R.string.no))
                .setPositiveListener((v) -> openConfigureAfterCreate(pgDto, v))
                .setNegativeListener((v) -> goBackAfterCreate(v));
        dialog.show();

    }


    /**Collects and returns a list of strings which describes all the checked amenities.
     * This is useful in packing up the amenities of a PG */
    private List<String> collectAmenities() {
        // Food is sent as an ordinary amenity, and its presence in this list is what later
        // re-checks the food box. The order of the result follows the order of the list below.
        List<String> amenities = new ArrayList<>();

        List<CheckBox> checkBoxes = new ArrayList<>();
        //Let's collect all the CheckBoxes we have so far...
        checkBoxes.add(foodCheck);
        checkBoxes.add(internetCheck);
        checkBoxes.add(televisionCheck);
        checkBoxes.add(washingMachineCheck);
        checkBoxes.add(fridgeCheck);
        checkBoxes.add(acCheck);
        checkBoxes.add(gymCheck);
        checkBoxes.add(swimmingPoolCheck);
        checkBoxes.add(bikeParkingCheck);
        checkBoxes.add(carParkingCheck);

        //Now, we check among each one and collect if it is checked...
        for(CheckBox checkBox : checkBoxes) {
            if(checkBox.isChecked()) {
                String text = checkBox.getText().toString();
                amenities.add(text);

            }
        }

        return amenities;
    }


    /**
     * Values come from the veg and non-veg string resources, while restoreFoodTypes matches
     * against the checkbox labels.
     */
    private List<String> collectFoodTypes() {
        List<String> foodTypes = new ArrayList<>();
        if(foodCheck.isChecked() && vegCheck.isChecked())
            foodTypes.add(getString(R.string.veg));
        if(foodCheck.isChecked() && nonVegCheck.isChecked())
            foodTypes.add(getString(R.string.non_veg));

        return foodTypes;
    }


    /**Setup checkboxes of all the amenities present in PG
     * using the list of strings specified as parameter.*/
    private void checkAmenities(List<String> amenities) {
        // A null or empty list leaves every checkbox as it was rather than unchecking them.
        // Matching uses the label text, the same text collectAmenities sends. The food box is in
        // this list, so the food option is restored here too.
        if(amenities != null && !amenities.isEmpty()) {
            List<CheckBox> checkBoxes = new ArrayList<>();
            //Let's collect all the CheckBoxes we have so far...
            checkBoxes.add(foodCheck);
            checkBoxes.add(internetCheck);
            checkBoxes.add(televisionCheck);
            checkBoxes.add(washingMachineCheck);
            checkBoxes.add(fridgeCheck);
            checkBoxes.add(acCheck);
            checkBoxes.add(gymCheck);
            checkBoxes.add(swimmingPoolCheck);
            checkBoxes.add(bikeParkingCheck);
            checkBoxes.add(carParkingCheck);

            //Now, we check each one if it is present in the list...
            for(CheckBox checkBox : checkBoxes) {
               boolean  checked = amenities.contains(checkBox.getText().toString());
               checkBox.setChecked(checked);
            }
        }

    }


    /**
     * Called only in edit mode, after the location lists have loaded. The id comes from the
     * extras.
     */
    private void loadPgDetails() {  //Let's load PG details at last...
        String pgId = extras.getString("pgId");
        String url = applyPgId(pgId, "https://backend.example/rest/{pgId}/pg/details");

        ApiClient client = new ApiClient(PGDetailsActivity.this, url, showLoadingDialog(
                PGDetailsActivity.this));
        client.sendGet(null, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                //Final step...
                //now fill up the form appropriately...
                PGDto pg = JsonUtils.fromJson(response, PGDto.class);
                fillForm(pg);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                PGDetailsActivity.this.showMessage(PGDetailsActivity.this.layout, response);
                //A problem with fetching Pg Details...

            }
        });

    }


    private void loadStatesAndCities() {
        ApiClient client = new ApiClient(this, "https://backend.example/rest/data/statesAndCities",
                showLoadingDialog(PGDetailsActivity.this));
        client.sendGet(null, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                //Looks good...
                StatesAndCitiesWrapper statesAndCities = JsonUtils.fromJson(response,
                        StatesAndCitiesWrapper.class);
                // Location lists are loaded before the PG details, so the adapters and the lists
                // used by the strict checks are in place when the form is filled. If this request
                // fails, edit mode never loads the PG.
                populateLocationAdapters(statesAndCities);

                //once for all... load the PGdetails...
                if(editMode)
                	loadPgDetails(); //after loading all location data.

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                PGDetailsActivity.this.showMessage(PGDetailsActivity.this.layout, response);
                //A problem with fetching states and cities...

            }
        });

    }


    /**
     * The layout must be set before bindViews looks up its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_details);

        //Now, let's link our views to their layout handlers...
        bindViews();

    }


    /**Navigates to the manage PG screen if it launched this activity,
     * otherwise to the PG selection screen.*/
    @Override
    public void onBackPressed() {
        // Returns to whichever screen launched this one. Only a "managePG" requester goes back to
        // manage PG; any other requester goes to PG selection.
        if(fromManagePg)
            openManagePg();
        else
            openPgSelection();

    }


    /**Finds the necessary views and attaches event listeners.*/
    private void bindViews() {
        //Assign for future use
        layout = findViewById(R.id.activity_pg_details);

        //Header...
        nameLayout = findViewById(R.id.input_pg_nameText);
        addressLayout = findViewById(R.id.input_pg_addressText);
        cityLayout = findViewById(R.id.input_pg_cityText);
        stateLayout = findViewById(R.id.input_pg_stateText);
        countryLayout = findViewById(R.id.input_pg_countryText);
        pinLayout = findViewById(R.id.input_pg_pinText);

        nameInput = findViewById(R.id.pg_nameText);
        addressInput = findViewById(R.id.pg_addressText);
        cityInput = findViewById(R.id.pg_cityText);
        stateInput = findViewById(R.id.pg_stateText);
        countryInput = findViewById(R.id.pg_countryText);
        pinInput = findViewById(R.id.pg_pinText);

        //Set watchers...
        nameInput.addTextChangedListener(new FieldWatcher(nameInput));
        addressInput.addTextChangedListener(new FieldWatcher(addressInput));
        cityInput.addTextChangedListener(new FieldWatcher(cityInput));
        stateInput.addTextChangedListener(new FieldWatcher(stateInput));
        countryInput.addTextChangedListener(new FieldWatcher(countryInput));
        pinInput.addTextChangedListener(new FieldWatcher(pinInput));

        //Radios...
        pgTypeGroup = findViewById(R.id.pg_type_radio_group);
        pgRadio = findViewById(R.id.pg_radio);
        apartmentRadio = findViewById(R.id.apartment_radio);

        //The types...
        typeGroup = findViewById(R.id.type_radio_group);
        maleRadio = findViewById(R.id.type_male);
        femaleRadio = findViewById(R.id.type_female);
        otherRadio = findViewById(R.id.type_other);

        //Amenities...
        foodCheck = findViewById(R.id.amenities_food);
        internetCheck = findViewById(R.id.amenities_internet);
        televisionCheck = findViewById(R.id.amenities_television);
        washingMachineCheck = findViewById(R.id.amenities_wahing_machine);
        fridgeCheck = findViewById(R.id.amenities_fridge);
        acCheck = findViewById(R.id.amenities_ac);
        gymCheck = findViewById(R.id.amenities_gym);
        swimmingPoolCheck = findViewById(R.id.amenities_swimming_pool);
        bikeParkingCheck = findViewById(R.id.amenities_bike_parking);
        carParkingCheck = findViewById(R.id.amenities_car_parking);

        //Food type...
        vegCheck = findViewById(R.id.food_type_veg);
        nonVegCheck = findViewById(R.id.food_type_nonveg);
        foodTypeTitle = findViewById(R.id.food_type_title);

        //The button...
        submitButton = findViewById(R.id.submitButton);
        ProgressButtonHolderKt.bindProgressButton(this, submitButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(submitButton);

        // set listeners...
        submitButton.setOnClickListener((v) -> onSubmitClicked(v)); //The positive button...
        foodCheck.setOnCheckedChangeListener((b, c) -> onFoodCheckChanged(b, c));

        //First, let's get extras for customizing the UI...
        extras = getIntent().getExtras();
        // Extras must be read before loadStatesAndCities below, because its callback checks
        // editMode. Without extras every flag stays false: no header is set, no PG is loaded, and
        // back leads to PG selection.
        if(extras != null) {
            String who = extras.getString("requester");
            String action = extras.getString("action");
            
            // A missing key leaves the matching flag false, because equals is called on the
            // constant.
            fromManagePg = "managePG".equals(who);
            addMode = "add".equals(action);
            editMode = "edit".equals(action);            
            
            //Setup the HEADER label!
            if(addMode) {
                getSupportActionBar().setTitle(R.string.add_pg);
                // Add mode starts with the food options hidden. Other modes set them in
                // restoreFoodTypes once the PG is loaded.
                setFoodTypeVisible(false); //Only in the case of add PG!
            }
            else {
                getSupportActionBar().setTitle(R.string.pg_details);
                // Disabling a RadioGroup does not disable its child buttons, so each radio is
                // disabled as well. This branch also runs when the action is missing or is
                // anything other than "add".
                pgTypeGroup.setEnabled(false); //Forbid users from changing the PG type when not adding...
                pgRadio.setEnabled(false);
                apartmentRadio.setEnabled(false);
            }
        }

        //First of all, get the list of all states & cities...
        loadStatesAndCities();

    }
    
}
