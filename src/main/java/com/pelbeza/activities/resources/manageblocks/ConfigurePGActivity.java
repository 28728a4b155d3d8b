/*
 * Lets the user set counts of blocks, floors, flats, rooms and beds for a property with five
 * steppers, shows the derived totals as the counts change, and sends the counts to the server.
 * Each stepper change calls updateTotals, which reads all five counts and multiplies them out; the
 * pgType extra decides whether flats form an extra level. The intent extras are read once in
 * setupViews and kept in a field, so updateTotals and submitConfiguration rely on setupViews
 * having run first. On success the dialog listener calls onBackPressed, which picks the screen to
 * return to from the requester and action extras.
 */
package com.pelbeza.activities.resources.manageblocks;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.PgSelectionActivity;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.views.steppertouch.StepperTouch;

import cz.msebera.android.httpclient.Header;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.UiHelper;

public class ConfigurePGActivity extends BaseActivity {
    private StepperTouch blockStepper, floorStepper, flatStepper, roomStepper, bedStepper;
    private TextView totalFloorsLabel, totalFloorsText, totalRoomsText, totalBedsText;
    private Button submitButton;
    private Bundle extras;
    /**
     * Set from the requester and action extras, these choose the destination in onBackPressed; all
     * stay false when the activity starts without extras.
     */
    private boolean fromManagePg, fromPgDetails, addAction;
    private LinearLayout configureContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_pg);
        enableHomeButton();
        setupViews();
    }

    private void setupViews() {
        configureContainer = findViewById(R.id.activity_configure_pg);

        LinearLayout flatContainer = findViewById(R.id.flat_count_container);
        // Hidden by default and shown only when pgType is not the plain pg type, so without extras
        // the flat row stays hidden.
        flatContainer.setVisibility(View.GONE);

        blockStepper = findViewById(R.id.block_count_stepper);
        floorStepper = findViewById(R.id.floor_count_stepper);
        flatStepper = findViewById(R.id.flat_count_stepper);
        roomStepper = findViewById(R.id.room_count_stepper);
        bedStepper = findViewById(R.id.bed_count_stepper);

        // Each stepper starts at 1, and the maxima cap the totals: at 10 blocks, 20 floors, 30
        // flats, 30 rooms and 5 beds the bed total reaches 10*20*30*30*5 = 900000.
        setupStepper(blockStepper, 1, 10);
        setupStepper(floorStepper, 1, 20);
        setupStepper(flatStepper, 1, 30);
        setupStepper(roomStepper, 1, 30);
        setupStepper(bedStepper, 1, 5);

        TextView roomCountTitle = findViewById(R.id.room_count_text);
        totalFloorsLabel = findViewById(R.id.total_floors_label);
        totalFloorsText = findViewById(R.id.total_floors);
        totalRoomsText = findViewById(R.id.total_rooms);
        totalBedsText = findViewById(R.id.total_beds);

        // Every stepper starts at 1, so every product is 1 until a stepper changes.
        totalFloorsText.setText(getString(R.string.one));
        totalRoomsText.setText(getString(R.string.one));
        totalBedsText.setText(getString(R.string.one));

        submitButton = findViewById(R.id.submitButton);
        ProgressButtonHolderKt.bindProgressButton(this, submitButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(submitButton);

        extras = getIntent().getExtras();
        if(extras != null) {
            String fromActivity = extras.getString("requester");
            String action = extras.getString("action");
            fromManagePg = "managePG".equals(fromActivity);
            fromPgDetails = "pgDetails".equals(fromActivity);
            addAction = "add".equals(action);

            String pgType = extras.getString("pgType");
            // Case-insensitive match against the pg string resource; any other value, including a
            // missing pgType, takes the flat branch.
            if (getString(R.string.pg).equalsIgnoreCase(pgType)) {
                flatContainer.setVisibility(View.GONE);
                roomCountTitle.setText(getResources().getString(R.string.room_count));
                totalFloorsLabel.setText(getResources().getString(R.string.total_floors));
                // Runs after the labels are set so the total fields match the chosen layout at
                // once.
                updateTotals();
            } else {
                flatContainer.setVisibility(View.VISIBLE);
                roomCountTitle.setText(getResources().getString(R.string.rooms_per_flat));
                totalFloorsLabel.setText(getResources().getString(R.string.total_flats));
                updateTotals();
            }
        }

        submitButton.setOnClickListener(this::onSubmitClick);
        showToast(this, getString(R.string.configure_pg_help_text));
    }

    private void setupStepper(StepperTouch stepper, int min, int max) {
        stepper.setMinValue(min);
        stepper.setMaxValue(max);
        stepper.setCount(1);
        stepper.setSideTapEnabled(true);
        // All five steppers share this callback, which recomputes every total rather than only the
        // one affected.
        stepper.addStepCallback(this::onStepperChanged);
    }

    private void onStepperChanged(int count, boolean isAdd) {
        updateTotals();
    }

    /**
     * Derived totals: floors = blocks * floors; in pg mode rooms = total floors * rooms; otherwise
     * flats = flats * total floors and rooms = flats * rooms; beds = rooms * beds. With 2 blocks,
     * 3 floors, 4 flats, 5 rooms and 2 beds in flat mode: 6 floors, 24 flats, 120 rooms, 240 beds.
     */
    private void updateTotals() {
        int blocks = blockStepper.getCount();
        int floors = floorStepper.getCount();
        int flats = flatStepper.getCount();
        int rooms = roomStepper.getCount();
        int beds = bedStepper.getCount();

        int totalFloors = blocks * floors;
        int totalFlats = flats * totalFloors;
        int totalRooms;

        String type = extras.getString("pgType");
        if (getString(R.string.pg).equalsIgnoreCase(type)) {
            totalFloorsText.setText(String.valueOf(totalFloors));
            totalRooms = totalFloors * rooms;
        } else {
            // In flat mode this field shows the flat count, matching the total_flats label set in
            // setupViews.
            totalFloorsText.setText(String.valueOf(totalFlats));
            totalRooms = totalFlats * rooms;
        }

        int totalBeds = totalRooms * beds;
        totalRoomsText.setText(String.valueOf(totalRooms));
        totalBedsText.setText(String.valueOf(totalBeds));
    }

    private void onSubmitClick(View v) {
        submitConfiguration();
    }

    private void submitConfiguration() {
        // applyPgId puts the pgId extra into the path template before the request is built.
        String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/pg/configure");
        RequestParams params = new RequestParams();
        // All five counts are sent, including flats in pg mode, where that stepper stays hidden at
        // 1.
        params.put("blocks", blockStepper.getCount());
        params.put("floors", floorStepper.getCount());
        params.put("flats", flatStepper.getCount());
        params.put("rooms", roomStepper.getCount());
        params.put("beds", bedStepper.getCount());

        ApiClient client = new ApiClient(this, url, submitButton);
        client.sendGet(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The listener routes through onBackPressed so the same navigation rules apply as
                // for the back key.
                showSuccessWithListener(
                        ConfigurePGActivity.this, getString(R.string.pg_configured), this::goBack);
            }

            private void goBack(View view) {
                onBackPressed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(configureContainer, errorMessage);
            }
        });
    }

    /**
     * From pgDetails, an add action goes to PG selection and anything else to ManagePg with
     * requester managePG; from managePG it goes to ManagePg with requester manageBlocks. For any
     * other requester the back press does nothing, since super is not called.
     */
    @Override
    public void onBackPressed() {
        if(fromPgDetails) {
            if (addAction) {
                navigateToPgSelection();
            } else {
                navigateToManagePg("managePG");
            }
        } else if(fromManagePg) {
            navigateToManagePg("manageBlocks");
        }
    }

    private void navigateToPgSelection() {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "login");
        UiHelper.switchActivityWithExtras(this, PgSelectionActivity.class, bundle);
    }

    private void navigateToManagePg(String requester) {
        Bundle bundle = new Bundle();
        bundle.putString("requester", requester);
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);
    }
}
