/*
 * Lets the user pick a sharing type, loads the beds available for it, groups them by room into a
 * list and returns the bed the user taps. Choosing an item in the dropdown sets sharingType and
 * calls loadBeds. The server reply goes to showBeds, which rebuilds both the room list and the
 * bedDescriptions map. A bed click looks up its description in that map and returns it with the
 * caller's extras. onCreate loads no beds, so the list stays empty until a sharing type is chosen.
 */
package com.pelbeza.activities.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.BedAvailabilityStatus;
import com.pelbeza.model.BedInfo;
import com.pelbeza.model.BedListModel;
import com.pelbeza.model.BedRoomModel;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.api.ResponseCallback;

import adapters.BedRoomAdapter;

import app.support.JsonUtils;

/**
 * Displays the availability of the beds for allocation to a person.
 */
public class BedSelectionActivity extends BaseActivity {

    private RelativeLayout rootLayout;
    private ProgressBar loadingProgressBar;
    private AutoCompleteTextView sharingTypeDropdown;
    private RecyclerView availabilityRecyclerView;
    private BedRoomAdapter bedAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The sharing type is a 1-based number sent in the request path; it starts at 1 and is then
     * set from the dropdown position plus one.
     */
    private int sharingType = 1;
    /**
     * Maps each bed id to its room-and-bed label. It is replaced on every showBeds call, so it
     * only holds beds from the latest load.
     */
    private Map bedDescriptions;

    /**
     * Used for loading the bed statuses
     */
    private void loadBeds() {
        hideStatusMessage();
        // Requests only beds with AVAILABLE status for the current sharing type.
        String url = resolveString(this, "https://backend.example/rest/{pgId}/availability/" + getSharingType() + "/" + BedAvailabilityStatus.AVAILABLE);
        new ApiClient(this, url, loadingProgressBar).sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The body is parsed as a JSON array of BedListModel.
                List<BedListModel> beds = (List<BedListModel>) JsonUtils.fromJson(response, new TypeToken<ArrayList<BedListModel>>() {
                }.getType());
                showBeds(beds);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString) {
                // On failure the list is replaced with an empty one, so beds from an earlier
                // sharing type do not stay on screen, and the server's text is shown.
                showBeds(Collections.emptyList());
                showStatusMessage(responseString);
            }
        });
    }

    /**
     * Binds the views and sets up the sharing type dropdown and the bed list
     */
    private void initViews() {
        rootLayout = findViewById(R.id.activity_bed_selection);
        loadingProgressBar = findViewById(R.id.progressBar);
        sharingTypeDropdown = findViewById(R.id.sharingTypeText);
        availabilityRecyclerView = findViewById(R.id.availability_recycler_view);
        availabilityRecyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        availabilityRecyclerView.setLayoutManager(layoutManager);

        // The order of sharing_array sets the sharing type: the first entry is type 1, the second
        // is type 2, and so on.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sharing_array));
        sharingTypeDropdown.setAdapter(arrayAdapter);
        // Clicking the field opens the full list, without waiting for typed text to filter it.
        sharingTypeDropdown.setOnClickListener(this::onSharingTypeClicked);
        sharingTypeDropdown.setOnItemClickListener(this::onSharingTypeSelected);
    }

    /**
     * Displays the beds in the room.
     *
     * @param beds The beds
     */
    private void showBeds(List<BedListModel> beds) {
        bedDescriptions=new HashMap();
        Map<String, BedRoomModel> rooms = new HashMap<>();
        // Beds are grouped by room number. The first bed of a room creates its BedRoomModel with a
        // block/floor label, and later beds are added to that model's list. For example, beds in
        // rooms 101, 101 and 102 give two room entries, with two beds and one bed.
        for (BedListModel bed : beds) {
            final BedRoomModel bedRoomModel;
            if (rooms.containsKey(bed.getRoomNumber())) {
                bedRoomModel = rooms.get(bed.getRoomNumber());
                bedRoomModel.getBeds().add(bed);
            } else {
                bedRoomModel = new BedRoomModel();
                bedRoomModel.setRoomNumber(bed.getRoomNumber());
                bedRoomModel.setBlockFloor(getString(R.string.block_floor, bed.getBlock(), bed.getFloor()));
                List<BedListModel> bedList = new ArrayList<>();
                bedList.add(bed);
                bedRoomModel.setBeds(bedList);
            }
            // For a room already in the map this stores the same object again, so nothing changes.
            rooms.put(bed.getRoomNumber(), bedRoomModel);
            bedDescriptions.put(bed.getBedId(), getString(R.string.room_bed, bed.getRoomNumber(), bed.getBedNumber()));
        }
        List<BedRoomModel> beds1 = new ArrayList<>(rooms.values());
        // Rooms are ordered by room number; within a room, beds keep the order of the server
        // reply.
        beds1.sort(Comparator.comparing(BedRoomModel::getRoomNumber));
        // A new adapter is built on each load, carrying the status and sharing type used for the
        // request.
        bedAdapter = new BedRoomAdapter(this, BedAvailabilityStatus.AVAILABLE, getSharingType(), beds1);
        availabilityRecyclerView.setAdapter(bedAdapter);
        bedAdapter.setOnBedClickListener(this::onBedClicked);
    }

    /**
     * The listener that listens for the click event of the sharing type dropdown
     *
     * @param view The dropdown view object
     */
    private void onSharingTypeClicked(View view) {
        sharingTypeDropdown.showDropDown();
    }

    /**
     * The listener that listens for sharing type selection events
     *
     * @param parent          The adapter containing the selected view
     * @param itemView        The view selected by the user
     * @param itemPosition    The position of the selected item
     * @param selectionItemId The row id of the selected item
     */
    private void onSharingTypeSelected(AdapterView<?> parent, View itemView, final int itemPosition, final long selectionItemId) {
        // Positions start at 0, so the first item gives sharing type 1.
        setSharingType(itemPosition + 1);
        loadBeds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bed_selection);
        enableHomeButton();
        initViews();
    }

    /**
     * The listener that listens for bed selection events
     *
     * @param position The position of the clicked item
     * @param bedView  The clicked bed view, tagged with the bed id
     */
    private void onBedClicked(int position, View bedView) {
        try {
            // The bed view's tag holds the bed id; a null tag means the bed cannot be selected.
            Long bedIdentifier = (Long) bedView.getTag();
            if (bedIdentifier == null) {
                showMessage(rootLayout, getString(R.string.bed_unavailable));
            } else {
                // The description comes from the map built by the latest showBeds call.
                returnBedSelection(new BedInfo(bedIdentifier, getSharingType(),(String)bedDescriptions.get(bedIdentifier)));
            }
        } catch (NullPointerException e) {
            showMessage(rootLayout, getString(R.string.bed_unavailable));
        }
    }

    private void returnBedSelection(BedInfo info) {
        Bundle data = new Bundle();
        // The BedInfo is passed as a Serializable under the "data" key.
        data.putSerializable("data", info);
        // The caller's own extras are copied back, so it can match the reply to its request.
        data.putAll(getIntent().getExtras());
        Intent result = new Intent();
        result.putExtras(data);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back sets the cancelled result explicitly before closing.
        setResult(RESULT_CANCELED);
        finish();
    }

    public int getSharingType() {
        return sharingType;
    }

    public void setSharingType(int sharingType) {
        this.sharingType = sharingType;
    }

}
