package com.pelbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.reflect.TypeToken;
import com.pelbeza.activities.PgSelectionActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.activities.resources.ResourcesActivity;
import com.pelbeza.activities.resources.manageblocks.ConfigurePGActivity;
import com.pelbeza.activities.resources.manageblocks.ManageBlocksActivity;
import com.pelbeza.activities.resources.managepg.PGDetailsActivity;
import com.pelbeza.model.PGInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import constants.Permissions;

/**
 * The resources jobs, from the home drawer's "Resources" through the PG picker to the manage
 * screens, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // a tall screen, so that the lists show all their cards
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

    @Test
    public void aPgAddedFromThePickerIsLaidOutInTheWizard() throws Exception {
        driver.addPg("Green Nest");
        Activity picker = openPicker(openResources(), R.id.manage_pgs, "Green Nest");
        View add = picker.findViewById(R.id.addPgButton);
        driver.await(add::isShown);
        add.performClick();
        Activity form = driver.awaitNext(picker);
        assertEquals(PGDetailsActivity.class, form.getClass());
        driver.await(() -> ((AutoCompleteTextView) form.findViewById(R.id.pg_cityText)).getAdapter() != null);
        fillPgForm(form, "Sky Flats");
        form.findViewById(R.id.apartment_radio).performClick();
        form.findViewById(R.id.submitButton).performClick();
        driver.awaitDialog(form.getString(R.string.pg_created_successfully)).findViewById(R.id.positiveButton).performClick();

        Activity wizard = driver.next(form);
        assertEquals(ConfigurePGActivity.class, wizard.getClass());
        AppDriver.onTop(R.id.actionButton).performClick();   // the help text
        assertTrue(wizard.findViewById(R.id.flat_count_container).isShown());
        step(wizard, R.id.floor_count_stepper, 1);
        step(wizard, R.id.flat_count_stepper, 2);
        step(wizard, R.id.bed_count_stepper, 1);
        assertEquals("6", text(wizard, R.id.total_floors));   // flats: 1 block x 2 floors x 3
        assertEquals("12", text(wizard, R.id.total_beds));
        wizard.findViewById(R.id.submitButton).performClick();
        driver.awaitDialog(wizard.getString(R.string.pg_configured)).findViewById(R.id.actionButton).performClick();
        assertEquals(PgSelectionActivity.class, driver.next(wizard).getClass());

        PGInfo pg = pg("Sky Flats");
        assertEquals("apartment", pg.getPgType());
        assertEquals(12, (int) pg.getBedCount());
        assertTrue(driver.get("/rest/" + pg.getUuid() + "/pg/blockFloorFlatMap").contains("\"flats\":[\"A201\",\"A202\",\"A203\"]"));
    }

    @Test
    public void aPgIsEditedAndATrialPgBeyondTheLicenceCountIsRefused() throws Exception {
        driver.addPg("Green Nest");
        driver.addPg("Sky Flats", "apartment");
        Activity picker = openPicker(openResources(), R.id.manage_pgs, "Green Nest");
        View add = picker.findViewById(R.id.addPgButton);
        driver.await(add::isShown);
        add.performClick();
        driver.awaitDialog("You have 2 PGs on the trial licence. Buy a licence for one of them to add another PG.");
        assertNull(shadowOf(picker).getNextStartedActivity());

        card(picker.findViewById(R.id.pgs_recycler_view), "Green Nest").performClick();
        Activity form = driver.next(picker);
        TextView name = form.findViewById(R.id.pg_nameText);
        driver.await(() -> "Green Nest".equals(name.getText().toString()));
        name.setText("Green Nest Annexe");
        form.findViewById(R.id.submitButton).performClick();
        driver.awaitDialog(form.getString(R.string.pg_updated_successfully)).findViewById(R.id.actionButton).performClick();
        Activity back = driver.next(form);
        assertEquals(ManagePgActivity.class, back.getClass());
        driver.await(() -> AppDriver.texts(back.findViewById(R.id.pgs_recycler_view)).contains("Green Nest Annexe"));
    }

    @Test
    public void theWizardFromBlocksLaysOutAPgThatTheManageScreensShow() throws Exception {
        driver.addPg("Green Nest");
        Activity wizard = openForPg(openResources(), R.id.manage_blocks, "Green Nest");
        assertEquals(ConfigurePGActivity.class, wizard.getClass());
        AppDriver.onTop(R.id.actionButton).performClick();
        assertFalse(wizard.findViewById(R.id.flat_count_container).isShown());
        step(wizard, R.id.block_count_stepper, 1);
        step(wizard, R.id.floor_count_stepper, 1);
        step(wizard, R.id.room_count_stepper, 2);
        step(wizard, R.id.bed_count_stepper, 1);
        assertEquals("4", text(wizard, R.id.total_floors));
        assertEquals("12", text(wizard, R.id.total_rooms));
        assertEquals("24", text(wizard, R.id.total_beds));
        wizard.findViewById(R.id.submitButton).performClick();
        driver.awaitDialog(wizard.getString(R.string.pg_configured)).findViewById(R.id.actionButton).performClick();
        Activity picker = driver.next(wizard);
        assertEquals(ManagePgActivity.class, picker.getClass());
        assertEquals(24, (int) pg("Green Nest").getBedCount());

        Activity rooms = openForPg(openResources(), R.id.manage_rooms, "Green Nest");
        RecyclerView roomList = rooms.findViewById(R.id.rooms_recycler_view);
        choose(rooms, R.id.blockText, "B");
        choose(rooms, R.id.floorText, "2");
        driver.await(() -> AppDriver.texts(roomList).containsAll(List.of("B201", "B202", "B203", "2 sharing")));

        Activity beds = openForPg(openResources(), R.id.manage_beds, "Green Nest");
        choose(beds, R.id.blockText, "A");
        choose(beds, R.id.floorText, "1");
        choose(beds, R.id.roomText, "A103");
        driver.await(() -> AppDriver.texts(beds.findViewById(R.id.beds_recycler_view)).containsAll(List.of("A103-1", "A103-2")));

        // Laid out, the PG opens the blocks screen from then on.
        assertEquals(ManageBlocksActivity.class, openForPg(openResources(), R.id.manage_blocks, "Green Nest").getClass());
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

    /** From the resources menu, a tile's picker, once it lists the PG. */
    private Activity openPicker(Activity resources, int tile, String pg) {
        resources.findViewById(tile).performClick();
        Activity picker = driver.next(resources);
        assertEquals(ManagePgActivity.class, picker.getClass());
        driver.await(() -> AppDriver.texts(picker.findViewById(R.id.pgs_recycler_view)).contains(pg));
        return picker;
    }

    /** From the resources menu, a tile's picker, then the screen of the PG tapped in it. */
    private Activity openForPg(Activity resources, int tile, String pg) {
        Activity picker = openPicker(resources, tile, pg);
        card(picker.findViewById(R.id.pgs_recycler_view), pg).performClick();
        return driver.awaitNext(picker);
    }

    private void fillPgForm(Activity form, String name) {
        ((EditText) form.findViewById(R.id.pg_nameText)).setText(name);
        ((EditText) form.findViewById(R.id.pg_addressText)).setText("12 MG Road");
        ((EditText) form.findViewById(R.id.pg_cityText)).setText("Bengaluru");
        ((EditText) form.findViewById(R.id.pg_stateText)).setText("Karnataka");
        ((EditText) form.findViewById(R.id.pg_countryText)).setText("India");
        ((EditText) form.findViewById(R.id.pg_pinText)).setText("560001");
    }

    /** The user's PG of that name, as the stand-in lists it. */
    private PGInfo pg(String name) throws Exception {
        List<PGInfo> pgs = JsonUtils.fromJson(driver.get("/rest/ep/pg"), new TypeToken<List<PGInfo>>() {
        }.getType());
        return pgs.stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Taps a stepper's "+" a number of times. */
    private static void step(Activity screen, int stepper, int times) {
        for (int i = 0; i < times; i++)
            ((ViewGroup) screen.findViewById(stepper)).getChildAt(2).performClick();
    }

    /** Picks an item in a dropdown of the screen, once the dropdown offers it. */
    private void choose(Activity screen, int id, String item) {
        AutoCompleteTextView field = screen.findViewById(id);
        driver.await(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        AppDriver.choose(field, item);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The card of a list that shows the text. */
    private static View card(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError(text + " is not in the list " + AppDriver.texts(list));
    }
}
