/*
 * Lets a user pick a block, a floor and a room (or a flat, for apartment properties) from
 * cascading dropdowns, then lists, activates, deactivates or deletes the beds there through REST
 * calls. During view setup the block-floor map is fetched once. A successful fetch installs a
 * DropdownSelectionListener on all three fields, which enables and fills the next field when a
 * value is picked. Once all three fields hold text, fetchBeds loads the beds into a fresh
 * BedListAdapter. A button click on a bed must pass a permission check and a confirm dialog before
 * the bed is toggled or deleted, after which the list reloads while the selection is complete.
 */
package com.pelbeza.activities.resources.managebeds;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.BedModel;
import com.pelbeza.model.BlockFloorFlatDao;
import com.pelbeza.model.FloorDao;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.api.ApiClient;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import app.api.ResponseCallback;

import constants.Permissions;

import dialogs.LoadingDialog;

import dialogs.ConfirmDialog;

public class ManageBedsActivity extends BaseActivity {
    private RelativeLayout rootLayout;
    private TextInputLayout blockLayout;
    private AutoCompleteTextView blockField;
    private TextInputLayout floorLayout;
    private AutoCompleteTextView floorField;
    private TextInputLayout roomLayout;
    private AutoCompleteTextView roomField;
    private RecyclerView bedsRecyclerView;
    private Bundle intentExtras;
    /**
     * Stays false when no extras arrive. When true, the third dropdown, the flat query parameter
     * and the map endpoint switch to flats.
     */
    private boolean isApartment;
    private boolean fromManagePg;
    /**
     * Permission names stored for the user, read once in initViews; onBedAction requires "Edit
     * beds" to be among them.
     */
    private List permissions;
    /**
     * Holds the dialog last shown, so onActionConfirmed can dismiss it.
     */
    private ConfirmDialog confirmDialog;

    @Override
    public void onBackPressed() {
        // Only a launch from the manage-PG screen navigates back there; otherwise the press is
        // consumed without leaving.
        if (fromManagePg) {
            navigateToManagePg();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_beds);
        enableHomeButton();
        initViews();
    }

    /**
     * Both branches parse the reply as a BlockFloorFlatDao list and wire identical listeners; they
     * differ only in requesting the flat map or the room map. The block dropdown is filled at
     * once, while the floor and room options are built later from the same list as selections are
     * made. On failure the error text is shown and the dropdowns stay empty.
     */
    private void fetchBlockFloorMap() {
        String apiUrl = "https://backend.example/rest/{pgId}/pg/blockFloorRoomMap";
        String flatApiUrl = "https://backend.example/rest/{pgId}/pg/blockFloorFlatMap";
        // Reads the pgId extra, so the activity expects to be launched with extras.
        apiUrl = applyPgId(intentExtras.getString("pgId"), apiUrl);
        LoadingDialog loadingDialog;
        if (isApartment) {
            flatApiUrl = applyPgId(intentExtras.getString("pgId"), flatApiUrl);
            loadingDialog = showLoadingDialog(this);
            new ApiClient(this, flatApiUrl, loadingDialog).sendGet(null, new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    List<BlockFloorFlatDao> blockFloorList = JsonUtils.fromJson(response, new TypeToken<ArrayList<BlockFloorFlatDao>>() {
                    }.getType());
                    populateDropdown(blockField, blockFloorList);
                    blockField.setOnItemClickListener(new DropdownSelectionListener(blockField, blockFloorList));
                    floorField.setOnItemClickListener(new DropdownSelectionListener(floorField, blockFloorList));
                    roomField.setOnItemClickListener(new DropdownSelectionListener(roomField, blockFloorList));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                    showMessage(rootLayout, errorResponse);
                }
            });
        } else {
            loadingDialog = showLoadingDialog(this);
            new ApiClient(this, apiUrl, loadingDialog).sendGet(null, new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    List<BlockFloorFlatDao> blockFloorList = JsonUtils.fromJson(response, new TypeToken<ArrayList<BlockFloorFlatDao>>() {
                    }.getType());
                    populateDropdown(blockField, blockFloorList);
                    blockField.setOnItemClickListener(new DropdownSelectionListener(blockField, blockFloorList));
                    floorField.setOnItemClickListener(new DropdownSelectionListener(floorField, blockFloorList));
                    roomField.setOnItemClickListener(new DropdownSelectionListener(roomField, blockFloorList));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                    showMessage(rootLayout, errorResponse);
                }
            });
        }
    }

    private void initViews() {
        rootLayout = findViewById(R.id.activity_manage_beds);

        blockLayout = findViewById(R.id.blockInput);
        blockField = findViewById(R.id.blockText);
        floorLayout = findViewById(R.id.floorInput);
        floorField = findViewById(R.id.floorText);
        roomLayout = findViewById(R.id.roomInput);
        roomField = findViewById(R.id.roomText);
        blockField.setOnClickListener(view -> onBlockClick(view));
        floorField.setOnClickListener(view -> onFloorClick(view));
        roomField.setOnClickListener(view -> onRoomClick(view));
        // Floor and room start disabled; DropdownSelectionListener enables each one in turn as the
        // level above it is chosen.
        floorLayout.setEnabled(false);
        floorField.setEnabled(false);
        roomLayout.setEnabled(false);
        roomField.setEnabled(false);

        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            String requester = intentExtras.getString("requester");
            String pgType = intentExtras.getString("pgType");
            // The requester must match exactly, but pgType is compared ignoring case, so
            // "Apartment" also counts.
            fromManagePg = "managePG".equals(requester);
            isApartment = "apartment".equalsIgnoreCase(pgType);
        }

        if (isApartment) {
            roomLayout.setHint(R.string.select_flat);
        }

        bedsRecyclerView = findViewById(R.id.beds_recycler_view);
        bedsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        bedsRecyclerView.setLayoutManager(layoutManager);
        permissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());

        // Runs last, so the fields and isApartment are set before the response callbacks use them.
        fetchBlockFloorMap();
    }

    private void onBlockClick(View view) {
        blockField.showDropDown();
    }

    private void onFloorClick(View view) {
        floorField.showDropDown();
    }

    private void onRoomClick(View view) {
        roomField.showDropDown();
    }

    /**
     * Rebuilds the options for one field from the full list, taking the parent selections from the
     * current text of the block and floor fields. The list is keyed by block name, so a repeated
     * block keeps only its last entry, and block options come out in HashMap order. Example: block
     * A holds floors 1 and 2, so choosing A gives floor options 1 and 2. Choosing floor 1 then
     * gives the rooms (or flats, for apartments) of the first floor entry named 1. An unknown
     * block or floor yields an empty list.
     */
    private void populateDropdown(final AutoCompleteTextView dropdownField, List<BlockFloorFlatDao> blockFloorList) {
        Map<String, BlockFloorFlatDao> blockFloorMap = new HashMap<>();
        blockFloorList.forEach(b -> blockFloorMap.put(b.getBlock(), b));
        List<String> dropdownValues = new ArrayList<>();
        // Also serves a field with the addRoomsBlockText id, which gets the same block options.
        if (dropdownField.getId() == R.id.blockText || dropdownField.getId() == R.id.addRoomsBlockText) {
            dropdownValues.addAll(blockFloorMap.keySet());
        } else if (dropdownField.getId() == R.id.floorText) {
            BlockFloorFlatDao blockFloorFlat = blockFloorMap.get(blockField.getText().toString());
            if (blockFloorFlat != null) {
                dropdownValues = blockFloorFlat.getFloors().stream().map(FloorDao::getFloor).collect(Collectors.toList());
            }
        } else if (dropdownField.getId() == R.id.roomText) {
            String block = blockField.getText().toString();
            String floor = floorField.getText().toString();
            BlockFloorFlatDao blockFloorFlat = blockFloorMap.get(block);
            if (blockFloorFlat != null) {
                if (isApartment) {
                    List<String> flatValues = new ArrayList<>();
                    blockFloorFlat.getFloors().stream().filter(f -> floor.equals(f.getFloor())).findFirst().ifPresent(f -> flatValues.addAll(f.getFlats()));
                    dropdownValues.addAll(flatValues);
                } else {
                    List<String> roomValues = new ArrayList<>();
                    blockFloorFlat.getFloors().stream().filter(f -> floor.equals(f.getFloor())).findFirst().ifPresent(f -> roomValues.addAll(f.getRooms()));
                    dropdownValues.addAll(roomValues);
                }
            }
        }
        // A new adapter replaces the previous options each time, so floors or rooms from an
        // earlier block are dropped.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dropdownValues);
        dropdownField.setAdapter(adapter);
    }

    /**
     * A new adapter per load discards the previous list. The listener is attached right after, on
     * the same thread, before any card can be clicked.
     */
    private void showBeds(List<BedModel> beds) {
        BedListAdapter adapter = new BedListAdapter(beds, this);
        bedsRecyclerView.setAdapter(adapter);
        adapter.setActionListener((int action, View v) -> onBedAction(action, v));
    }

    // action: 1 = deactivate, 2 = activate, 3 = delete
    private void onActionConfirmed(int action, BedModel bedModel, View view) {
        confirmDialog.dismiss();
        // Actions 1 and 2 share one path because toggleBedActive picks activate or deactivate from
        // the bed itself.
        switch (action) {
            case 1:
            case 2:
                toggleBedActive(bedModel);
                break;
            case 3:
            default:
                deleteBed(bedModel.getBedId());
        }
    }

    /**
     * Dispatches on the clicked button's id and reads the bed from the tag set in bindBed.
     * Deactivate is offered only for an active flag of exactly "Y", so activate covers every other
     * value.
     */
    private void onBedAction(int action, View v) {
        // Without the Edit beds permission no dialog opens and no request is sent.
        if (!permissions.contains("Edit beds")) {
            showMessage(rootLayout, getString(R.string.permission_error));
        } else {
            View view = v;
            int viewId = view.getId();
            BedModel bedModel = (BedModel) view.getTag();
            if (viewId == R.id.deactivateButton) {
                if ("Y".equals(bedModel.getActive())) {
                    showConfirmDialog(getString(R.string.deactivate_bed_prompt_text), 1, bedModel);
                } else {
                    showConfirmDialog(getString(R.string.activate_bed_prompt_text), 2, bedModel);
                }
            } else if (viewId == R.id.removeButton) {
                showConfirmDialog(getString(R.string.delete_bed_prompt_text), 3, bedModel);
            }
        }
    }

    private void navigateToManagePg() {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "manageBeds");
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);
    }

    /**
     * Sends the current text of all three fields as query parameters. The third field's text
     * always goes out as room, and also as flat for apartments. Every caller checks
     * allFieldsFilled first.
     */
    private void fetchBeds() {
        String apiUrl = "https://backend.example/rest/{pgId}/pg/beds";
        apiUrl = applyPgId(intentExtras.getString("pgId"), apiUrl);
        RequestParams requestParams = new RequestParams();
        requestParams.put("block", blockField.getText().toString());
        requestParams.put("floor", floorField.getText().toString());
        if (isApartment) {
            requestParams.put("flat", roomField.getText().toString());
        }
        requestParams.put("room", roomField.getText().toString());
        LoadingDialog loadingDialog = showLoadingDialog(this);
        new ApiClient(this, apiUrl, loadingDialog).sendGet(requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                List<BedModel> beds = JsonUtils.fromJson(response, new TypeToken<ArrayList<BedModel>>() {
                }.getType());
                showBeds(beds);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                // An empty adapter replaces the old list, so beds from a previously chosen room
                // don't stay on screen after a failed load.
                showBeds(Collections.emptyList());
                showMessage(rootLayout, errorResponse);
            }
        });
    }

    /**
     * The direction comes from the flag the bed had when its button was tapped. Exactly "Y" calls
     * the deactivate path; anything else, including null, calls activate. Example: bed 12 with
     * flag "Y" patches bed/12/deactivate. On success the list reloads while all three fields are
     * filled, which refreshes the shown status.
     */
    private void toggleBedActive(BedModel bedModel) {
        String activateUrl = "https://backend.example/rest/{pgId}/pg/bed/";
        String deactivateUrl = "https://backend.example/rest/{pgId}/pg/bed/";
        deactivateUrl += bedModel.getBedId() + "/deactivate";
        activateUrl += bedModel.getBedId() + "/activate";
        String apiUrl = !"Y".equals(bedModel.getActive()) ? activateUrl : deactivateUrl;
        apiUrl = applyPgId(intentExtras.getString("pgId"), apiUrl);
        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
        new ApiClient(this, apiUrl, loadingDialog).sendPatch(new RequestParams(), new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessMessage(rootLayout, getString(R.string.bed_updated));
                if (allFieldsFilled()) {
                    fetchBeds();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                showMessage(rootLayout, errorResponse);
            }
        });
    }

    /**
     * True only when block, floor and room text are all non-empty; this gates every call to
     * fetchBeds.
     */
    private boolean allFieldsFilled() {
        return !(blockField.getText().toString().isEmpty() || floorField.getText().toString().isEmpty() || roomField.getText().toString().isEmpty());
    }

    private void showConfirmDialog(String message, int action, BedModel bedModel) {
        // The dialog is kept in the field so the positive handler can dismiss it; the captured
        // action and bed pass through unchanged.
        confirmDialog = ConfirmDialog.create(this).setCancelable(true)
                .setMessage(message).setPositiveText(getString(R.string.yes))
                .setPositiveListener(view -> onActionConfirmed(action, bedModel, view));
        confirmDialog.show();
    }

    /**
     * Appends the id directly to the path (id 7 gives .../pg/bed/7) and then fills in pgId. On
     * success it shows a message and reloads the list if the selection is complete.
     */
    private void deleteBed(Long bedId) {
        String deleteUrl = "https://backend.example/rest/{pgId}/pg/bed/";
        deleteUrl += bedId;
        deleteUrl = applyPgId(intentExtras.getString("pgId"), deleteUrl);
        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.deleting));
        new ApiClient(this, deleteUrl, loadingDialog).sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showSuccessMessage(rootLayout, getString(R.string.bed_deleted));
                if (allFieldsFilled()) {
                    fetchBeds();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse) {
                showMessage(rootLayout, errorResponse);
            }
        });
    }

    /**
     * Each field gets its own instance. The anchor view tells which level was chosen, and the
     * shared list supplies the next field's options.
     */
    private class DropdownSelectionListener implements AdapterView.OnItemClickListener {
        private final View anchorView;
        private final List blockFloorList;

        public DropdownSelectionListener(View anchor, List list) {
            anchorView = anchor;
            blockFloorList = list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Choosing a block clears the floor text before rebuilding its options, so a floor
            // from another block can't stay selected.
            if (anchorView.getId() == R.id.blockText) {
                floorField.setText(null);
                floorLayout.setEnabled(true);
                floorField.setEnabled(true);
                populateDropdown(floorField, blockFloorList);
                if (allFieldsFilled()) {
                    fetchBeds();
                }
            } else if (anchorView.getId() == R.id.floorText) {
                // The same step one level down: the room text is cleared and its options are
                // rebuilt for the chosen block and floor.
                roomField.setText(null);
                roomLayout.setEnabled(true);
                roomField.setEnabled(true);
                populateDropdown(roomField, blockFloorList);
                if (allFieldsFilled()) {
                    fetchBeds();
                }
            } else if (anchorView.getId() == R.id.roomText && allFieldsFilled()) {
                fetchBeds();
            }
        }
    }
}
