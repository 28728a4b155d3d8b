/*
 * Menu of resource screens. Every entry shown here, except the amenities one, opens the same PG
 * list screen with a different requester string. The user's stored permissions decide which
 * entries are visible. Back returns to the user account screen.
 */
package com.pelbeza.activities.resources;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.BaseActivity;

import app.support.PrefsHelper;
import app.support.UiHelper;
import constants.Permissions;

import java.util.List;

public class ResourcesActivity extends BaseActivity {

    private RelativeLayout rootLayout;

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.activity_resources);

        // All ten entries are looked up by id, and each must exist in activity_resources, or the
        // setOnClickListener calls below throw NullPointerException.
        RelativeLayout managePgsLayout = (RelativeLayout) findViewById(R.id.manage_pgs);
        RelativeLayout manageBlocksLayout = (RelativeLayout) findViewById(R.id.manage_blocks);
        RelativeLayout manageFlatsLayout = (RelativeLayout) findViewById(R.id.manage_flats);
        RelativeLayout manageRoomsLayout = (RelativeLayout) findViewById(R.id.manage_rooms);
        RelativeLayout manageBedsLayout = (RelativeLayout) findViewById(R.id.manage_beds);
        RelativeLayout manageAmenitiesLayout = (RelativeLayout) findViewById(R.id.manage_amenities);
        RelativeLayout managePeopleLayout = (RelativeLayout) findViewById(R.id.manage_people);
        RelativeLayout manageSmsLayout = (RelativeLayout) findViewById(R.id.manage_sms_notifications);
        RelativeLayout manageWhatsAppLayout = (RelativeLayout) findViewById(R.id.manage_whatsapp_notifications);
        RelativeLayout manageDefaultsLayout = (RelativeLayout) findViewById(R.id.manage_defaults);

        // Each entry gets its own listener instance, but they are stateless and all dispatch on
        // the clicked view's id.
        managePgsLayout.setOnClickListener(new MenuClickListener());
        manageBlocksLayout.setOnClickListener(new MenuClickListener());
        manageFlatsLayout.setOnClickListener(new MenuClickListener());
        manageRoomsLayout.setOnClickListener(new MenuClickListener());
        manageBedsLayout.setOnClickListener(new MenuClickListener());
        manageAmenitiesLayout.setOnClickListener(new MenuClickListener());
        managePeopleLayout.setOnClickListener(new MenuClickListener());
        manageSmsLayout.setOnClickListener(new MenuClickListener());
        manageWhatsAppLayout.setOnClickListener(new MenuClickListener());
        manageDefaultsLayout.setOnClickListener(new MenuClickListener());

        // The amenities entry is hidden regardless of permissions.
        manageAmenitiesLayout.setVisibility(View.GONE);

        List<String> permissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());
        // "Modify PG" gates both the PG entry and the blocks entry. The defaults entry has no
        // permission check and stays visible for every user.
        if (!permissions.contains("Modify PG")) {
            managePgsLayout.setVisibility(View.GONE);
            manageBlocksLayout.setVisibility(View.GONE);
        }
        if (!permissions.contains("View flats")) manageFlatsLayout.setVisibility(View.GONE);
        if (!permissions.contains("View rooms")) manageRoomsLayout.setVisibility(View.GONE);
        if (!permissions.contains("View beds")) manageBedsLayout.setVisibility(View.GONE);
        if (!permissions.contains("View staff")) managePeopleLayout.setVisibility(View.GONE);
        if (!permissions.contains("Configure SMS Notifications"))
            manageSmsLayout.setVisibility(View.GONE);
        if (!permissions.contains("Configure WhatsApp Notifications"))
            manageWhatsAppLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resources);
        enableHomeButton();
        initViews();
    }

    /**
     * Only the requester is passed. The strings used below must match the literals that
     * ManagePgActivity compares against, or no flow flag is set there.
     */
    private void openManagePg(String requester) {
        Bundle bundle = new Bundle();
        bundle.putString("requester", requester);
        UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);
    }

    private void openUserAccount() {
        UiHelper.switchActivity(this, UserAccountActivity.class);
    }

    @Override
    public void onBackPressed() {
        openUserAccount();
    }

    private class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Compares ids with if/else rather than switch on resource ids, which are not
            // compile-time constants in library modules.
            int id = view.getId();
            if (id == R.id.manage_pgs) {
                openManagePg("managePG");
            } else if (id == R.id.manage_blocks) {
                openManagePg("manageBlocks");
            } else if (id == R.id.manage_flats) {
                openManagePg("manageFlats");
            } else if (id == R.id.manage_rooms) {
                openManagePg("manageRooms");
            } else if (id == R.id.manage_beds) {
                openManagePg("manageBeds");
            } else if (id == R.id.manage_amenities) {
                // amenities entry is hidden and opens nothing
            } else if (id == R.id.manage_people) {
                openManagePg("managePeople");
            } else if (id == R.id.manage_sms_notifications) {
                openManagePg("manageSMS");
            } else if (id == R.id.manage_whatsapp_notifications) {
                openManagePg("manageWhatsApp");
            } else if (id == R.id.manage_defaults) {
                openManagePg("manageDefaults");
            }
        }
    }

}
