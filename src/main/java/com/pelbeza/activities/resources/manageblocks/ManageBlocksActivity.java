/*
 * Lets the user add blocks and floors to a property or remove them, each through a bottom popup
 * and a confirm dialog that end in a server request. An integer action code set by the four tap
 * handlers flows through every step: 1 adds blocks with floors, 2 adds a floor to a block, 3
 * removes a block, 4 removes a floor. Codes 2 to 4 first fetch the block-to-floor list from the
 * server; it fills the block drop-down and, once a block is picked, the floor drop-down. The
 * popup, its widgets and the dialog live in fields that are replaced whenever a popup opens, and
 * the confirm and submit steps read from whichever popup is current.
 */
package com.pelbeza.activities.resources.manageblocks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.BlockFloorDao;
import com.pelbeza.views.steppertouch.StepperTouch;

import cz.msebera.android.httpclient.Header;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.support.JsonUtils;
import app.support.UiHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import dialogs.LoadingDialog;

import popups.AddOptionPopup;

import dialogs.ConfirmDialog;

public class ManageBlocksActivity extends BaseActivity {
    /**
     * Both are replaced on every popup opened; the submit callbacks dismiss the current one and
     * show errors over it.
     */
    private View popupView;
    private PopupWindow popupWindow;
    private boolean fromManagePg;
    private LinearLayout blocksContainer;
    private StepperTouch blockStepper, floorStepper;
    private Bundle extras;
    private TextInputLayout blockInputLayout, floorInputLayout;
    private AutoCompleteTextView blockText, floorText;
    /**
     * Kept in a field so onConfirm can dismiss the dialog before it starts a request.
     */
    private ConfirmDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_blocks);
        enableHomeButton();
        initViews();
    }

    private void initViews() {
        blocksContainer = findViewById(R.id.activity_manage_blocks);
        LinearLayout addBlocks = findViewById(R.id.add_blocks_floors);
        LinearLayout removeBlocks = findViewById(R.id.remove_blocks);
        LinearLayout addFloor = findViewById(R.id.add_floor);
        LinearLayout removeFloor = findViewById(R.id.remove_floor);
        addBlocks.setOnClickListener(this::onAddBlocksFloorsClick);
        removeBlocks.setOnClickListener(this::onRemoveBlocksClick);
        addFloor.setOnClickListener(this::onAddFloorClick);
        removeFloor.setOnClickListener(this::onRemoveFloorClick);

        // Kept for the pgId lookup in every request; the requester value decides whether back
        // navigation does anything.
        extras = getIntent().getExtras();
        if(extras != null) {
            String fromActivity = extras.getString("requester");
            fromManagePg = "managePG".equals(fromActivity);
        }
    }

    private void onAddBlocksFloorsClick(View v) {
        // Adding blocks needs no existing block list, so it skips the fetch and passes a null
        // list.
        showAddPopup(null, 1);
    }

    private void onRemoveBlocksClick(View v) {
        int action = 3;
        loadBlockFloorMap(action);
    }

    private void onAddFloorClick(View v) {
        int action = 2;
        loadBlockFloorMap(action);
    }

    private void onRemoveFloorClick(View v) {
        int action = 4;
        loadBlockFloorMap(action);
    }

    /**
     * Fetches the block-floor list, then opens the popup matching the action. Codes below 3, which
     * here means only 2, get just the block names; codes 3 and 4 get the full list so floors can
     * be looked up per block. On failure the server message appears on the main container and no
     * popup opens.
     */
    private void loadBlockFloorMap(int action) {
        String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/pg/blockFloorMap");
        LoadingDialog loadingDialog = showLoadingDialog(this);
        ApiClient client = new ApiClient(this, url, loadingDialog);
        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // TypeToken keeps the generic element type, so Gson parses the JSON array into
                // BlockFloorDao objects rather than untyped maps.
                Type listType = new TypeToken<ArrayList<BlockFloorDao>>(){}.getType();
                List<BlockFloorDao> blockFloor = JsonUtils.fromJson(responseBody, listType);
                if(action < 3) {
                    List<String> blocks = blockFloor.stream().map(BlockFloorDao::getBlock).collect(Collectors.toList());
                    showAddPopup(blocks, action);
                } else {
                    showRemovePopup(blockFloor, action);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(blocksContainer, errorMessage);
            }
        });
    }

    private void showAddPopup(List<String> blocks, int action) {
        popupView = getLayoutInflater().inflate(R.layout.add_blocks, getRootLayout(), false);
        // Width -1 and height -2 equal the ViewGroup.LayoutParams constants MATCH_PARENT and
        // WRAP_CONTENT.
        popupWindow = new AddOptionPopup(getRootLayout(), popupView, -1, -2, true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView titleText = popupView.findViewById(R.id.popupTitle);
        ImageView closeBtn = popupView.findViewById(R.id.popupCloseButton);
        LinearLayout addBlockContainer = popupView.findViewById(R.id.add_blocks_container);
        LinearLayout addFloorContainer = popupView.findViewById(R.id.add_floor_container);

        // These fields are rebound to this popup's widgets each time it opens, so the confirm step
        // reads the current popup.
        blockStepper = popupView.findViewById(R.id.block_count_stepper);
        floorStepper = popupView.findViewById(R.id.floor_count_stepper);
        blockInputLayout = popupView.findViewById(R.id.blockInput);
        blockText = popupView.findViewById(R.id.blockText);

        // Both steppers run from 1 to 10 and start at 1.
        setupStepperLimits(blockStepper);
        setupStepperLimits(floorStepper);

        TextView proceedBtn = popupView.findViewById(R.id.proceed_button);

        // Only code 1 shows the steppers; any other code, in practice 2, shows the block picker
        // filled with the fetched names.
        if(action == 1) {
            titleText.setText(R.string.add_blocks);
            addBlockContainer.setVisibility(View.VISIBLE);
            addFloorContainer.setVisibility(View.GONE);
            proceedBtn.setOnClickListener(this::onProceedAddBlocks);
        } else {
            titleText.setText(R.string.add_floor);
            addBlockContainer.setVisibility(View.GONE);
            addFloorContainer.setVisibility(View.VISIBLE);
            ArrayAdapter<String> blockAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, blocks);
            blockText.setAdapter(blockAdapter);
            blockText.setOnClickListener(this::showBlockDropDown);
            proceedBtn.setOnClickListener(this::onProceedAddFloor);
        }

        closeBtn.setOnClickListener(this::closeAddPopup);
    }

    private void setupStepperLimits(StepperTouch stepper) {
        stepper.setMinValue(1);
        stepper.setMaxValue(10);
        stepper.setCount(1);
        stepper.setSideTapEnabled(true);
    }

    private void onProceedAddBlocks(View v) {
        // The two counts fill the prompt's format arguments, so 2 blocks and 3 floors produce a
        // prompt showing 2 and 3.
        String confirmationText = getString(R.string.add_block_floor_prompt_text, blockStepper.getCount(), floorStepper.getCount());
        showConfirmDialog(confirmationText, 1);
    }

    private void onProceedAddFloor(View v) {
        // An empty block field marks its input layout with an error and stops before any dialog
        // opens.
        if (!validateBlock()) return;
        String confirmationText = getString(R.string.add_floor_prompt_text, blockText.getText().toString());
        showConfirmDialog(confirmationText, 2);
    }

    /**
     * Returns false and shows the error only for empty text; any other text passes, even if it
     * matches no listed block.
     */
    private boolean validateBlock() {
        String block = blockText.getText().toString();
        if(block.isEmpty()) {
            showInputError(blockInputLayout, getString(R.string.block_missing));
            return false;
        }
        clearInputError(blockInputLayout);
        return true;
    }

    /**
     * Same rule for the floor field: empty text fails and marks its layout, anything else clears
     * the error.
     */
    private boolean validateFloor() {
        String floor = floorText.getText().toString();
        if(floor.isEmpty()) {
            showInputError(floorInputLayout, getString(R.string.floor_missing));
            return false;
        }
        clearInputError(floorInputLayout);
        return true;
    }

    /**
     * Block is checked before floor, so with both empty only the block error shows.
     */
    private void onProceedRemoveFloor(View v) {
        if (!validateBlock()) return;
        if (!validateFloor()) return;
        String confirmationText = getString(R.string.remove_floor_prompt_text, floorText.getText().toString(), blockText.getText().toString());
        showConfirmDialog(confirmationText, 4);
    }

    private void onProceedRemoveBlock(View v) {
        if (!validateBlock()) return;
        String confirmationText = getString(R.string.remove_block_prompt_text, blockText.getText().toString());
        showConfirmDialog(confirmationText, 3);
    }

    // action: 1 add blocks and floors, 2 add floor, 3 remove block, 4 remove floor
    private void showConfirmDialog(String message, int action) {
        // The positive listener captures the action code, which carries it from the proceed button
        // through to onConfirm.
        progressDialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(v -> onConfirm(action, v));
        progressDialog.show();
    }

    /**
     * Codes 1 and 2 go to their own submit methods; any other code, 3 or 4 here, takes the delete
     * path.
     */
    private void onConfirm(int action, View v) {
        progressDialog.dismiss();
        if(action == 1) {
            submitBlocksAndFloors();
        } else if(action == 2) {
            submitFloor();
        } else {
            deleteBlockOrFloor(action);
        }
    }

    private void submitFloor() {
        String floor = blockText.getText().toString();

        // The text of the block field picked in the add-floor popup is appended to the path, and
        // the request is a PUT with empty params.
        String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/pg/floor/" + floor);

        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient client = new ApiClient(this, url, loadingDialog);

        client.sendPut(new RequestParams(), new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The popup closes only on success; on failure it stays open with the error shown
                // over it, so the user can try again.
                popupWindow.dismiss();
                showSuccessMessage(blocksContainer, getString(R.string.floor_added));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(popupView, errorMessage);
            }
        });
    }

    private void submitBlocksAndFloors() {
        String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/pg/addBlocksAndFloors");
        RequestParams params = new RequestParams();
        // The two stepper counts from the add-blocks popup are the only params of this GET
        // request.
        params.put("blocks", blockStepper.getCount());
        params.put("floors", floorStepper.getCount());

        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.saving));
        ApiClient client = new ApiClient(this, url, loadingDialog);
        client.sendGet(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                popupWindow.dismiss();
                showSuccessMessage(blocksContainer, getString(R.string.blocks_floors_added));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(popupView, errorMessage);
            }
        });
    }

    /**
     * Builds the removal popup from the fetched list. The floor field starts disabled and is
     * enabled only after a block is picked, which also loads that block's floors. Code 3 shows
     * just the block picker; code 4 also shows the floor picker and retitles the block section.
     */
    private void showRemovePopup(List<BlockFloorDao> blockFloors, int action) {
        popupView = getLayoutInflater().inflate(R.layout.remove_blocks, getRootLayout(), false);
        popupWindow = new AddOptionPopup(getRootLayout(), popupView, -1, -2, true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView popupTitle = popupView.findViewById(R.id.popupTitle);
        ImageView closeBtn = popupView.findViewById(R.id.popupCloseButton);
        LinearLayout removeBlocks = popupView.findViewById(R.id.remove_block_container);
        LinearLayout removeFloor = popupView.findViewById(R.id.remove_floor_container);
        TextView removeBlockTitle = popupView.findViewById(R.id.remove_blocks_count_title);
        TextView proceedBtn = popupView.findViewById(R.id.proceed_button);

        blockInputLayout = popupView.findViewById(R.id.blockInput);
        blockText = popupView.findViewById(R.id.blockText);
        floorInputLayout = popupView.findViewById(R.id.floorInput);
        floorText = popupView.findViewById(R.id.floorText);

        // Stays disabled until BlockItemClickListener enables it, so no floor can be picked before
        // its block.
        floorText.setEnabled(false);
        floorInputLayout.setEnabled(false);

        List<String> blocks = blockFloors.stream().map(BlockFloorDao::getBlock).collect(Collectors.toList());
        ArrayAdapter<String> blockAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, blocks);
        blockText.setAdapter(blockAdapter);
        blockText.setOnClickListener(this::showBlockDropDownOnRemove);
        // The listener gets the full list so it can find the floors of whichever block is picked.
        blockText.setOnItemClickListener(new BlockItemClickListener(blockText, blockFloors));

        if(action == 3) {
            popupTitle.setText(R.string.remove_block);
            removeBlocks.setVisibility(View.VISIBLE);
            removeFloor.setVisibility(View.GONE);
            proceedBtn.setOnClickListener(this::onProceedRemoveBlock);
        } else {
            popupTitle.setText(R.string.remove_floor);
            removeBlockTitle.setText(R.string.select_block);
            removeBlocks.setVisibility(View.VISIBLE);
            removeFloor.setVisibility(View.VISIBLE);
            proceedBtn.setOnClickListener(this::onProceedRemoveFloor);
        }

        closeBtn.setOnClickListener(this::closeRemovePopup);
    }

    /**
     * A later entry with the same block name replaces the earlier one in the map.
     */
    private static void putBlockInMap(Map<String, BlockFloorDao> map, BlockFloorDao blockFloor) {
        map.put(blockFloor.getBlock(), blockFloor);
    }

    /**
     * Code 3 sends a DELETE to the block path with the block name appended and no params; code 4
     * switches to the floor path and sends block and floor as params. Both texts are read first,
     * so the floor text is read even when a block is removed.
     */
    private void deleteBlockOrFloor(int action) {
        String block = blockText.getText().toString();
        String floor = floorText.getText().toString();

        String url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/pg/blocks/" + block);
        RequestParams params = new RequestParams();

        if(action == 4) {
            params.put("block", block);
            params.put("floor", floor);
            url = applyPgId(extras.getString("pgId"), "https://backend.example/rest/{pgId}/pg/floor");
        }

        LoadingDialog loadingDialog = showProgressDialog(this, getString(R.string.deleting));
        ApiClient client = new ApiClient(this, url, loadingDialog);
        client.sendDelete(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                popupWindow.dismiss();
                // Only code 3 reports a removed block; any other code reports a removed floor.
                if (action == 3)
                    showSuccessMessage(blocksContainer, getString(R.string.block_removed));
                else
                    showSuccessMessage(blocksContainer, getString(R.string.floor_removed));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage) {
                showMessage(popupView, errorMessage);
            }
        });
    }

    private void showBlockDropDown(View v) {
        blockText.showDropDown();
    }

    private void closeAddPopup(View v) {
        popupWindow.dismiss();
    }

    private void showBlockDropDownOnRemove(View v) {
        blockText.showDropDown();
    }

    private void closeRemovePopup(View v) {
        popupWindow.dismiss();
    }

    private void showFloorDropDown(View v) {
        floorText.showDropDown();
    }

    /**
     * Indexes the list by block name and looks up the block now in the field; if nothing matches,
     * the floor field keeps whatever adapter it had before.
     */
    private void setupFloorAdapter(List<BlockFloorDao> blockFloors) {
        Map<String, BlockFloorDao> blockMap = new HashMap<>();
        blockFloors.forEach(blockFloor -> putBlockInMap(blockMap, blockFloor));
        BlockFloorDao data = blockMap.get(blockText.getText().toString());
        if(data != null) {
            ArrayAdapter<String> floorAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, data.getFloors());
            floorText.setAdapter(floorAdapter);
            floorText.setOnClickListener(this::showFloorDropDown);
        }
    }

    /**
     * Navigates only when opened from managePG; otherwise the back press does nothing, since super
     * is not called.
     */
    @Override
    public void onBackPressed() {
        if(fromManagePg) {
            navigateToManagePg("manageBlocks");
        }
    }

    private void navigateToManagePg(String requester) {
        Bundle bundle = new Bundle();
        bundle.putString("requester", requester);
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);
    }

    /**
     * Attached to the block drop-down: a pick clears the floor, enables the floor inputs and
     * rebuilds the floor list for the new block.
     */
    private class BlockItemClickListener implements AdapterView.OnItemClickListener {

        private final View anchorView;
        private final List<BlockFloorDao> blocks;

        public BlockItemClickListener(View anchorView, List<BlockFloorDao> blocks) {
            this.anchorView = anchorView;
            this.blocks = blocks;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            int anchorViewId = anchorView.getId();
            // The id check limits the reset to the block field, the only view this listener is
            // attached to.
            if(anchorViewId == R.id.blockText) {
                // Clearing first keeps a floor picked for the previous block from being sent with
                // the new one.
                floorText.setText(null);
                floorText.setEnabled(true);
                floorInputLayout.setEnabled(true);
                setupFloorAdapter(blocks);
            }
        }
    }
}
