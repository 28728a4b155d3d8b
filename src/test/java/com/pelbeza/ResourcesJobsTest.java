/*
 * Robolectric tests of the resources jobs: from home, the drawer's Resources item opens a tile
 * menu, a tile opens the PG picker, and a picked PG opens its screen (setup wizard, blocks, flats,
 * rooms, beds, rent defaults or PG details). Each test adds its PGs through driver.addPg, often
 * lays them out with driver.layOut, drives the screens by taps and dropdown choices, then checks
 * both what they show and what driver.get reads from the backend. openResources, openPicker and
 * openForPg chain into one another, each waiting until its screen has loaded. card and numbers
 * read only a RecyclerView's attached children, which is why the class asks for a tall screen.
 */
package com.pelbeza;

import static com.pelbeza.AppDriver.text;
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
import com.pelbeza.activities.resources.managedefaults.DefaultsManager;
import com.pelbeza.activities.resources.managepg.PGDetailsActivity;
import com.pelbeza.model.BlockFloorDao;
import com.pelbeza.model.PGInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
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

    /**
     * Made fresh in start and stopped in stop, so no state is carried from one test to the next.
     */
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        // The owner starts with no PG; each test adds the PGs it needs.
        driver.signInOwner();
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void theMenuShowsTheTilesTheRoleAllowsAndTheFlatsPickerListsApartments() throws Exception {
        driver.addPg("Green Nest");
        // Only this PG is typed as an apartment, which the flats picker checks below.
        driver.addPg("Sky Flats", "apartment");
        Activity resources = openResources();
        // The owner's role shows every one of these tiles.
        for (int tile : new int[]{R.id.manage_pgs, R.id.manage_blocks, R.id.manage_flats, R.id.manage_rooms,
                R.id.manage_beds, R.id.manage_people, R.id.manage_sms_notifications, R.id.manage_defaults})
            assertEquals(View.VISIBLE, resources.findViewById(tile).getVisibility());
        // Hidden even to an owner.
        assertEquals(View.GONE, resources.findViewById(R.id.manage_amenities).getVisibility());

        resources.findViewById(R.id.manage_flats).performClick();
        Activity picker = driver.next(resources);
        View list = picker.findViewById(R.id.pgs_recycler_view);
        // The picker loads its list after it opens; the absence check that follows means something
        // only once Sky Flats has appeared.
        driver.await(() -> AppDriver.texts(list).contains("Sky Flats"));
        assertFalse(AppDriver.texts(list).contains("Green Nest"));
        picker.onBackPressed();
        // Back from the picker lands on the resources menu again.
        assertEquals(ResourcesActivity.class, driver.next(picker).getClass());

        // A role that may only view rooms sees the rooms tile and the defaults, nothing else.
        PrefsHelper.setUserPreference(resources, Permissions.PERMISSIONS.get(), List.of("View rooms"));
        // A fresh launch is needed, as the tiles are set from the permissions when the screen
        // starts.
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
        // Waits until Green Nest is listed, so the picker has loaded before its add button is
        // used.
        Activity picker = openPicker(openResources(), R.id.manage_pgs, "Green Nest");
        View add = picker.findViewById(R.id.addPgButton);
        driver.await(add::isShown);
        add.performClick();
        Activity form = driver.awaitNext(picker);
        assertEquals(PGDetailsActivity.class, form.getClass());
        // The city dropdown fills later; the form can only be filled once its adapter is set.
        driver.await(() -> ((AutoCompleteTextView) form.findViewById(R.id.pg_cityText)).getAdapter() != null);
        AppDriver.fillPgForm(form, "Sky Flats");
        // Apartment type is why the wizard below shows the flat count.
        form.findViewById(R.id.apartment_radio).performClick();
        form.findViewById(R.id.submitButton).performClick();
        driver.awaitDialog(form.getString(R.string.pg_created_successfully)).findViewById(R.id.positiveButton).performClick();

        Activity wizard = driver.next(form);
        assertEquals(ConfigurePGActivity.class, wizard.getClass());
        driver.onTop(R.id.actionButton).performClick();   // the help text
        assertTrue(wizard.findViewById(R.id.flat_count_container).isShown());
        // The steppers start at 1, so these taps set 2 floors, 3 flats per floor and 2 beds per
        // flat.
        step(wizard, R.id.floor_count_stepper, 1);
        step(wizard, R.id.flat_count_stepper, 2);
        step(wizard, R.id.bed_count_stepper, 1);
        // 1 x 2 x 3 gives 6, and 6 flats x 2 beds gives 12 in the next line.
        assertEquals("6", text(wizard, R.id.total_floors));   // flats: 1 block x 2 floors x 3
        assertEquals("12", text(wizard, R.id.total_beds));
        wizard.findViewById(R.id.submitButton).performClick();
        driver.awaitDialog(wizard.getString(R.string.pg_configured)).findViewById(R.id.actionButton).performClick();
        // Started from the PG form, the finished wizard goes to PgSelectionActivity, not back to
        // the picker.
        assertEquals(PgSelectionActivity.class, driver.next(wizard).getClass());

        PGInfo pg = pg("Sky Flats");
        assertEquals("apartment", pg.getPgType());
        assertEquals(12, (int) pg.getBedCount());
        // Flat names join block letter, floor and index, so floor 2 of block A holds A201 to A203.
        assertTrue(driver.get("/rest/" + pg.getUuid() + "/pg/blockFloorFlatMap").contains("\"flats\":[\"A201\",\"A202\",\"A203\"]"));
    }

    @Test
    public void aPgIsEditedAndATrialPgBeyondTheLicenceCountIsRefused() throws Exception {
        driver.addPg("Green Nest");
        driver.addPg("Sky Flats", "apartment");
        driver.addPg("Blue Nest");
        Activity picker = openPicker(openResources(), R.id.manage_pgs, "Green Nest");
        View add = picker.findViewById(R.id.addPgButton);
        driver.await(add::isShown);
        add.performClick();
        // The app refuses a fourth PG on the trial licence, and dismissing the dialog starts
        // nothing.
        driver.awaitDialog("You have 3 PGs on the trial licence. Buy a licence for one of them to add another PG.")
                .findViewById(R.id.actionButton).performClick();
        assertNull(shadowOf(picker).getNextStartedActivity());

        card(picker.findViewById(R.id.pgs_recycler_view), "Green Nest").performClick();
        Activity form = driver.next(picker);
        TextView name = form.findViewById(R.id.pg_nameText);
        // The form loads the PG after opening; editing before the name arrives would be
        // overwritten.
        driver.await(() -> "Green Nest".equals(name.getText().toString()));
        name.setText("Green Nest Annexe");
        // Food ticked with Veg and then unticked: no food type is sent.
        form.findViewById(R.id.amenities_food).performClick();
        form.findViewById(R.id.food_type_veg).performClick();
        form.findViewById(R.id.amenities_food).performClick();
        form.findViewById(R.id.submitButton).performClick();
        driver.awaitDialog(form.getString(R.string.pg_updated_successfully)).findViewById(R.id.actionButton).performClick();
        // The edited PG's id comes from the extras the form was started with.
        String details = driver.get("/rest/" + form.getIntent().getExtras().getString("pgId") + "/pg/details");
        assertTrue(details, details.contains("Green Nest Annexe") && !details.contains("Veg"));
        Activity back = driver.next(form);
        assertEquals(ManagePgActivity.class, back.getClass());
        driver.await(() -> AppDriver.texts(back.findViewById(R.id.pgs_recycler_view)).contains("Green Nest Annexe"));
    }

    @Test
    public void theWizardFromBlocksLaysOutAPgThatTheManageScreensShow() throws Exception {
        driver.addPg("Green Nest");
        // A PG not yet laid out opens the wizard from the blocks tile.
        Activity wizard = openForPg(openResources(), R.id.manage_blocks, "Green Nest");
        assertEquals(ConfigurePGActivity.class, wizard.getClass());
        driver.onTop(R.id.actionButton).performClick();
        // Not an apartment, so the flat count stays hidden.
        assertFalse(wizard.findViewById(R.id.flat_count_container).isShown());
        // From 1 each: 2 blocks, 2 floors per block, 3 rooms per floor, 2 beds per room.
        step(wizard, R.id.block_count_stepper, 1);
        step(wizard, R.id.floor_count_stepper, 1);
        step(wizard, R.id.room_count_stepper, 2);
        step(wizard, R.id.bed_count_stepper, 1);
        // 2 x 2 floors gives 4, 4 x 3 rooms gives 12, 12 x 2 beds gives 24.
        assertEquals("4", text(wizard, R.id.total_floors));
        assertEquals("12", text(wizard, R.id.total_rooms));
        assertEquals("24", text(wizard, R.id.total_beds));
        wizard.findViewById(R.id.submitButton).performClick();
        driver.awaitDialog(wizard.getString(R.string.pg_configured)).findViewById(R.id.actionButton).performClick();
        Activity picker = driver.next(wizard);
        // Started from the blocks tile, the finished wizard returns to the picker.
        assertEquals(ManagePgActivity.class, picker.getClass());
        assertEquals(24, (int) pg("Green Nest").getBedCount());

        Activity rooms = openForPg(openResources(), R.id.manage_rooms, "Green Nest");
        RecyclerView roomList = rooms.findViewById(R.id.rooms_recycler_view);
        choose(rooms.findViewById(R.id.blockText), "B");
        choose(rooms.findViewById(R.id.floorText), "2");
        // Block B, floor 2 holds three rooms of 2 beds each, as the wizard laid out.
        driver.await(() -> AppDriver.texts(roomList).containsAll(List.of("B201", "B202", "B203", "2 sharing")));

        Activity beds = openForPg(openResources(), R.id.manage_beds, "Green Nest");
        choose(beds.findViewById(R.id.blockText), "A");
        choose(beds.findViewById(R.id.floorText), "1");
        choose(beds.findViewById(R.id.roomText), "A103");
        // Beds are named room number, dash, index.
        driver.await(() -> AppDriver.texts(beds.findViewById(R.id.beds_recycler_view)).containsAll(List.of("A103-1", "A103-2")));

        // Laid out, the PG opens the blocks screen from then on.
        assertEquals(ManageBlocksActivity.class, openForPg(openResources(), R.id.manage_blocks, "Green Nest").getClass());
    }

    @Test
    public void blocksAndFloorsAreAddedAndRemoved() throws Exception {
        driver.addPg("Green Nest");
        driver.layOut(1, 1, 1, 1, 1);
        Activity blocks = openForPg(openResources(), R.id.manage_blocks, "Green Nest");
        assertEquals(ManageBlocksActivity.class, blocks.getClass());
        // Built from the PG id the picker stored when Green Nest was tapped.
        String map = "/rest/" + PrefsHelper.getPgId(blocks) + "/pg/blockFloorMap";

        blocks.findViewById(R.id.add_blocks_floors).performClick();
        // One tap on each: 2 blocks, and 3 floors in each new block.
        step(driver.onTop(R.id.block_count_stepper), 1);
        step(driver.onTop(R.id.floor_count_stepper), 2);
        confirm(driver.onTop(R.id.proceed_button));
        driver.awaitText(blocks, blocks.getString(R.string.blocks_floors_added));

        blocks.findViewById(R.id.add_floor).performClick();
        choose(R.id.blockText, "A");
        confirm(driver.onTop(R.id.proceed_button));
        driver.awaitText(blocks, blocks.getString(R.string.floor_added));

        blocks.findViewById(R.id.remove_blocks).performClick();
        choose(R.id.blockText, "C");
        confirm(driver.onTop(R.id.proceed_button));
        driver.awaitText(blocks, blocks.getString(R.string.block_removed));

        blocks.findViewById(R.id.remove_floor).performClick();
        choose(R.id.blockText, "B");
        choose(R.id.floorText, "2");
        confirm(driver.onTop(R.id.proceed_button));
        driver.awaitText(blocks, blocks.getString(R.string.floor_removed));
        List<BlockFloorDao> layout = JsonUtils.fromJson(driver.get(map), new TypeToken<List<BlockFloorDao>>() {
        }.getType());
        // Block A gains floor 2 from the add-floor step; C is removed whole; removing floor 2 of B
        // leaves floors 1 and 3, so floors are not renumbered after a removal.
        assertEquals(List.of("A[1, 2]", "B[1, 3]"), layout.stream().map(b -> b.getBlock() + b.getFloors()).toList());

        blocks.onBackPressed();
        assertEquals(ManagePgActivity.class, driver.next(blocks).getClass());
    }

    @Test
    public void flatsAreListedAddedRenumberedDeactivatedAndDeleted() throws Exception {
        driver.addPg("Sky Flats", "apartment");
        driver.layOut(1, 1, 2, 1, 1);
        Activity flats = openForPg(openResources(), R.id.manage_flats, "Sky Flats");
        RecyclerView list = flats.findViewById(R.id.flats_recycler_view);
        choose(flats.findViewById(R.id.blockText), "A");
        choose(flats.findViewById(R.id.floorText), "1");
        driver.await(() -> AppDriver.texts(list).containsAll(List.of("A101", "A102", "1 rooms")));

        // Two new flats take the next free numbers on floor 1, A103 and A104.
        flats.findViewById(R.id.addFlatButton).performClick();
        choose(R.id.addRoomsBlockText, "A");
        choose(R.id.addRoomsFloorText, "1");
        choose(R.id.roomCountText, "2");
        driver.onTop(R.id.saveButton).performClick();
        driver.await(() -> AppDriver.texts(list).containsAll(List.of("A103", "A104")));

        // Tapping a flat's number opens the rename popup.
        card(list, "A104").findViewById(R.id.flatNumber).performClick();
        ((EditText) driver.onTop(R.id.room_number)).setText("A110");
        driver.onTop(R.id.saveButton).performClick();
        driver.await(() -> AppDriver.texts(list).contains("A110"));

        card(list, "A101").findViewById(R.id.deactivateButton).performClick();
        // Once deactivated, the card's button offers Activate.
        driver.await(() -> AppDriver.texts(card(list, "A101")).contains(flats.getString(R.string.activate)));

        confirm(card(list, "A102").findViewById(R.id.removeButton));
        driver.await(() -> !AppDriver.texts(list).contains("A102"));
        // Read from the cards in list order, which shows the renamed A110 sorted after A103.
        assertEquals(List.of("A101", "A103", "A110"), numbers(list, R.id.flatNumber));
        assertEquals(1, (int) pg("Sky Flats").getBedCount());
    }

    @Test
    public void roomsAreListedAddedRenumberedResharedDeactivatedAndDeleted() throws Exception {
        driver.addPg("Green Nest");
        driver.layOut(1, 1, 1, 2, 1);
        Activity rooms = openForPg(openResources(), R.id.manage_rooms, "Green Nest");
        RecyclerView list = rooms.findViewById(R.id.rooms_recycler_view);
        choose(rooms.findViewById(R.id.blockText), "A");
        choose(rooms.findViewById(R.id.floorText), "1");
        driver.await(() -> AppDriver.texts(list).containsAll(List.of("A101", "A102", "1 sharing")));

        // Two new rooms take the next free numbers, A103 and A104.
        rooms.findViewById(R.id.addRoomButton).performClick();
        choose(R.id.addRoomsBlockText, "A");
        choose(R.id.addRoomsFloorText, "1");
        choose(R.id.roomCountText, "2");
        driver.onTop(R.id.saveButton).performClick();
        driver.await(() -> AppDriver.texts(list).containsAll(List.of("A103", "A104")));

        card(list, "A104").findViewById(R.id.manage_rooms_roomNumber).performClick();
        ((EditText) driver.onTop(R.id.room_number)).setText("A110");
        driver.onTop(R.id.saveButton).performClick();
        driver.await(() -> AppDriver.texts(list).contains("A110"));

        card(list, "A101").findViewById(R.id.manage_rooms_sharing_type).performClick();
        choose(R.id.sharingTypeText, "3 sharing");
        driver.onTop(R.id.saveButton).performClick();
        driver.await(() -> AppDriver.texts(card(list, "A101")).contains("3 sharing"));
        // Four 1-bed rooms make 4; A101 going to 3 beds raises the total to 6.
        assertEquals(6, (int) pg("Green Nest").getBedCount());

        card(list, "A102").findViewById(R.id.deactivateButton).performClick();
        // A deactivated room keeps its beds in the count: 6 less the 1 of the deleted A103 gives
        // the 5 below.
        driver.await(() -> AppDriver.texts(card(list, "A102")).contains(rooms.getString(R.string.activate)));

        confirm(card(list, "A103").findViewById(R.id.removeButton));
        driver.await(() -> !AppDriver.texts(list).contains("A103"));
        assertEquals(List.of("A101", "A102", "A110"), numbers(list, R.id.manage_rooms_roomNumber));
        assertEquals(5, (int) pg("Green Nest").getBedCount());
    }

    @Test
    public void aRoomNumberInUseIsRefused() throws Exception {
        driver.addPg("Green Nest");
        driver.layOut(1, 1, 1, 2, 1);
        Activity rooms = openForPg(openResources(), R.id.manage_rooms, "Green Nest");
        RecyclerView list = rooms.findViewById(R.id.rooms_recycler_view);
        choose(rooms.findViewById(R.id.blockText), "A");
        choose(rooms.findViewById(R.id.floorText), "1");
        driver.await(() -> AppDriver.texts(list).contains("A102"));

        card(list, "A102").findViewById(R.id.manage_rooms_roomNumber).performClick();
        ((EditText) driver.onTop(R.id.room_number)).setText("A101");
        driver.onTop(R.id.saveButton).performClick();
        // The popup's root view, where the refusal message appears.
        View popup = driver.onTop(R.id.room_number).getRootView();
        driver.await(() -> AppDriver.texts(popup).contains("Room number A101 is already in use"));
        // The refused rename leaves both rooms as they were.
        assertEquals(List.of("A101", "A102"), numbers(list, R.id.manage_rooms_roomNumber));
    }

    @Test
    public void bedsOfARoomAreDeactivatedAndDeleted() throws Exception {
        driver.addPg("Green Nest");
        driver.layOut(1, 1, 1, 1, 3);
        Activity beds = openForPg(openResources(), R.id.manage_beds, "Green Nest");
        RecyclerView list = beds.findViewById(R.id.beds_recycler_view);
        choose(beds.findViewById(R.id.blockText), "A");
        choose(beds.findViewById(R.id.floorText), "1");
        choose(beds.findViewById(R.id.roomText), "A101");
        driver.await(() -> AppDriver.texts(list).containsAll(List.of("A101-1", "A101-2", "A101-3")));

        confirm(card(list, "A101-1").findViewById(R.id.deactivateButton));
        // Deactivating marks the bed Inactive and turns its button to Activate.
        driver.await(() -> AppDriver.texts(card(list, "A101-1")).containsAll(
                List.of(beds.getString(R.string.inactive), beds.getString(R.string.activate))));
        driver.awaitText(beds, "Bed updated");

        confirm(card(list, "A101-3").findViewById(R.id.removeButton));
        // The snackbar first: the reload's loading dialog animates, and its frames move the clock
        // on past the snackbar's time.
        driver.awaitText(beds, "Bed deleted");
        driver.await(() -> !AppDriver.texts(list).contains("A101-3"));
        // Three beds less the deleted one leave 2; the deactivated A101-1 still counts.
        assertEquals(2, (int) pg("Green Nest").getBedCount());

        beds.onBackPressed();
        assertEquals(ManagePgActivity.class, driver.next(beds).getClass());
    }

    @Test
    public void rentDefaultsAreSavedForThePgAndReadBack() throws Exception {
        driver.addPg("Green Nest");
        Activity defaults = openForPg(openResources(), R.id.manage_defaults, "Green Nest");
        ((EditText) defaults.findViewById(R.id.no_sharing_rent)).setText("9000");
        ((EditText) defaults.findViewById(R.id.three_sharing_rent)).setText(" 6000 ");
        ((EditText) defaults.findViewById(R.id.default_advance)).setText("12000");
        ((EditText) defaults.findViewById(R.id.default_booking_amount)).setText("2000");
        defaults.findViewById(R.id.saveButton).performClick();
        driver.awaitDialog(defaults.getString(R.string.saved_successfully)).findViewById(R.id.actionButton).performClick();
        Activity picker = driver.next(defaults);
        assertEquals(ManagePgActivity.class, picker.getClass());

        String pgId = PrefsHelper.getPgId(picker);
        // DefaultsManager reads the saved values back by the PG id the picker stored.
        assertEquals("2000", new DefaultsManager(picker).getDefaultBookingAmount(pgId));
        assertEquals("6000", new DefaultsManager(picker).getEntry(pgId).getThreeSharingRent());
        driver.await(() -> AppDriver.texts(picker.findViewById(R.id.pgs_recycler_view)).contains("Green Nest"));
        card(picker.findViewById(R.id.pgs_recycler_view), "Green Nest").performClick();
        Activity again = driver.next(picker);
        // Reopening the PG's defaults screen shows what was saved.
        assertEquals("9000", text(again, R.id.no_sharing_rent));
        assertEquals("12000", text(again, R.id.default_advance));
    }

    /** Home, its landing loaded, then the drawer's "Resources". */
    private Activity openResources() {
        Activity home = driver.launch(UserAccountActivity.class, new Intent());
        // The landing load stores the user's permissions; the resources tiles depend on them, so
        // the drawer is used only once the list is filled.
        driver.await(() -> !PrefsHelper.getUserStringList(home, Permissions.PERMISSIONS.get()).isEmpty());
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Runs the drawer item's action directly, without opening the drawer.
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
        // Waits until the PG is listed, so card() can find it.
        driver.await(() -> AppDriver.texts(picker.findViewById(R.id.pgs_recycler_view)).contains(pg));
        return picker;
    }

    /** From the resources menu, a tile's picker, then the screen of the PG tapped in it. */
    private Activity openForPg(Activity resources, int tile, String pg) {
        Activity picker = openPicker(resources, tile, pg);
        card(picker.findViewById(R.id.pgs_recycler_view), pg).performClick();
        return driver.awaitNext(picker);
    }

    /** The user's PG of that name, as the stand-in lists it. */
    private PGInfo pg(String name) throws Exception {
        // Every PG the signed-in user has, read from the backend.
        List<PGInfo> pgs = JsonUtils.fromJson(driver.get("/rest/ep/pg"), new TypeToken<List<PGInfo>>() {
        }.getType());
        // The first exact name match; none throws, failing the test.
        return pgs.stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Taps a stepper found in the given screen.
     */
    private void step(Activity screen, int stepper, int times) {
        step(screen.findViewById(stepper), times);
    }

    /** Taps a stepper's "+" a number of times. */
    private static void step(View stepper, int times) {
        // Child 2 is the stepper's "+"; the view must be a ViewGroup with at least three children.
        for (int i = 0; i < times; i++)
            ((ViewGroup) stepper).getChildAt(2).performClick();
    }

    /** Picks an item in a dropdown of the popup on top. */
    private void choose(int id, String item) {
        // Looks the field up in the popup on top, not in an activity.
        choose(driver.onTop(id), item);
    }

    /** Picks an item in a dropdown, once the dropdown offers items. */
    private void choose(AutoCompleteTextView field, String item) {
        // A dropdown's items load after it appears; choosing earlier would find nothing to pick.
        driver.await(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        AppDriver.choose(field, item);
    }

    /** Taps the button, then Yes in the confirm dialog that it opens. */
    private void confirm(View button) {
        button.performClick();
        // The dialog's Yes is looked up on top, so it must have opened by the time the click
        // returns.
        driver.onTop(R.id.positiveButton).performClick();
    }

    /** The numbers that a list's cards show, in order. */
    private static List<String> numbers(RecyclerView list, int id) {
        List<String> numbers = new ArrayList<>();
        // Only attached cards are read, so a card off screen is left out.
        for (int i = 0; i < list.getChildCount(); i++)
            numbers.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return numbers;
    }

    /** The card of a list that shows the text. */
    private static View card(RecyclerView list, String text) {
        // Returns the first card with a text equal to the one asked for; a card holding it only as
        // part of a longer text does not match.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        // The error lists every text the list shows, to show what was there instead.
        throw new AssertionError(text + " is not in the list " + AppDriver.texts(list));
    }
}
