package com.pelbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.activities.resources.ResourcesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.support.PrefsHelper;
import constants.Permissions;

/**
 * The resources jobs, from the home drawer's "Resources" through the PG picker to the manage
 * screens, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesJobsTest {

    private static final String MOBILE = "9876543210";
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.signIn(MOBILE, driver.registerOwner(MOBILE));
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void theMenuShowsTheTilesTheRoleAllowsAndTheFlatsPickerListsApartments() throws Exception {
        driver.addPg("Green Nest");
        driver.addPg("Sky Flats", "apartment");
        Activity resources = openResources();
        for (int tile : new int[]{R.id.manage_pgs, R.id.manage_blocks, R.id.manage_flats, R.id.manage_rooms,
                R.id.manage_beds, R.id.manage_people, R.id.manage_sms_notifications, R.id.manage_defaults})
            assertEquals(View.VISIBLE, resources.findViewById(tile).getVisibility());
        assertEquals(View.GONE, resources.findViewById(R.id.manage_amenities).getVisibility());

        resources.findViewById(R.id.manage_flats).performClick();
        Activity picker = driver.next(resources);
        View list = picker.findViewById(R.id.pgs_recycler_view);
        driver.await(() -> AppDriver.texts(list).contains("Sky Flats"));
        assertFalse(AppDriver.texts(list).contains("Green Nest"));
        picker.onBackPressed();
        assertEquals(ResourcesActivity.class, driver.next(picker).getClass());

        // A role that may only view rooms sees the rooms tile and the defaults, nothing else.
        PrefsHelper.setUserPreference(resources, Permissions.PERMISSIONS.get(), List.of("View rooms"));
        Activity limited = driver.launch(ResourcesActivity.class, new Intent());
        assertEquals(View.GONE, limited.findViewById(R.id.manage_pgs).getVisibility());
        assertEquals(View.GONE, limited.findViewById(R.id.manage_blocks).getVisibility());
        assertEquals(View.GONE, limited.findViewById(R.id.manage_beds).getVisibility());
        assertEquals(View.VISIBLE, limited.findViewById(R.id.manage_rooms).getVisibility());
        assertEquals(View.VISIBLE, limited.findViewById(R.id.manage_defaults).getVisibility());
    }

    /** Home, its landing loaded, then the drawer's "Resources". */
    private Activity openResources() {
        Activity home = driver.launch(UserAccountActivity.class, new Intent());
        driver.await(() -> !PrefsHelper.getUserStringList(home, Permissions.PERMISSIONS.get()).isEmpty());
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_resources, 0);
        Activity resources = driver.next(home);
        assertEquals(ResourcesActivity.class, resources.getClass());
        return resources;
    }

    /** From the resources menu, a tile's picker, then the PG tapped in it. */
    private Activity openForPg(Activity resources, int tile, String pg) {
        resources.findViewById(tile).performClick();
        Activity picker = driver.next(resources);
        assertEquals(ManagePgActivity.class, picker.getClass());
        RecyclerView list = picker.findViewById(R.id.pgs_recycler_view);
        driver.await(() -> AppDriver.texts(list).contains(pg));
        card(list, pg).performClick();
        return driver.awaitNext(picker);
    }

    /** The card of a list that shows the text. */
    private static View card(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError(text + " is not in the list " + AppDriver.texts(list));
    }
}
