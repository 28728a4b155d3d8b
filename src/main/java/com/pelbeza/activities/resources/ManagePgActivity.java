/*
 * Shows the user's PGs from the backend and sends a tapped PG to the management screen that the
 * caller asked for. The "requester" extra sets at most one flow flag in initViews, because each
 * flag is compared against a different literal. onPgItemClick checks those flags in a fixed order
 * to pick the target, and passes the PG's id and type on in a Bundle. The list loads once, at the
 * end of initViews. A successful load fills the list, filtered to apartments in the flats flow,
 * and may reveal the add button. A 500 response offers to add a PG instead, and adding goes
 * through a licence check before the details screen opens.
 */
package com.pelbeza.activities.resources;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.activities.profile.ManageProfileActivity;
import com.pelbeza.activities.profile.licensemanagement.BuyAdditionalBedsActivity;
import com.pelbeza.activities.profile.licensemanagement.RenewPGLicenseActivity;
import com.pelbeza.activities.profile.paymentoptions.PaymentSettingsActivity;
import com.pelbeza.activities.resources.managebeds.ManageBedsActivity;
import com.pelbeza.activities.resources.manageblocks.ConfigurePGActivity;
import com.pelbeza.activities.resources.manageblocks.ManageBlocksActivity;
import com.pelbeza.activities.resources.managedefaults.ManageDefaultsActivity;
import com.pelbeza.activities.resources.manageflats.ManageFlatsActivity;
import com.pelbeza.activities.resources.managepeople.ManagePeopleActivity;
import com.pelbeza.activities.resources.managepg.PGDetailsActivity;
import com.pelbeza.activities.resources.managerooms.ManageRoomsActivity;
import com.pelbeza.activities.resources.managesms.ManageSMSActivity;
import com.pelbeza.activities.resources.whatsapp.ManageWhatsAppActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.PGInfo;

import cz.msebera.android.httpclient.Header;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;
import constants.Permissions;
import dialogs.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ManagePgActivity extends BaseActivity {


    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private RecyclerView pgsRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ManagePgAdapter adapter;
    private FloatingActionButton addPgButton;
    private ConfirmDialog confirmDialog;
    private Bundle extras;
    /**
     * Every flow flag starts false. With no extras, none is set, so a tapped item opens nothing,
     * the add button stays hidden and back goes to the resources screen.
     */
    private boolean managePgFlow;
    private boolean manageBlocksFlow;
    private boolean manageFlatsFlow;
    private boolean manageRoomsFlow;
    private boolean manageBedsFlow;
    private boolean paymentSettingsFlow;
    private boolean licenseFlow;
    private boolean additionalBedsFlow;
    private boolean managePeopleFlow;
    private boolean manageSmsFlow;
    private boolean manageWhatsAppFlow;
    private boolean manageDefaultsFlow;
    /**
     * Read once in initViews and read again later inside the loadPgs success callback, so it must
     * be assigned before loadPgs is called.
     */
    private List<String> permissions;


    private void initViews() {

        rootLayout = (RelativeLayout) findViewById(R.id.activity_manage_pg);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        pgsRecyclerView = (RecyclerView) findViewById(R.id.pgs_recycler_view);
        pgsRecyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        pgsRecyclerView.setLayoutManager(layoutManager);

        addPgButton = (FloatingActionButton) findViewById(R.id.addPgButton);
        // Hidden from the start so it can only appear once the list has loaded successfully.
        addPgButton.hide();
        addPgButton.setOnClickListener(this::onAddPgClick);

        extras = getIntent().getExtras();
        if (extras != null) {

            String requester = extras.getString("requester");
            // Most requester values are compared ignoring case. paymentSettings, license and
            // additionalBeds must match exactly, so "License" would set no flag.
            managePgFlow = "managePG".equalsIgnoreCase(requester);
            manageBlocksFlow = "manageBlocks".equalsIgnoreCase(requester);
            manageFlatsFlow = "manageFlats".equalsIgnoreCase(requester);
            manageRoomsFlow = "manageRooms".equalsIgnoreCase(requester);
            manageBedsFlow = "manageBeds".equalsIgnoreCase(requester);
            paymentSettingsFlow = "paymentSettings".equals(requester);
            licenseFlow = "license".equals(requester);
            additionalBedsFlow = "additionalBeds".equals(requester);
            managePeopleFlow = "managePeople".equalsIgnoreCase(requester);
            manageSmsFlow = "manageSMS".equalsIgnoreCase(requester);
            manageWhatsAppFlow = "manageWhatsApp".equalsIgnoreCase(requester);
            manageDefaultsFlow = "manageDefaults".equalsIgnoreCase(requester);
        }

        // Without the "Add PG" permission the add button is set to GONE and never shown.
        permissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());
        if (!permissions.contains("Add PG")) {
            addPgButton.setVisibility(View.GONE);
        }

        // Runs last so that the views, the flags and permissions are all ready before the callback
        // reads them.
        loadPgs();
    }

    private void checkLicenceAndAddPg() {

        // A GET that shows a loading dialog while it runs. Any success response opens PG details
        // in "add" mode with a null id. A failure shows the response body as a message and opens
        // nothing.
        ApiClient client = new ApiClient(this, "https://backend.example/rest/ep/pg/checkPGLicenceCount", showLoadingDialog(this));
        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onFailure(int i, Header[] headers, String response) {
                showMessage(rootLayout, response);
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                openPgDetails(null, "add");
            }
        });
    }

    private void loadPgs() {
        // Uses the screen's progress bar as the loading indicator rather than a dialog.
        ApiClient client = new ApiClient(this, "https://backend.example/rest/ep/pg", progressBar);
        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onFailure(int i, Header[] headers, String body) {
                showStatusMessage(body);
                // Besides the status message, a 500 response opens the pg_not_added_error dialog.
                // Yes leads to the add screen and No goes back to resources.
                if (i == 500) showPgNotAddedDialog();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                // The anonymous TypeToken subclass keeps the ArrayList<PGInfo> element type at
                // runtime, so Gson builds PGInfo objects and not maps.
                List<PGInfo> pgList = JsonUtils.fromJson(response, new TypeToken<ArrayList<PGInfo>>() {
                }.getType());
                populatePgList(pgList);
                // The add button appears only after a successful load, and only when managing PGs
                // with the "Add PG" permission.
                if (managePgFlow && permissions.contains("Add PG")) addPgButton.show();
            }
        });
    }

    private void populatePgList(List<PGInfo> pgList) {
        // In the flats flow this first adapter is replaced by one over the filtered list. Either
        // way the listener is set on the adapter that is actually attached.
        adapter = new ManagePgAdapter(pgList);
        if (manageFlatsFlow) {
            // Keeps only PGs whose type is exactly "apartment". For types "apartment", "pg" and
            // "apartment", two cards remain; a null or "Apartment" type is dropped.
            pgList = pgList.stream().filter(ManagePgActivity::isApartment).collect(Collectors.toList());
            adapter = new ManagePgAdapter(pgList);
        }
        pgsRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onPgItemClick);
    }

    private void showPgNotAddedDialog() {
        String message = getString(R.string.pg_not_added_error);

        confirmDialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveText(getString(R.string.yes))
                .setNegativeText(getString(R.string.no))
                .setPositiveListener(this::onAddPgConfirmed)
                .setNegativeListener(this::onAddPgCancelled);

        confirmDialog.show();
    }

    /**
     * Dismisses the dialog before leaving so it is not left attached to this activity.
     */
    private void onAddPgConfirmed(View view) {
        confirmDialog.dismiss();
        openPgDetails(null, "add");
    }

    private void onAddPgCancelled(View view) {
        confirmDialog.dismiss();
        openResources();
    }

    /**
     * The literal is on the left of equals, so a null pgType returns false instead of throwing.
     */
    private static boolean isApartment(PGInfo pgInfo) {
        return "apartment".equals(pgInfo.getPgType());
    }

    /**
     * Used only when the blocks flow's configuration check succeeds. It opens ConfigurePGActivity
     * in edit mode with requester "pgDetails".
     */
    private void openConfigurePg(PGInfo pgInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "pgDetails");
        bundle.putString("pgId", pgInfo.getUuid());
        bundle.putString("pgType", pgInfo.getPgType());
        bundle.putString("action", "edit");
        UiHelper.switchActivityWithExtras(this, ConfigurePGActivity.class, bundle);
    }

    /**
     * pgUuid is null in the add path, so the details screen receives a null "pgId" together with
     * "add".
     */
    private void openPgDetails(String pgUuid, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "managePG");
        bundle.putString("action", action);
        bundle.putString("pgId", pgUuid);
        UiHelper.switchActivityWithExtras(this, PGDetailsActivity.class, bundle);
    }

    private void onAddPgClick(View view) {
        checkLicenceAndAddPg();
    }

    /**
     * The position is ignored. The PG is read from the clicked view's tag, which the adapter sets
     * to that card's PGInfo on every bind.
     */
    private void onPgItemClick(int position, View view) {
        PGInfo pgInfo = (PGInfo) view.getTag();
        String pgUuid = pgInfo.getUuid();
        if (managePgFlow) openPgDetails(pgUuid, "edit");
        else if (manageBlocksFlow) checkConfigurationAndOpen(pgInfo);
        else if (manageFlatsFlow) openPgTarget(ManageFlatsActivity.class, pgInfo);
        else if (manageRoomsFlow) openPgTarget(ManageRoomsActivity.class, pgInfo);
        else if (manageBedsFlow) openPgTarget(ManageBedsActivity.class, pgInfo);
        else if (paymentSettingsFlow) openPgTarget(PaymentSettingsActivity.class, pgInfo);
        else if (licenseFlow) openPgTarget(RenewPGLicenseActivity.class, pgInfo);
        else if (additionalBedsFlow) {
            // Buying extra beds is refused when the licence id equals the R.string.tu text or the
            // bed count is negative. In those cases a message is shown and no screen opens.
            if (getString(R.string.tu).equals(pgInfo.getLicenceId()) || pgInfo.getBedCount() < 0)
                showMessage(rootLayout, getString(R.string.additional_beds_not_applicable));
            else openPgTarget(BuyAdditionalBedsActivity.class, pgInfo);
        } else if (managePeopleFlow) openPgTarget(ManagePeopleActivity.class, pgInfo);
        else if (manageSmsFlow) openPgTarget(ManageSMSActivity.class, pgInfo);
        else if (manageWhatsAppFlow) openPgTarget(ManageWhatsAppActivity.class, pgInfo);
        else if (manageDefaultsFlow) openPgTarget(ManageDefaultsActivity.class, pgInfo);
    }

    /**
     * Every target gets requester "managePG", whatever flow led here, plus the PG's uuid and type.
     */
    private void openPgTarget(Class<?> cls, PGInfo pgInfo) {

        Bundle bundle = new Bundle();
        bundle.putString("requester", "managePG");
        bundle.putString("pgId", pgInfo.getUuid());
        bundle.putString("pgType", pgInfo.getPgType());
        UiHelper.switchActivityWithExtras(this, cls, bundle);
    }

    private void checkConfigurationAndOpen(PGInfo pgInfo) {

        String url = applyPgId(pgInfo.getUuid(), "https://backend.example/rest/{pgId}/pg/checkConfiguration");

        ApiClient client = new ApiClient(this, url, showLoadingDialog(this));
        // The response body is never read. A success callback opens the configure screen, and any
        // failure callback opens ManageBlocksActivity for the same PG.
        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onFailure(int i, Header[] headers, String body) {
                openPgTarget(ManageBlocksActivity.class, pgInfo);
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                openConfigurePg(pgInfo);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes to the profile screen for the licence, additional beds and payment settings
        // flows. Every other case, including no flow, goes to resources.
        if (licenseFlow || additionalBedsFlow || paymentSettingsFlow) openProfile();
        else openResources();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_pg);
        enableHomeButton();
        // Must follow setContentView, because initViews looks up views from that layout and then
        // starts the load.
        initViews();
    }

    private void openProfile() {
        UiHelper.switchActivity(this, ManageProfileActivity.class);
    }

    private void openResources() {
        UiHelper.switchActivity(this, ResourcesActivity.class);
    }
}
