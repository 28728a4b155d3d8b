/*
 * Shows and edits the rent defaults of one item, identified by the "pgId" extra. onCreate sets the
 * layout, and initViews binds the thirteen inputs and fills them from DefaultsManager. The save
 * button copies every trimmed input into a new RentDefaults and stores it, and confirming the
 * success message runs onBackPressed. Back navigation depends on the "requester" extra: when it is
 * "managePG", back opens ManagePgActivity with requester "manageDefaults" instead of taking the
 * default back behaviour.
 */
package com.pelbeza.activities.resources.managedefaults;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.UiHelper;

import com.pelbeza.R;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;

public class ManageDefaultsActivity extends BaseActivity {

    private RelativeLayout rootLayout;
    private EditText noSharingRent;
    private EditText twoSharingRent;
    private EditText threeSharingRent;
    private EditText fourSharingRent;
    private EditText fiveSharingRent;
    private EditText sixSharingRent;
    private EditText sevenSharingRent;
    private EditText eightSharingRent;
    private EditText nineSharingRent;
    private EditText tenSharingRent;
    private EditText defaultAdvance;
    private EditText defaultMaintenance;
    private EditText defaultBookingAmount;
    private Bundle extras;
    private DefaultsManager defaultsManager;
    /**
     * Set only in initViews, and stays false when the activity starts without extras.
     */
    private boolean fromManagePg;

    private void initViews() {
        defaultsManager = new DefaultsManager(this);
        rootLayout = (RelativeLayout) findViewById(R.id.activity_manage_defaults);
        noSharingRent = (EditText) findViewById(R.id.no_sharing_rent);
        twoSharingRent = (EditText) findViewById(R.id.two_sharing_rent);
        threeSharingRent = (EditText) findViewById(R.id.three_sharing_rent);
        fourSharingRent = (EditText) findViewById(R.id.four_sharing_rent);
        fiveSharingRent = (EditText) findViewById(R.id.five_sharing_rent);
        sixSharingRent = (EditText) findViewById(R.id.six_sharing_rent);
        sevenSharingRent = (EditText) findViewById(R.id.seven_sharing_rent);
        eightSharingRent = (EditText) findViewById(R.id.eight_sharing_rent);
        nineSharingRent = (EditText) findViewById(R.id.nine_sharing_rent);
        tenSharingRent = (EditText) findViewById(R.id.ten_sharing_rent);
        defaultAdvance = (EditText) findViewById(R.id.default_advance);
        defaultMaintenance = (EditText) findViewById(R.id.default_maintenance);
        defaultBookingAmount = (EditText) findViewById(R.id.default_booking_amount);
        // populateFields and saveFields both read "pgId" from this bundle, so the launching intent
        // is expected to carry extras.
        extras = getIntent().getExtras();
        if (extras != null) {
            // Compared ignoring case, so "managepg" also matches; a missing requester gives null,
            // which equalsIgnoreCase counts as no match.
            fromManagePg = "managePG".equalsIgnoreCase(extras.getString("requester"));
        }
        ((TextView) findViewById(R.id.saveButton)).setOnClickListener(v -> onSaveClicked(v));

        // Runs last so that every input above is bound before any text is written into it.
        populateFields();
    }

    /**
     * The local bundle shadows the extras field and carries only requester "manageDefaults" to the
     * next screen.
     */
    private void openManagePg() {
        Bundle extras = new Bundle();
        extras.putString("requester", "manageDefaults");
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, extras);
    }

    /**
     * Leaves every input as laid out when no entry is stored for this pgId.
     */
    private void populateFields() {
        RentDefaults defaults = defaultsManager.getEntry(extras.getString("pgId"));
        if (defaults == null) {
            return;
        }
        noSharingRent.setText(defaults.getNoSharingRent());
        twoSharingRent.setText(defaults.getTwoSharingRent());
        threeSharingRent.setText(defaults.getThreeSharingRent());
        fourSharingRent.setText(defaults.getFourSharingRent());
        fiveSharingRent.setText(defaults.getFiveSharingRent());
        sixSharingRent.setText(defaults.getSixSharingRent());
        sevenSharingRent.setText(defaults.getSevenSharingRent());
        eightSharingRent.setText(defaults.getEightSharingRent());
        nineSharingRent.setText(defaults.getNineSharingRent());
        tenSharingRent.setText(defaults.getTenSharingRent());
        defaultAdvance.setText(defaults.getDefaultAdvance());
        defaultMaintenance.setText(defaults.getDefaultMaintenance());
        defaultBookingAmount.setText(defaults.getDefaultBookingAmount());
    }

    private void saveFields() {
        String pgId = extras.getString("pgId");
        // A fresh object is built on each save, so the whole stored entry is replaced: an input
        // left empty is stored as "" rather than keeping its earlier value.
        RentDefaults defaults = new RentDefaults();
        // Trimming means an input of " 5000 " is stored as "5000".
        defaults.setNoSharingRent(noSharingRent.getText().toString().trim());
        defaults.setTwoSharingRent(twoSharingRent.getText().toString().trim());
        defaults.setThreeSharingRent(threeSharingRent.getText().toString().trim());
        defaults.setFourSharingRent(fourSharingRent.getText().toString().trim());
        defaults.setFiveSharingRent(fiveSharingRent.getText().toString().trim());
        defaults.setSixSharingRent(sixSharingRent.getText().toString().trim());
        defaults.setSevenSharingRent(sevenSharingRent.getText().toString().trim());
        defaults.setEightSharingRent(eightSharingRent.getText().toString().trim());
        defaults.setNineSharingRent(nineSharingRent.getText().toString().trim());
        defaults.setTenSharingRent(tenSharingRent.getText().toString().trim());
        defaults.setDefaultAdvance(defaultAdvance.getText().toString().trim());
        defaults.setDefaultMaintenance(defaultMaintenance.getText().toString().trim());
        defaults.setDefaultBookingAmount(defaultBookingAmount.getText().toString().trim());

        // saveEntry returns right after apply, so the message appears without waiting for the disk
        // write.
        defaultsManager.saveEntry(pgId, defaults);
        // Confirming this message runs onBackPressed, so after a save the screen moves on.
        showSuccessWithListener(this, getString(R.string.saved_successfully), v -> onSaveConfirmed(v));
    }

    /**
     * Also reached from the save confirmation, so after a save the user lands on ManagePgActivity
     * when that screen was the requester, and otherwise goes back by the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (fromManagePg) {
            openManagePg();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_defaults);
        enableHomeButton();
        // Must follow setContentView, since findViewById in initViews looks views up in the layout
        // just set.
        initViews();
    }

    /**
     * Wired as the save button's click listener; the view argument is not used.
     */
    private void onSaveClicked(View view) {
        saveFields();
    }

    private void onSaveConfirmed(View view) {
        onBackPressed();
    }
}
