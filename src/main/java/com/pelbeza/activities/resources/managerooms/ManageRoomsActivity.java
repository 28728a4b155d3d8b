/*
 * Lets the user browse and edit the rooms of one PG, with rooms filtered by block and floor, plus
 * flat when the PG type is apartment. At start it fetches the block/floor/flat map from the
 * server. That list feeds cascading dropdowns through setDropDownAdapter, and each pick, handled
 * by DropDownItemClickListener, clears and enables the next level. Once hasRequiredFilters passes,
 * the pick reloads the room list through loadRooms. Row clicks reach onRoomActionClick, which
 * opens bottom popups to renumber a room or change its sharing type, toggles activation, or asks
 * before deleting. Every successful change re-runs loadRooms with the current filters. The
 * add-rooms popup fetches the same map again and runs its own cascade, which ends in a room count.
 * All requests read the pgId extra, and the popup fields belong to whichever popup was opened
 * last.
 */
package com.pelbeza.activities.resources.managerooms;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.pelbeza.model.BlockFloorFlatDao;
import com.pelbeza.model.FloorDao;
import com.pelbeza.model.RoomModel;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

import dialogs.ConfirmDialog;

public class ManageRoomsActivity extends BaseActivity {
    /**
     * Filter inputs on the main screen. Floor and flat start disabled and are enabled only after
     * the level above them is picked.
     */
    private TextInputLayout blockLayout;
    private AutoCompleteTextView blockText;

    private TextInputLayout floorLayout;
    private AutoCompleteTextView floorText;

    private TextInputLayout flatLayout;
    private AutoCompleteTextView flatText;

    private RecyclerView roomsRecyclerView;

    /**
     * Inputs inside the add-rooms popup. They are looked up again each time that popup is
     * inflated, so they only point at live views while it is shown.
     */
    private TextInputLayout addRoomsBlockLayout;
    private AutoCompleteTextView addRoomsBlockText;

    private TextInputLayout addRoomsFloorLayout;
    private AutoCompleteTextView addRoomsFloorText;

    private TextInputLayout addRoomsFlatLayout;
    private AutoCompleteTextView addRoomsFlatText;

    private TextInputLayout roomCountLayout;
    private AutoCompleteTextView roomCountText;

    /**
     * Set by showChangeRoomNumberPopup and read by its save handler.
     */
    private TextInputLayout roomNumberLayout;
    private TextInputEditText roomNumberText;

    /**
     * Set by showChangeSharingTypePopup and read by its save handler.
     */
    private TextInputLayout sharingTypeLayout;
    private AutoCompleteTextView sharingTypeText;

    /**
     * True only when the requester extra is exactly "managePG". It makes the back button return to
     * ManagePgActivity.
     */
    private boolean isManagePg;
    /**
     * Set from the pgType extra. It decides whether the flat inputs are shown, whether
     * hasRequiredFilters needs a flat, and how the add-rooms cascade runs.
     */
    private boolean isApartment;
    /**
     * Read once in initViews. Every request later pulls "pgId" from it, so it must be set before
     * the first fetch.
     */
    private Bundle intentExtras;
    /**
     * Holds only the most recently opened popup. Save callbacks dismiss this window and show
     * failures on this view, whichever popup it belongs to.
     */
    private View popupView;
    private PopupWindow popupWindow;
    /**
     * Permission strings read from preferences once, in initViews. They are checked for "Add
     * rooms" and "Edit rooms", so changes made after the screen starts are not seen here.
     */
    private List userPermissions;
    private RelativeLayout rootLayout;
    /**
     * Kept as a field so that onDeleteConfirmed can dismiss the dialog that called it.
     */
    private ConfirmDialog deleteConfirmDialog;

    /**
     * Activity on create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before initViews, which looks up views by id and ends by
        // starting the first network fetch.
        setContentView(R.layout.activity_manage_rooms);
        enableHomeButton();
        initViews();
    }

    /**
     * Activity on back pressed.
     */
    @Override
    public void onBackPressed() {
        // Opened from the manage-PG screen, back returns there; otherwise it leaves as usual.
        if(isManagePg) {
            openManagePg();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tapping a filter field opens its suggestion list at once, instead of waiting for typed text.
     */
    private void onBlockClick(View v) {
        blockText.showDropDown();
    }

    private void onFloorClick(View v) {
        floorText.showDropDown();
    }

    private void onFlatClick(View v) {
        flatText.showDropDown();
    }

    /**
     * Fetches the map again with action 2, so the add popup is built from current server data
     * rather than the list loaded at start.
     */
    private void onAddRoomButtonClick(View v) {
        this.loadBlockFloorFlatMap(2);
    }

    /**
     * Action 2 opens the add-rooms popup with the fetched list. Any other value (initViews passes
     * 1) fills the block filter and binds the three filter listeners. The floor and flat listeners
     * get the same list, so later picks work out their options from it without another request.
     */
    private void loadBlockFloorFlatMap(int action) {
        String apiUrl = "https://api.example/rest/{pgId}/pg/blockFloorFlatMap";

        String pgId = intentExtras.getString("pgId");
        apiUrl = applyPgId(pgId, apiUrl);

        LoadingDialog loadingDialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, apiUrl, loadingDialog);

        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                // The TypeToken keeps the ArrayList<BlockFloorFlatDao> element type, which a plain
                // class literal would lose to erasure.
                Type listOfBlockFloorFlatDao = new TypeToken<ArrayList<BlockFloorFlatDao>>(){}.getType();
                List<BlockFloorFlatDao> blockFloorFlatMap = JsonUtils.fromJson(responseBytes, listOfBlockFloorFlatDao);

                if(action == 2) {
                    showAddRoomsPopup(blockFloorFlatMap);
                } else {
                    setDropDownAdapter(blockText, blockFloorFlatMap);
                    blockText.setOnItemClickListener(new DropDownItemClickListener(blockText, blockFloorFlatMap));

                    floorText.setOnItemClickListener(new DropDownItemClickListener(floorText, blockFloorFlatMap));
                    flatText.setOnItemClickListener(new DropDownItemClickListener(flatText, blockFloorFlatMap));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                // On failure only a message is shown, and the filter adapters keep whatever they
                // held before.
                showMessage(rootLayout, errorMessage);
            }
        });
    }

    /**
     * Chooses the items by the dropdown's view id. Block fields list every distinct block. Floor
     * fields list the floors of the block currently typed in the matching block field. Flat fields
     * list the flats of the matching floor. The room count lists "1" to "5", and any other id gets
     * an empty list. Because the lookups read the current text, call this only after the field
     * above has been filled.
     */
    private void setDropDownAdapter(AutoCompleteTextView dropDown, List<BlockFloorFlatDao> blockFloorFlatMap) {
        Map<String, BlockFloorFlatDao> indexedBfl = new HashMap<>();
        // Entries are keyed by block name. If two entries share a block, the later one wins:
        // blocks A, B, A give two keys, and A maps to the third entry. Key order then follows the
        // HashMap, not the server response.
        blockFloorFlatMap.forEach(bfl -> indexedBfl.put(bfl.getBlock(), bfl));

        List<String> dropDownItems = new ArrayList<>();

        // The filter and the add popup share the same block list.
        if(dropDown.getId() == R.id.blockText || dropDown.getId() == R.id.addRoomsBlockText) {
            dropDownItems = new ArrayList<>(indexedBfl.keySet());
        } else if (dropDown.getId() == R.id.floorText) {
            String block = blockText.getText().toString();
            // An empty or unknown block text finds no entry, which leaves the floor list empty.
            BlockFloorFlatDao bfl = indexedBfl.get(block);
            if (bfl != null) {
                dropDownItems = bfl.getFloors().stream().map(FloorDao::getFloor).collect(Collectors.toList());
            }
        } else if (dropDown.getId() == R.id.flatText) {
            String 	block = blockText.getText().toString();
            String floor = floorText.getText().toString();

            BlockFloorFlatDao bfl = indexedBfl.get(block);

            if (bfl != null) {
                List<String> dropDownFlats = new ArrayList<>();

                // Only the first floor whose name equals the floor text is used. With floors "1"
                // and "2" and floor text "2", the second entry's flats are listed. If nothing
                // matches, the list is empty.
                bfl.getFloors().stream()
                        .filter(flr -> floor.equals(flr.getFloor()))
                        .findFirst()
                        .ifPresent(floors -> {
                            dropDownFlats.addAll(floors.getFlats());
                        });

                dropDownItems.addAll(dropDownFlats);
            }
        } else if (dropDown.getId() == R.id.addRoomsFloorText) {
            // The same lookup as the filter branch, but it reads the popup's own block field.
            String block = addRoomsBlockText.getText().toString();
            BlockFloorFlatDao bfl = indexedBfl.get(block);
            if (bfl != null) {
                dropDownItems = bfl.getFloors().stream().map(FloorDao::getFloor).collect(Collectors.toList());
            }
        } else if (dropDown.getId() == R.id.addRoomsFlatText) {
            // The same lookup as the filter flat branch, but it reads the popup's block and floor
            // fields.
            String block = addRoomsBlockText.getText().toString();
            String floor = addRoomsFloorText.getText().toString();

            BlockFloorFlatDao bfl = indexedBfl.get(block);

            if (bfl != null) {
                List<String> dropDownFlats = new ArrayList<>();

                bfl.getFloors().stream()
                        .filter(flr -> floor.equals(flr.getFloor()))
                        .findFirst()
                        .ifPresent(floors -> {
                            dropDownFlats.addAll(floors.getFlats());
                        });

                dropDownItems.addAll(dropDownFlats);
            }
        } else if (dropDown.getId() == R.id.roomCountText) {
            // The room count choices are fixed at 1 to 5, stored as strings so that
            // onAddRoomsSaveClick can parse them back.
            for(int i = 1; i <= 5; i++) {
                dropDownItems.add(String.valueOf(i));
            }
        }

        // A new adapter replaces the old one, so options from an earlier pick upstream do not
        // linger.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dropDownItems);
        dropDown.setAdapter(adapter);
    }

    /**
     * Sends the three filter texts as request parameters. The flat is sent even for non-apartment
     * PGs, where its field stays hidden.
     */
    private void loadRooms() {
        String apiUrl = "https://api.example/rest/{pgId}/pg/rooms";

        String pgId = intentExtras.getString("pgId");
        apiUrl = applyPgId(pgId, apiUrl);

        RequestParams requestParams = new RequestParams();
        requestParams.put("block", blockText.getText().toString());
        requestParams.put("floor", floorText.getText().toString());
        requestParams.put("flat", flatText.getText().toString());

        LoadingDialog loadingDialog = showLoadingDialog(this);
        ApiClient apiClient = new ApiClient(this, apiUrl, loadingDialog);

        apiClient.sendGet(requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                Type listOfRooms = new TypeToken<ArrayList<RoomModel>>(){}.getType();
                List<RoomModel> rooms = JsonUtils.fromJson(responseBytes, listOfRooms);
                showRooms(rooms);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                // An empty adapter clears the rooms from the previous filter, so a failed load
                // does not leave stale rows on screen.
                showRooms(Collections.emptyList());
                showMessage(rootLayout, errorMessage);
            }
        });
    }

    /**
     * Order matters here. Intent extras and isApartment are read before the flat field's
     * visibility is set and before the fetch on the last line, which needs pgId.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.activity_manage_rooms);

        blockLayout = findViewById(R.id.blockInput);
        blockText = findViewById(R.id.blockText);

        floorLayout = findViewById(R.id.floorInput);
        floorText = findViewById(R.id.floorText);

        flatLayout = findViewById(R.id.flatInput);
        flatText = findViewById(R.id.flatText);

        blockText.setOnClickListener(this::onBlockClick);
        floorText.setOnClickListener(this::onFloorClick);
        flatText.setOnClickListener(this::onFlatClick);

        // Floor and flat stay disabled until the level above them is picked in
        // DropDownItemClickListener.
        floorText.setEnabled(false);
        floorLayout.setEnabled(false);

        flatText.setEnabled(false);
        flatLayout.setEnabled(false);
        // The flat filter is hidden by default and shown below only for apartment PGs.
        flatLayout.setVisibility(View.GONE);
        isApartment = false;

        FloatingActionButton addRoomButton = findViewById(R.id.addRoomButton);
        addRoomButton.setOnClickListener(this::onAddRoomButtonClick);

        intentExtras = getIntent().getExtras();
        String pgType = null;

        if(intentExtras != null) {
            String requester = intentExtras.getString("requester");
            isManagePg = "managePG".equals(requester);

            pgType = intentExtras.getString("pgType");
            // The comparison ignores case, so "Apartment" and "APARTMENT" both turn on the flat
            // level.
            isApartment = "apartment".equalsIgnoreCase(pgType);

            if(isApartment) {
                flatLayout.setVisibility(View.VISIBLE);
            }
        }

        roomsRecyclerView = findViewById(R.id.rooms_recycler_view);
        roomsRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManger = new LinearLayoutManager(this);
        roomsRecyclerView.setLayoutManager(layoutManger);

        userPermissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());
        // Without "Add rooms" the add button is hidden. The "Edit rooms" permission is instead
        // checked on each row click.
        if(!userPermissions.contains("Add rooms")) {
            addRoomButton.setVisibility(View.GONE);
        }

        // Action 1 means: fill the filter dropdowns rather than open the add popup.
        loadBlockFloorFlatMap(1);
    }

    /**
     * Builds a new adapter for each load. The listener is attached afterwards, so row clicks from
     * this list reach onRoomActionClick.
     */
    private void showRooms(List<RoomModel> rooms) {
        ManageRoomsAdapter adapter = new ManageRoomsAdapter(rooms ,this);
        roomsRecyclerView.setAdapter(adapter);

        adapter.setListener(this::onRoomActionClick);
    }

    private void onRoomActionClick(int action, View v) {
        // All four row actions need "Edit rooms", including activation and deletion.
        if(!userPermissions.contains("Edit rooms")) {
            showMessage(rootLayout, getString(R.string.permission_error));
            return;
        }

        int viewId = v.getId();
        // The clicked view's tag is cast to RoomModel, so every view that reports here must carry
        // its room as its tag.
        RoomModel room = (RoomModel) v.getTag();

        if(viewId == R.id.manage_rooms_roomNumber) {
            showChangeRoomNumberPopup(room.getRoomId());
        } else if(viewId == R.id.manage_rooms_sharing_type) {
            showChangeSharingTypePopup(room.getRoomId());
        } else if(viewId == R.id.deactivateButton) {
            toggleRoomActivation(room);
        } else if(viewId == R.id.removeButton) {
            confirmDeleteRoom(room.getRoomId());
        }
    }

    /**
     * Each call inflates a fresh popup and rebinds popupView, popupWindow and the addRooms fields.
     * The floor, flat and count inputs start disabled. Only the block list is filled up front;
     * each lower list is built by its listener once the level above is picked.
     */
    private void showAddRoomsPopup(List<BlockFloorFlatDao> blockFloorFlatMap) {
        LayoutInflater inflater = getLayoutInflater();
        popupView = inflater.inflate(R.layout.add_rooms, getRootLayout(), false);

        // Set up the PopupWindow to look like a bottom sheet.
        popupWindow = new AddOptionPopup(getRootLayout(),
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,  // width
                ViewGroup.LayoutParams.WRAP_CONTENT,  // height
                true);                 // focusable

        // Apply the animation style for the bottom-up effect.
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);

        // Set other properties like the outside touch dismiss behavior.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);

        // Show the PopupWindow at the bottom of the screen.
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(R.string.add_rooms);

        ImageView popupCloseButton = popupView.findViewById(R.id.popupCloseButton);
        addRoomsBlockLayout = popupView.findViewById(R.id.addRoomsBlockInput);
        addRoomsFloorLayout = popupView.findViewById(R.id.addRoomsFloorInput);
        addRoomsFlatLayout = popupView.findViewById(R.id.addRoomsFlatInput);
        roomCountLayout = popupView.findViewById(R.id.roomCountInput);

        addRoomsBlockText = popupView.findViewById(R.id.addRoomsBlockText);
        addRoomsFloorText = popupView.findViewById(R.id.addRoomsFloorText);
        addRoomsFlatText = popupView.findViewById(R.id.addRoomsFlatText);
        roomCountText = popupView.findViewById(R.id.roomCountText);

        addRoomsFloorLayout.setEnabled(false);
        addRoomsFloorText.setEnabled(false);

        addRoomsFlatLayout.setEnabled(false);
        addRoomsFlatText.setEnabled(false);

        // The count is enabled after the floor for non-apartment PGs, or after the flat for
        // apartments.
        roomCountLayout.setEnabled(false);
        roomCountText.setEnabled(false);

        // The room count also gets a listener, but no branch in onItemClick handles its id, so
        // picking a count only sets the text.
        addRoomsBlockText.setOnItemClickListener(new DropDownItemClickListener(addRoomsBlockText, blockFloorFlatMap));
        addRoomsFloorText.setOnItemClickListener(new DropDownItemClickListener(addRoomsFloorText, blockFloorFlatMap));
        addRoomsFlatText.setOnItemClickListener(new DropDownItemClickListener(addRoomsFlatText, blockFloorFlatMap));
        roomCountText.setOnItemClickListener(new DropDownItemClickListener(roomCountText, blockFloorFlatMap));

        addRoomsFlatLayout.setVisibility(View.GONE);

        // Mirrors the main filter: the flat input exists only for apartment PGs.
        if(isApartment) {
            addRoomsFlatLayout.setVisibility(View.VISIBLE);
        }

        setDropDownAdapter(addRoomsBlockText, blockFloorFlatMap);

        popupCloseButton.setOnClickListener(this::onAddRoomsCloseClick);

        TextView saveButton = popupView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this::onAddRoomsSaveClick);
    }

    /**
     * The room id is captured in the save lambda, so the save applies to the room that was tapped,
     * even if other fields change.
     */
    private void showChangeRoomNumberPopup(Long roomId) {
        LayoutInflater inflater = getLayoutInflater();
        popupView = inflater.inflate(R.layout.change_room_number, getRootLayout(), false);

        // Set up the PopupWindow to look like a bottom sheet.
        popupWindow = new AddOptionPopup(getRootLayout(),
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,  // width
                ViewGroup.LayoutParams.WRAP_CONTENT,  // height
                true);                 // focusable

        // Apply the animation style for the bottom-up effect.
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);

        // Set other properties like the outside touch dismiss behavior.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);

        // Show the PopupWindow at the bottom of the screen.
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(R.string.change_room_number);

        ImageView popupCloseButton = popupView.findViewById(R.id.popupCloseButton);

        roomNumberLayout = popupView.findViewById(R.id.input_room_number);
        roomNumberText = popupView.findViewById(R.id.room_number);

        popupCloseButton.setOnClickListener(this::onRoomNumberCloseClick);

        TextView saveButton = popupView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener((view) -> onRoomNumberSaveClick(roomId, view));
    }

    /**
     * The sharing options come from the sharing_array resource, and tapping the field opens them
     * directly.
     */
    private void showChangeSharingTypePopup(Long roomId) {
        LayoutInflater inflater = getLayoutInflater();
        popupView = inflater.inflate(R.layout.change_sharing_type, getRootLayout(), false);

        // Set up the PopupWindow to look like a bottom sheet.
        popupWindow = new AddOptionPopup(getRootLayout(),
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,  // width
                ViewGroup.LayoutParams.WRAP_CONTENT,  // height
                true);                 // focusable

        // Apply the animation style for the bottom-up effect.
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);

        // Set other properties like the outside touch dismiss behavior.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);

        // Show the PopupWindow at the bottom of the screen.
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        popupTitle.setText(R.string.change_sharing_type);

        ImageView popupCloseButton = popupView.findViewById(R.id.popupCloseButton);

        sharingTypeLayout = popupView.findViewById(R.id.sharingTypeInput);
        sharingTypeText = popupView.findViewById(R.id.sharingTypeText);

        TextView saveButton = popupView.findViewById(R.id.saveButton);

        String[] sharingList = getResources().getStringArray(R.array.sharing_array);
        ArrayAdapter<String> sharingAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sharingList);
        sharingTypeText.setAdapter(sharingAdapter);
        sharingTypeText.setOnClickListener(this::showSharingDropDown);

        popupCloseButton.setOnClickListener(this::onSharingCloseClick);

        saveButton.setOnClickListener(v -> onSharingTypeSaveClick(roomId, v));
    }

    private void toggleRoomActivation(RoomModel room) {
        // A room whose active flag is exactly "Y" is deactivated. Any other value, null included,
        // switches the URL to the activate endpoint. For example, active "N" calls activate.
        String roomAciveturl = applyPgId(intentExtras.getString("pgId"),
                "https://api.example/rest/{pgId}/pg/room/" + room.getRoomId() + "/deactivate");

        if(!"Y".equals(room.getActive())) {
            roomAciveturl = applyPgId(intentExtras.getString("pgId"),
                    "https://api.example/rest/{pgId}/pg/room/" + room.getRoomId() + "/activate");
        }

        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, roomAciveturl, loadingDialog);

        // The request is a PATCH with no parameters; the room id is carried only in the URL.
        apiClient.sendPatch(new RequestParams(), new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                showSuccessMessage(rootLayout, getString(R.string.room_updated));

                // The list is refreshed only when the filters are complete; otherwise it stays as
                // it was.
                if(hasRequiredFilters()) {
                    loadRooms();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(rootLayout, errorMessage);
            }
        });
    }

    private void openManagePg() {
        Bundle bundle = new Bundle();
        // Tells ManagePgActivity that this screen sent the user back.
        bundle.putString("requester", "manageRooms");
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);
    }

    /**
     * Bound to one dropdown, together with the full map list, and branches on that dropdown's id.
     * A pick clears the next level down, enables it and rebuilds its options from the list, so
     * choices always match the current selection.
     */
    private class DropDownItemClickListener implements AdapterView.OnItemClickListener {
        private final View view;
        private final List<BlockFloorFlatDao> indexedBfl;

        public DropDownItemClickListener(View view, List<BlockFloorFlatDao> indexedBfl) {
            this.view = view;
            this.indexedBfl = indexedBfl;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View itemView, int pos, long l) {
            if(view.getId() == R.id.blockText) {
                // Clearing the floor text before rebuilding stops a floor from another block from
                // staying selected.
                floorText.setText(null);
                floorLayout.setEnabled(true);
                floorText.setEnabled(true);
                setDropDownAdapter(floorText, indexedBfl);

                if(hasRequiredFilters()) {
                    loadRooms();
                }
            } else if(view.getId() == R.id.floorText) {
                // For apartments, a floor pick resets and fills the flat level. For other PGs the
                // floor completes the filters: with block "A" and floor "1", hasRequiredFilters
                // passes and the rooms load.
                if(isApartment) {
                    flatText.setText(null);
                    flatLayout.setEnabled(true);
                    flatText.setEnabled(true);
                    setDropDownAdapter(flatText, indexedBfl);
                }

                if(hasRequiredFilters()) {
                    loadRooms();
                }
            } else if(view.getId() == R.id.flatText) {
                // An apartment's rooms load only once block, floor and flat are all set.
                if(isApartment && hasRequiredFilters()) {
                    loadRooms();
                }
            } else if(view.getId() == R.id.addRoomsBlockText) {
                // The add popup's cascade only enables the next input; it never reloads the room
                // list.
                addRoomsFloorText.setText(null);
                addRoomsFloorLayout.setEnabled(true);
                addRoomsFloorText.setEnabled(true);
                setDropDownAdapter(addRoomsFloorText, indexedBfl);
            } else if(view.getId() == R.id.addRoomsFloorText) {
                // Apartments go floor, then flat, then count. Other PGs go straight from floor to
                // count.
                if(isApartment) {
                    addRoomsFlatText.setText(null);
                    addRoomsFlatLayout.setEnabled(true);
                    addRoomsFlatText.setEnabled(true);
                    setDropDownAdapter(addRoomsFlatText, indexedBfl);
                } else {
                    roomCountText.setText(null);
                    roomCountLayout.setEnabled(true);
                    roomCountText.setEnabled(true);
                    setDropDownAdapter(roomCountText, indexedBfl);
                }
            } else if(view.getId() == R.id.addRoomsFlatText) {
                roomCountText.setText(null);
                roomCountLayout.setEnabled(true);
                roomCountText.setEnabled(true);
                setDropDownAdapter(roomCountText, indexedBfl);
            }
        }
    }

    private boolean hasRequiredFilters() {
        // The texts are not trimmed, so a field holding only spaces still counts as filled.
        boolean hasFilters = !blockText.getText().toString().isEmpty() &&
                !floorText.getText().toString().isEmpty();

        if(isApartment) {
            hasFilters = hasFilters && !flatText.getText().toString().isEmpty();
        }

        return hasFilters;
    }

    private void showSharingDropDown(View v) {
        sharingTypeText.showDropDown();
    }

    /**
     * Each add-rooms validator sets or clears the error on its own layout, so a fixed field loses
     * its old error on the next save.
     */
    private boolean validateAddRoomsBlock() {
        String block = addRoomsBlockText.getText().toString();
        boolean isValid = true;

        if(block.isEmpty()) {
            isValid = false;
            showInputError(addRoomsBlockLayout, getString(R.string.block_missing));
        } else {
            clearInputError(addRoomsBlockLayout);
        }

        return isValid;
    }

    private boolean validateAddRoomsFlat() {
        String flat = addRoomsFlatText.getText().toString();
        boolean isValid = true;

        if(flat.isEmpty()) {
            isValid = false;
            showInputError(addRoomsFlatLayout, getString(R.string.flat_missing));
        } else {
            clearInputError(addRoomsFlatLayout);
        }

        return isValid;
    }

    private boolean validateAddRoomsFloor() {
        String floor = addRoomsFloorText.getText().toString();
        boolean isValid = true;

        if(floor.isEmpty()) {
            isValid = false;
            showInputError(addRoomsFloorLayout, getString(R.string.floor_missing));
        } else {
            clearInputError(addRoomsFloorLayout);
        }

        return isValid;
    }

    private boolean validateRoomCount() {
        String roomCount = roomCountText.getText().toString();
        boolean isValid = true;

        if(roomCount.isEmpty()) {
            isValid = false;
            showInputError(roomCountLayout, getString(R.string.room_count_missing));
        } else {
            clearInputError(roomCountLayout);
        }

        return isValid;
    }

    private void onAddRoomsSaveClick(View v) {
        // Checks run in cascade order and stop at the first failure, so only the first missing
        // field gets an error.
        if (!this.validateAddRoomsBlock()) return;

        if(!validateAddRoomsFloor()) return;

        // The flat is required only for apartments. Otherwise whatever the hidden flat field holds
        // is still sent.
        if(isApartment && !validateAddRoomsFlat()) {
            return;
        }

        if(!validateRoomCount()) {
            return;
        }

        if(validateRoomCount()) {
            // The count is parsed as an int; values picked from the list are 1 to 5.
            addRooms(addRoomsBlockText.getText().toString(), addRoomsFloorText.getText().toString(),
                    addRoomsFlatText.getText().toString(), Integer.parseInt(roomCountText.getText().toString()));
        }
    }

    private void addRooms(String block, String floor, String flat, Integer roomCount) {
        String apiUrl = "https://api.example/rest/{pgId}/pg/addRooms";

        String pgId = intentExtras.getString("pgId");
        apiUrl = applyPgId(pgId, apiUrl);

        RequestParams requestParams = new RequestParams();
        requestParams.put("block", block);
        requestParams.put("floor", floor);
        requestParams.put("flat", flat);
        requestParams.put("roomCount", roomCount);

        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, apiUrl, loadingDialog);

        // All values travel as request parameters on the GET call.
        apiClient.sendGet(requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                // Only success closes the popup. On failure it stays open with the user's choices
                // kept, and the error is shown on the popup view.
                popupWindow.dismiss();
                showSuccessMessage(rootLayout, getString(R.string.rooms_added));

                if(hasRequiredFilters()) {
                    loadRooms();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(popupView, errorMessage);
            }
        });
    }

    private void onAddRoomsCloseClick(View v) {
        popupWindow.dismiss();
    }

    private void onRoomNumberCloseClick(View v) {
        popupWindow.dismiss();
    }

    private boolean validateRoomNumber() {
        // The text is trimmed, so an all-space entry counts as missing, and the trimmed value is
        // what gets sent.
        String roomNo = roomNumberText.getText().toString().trim();
        boolean isValid = true;

        if(roomNo.isEmpty()) {
            isValid = false;
            showInputError(roomNumberLayout, getString(R.string.room_number_missing));
        } else {
            clearInputError(roomNumberLayout);
        }

        return isValid;
    }

    private void onRoomNumberSaveClick(Long roomId, View v) {
        if(!validateRoomNumber()) return;
        changeRoomNumber(roomId, roomNumberText.getText().toString().trim());
    }

    private void changeRoomNumber(Long roomId, String roomNumber) {
        String apiUrl = "https://api.example/rest/{pgId}/pg/changeRoomNumber";

        String pgId = intentExtras.getString("pgId");
        apiUrl = applyPgId(pgId, apiUrl);

        RequestParams requestParams = new RequestParams();
        requestParams.put("roomId", roomId);
        requestParams.put("roomNumber", roomNumber);

        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, apiUrl, loadingDialog);

        apiClient.sendGet(requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                popupWindow.dismiss();
                showSuccessMessage(rootLayout, getString(R.string.room_updated));

                if(hasRequiredFilters()) {
                    loadRooms();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(popupView, errorMessage);
            }
        });
    }

    private void onSharingCloseClick(View v) {
        popupWindow.dismiss();
    }

    private boolean validateSharingType() {
        String sharingType = sharingTypeText.getText().toString().trim();
        boolean isValid = true;

        if(sharingType.isEmpty()) {
            isValid = false;
            showInputError(sharingTypeLayout, getString(R.string.sharing_type_missing));
        } else {
            clearInputError(sharingTypeLayout);
        }

        return isValid;
    }

    private void onSharingTypeSaveClick(Long roomId, View v) {
        if(!validateSharingType()) return;

        // Only the first word of the chosen label is used. "No" becomes 1, and any other first
        // word is parsed as a number: a label "3 Sharing" gives 3. Every other label must
        // therefore start with a number.
        String sharingType = sharingTypeText.getText().toString().split(" ")[0];
        sharingType = sharingType.equals("No") ? "1" : sharingType;

        changeSharingType(roomId, Integer.parseInt(sharingType));
    }

    private void changeSharingType(Long roomId, Integer sharingType) {
        String apiUrl = "https://api.example/rest/{pgId}/pg/changeSharingType";

        String pgId = intentExtras.getString("pgId");
        apiUrl = applyPgId(pgId, apiUrl);

        RequestParams requestParams = new RequestParams();
        requestParams.put("roomId", roomId);
        requestParams.put("sharingType", sharingType);

        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient apiClient = new ApiClient(this, apiUrl, loadingDialog);

        // Like the other edit calls, this sends its values as GET parameters, and the popup closes
        // only on success.
        apiClient.sendGet(requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                popupWindow.dismiss();
                showSuccessMessage(rootLayout, getString(R.string.sharing_type_updated));

                if(hasRequiredFilters()) {
                    loadRooms();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(popupView, errorMessage);
            }
        });
    }

    private void confirmDeleteRoom(Long roomId) {
        String confirmMessage = getString(R.string.delete_room_prompt_text);

        // The dialog can be cancelled, and only the positive button deletes. The room id is
        // captured in the listener.
        deleteConfirmDialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(confirmMessage)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> onDeleteConfirmed(roomId, v));

        deleteConfirmDialog.show();
    }

    private void onDeleteConfirmed(Long roomId, View v) {
        // The dialog is dismissed before the request starts, so it does not stay over the progress
        // dialog.
        deleteConfirmDialog.dismiss();
        deleteRoom(roomId);
    }

    private void deleteRoom(Long roomId) {
        String apiUrl = "https://api.example/rest/{pgId}/pg/room/" + roomId;

        String pgId = intentExtras.getString("pgId");
        apiUrl = applyPgId(pgId, apiUrl);

        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.deleting));
        ApiClient apiClient = new ApiClient(this, apiUrl, loadingDialog);

        // The room id is carried only in the URL. On success the list is refreshed if the filters
        // are complete.
        apiClient.sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                showSuccessMessage(rootLayout, getString(R.string.room_deleted));

                if(hasRequiredFilters()) {
                    loadRooms();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(rootLayout, errorMessage);
            }
        });
    }
}
