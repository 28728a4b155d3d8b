/*
 * Lists the flats of one PG, chosen by the pgId intent extra and filtered by a block dropdown and
 * a floor dropdown, and lets the user add flats, rename a flat, toggle a flat's active state or
 * delete it. initViews requests the block-floor map to fill the block dropdown. Picking a block
 * enables the floor dropdown, which is filled from that same map, and picking a floor calls
 * loadFlats to fetch, sort and show the matching flats. Each change request reloads the list on
 * success, but only while both block and floor are filled. The two popups share the popupView and
 * popupWindow fields. The permissions list, read once at start, hides the add button and gates
 * every card action.
 */
package com.pelbeza.activities.resources.manageflats;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.pelbeza.model.BlockFloorDao;
import com.pelbeza.model.FlatModel;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

import dialogs.ConfirmDialog;

public class ManageFlatsActivity extends BaseActivity {

    private RelativeLayout rootLayout;
    /**
     * The view of whichever popup opened last; request failures from a popup are shown on it.
     */
    private View popupView;
    /**
     * Shared by the add-flats popup and the change-number popup; opening one replaces the
     * reference, and the success callbacks and close buttons dismiss whatever it holds.
     */
    private PopupWindow popupWindow;
    /**
     * Set in initViews; every request builds its URL from the pgId in this bundle.
     */
    private Bundle extras;
    /**
     * True only when the requester extra equals "managePG" in any letter case. It controls
     * onBackPressed.
     */
    private boolean fromManagePg;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TextInputLayout blockInput;
    private TextInputLayout floorInput;
    private AutoCompleteTextView blockText;
    private AutoCompleteTextView floorText;
    private FlatsAdapter flatsAdapter;
    /**
     * Permission names stored for the user, read once in initViews.
     */
    private List permissions;
    /**
     * These add-flats popup fields stay null until showAddRoomsPopup runs.
     */
    private TextInputLayout addRoomsBlockInput;
    private TextInputLayout addRoomsFloorInput;
    private TextInputLayout roomCountInput;
    private AutoCompleteTextView addRoomsBlockText;
    private AutoCompleteTextView addRoomsFloorText;
    private AutoCompleteTextView roomCountText;
    private TextInputLayout roomNumberInput;
    private TextInputEditText roomNumberText;
    /**
     * Kept in a field so that onDeleteConfirmed can dismiss the dialog that triggered it.
     */
    private ConfirmDialog confirmDialog;

    /**
     * Sends block, floor and flatCount as query parameters of a GET to the addFlats endpoint. On
     * success it closes the popup and refreshes the list if the current filter is complete.
     */
    private void addFlats(String block, String floor, Integer flatCount) {
        String url = applyPgId(this.extras.getString("pgId"), "https://lodging.example/rest/{pgId}/pg/addFlats");
        RequestParams requestParam = new RequestParams();
        requestParam.put("block", block);
        requestParam.put("floor", floor);
        requestParam.put("flatCount", flatCount);
        LoadingDialog progressDialog = this.showProgressDialog(this, this.getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, url, progressDialog);
        apiClient.sendGet(requestParam, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                popupWindow.dismiss();

                ManageFlatsActivity.this.showSuccessMessage(rootLayout, ManageFlatsActivity.this.getString(R.string.flats_added));
                if (ManageFlatsActivity.this.hasBlockAndFloor()) {
                    ManageFlatsActivity.this.loadFlats();
                }

            }

            @Override
            public void onFailure(int code, Header[] headers, String res) {
                // The add-flats popup is still open on failure, so the message is shown on it
                // rather than on the screen behind.
                ManageFlatsActivity.this.showMessage(popupView, res);
            }
        });
    }

    /**
     * Same flow as addFlats: the old and new numbers go as GET parameters, and the popup closes
     * only on success.
     */
    private void changeFlatNumber(String currentNumber, String newNumber) {
        String url = applyPgId(this.extras.getString("pgId"), "https://lodging.example/rest/{pgId}/pg/changeFlatNumber");
        RequestParams requestParam = new RequestParams();
        requestParam.put("currentNumber", currentNumber);
        requestParam.put("newNumber", newNumber);
        LoadingDialog progressDialog = this.showProgressDialog(this, this.getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, url, progressDialog);
        apiClient.sendGet(requestParam, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                popupWindow.dismiss();

                ManageFlatsActivity.this.showSuccessMessage(rootLayout, ManageFlatsActivity.this.getString(R.string.flat_updated));
                if (ManageFlatsActivity.this.hasBlockAndFloor()) {
                    ManageFlatsActivity.this.loadFlats();
                }

            }

            @Override
            public void onFailure(int code, Header[] headers, String res) {
                ManageFlatsActivity.this.showMessage(popupView, res);
            }
        });
    }

    /**
     * The dialog is stored before show() so that the positive button's handler can dismiss it
     * through the field.
     */
    private void confirmDeleteFlat(final String flatNumber) {
        String promptText = this.getString(R.string.delete_flat_prompt_text);
        (this.confirmDialog = ConfirmDialog.create(this).setCancelable(true).setMessage(promptText).setPositiveText(this.getString(R.string.yes)).setPositiveListener((v) -> {
            this.onDeleteConfirmed(flatNumber, v);
        })).show();
    }

    private void deleteFlat(String flatNumber) {
        // The flat number is placed in the URL path unencoded, for example flat "A1" gives a path
        // ending "/pg/flat/A1".
        String url = applyPgId(this.extras.getString("pgId"), "https://lodging.example/rest/{pgId}/pg/flat/" + flatNumber);
        LoadingDialog progressDialog = this.showProgressDialog(this, this.getString(R.string.deleting));
        ApiClient apiClient = new ApiClient(this, url, progressDialog);
        apiClient.sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                ManageFlatsActivity.this.showSuccessMessage(rootLayout, ManageFlatsActivity.this.getString(R.string.flat_deleted));
                if (ManageFlatsActivity.this.hasBlockAndFloor()) {
                    ManageFlatsActivity.this.loadFlats();
                }

            }

            @Override
            public void onFailure(int code, Header[] headers, String res) {
                // No popup is open during a delete, so the message goes on the root layout.
                ManageFlatsActivity.this.showMessage(rootLayout, res);
            }
        });
    }

    // mode 2 opens the add-flats popup; any other mode fills the block dropdown
    private void loadBlockFloorMap(int mode) {
        String url = applyPgId(this.extras.getString("pgId"), "https://lodging.example/rest/{pgId}/pg/blockFloorMap");
        LoadingDialog progressDialog = this.showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, url, progressDialog);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                // The anonymous TypeToken subclass keeps the generic element type BlockFloorDao at
                // runtime, which a plain class literal would lose.
                Type listType = (new TypeToken<ArrayList<BlockFloorDao>>() {
                }).getType();
                List result = (List) JsonUtils.fromJson(responseBody, listType);
                if (mode == 2) {
                    ManageFlatsActivity.this.showAddRoomsPopup(result);
                } else {
                    ManageFlatsActivity.this.populateDropdown(blockText, result);
                    // The listener keeps the full block-floor list so that picking a block can
                    // fill the floor dropdown without another request.
                    blockText.setOnItemClickListener(new BlockFloorItemClickListener(blockText, result));
                }

            }

            @Override
            public void onFailure(int code, Header[] headers, String res) {
                ManageFlatsActivity.this.showMessage(rootLayout, res);
            }
        });
    }

    /**
     * Reads the block and floor exactly as they appear in the dropdown fields, so callers check
     * hasBlockAndFloor first.
     */
    private void loadFlats() {
        String url = applyPgId(this.extras.getString("pgId"), "https://lodging.example/rest/{pgId}/pg/flatsByBlockAndFloor");
        RequestParams requestParam = new RequestParams();
        requestParam.put("block", blockText.getText().toString());
        requestParam.put("floor", floorText.getText().toString());
        LoadingDialog progressDialog = this.showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, url, progressDialog);
        apiClient.sendGet(requestParam, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                Type listType = (new TypeToken<ArrayList<FlatModel>>() {
                }).getType();
                List result = (List) JsonUtils.fromJson(responseBody, listType);
                // The sort compares flat numbers as strings, so "10" comes before "9".
                result.sort(Comparator.comparing(FlatModel::getFlatNumber));
                ManageFlatsActivity.this.showFlats(result);
            }

            @Override
            public void onFailure(int code, Header[] headers, String res) {
                // An empty adapter replaces the old one, so flats from the previous filter are not
                // left on screen after a failed load.
                ManageFlatsActivity.this.showFlats(Collections.emptyList());
                ManageFlatsActivity.this.showMessage(rootLayout, res);
            }
        });
    }

    /**
     * Builds the screen and starts the first network request. The floor dropdown starts disabled
     * and is enabled only when a block is picked.
     */
    private void initViews() {
        this.rootLayout = this.findViewById(R.id.activity_manage_flats);
        this.blockInput = this.findViewById(R.id.blockInput);
        this.blockText = this.findViewById(R.id.blockText);
        this.floorInput = this.findViewById(R.id.floorInput);
        this.floorText = this.findViewById(R.id.floorText);
        this.blockText.setOnClickListener((v) -> {
            this.onBlockClick(v);
        });
        this.floorText.setOnClickListener((v) -> {
            this.onFloorClick(v);
        });
        this.floorText.setEnabled(false);
        this.floorInput.setEnabled(false);
        // An empty list is enough here because the floorText branch of the listener only reloads
        // flats and never reads its items.
        this.floorText.setOnItemClickListener(new BlockFloorItemClickListener(this.floorText, new ArrayList()));
        FloatingActionButton fabButton = this.findViewById(R.id.addFlatButton);
        fabButton.setOnClickListener((v) -> {
            this.onAddFlatClick(v);
        });
        // This must happen before loadBlockFloorMap at the end, because that call reads pgId from
        // these extras.
        this.extras = this.getIntent().getExtras();
        if (this.extras != null) {
            this.fromManagePg = "managePG".equalsIgnoreCase(this.extras.getString("requester"));
        }

        this.recyclerView = this.findViewById(R.id.flats_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.permissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());
        // Without the "Add flats" permission the add button is removed, so the add-flats popup
        // cannot be opened from this screen.
        if (!this.permissions.contains("Add flats")) {
            fabButton.setVisibility(View.GONE);
        }

        // Any mode other than 2 fills the block dropdown rather than opening the popup.
        this.loadBlockFloorMap(1);
    }

    /**
     * Maps each block name to its BlockFloorDao, then picks items by the target view's id. Block
     * views get all block names; floor views get the floors of the block currently typed in the
     * matching block field, or nothing if no block matches; roomCountText gets "1" to "5". Any
     * other id gets an empty list.
     */
    private void populateDropdown(AutoCompleteTextView textView, List list) {
        Map map = new HashMap();
        list.forEach((blockFloorDao) -> {
            putBlock(map, (BlockFloorDao) blockFloorDao);
        });
        List items = new ArrayList();
        // Both block fields take the else branch, so they get block names.
        if (textView.getId() != R.id.blockText && textView.getId() != R.id.addRoomsBlockText) {
            if (textView.getId() == R.id.floorText) {
                BlockFloorDao blockFloorDao1 = (BlockFloorDao) map.get(this.blockText.getText().toString());
                if (blockFloorDao1 != null) {
                    items = blockFloorDao1.getFloors();
                }
            } else if (textView.getId() == R.id.addRoomsFloorText) {
                BlockFloorDao blockFloorDao2 = (BlockFloorDao) map.get(this.addRoomsBlockText.getText().toString());
                if (blockFloorDao2 != null) {
                    items = blockFloorDao2.getFloors();
                }
            } else if (textView.getId() == R.id.roomCountText) {
                // Gives the choices "1", "2", "3", "4" and "5", so one save can add at most five
                // flats.
                for (int i = 1; i <= 5; ++i) {
                    ((List) items).add(String.valueOf(i));
                }
            }
        } else {
            // Names come in HashMap order, not sorted or in server order.
            items = new ArrayList(map.keySet());
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, (List) items);
        textView.setAdapter(adapter);
    }

    private void showFlats(List flats) {
        // A new adapter is made on every load, so the listener is set again on it.
        this.flatsAdapter = new FlatsAdapter(flats, this);
        this.recyclerView.setAdapter(this.flatsAdapter);
        this.flatsAdapter.setFlatActionListener((position, view) -> {
            this.onFlatAction(position, view);
        });
    }

    /**
     * Dismisses the dialog first, then starts the delete request.
     */
    private void onDeleteConfirmed(String flatNumber, View view) {
        this.confirmDialog.dismiss();
        this.deleteFlat(flatNumber);
    }

    /**
     * One "Edit flats" permission gates all three card actions. The flat comes from the view tag
     * set in bindFlat, not from the position, which is not used.
     */
    private void onFlatAction(int position, View view) {
        if (!this.permissions.contains("Edit flats")) {
            this.showMessage(this.rootLayout, this.getString(R.string.permission_error));
        } else {
            FlatModel flatModel = (FlatModel) view.getTag();
            if (view.getId() == R.id.flatNumber) {
                this.showChangeNumberPopup(flatModel.getFlatNumber());
            } else if (view.getId() == R.id.deactivateButton) {
                this.toggleFlatActive(flatModel);
            } else if (view.getId() == R.id.removeButton) {
                this.confirmDeleteFlat(flatModel.getFlatNumber());
            }

        }
    }

    /**
     * Empty text shows an error on the popup's block field; otherwise the error is cleared, so the
     * message goes away after a correction.
     */
    private boolean validateBlock() {
        String block = this.addRoomsBlockText.getText().toString();
        if (block.isEmpty()) {
            this.showInputError(this.addRoomsBlockInput, this.getString(R.string.block_missing));
            return false;
        } else {
            this.clearInputError(this.addRoomsBlockInput);
            return true;
        }
    }

    /**
     * The text is trimmed, so a number made only of spaces counts as missing.
     */
    private boolean validateFlatNumber() {
        String roomNumber = this.roomNumberText.getText().toString().trim();
        if (roomNumber.isEmpty()) {
            this.showInputError(this.roomNumberInput, this.getString(R.string.flat_number_missing));
            return false;
        } else {
            this.clearInputError(this.roomNumberInput);
            return true;
        }
    }

    /**
     * The checks run in order and stop at the first failure. For example, with the block filled
     * and the floor empty, only the floor error appears and the count is not checked.
     */
    private void onAddRoomsSave(View view) {
        if (!this.validateBlock()) {
        } else if (!this.validateFloor()) {
        } else if (!this.validateRoomCount()) {
        } else {
            // The count text comes from the 1 to 5 choices that populateDropdown gives
            // roomCountText.
            this.addFlats(this.addRoomsBlockText.getText().toString(), this.addRoomsFloorText.getText().toString(), Integer.parseInt(this.roomCountText.getText().toString()));
        }
    }

    /**
     * flatNumber is the number the popup was opened for; newNumber is sent trimmed, the same value
     * validateFlatNumber checks.
     */
    private void onChangeNumberSave(String flatNumber, View view) {
        String newNumber = this.roomNumberText.getText().toString().trim();
        if (!this.validateFlatNumber()) {
        } else {
            this.changeFlatNumber(flatNumber, newNumber);
        }
    }

    private boolean validateFloor() {
        String block = this.addRoomsFloorText.getText().toString();
        if (block.isEmpty()) {
            this.showInputError(this.addRoomsFloorInput, this.getString(R.string.floor_missing));
            return false;
        } else {
            this.clearInputError(this.addRoomsFloorInput);
            return true;
        }
    }

    /**
     * Switches to ManagePgActivity with requester set to "manageFlats" in the extras.
     */
    private void navigateBack() {
        Bundle extras = new Bundle();
        extras.putString("requester", "manageFlats");
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, extras);
    }

    private boolean validateRoomCount() {
        String roomCount = this.roomCountText.getText().toString();
        if (roomCount.isEmpty()) {
            this.showInputError(this.roomCountInput, this.getString(R.string.flat_count_missing));
            return false;
        } else {
            this.clearInputError(this.roomCountInput);
            return true;
        }
    }

    /**
     * Opens the add-flats popup with the block-floor list just fetched. Floor and count stay
     * disabled until the choice before each is made, so the chain goes block, then floor, then
     * count.
     */
    private void showAddRoomsPopup(List list) {
        this.popupView = this.getLayoutInflater().inflate(R.layout.add_rooms, this.getRootLayout(), false);
        this.popupWindow = new AddOptionPopup(this.getRootLayout(), this.popupView, -1, -2, true);
        this.popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.setBackgroundDrawable(null);
        this.popupWindow.showAtLocation(this.popupView, Gravity.BOTTOM, 0, 0);
        TextView title = this.popupView.findViewById(R.id.popupTitle);
        title.setText(R.string.add_flats);
        ImageView closeButton = this.popupView.findViewById(R.id.popupCloseButton);
        this.addRoomsBlockInput = this.popupView.findViewById(R.id.addRoomsBlockInput);
        this.addRoomsFloorInput = this.popupView.findViewById(R.id.addRoomsFloorInput);
        this.roomCountInput = this.popupView.findViewById(R.id.roomCountInput);
        this.addRoomsBlockText = this.popupView.findViewById(R.id.addRoomsBlockText);
        this.addRoomsFloorText = this.popupView.findViewById(R.id.addRoomsFloorText);
        this.roomCountText = this.popupView.findViewById(R.id.roomCountText);
        this.roomCountInput.setHint(this.getString(R.string.select_number_of_flats));
        this.addRoomsFloorText.setEnabled(false);
        this.addRoomsFloorInput.setEnabled(false);
        this.roomCountText.setEnabled(false);
        this.roomCountInput.setEnabled(false);
        this.populateDropdown(this.addRoomsBlockText, list);
        this.addRoomsBlockText.setOnItemClickListener(new BlockFloorItemClickListener(this.addRoomsBlockText, list));
        // The floor listener gets the list as well, though its branch only fills the count
        // dropdown, which does not read it.
        this.addRoomsFloorText.setOnItemClickListener(new BlockFloorItemClickListener(this.addRoomsFloorText, list));
        closeButton.setOnClickListener((view) -> {
            this.onAddRoomsCloseClick(view);
        });
        TextView saveButton = this.popupView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener((view) -> {
            this.onAddRoomsSave(view);
        });
    }

    /**
     * The current flat number is captured by the save lambda, so each popup renames the flat it
     * was opened for.
     */
    private void showChangeNumberPopup(String flatNumber) {
        this.popupView = this.getLayoutInflater().inflate(R.layout.change_room_number, this.getRootLayout(), false);
        this.popupWindow = new AddOptionPopup(this.getRootLayout(), this.popupView, -1, -2, true);
        this.popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.setBackgroundDrawable(null);
        this.popupWindow.showAtLocation(this.popupView, Gravity.BOTTOM, 0, 0);
        TextView title = this.popupView.findViewById(R.id.popupTitle);
        title.setText(R.string.change_flat_number);
        ImageView closeButton = this.popupView.findViewById(R.id.popupCloseButton);
        this.roomNumberInput = this.popupView.findViewById(R.id.input_room_number);
        this.roomNumberText = this.popupView.findViewById(R.id.room_number);
        this.roomNumberInput.setHint(this.getString(R.string.new_flat_number));
        TextView saveButton = this.popupView.findViewById(R.id.saveButton);
        closeButton.setOnClickListener((view) -> {
            this.onChangeNumberCloseClick(view);
        });
        saveButton.setOnClickListener((view) -> {
            this.onChangeNumberSave(flatNumber, view);
        });
    }

    /**
     * A flat whose active value is "Y" goes to the deactivate endpoint; any other value, null
     * included, goes to activate. The request is a PATCH with empty parameters.
     */
    private void toggleFlatActive(FlatModel flat) {
        String endpoint;
        if ("Y".equals(flat.getActive())) {
            endpoint = applyPgId(this.extras.getString("pgId"), "https://lodging.example/rest/{pgId}/pg/flat/" + flat.getFlatNumber() + "/deactivate");
        } else {
            endpoint = applyPgId(this.extras.getString("pgId"), "https://lodging.example/rest/{pgId}/pg/flat/" + flat.getFlatNumber() + "/activate");
        }

        LoadingDialog progressDialog = this.showProgressDialog(this, this.getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, endpoint, progressDialog);
        apiClient.sendPatch(new RequestParams(), new ResponseCallback() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                ManageFlatsActivity.this.showSuccessMessage(rootLayout, ManageFlatsActivity.this.getString(R.string.flat_updated));
                if (ManageFlatsActivity.this.hasBlockAndFloor()) {
                    ManageFlatsActivity.this.loadFlats();
                }

            }

            @Override
            public void onFailure(int code, Header[] headers, String res) {
                ManageFlatsActivity.this.showMessage(rootLayout, res);
            }
        });
    }

    /**
     * Back leaves through navigateBack only when fromManagePg is set.
     */
    @Override
    public void onBackPressed() {
        if (this.fromManagePg) {
            this.navigateBack();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up views by id.
        this.setContentView(R.layout.activity_manage_flats);
        this.enableHomeButton();
        this.initViews();
    }

    private void onBlockClick(View view) {
        this.blockText.showDropDown();
    }

    private void onFloorClick(View view) {
        this.floorText.showDropDown();
    }

    private void onAddFlatClick(View view) {
        // Mode 2 opens the add-flats popup with fresh block-floor data every time the button is
        // pressed.
        this.loadBlockFloorMap(2);
    }

    /**
     * If two entries share a block name, the later one replaces the earlier in the map.
     */
    private static void putBlock(Map map, BlockFloorDao blockFloorDao) {
        map.put(blockFloorDao.getBlock(), blockFloorDao);
    }

    private void onAddRoomsCloseClick(View view) {
        this.popupWindow.dismiss();
    }

    private void onChangeNumberCloseClick(View view) {
        this.popupWindow.dismiss();
    }

    /**
     * Guards every reload, since loadFlats sends whatever text the two fields hold.
     */
    private boolean hasBlockAndFloor() {
        return !this.blockText.getText().toString().isEmpty() && !this.floorText.getText().toString().isEmpty();
    }

    /**
     * One listener type serves four dropdowns and branches on the anchor view's id. items is the
     * block-floor list used to fill the next dropdown in the chain.
     */
    private class BlockFloorItemClickListener implements AdapterView.OnItemClickListener {

        private final View anchorView;
        private final List items;

        public BlockFloorItemClickListener(View anchorView, List items) {
            this.anchorView = anchorView;
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (this.anchorView.getId() == R.id.blockText) {
                // Clearing the floor stops a floor left from the previous block from being
                // combined with the new one.
                ManageFlatsActivity.this.floorText.setText(null);
                ManageFlatsActivity.this.floorText.setEnabled(true);
                ManageFlatsActivity.this.floorInput.setEnabled(true);
                ManageFlatsActivity.this.populateDropdown(ManageFlatsActivity.this.floorText, this.items);
                if (ManageFlatsActivity.this.hasBlockAndFloor()) {
                    ManageFlatsActivity.this.loadFlats();
                }

            } else if (this.anchorView.getId() == R.id.floorText) {
                if (ManageFlatsActivity.this.hasBlockAndFloor()) {
                    ManageFlatsActivity.this.loadFlats();
                }

            } else if (this.anchorView.getId() == R.id.addRoomsBlockText) {
                // Picking a block in the popup clears and enables its floor field, which is then
                // filled with that block's floors.
                ManageFlatsActivity.this.addRoomsFloorText.setText(null);
                ManageFlatsActivity.this.addRoomsFloorText.setEnabled(true);
                ManageFlatsActivity.this.addRoomsFloorInput.setEnabled(true);
                ManageFlatsActivity.this.populateDropdown(ManageFlatsActivity.this.addRoomsFloorText, this.items);
            } else if (this.anchorView.getId() == R.id.addRoomsFloorText) {
                // The count field is cleared and enabled; populateDropdown fills it with 1 to 5
                // whatever items holds.
                ManageFlatsActivity.this.roomCountText.setText(null);
                ManageFlatsActivity.this.roomCountText.setEnabled(true);
                ManageFlatsActivity.this.roomCountInput.setEnabled(true);
                ManageFlatsActivity.this.populateDropdown(ManageFlatsActivity.this.roomCountText, this.items);
            }
        }
    }
}
