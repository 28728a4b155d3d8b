/*
 * Exercises people management, staff documents and the SMS and WhatsApp notification settings
 * through Robolectric against the driver's backend. Each test starts signed in as an owner with
 * one PG whose id is kept in pgId. open() walks home → drawer Resources → a tile → the PG picker,
 * and pick() does the last two steps from a resources screen a test already holds. Effects are
 * checked both on screen and through the backend, by REST calls or its request log. The helpers
 * row(), shown() and popup() search the current view tree and popup for exact texts.
 */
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.resources.managepeople.StaffDocumentsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.support.PrefsHelper;
import backend.Credits;

/**
 * People, staff documents, SMS and WhatsApp settings, reached from home → drawer Resources → tile →
 * PG picker, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // a tall screen, so that a list's rows are all laid out
public class PeopleJobsTest {

    /**
     * Owns the app and its backend; stopped after each test.
     */
    private AppDriver driver;
    /**
     * The signed-in owner's PG, used to build REST paths and to check what a manager's login
     * stores.
     */
    private String pgId;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.signInOwnerWithPg("Green Nest");
        pgId = PrefsHelper.getPgId(driver.app);
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void theOwnerListsAddsAndRemovesStaffManagersAndPartners() {
        Activity people = open(R.id.manage_people, "Green Nest");
        // A staff member has no last name and an empty email, but a role and salary; managers and
        // partners skip those two fields.
        addPerson(people, R.id.addStaffButton, "Ravi", null, "9000000001", "", "Cook", "12000");
        addPerson(people, R.id.addManagerButton, "Meena", "Das", "9000000002", "meena@example.com", null, null);
        // The manager's confirmation is awaited before the partner is added.
        driver.awaitAsTimePasses(() -> shown(people, "Manager saved"));
        addPerson(people, R.id.addPartnerButton, "Kiran", "Shah", "9000000003", "kiran@example.com", null, null);
        RecyclerView list = people.findViewById(R.id.people_recycler_view);
        driver.awaitAsTimePasses(() -> row(list, "Kiran Shah") != null && row(list, "Ravi") != null);
        // Rows show a role line; the manager's reads "Role: Manager".
        assertTrue(AppDriver.texts(row(list, "Meena Das")).contains("Role: Manager"));
        // Each added manager and partner is sent a password by SMS.
        driver.lastSms("9000000002", "Your password is (\\S+)");
        driver.lastSms("9000000003", "Your password is (\\S+)");

        // The last removal leaves the list empty.
        String[] names = {"Ravi", "Kiran Shah", "Meena Das"};
        for (int i = 0; i < names.length; i++) {
            // The name still to be removed after this one, or null on the last step.
            String name = names[i], next = i + 1 < names.length ? names[i + 1] : null;
            row(list, name).findViewById(R.id.people_remove).performClick();
            driver.awaitDialogStartingWith("Remove this").findViewById(R.id.positiveButton).performClick();
            // Each step waits until the removed row is gone and the next one is still shown, or,
            // after the last, until the adapter holds no rows.
            driver.awaitAsTimePasses(() -> row(list, name) == null && (next == null ? list.getAdapter().getItemCount() == 0 : row(list, next) != null));
        }
    }

    @Test
    public void anAddedManagerSignsInToThisPgWithANarrowerDrawerAndMayNotAddUsers() throws Exception {
        // addUser gives back the new manager's password for the login below.
        String password = driver.addUser("Manager", "9000000002", "Meena", "Das");
        // The stored PG id is overwritten before login, so the id checked after sign-in must be
        // stored again by the login itself.
        PrefsHelper.setPgId(driver.app, "");
        Activity login = driver.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.mobileText)).setText("9000000002");
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // Two screen starts follow the login; the second is home.
        Activity home = driver.awaitNext(driver.awaitNext(login));
        assertEquals(UserAccountActivity.class, home.getClass());
        assertEquals(pgId, PrefsHelper.getPgId(home));

        NavigationView drawer = driver.awaitLanding(home);
        assertEquals("Manager", ((TextView) drawer.getHeaderView(0).findViewById(R.id.role)).getText().toString());
        assertTrue(drawer.getMenu().findItem(R.id.nav_bookings).isVisible());
        // A manager's drawer hides approvals, reports and tax by default.
        for (int item : new int[]{R.id.nav_payment_approvals, R.id.nav_reports, R.id.nav_tax})
            assertFalse(drawer.getMenu().findItem(item).isVisible());

        drawer.getMenu().performIdentifierAction(R.id.nav_resources, 0);
        Activity resources = driver.next(home);
        // The SMS settings and PG-management tiles are hidden for a manager.
        assertEquals(View.GONE, resources.findViewById(R.id.manage_sms_notifications).getVisibility());
        assertEquals(View.GONE, resources.findViewById(R.id.manage_pgs).getVisibility());
        Activity people = pick(resources, R.id.manage_people, "Green Nest");
        people.findViewById(R.id.addManagerButton).performClick();
        // Adding a manager as a manager is refused with a message, and no add-people popup opens.
        driver.awaitAsTimePasses(() -> shown(people, "You don't have permission to do this"));
        assertNull(shadowOf(driver.app).getLatestPopupWindow());
    }

    @Test
    public void aManagersEditedPermissionsAreWhatTheirLandingGives() throws Exception {
        String password = driver.addUser("Manager", "9000000002", "Meena", "Das");
        Activity people = open(R.id.manage_people, "Green Nest");
        RecyclerView list = people.findViewById(R.id.people_recycler_view);
        driver.awaitAsTimePasses(() -> row(list, "Meena Das") != null);
        // The permissions popup lists one checkbox per permission in its data container.
        row(list, "Meena Das").findViewById(R.id.manager_permissions).performClick();
        driver.awaitAsTimePasses(() -> popup() != null && popup().getContentView().findViewById(R.id.data_container) != null);
        LinearLayout boxes = popup().getContentView().findViewById(R.id.data_container);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.getText().toString().equals("View reports")) {
                assertFalse(box.isChecked());
                // Only "View reports" is ticked; it starts unticked.
                box.setChecked(true);
            }
        }
        popup().getContentView().findViewById(R.id.saveButton).performClick();
        // The popup closes once the change is saved.
        driver.awaitAsTimePasses(() -> !popup().isShowing());

        driver.signIn("9000000002", password);
        NavigationView drawer = driver.awaitLanding(driver.launch(UserAccountActivity.class, new Intent()));
        // Signing in as the manager, the new permission shows reports in the drawer while tax
        // stays hidden.
        assertTrue(drawer.getMenu().findItem(R.id.nav_reports).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.nav_tax).isVisible());
    }

    @Test
    public void aUserIsLinkedToAnotherPgOfTheOwner() throws Exception {
        String password = driver.addUser("Manager", "9000000002", "Meena", "Das");
        // A second PG for the same owner is the one the manager can be linked to.
        driver.addPg("Blue Nest");
        Activity people = open(R.id.manage_people, "Green Nest");
        RecyclerView list = people.findViewById(R.id.people_recycler_view);
        driver.awaitAsTimePasses(() -> row(list, "Meena Das") != null);
        row(list, "Meena Das").findViewById(R.id.link_manager).performClick();
        driver.awaitAsTimePasses(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The link menu lists only the PG the manager is not yet linked to.
        assertEquals(1, menu.getMenu().size());
        assertEquals("Blue Nest", menu.getMenu().getItem(0).getTitle().toString());
        // The shadow's listener is called directly to choose the item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        driver.awaitDialogStartingWith("Link this Manager").findViewById(R.id.positiveButton).performClick();
        // The wait ends when the backend logs a successful link request.
        driver.awaitAsTimePasses(() -> driver.backend.log().stream().anyMatch(line -> line.contains("/staff/user/link -> 200")));

        driver.signIn("9000000002", password);
        // Signed in as the manager, the PG list now names both PGs.
        String pgs = new String(driver.call("GET", "/rest/ep/pg", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(pgs.contains("Green Nest") && pgs.contains("Blue Nest"));
    }

    @Test
    public void staffDocumentsAreAddedUpToThreePreviewedAndDeleted() throws Exception {
        // A staff member is created through the backend so the list has a row to open.
        driver.call("POST", "/rest/" + pgId + "/staff", "{\"name\":\"Ravi\",\"mobile\":\"9000000001\",\"role\":\"Cook\",\"address\":\"Bengaluru\"}");
        Activity people = open(R.id.manage_people, "Green Nest");
        RecyclerView list = people.findViewById(R.id.people_recycler_view);
        driver.awaitAsTimePasses(() -> row(list, "Ravi") != null);
        row(list, "Ravi").findViewById(R.id.people_name).performClick();
        Activity documents = driver.next(people);
        assertEquals(StaffDocumentsActivity.class, documents.getClass());
        RecyclerView photos = documents.findViewById(R.id.photosRecyclerView);

        addDocument(documents, R.id.cameraOption);
        driver.awaitAsTimePasses(() -> photos.getChildCount() == 1);
        addDocument(documents, R.id.galleryOption);
        driver.awaitAsTimePasses(() -> photos.getChildCount() == 2);
        addDocument(documents, R.id.cameraOption);
        driver.awaitAsTimePasses(() -> photos.getChildCount() == 3);
        // After three documents the add button is refused with a message.
        documents.findViewById(R.id.addPhotoButton).performClick();
        driver.awaitAsTimePasses(() -> shown(documents, "At most 3 documents can be added"));

        photos.getChildAt(0).findViewById(R.id.thumbnailContainer).performClick();
        // Tapping a thumbnail opens a popup whose image fills asynchronously.
        ImageView preview = popup().getContentView().findViewById(R.id.image_preview);
        driver.awaitAsTimePasses(() -> preview.getDrawable() != null);
        popup().dismiss();

        photos.getChildAt(0).findViewById(R.id.deletePhotoButton).performClick();
        driver.awaitDialogStartingWith("Delete this document").findViewById(R.id.positiveButton).performClick();
        // Deleting one of three documents leaves two.
        driver.awaitAsTimePasses(() -> photos.getChildCount() == 2);
    }

    @Test
    public void smsSettingsLoadAndSaveWithTheDefaultSenderIdAndAnEventTicked() throws Exception {
        // Credits are given, so the screen loads its settings instead of offering plans.
        Credits.give(driver.backend, pgId, "sms", 100);
        Activity sms = open(R.id.manage_sms_notifications, "Green Nest");
        driver.awaitAsTimePasses(() -> sms.findViewById(R.id.container_layout).getVisibility() == View.VISIBLE);
        EditText senderId = sms.findViewById(R.id.sender_id);
        assertEquals("PGMGER", senderId.getText().toString());
        // The sender id is cleared, and the saved config below still holds the default.
        senderId.setText("");
        ((CheckBox) sms.findViewById(R.id.enable_sms_notifications)).setChecked(true);
        sms.findViewById(R.id.saveButton).performClick();
        // Enabling notifications with no event ticked is refused.
        driver.awaitAsTimePasses(() -> shown(sms, "Select at least one SMS notification"));

        ((CheckBox) sms.findViewById(R.id.enable_rent_due_notifications)).setChecked(true);
        sms.findViewById(R.id.saveButton).performClick();
        driver.awaitDialogStartingWith("Changes saved successfully");
        String config = new String(driver.call("GET", "/rest/" + pgId + "/sms/config", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The config is checked in the backend: enabled, the default sender id, rent due on,
        // booking off.
        assertTrue(config, config.contains("\"enabled\":true") && config.contains("\"senderId\":\"PGMGER\"")
                && config.contains("\"rentDue\":true") && config.contains("\"booking\":false"));
    }

    @Test
    public void withoutSmsCreditsTheAppOffersThePlansAndStartsThePurchase() throws Exception {
        // No credits are given, so the screen offers plans.
        Activity sms = open(R.id.manage_sms_notifications, "Green Nest");
        buyFromTheOffer(sms, "sms", "You have no SMS credits left", R.id.sms_credit_count, R.id.sms_buying_options_radio_group);
    }

    @Test
    public void whatsAppSettingsLoadAndSaveWithAnEventTicked() throws Exception {
        Credits.give(driver.backend, pgId, "whatsapp", 100);
        Activity whatsApp = open(R.id.manage_whatsapp_notifications, "Green Nest");
        driver.awaitAsTimePasses(() -> whatsApp.findViewById(R.id.container_layout).getVisibility() == View.VISIBLE);
        // The WhatsApp screen hides the sender id field; its master switch uses the same id as the
        // SMS one.
        assertEquals(View.GONE, whatsApp.findViewById(R.id.input_sender_id).getVisibility());
        ((CheckBox) whatsApp.findViewById(R.id.enable_sms_notifications)).setChecked(true);
        whatsApp.findViewById(R.id.saveButton).performClick();
        driver.awaitAsTimePasses(() -> shown(whatsApp, "Select at least one WhatsApp notification"));

        ((CheckBox) whatsApp.findViewById(R.id.enable_booking_notifications)).setChecked(true);
        whatsApp.findViewById(R.id.saveButton).performClick();
        driver.awaitDialogStartingWith("Changes saved successfully");
        String config = new String(driver.call("GET", "/rest/" + pgId + "/whatsapp/config", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Booking on and rent due off in the backend's WhatsApp config.
        assertTrue(config, config.contains("\"enabled\":true") && config.contains("\"booking\":true") && config.contains("\"rentDue\":false"));
    }

    @Test
    public void withoutWhatsAppCreditsTheAppOffersThePlansAndStartsThePurchase() throws Exception {
        Activity whatsApp = open(R.id.manage_whatsapp_notifications, "Green Nest");
        buyFromTheOffer(whatsApp, "whatsapp", "You have no WhatsApp credits left", R.id.whatsapp_credit_count, R.id.whatsapp_buying_options_radio_group);
    }

    // ---------------------------------------------------------------------------------------------

    /** Home → drawer Resources → the tile → the PG picker → the PG: the screen it opens. */
    private Activity open(int tile, String pgName) {
        // Each call launches a fresh home screen and waits for its drawer before using it.
        Activity home = driver.launch(UserAccountActivity.class, new Intent());
        driver.awaitLanding(home).getMenu().performIdentifierAction(R.id.nav_resources, 0);
        return pick(driver.next(home), tile, pgName);
    }

    private Activity pick(Activity resources, int tile, String pgName) {
        // The tile opens the PG picker, and the PG's card opens the tile's screen.
        resources.findViewById(tile).performClick();
        Activity picker = driver.next(resources);
        RecyclerView pgs = picker.findViewById(R.id.pgs_recycler_view);
        driver.awaitAsTimePasses(() -> row(pgs, pgName) != null);
        row(pgs, pgName).findViewById(R.id.pg_card_view).performClick();
        return driver.next(picker);
    }

    /** Fills the add-people popup that the button opens and saves it; the popup closes on success. */
    private void addPerson(Activity people, int button, String name, String lastName, String mobile, String email, String role, String salary) {
        people.findViewById(button).performClick();
        // The button opens the form as the latest popup window.
        View form = popup().getContentView();
        ((EditText) form.findViewById(R.id.staff_name)).setText(name);
        // Null leaves a field untouched, while an empty email is still typed.
        if (lastName != null) ((EditText) form.findViewById(R.id.staff_last_name)).setText(lastName);
        ((EditText) form.findViewById(R.id.staff_number)).setText(mobile);
        ((EditText) form.findViewById(R.id.staff_email)).setText(email);
        ((EditText) form.findViewById(R.id.staff_address)).setText("Bengaluru");
        if (role != null) ((EditText) form.findViewById(R.id.staff_role)).setText(role);
        if (salary != null) ((EditText) form.findViewById(R.id.staff_salary)).setText(salary);
        form.findViewById(R.id.saveButton).performClick();
        // The form's popup is kept before waiting, so the wait tracks this popup closing and not a
        // later one.
        PopupWindow shown = popup();
        driver.awaitAsTimePasses(() -> !shown.isShowing());
    }

    /** The add button, then the bottom sheet's choice, the camera or gallery and the crop, answered as those apps would. */
    private void addDocument(Activity documents, int source) throws IOException {
        documents.findViewById(R.id.addPhotoButton).performClick();
        // The driver answers the picked source and the crop that follows.
        driver.answerPicture(documents, source);
    }

    /**
     * The no-credits offer → Buy → the plans popup with the stand-in's credits left and plans → the
     * second plan → Proceed, which asks the stand-in for that plan's purchase.
     */
    private void buyFromTheOffer(Activity screen, String kind, String offer, int creditCount, int plans) throws Exception {
        // Buy in the offer dialog opens the plans popup, awaited until it is showing.
        driver.awaitDialogStartingWith(offer).findViewById(R.id.positiveButton).performClick();
        driver.awaitAsTimePasses(() -> popup() != null && popup().isShowing());
        View popup = popup().getContentView();
        // The credits left are shown as "0".
        assertEquals("0", ((TextView) popup.findViewById(creditCount)).getText().toString());
        // The second plan is read from the backend to know the expected description and id.
        JSONObject plan = new JSONObject(new String(driver.call("GET", "/rest/" + pgId + "/" + kind + "/plans", null)
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("plans").getJSONObject(1);
        // The second radio button must show that plan's description.
        RadioButton option = (RadioButton) ((ViewGroup) popup.findViewById(plans)).getChildAt(1);
        assertEquals(plan.getString("description"), option.getText().toString());
        option.setChecked(true);
        popup.findViewById(R.id.proceedButton).performClick();
        // Proceed asks the backend for this plan's purchase, a GET on kind, plan id and
        // "purchase".
        String purchase = "GET /rest/" + pgId + "/" + kind + "/" + plan.getLong("id") + "/purchase";
        driver.awaitAsTimePasses(() -> driver.backend.log().stream().anyMatch(line -> line.startsWith(purchase)));
        // The settings container stays invisible while no credits are held.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.container_layout).getVisibility());
    }

    private PopupWindow popup() {
        // Latest popup window shown in the app, or null when none has opened.
        return shadowOf(driver.app).getLatestPopupWindow();
    }

    /** Whether the screen shows the text (a snackbar shows in the screen's own window). */
    private static boolean shown(Activity screen, String text) {
        // contains on the list of texts needs one text to equal the whole string.
        return AppDriver.texts(screen.getWindow().getDecorView()).contains(text);
    }

    /** The list's row that shows the text, or null. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out rows are searched, which is why the screen is tall; the first row with an
        // exact text match wins.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }
}
