package com.pelbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.support.PrefsHelper;
import backend.Credits;

/**
 * People, staff documents, SMS and WhatsApp settings, reached from home → drawer Resources → tile →
 * PG picker, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // a tall screen, so that a list's rows are all laid out
public class PeopleJobsTest {

    private AppDriver driver;
    private String pgId;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.signIn("9876543210", driver.registerOwner("9876543210"));
        driver.addPg("Green Nest");
        pgId = PrefsHelper.getPgId(driver.app);
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void theOwnerListsAddsAndRemovesStaffManagersAndPartners() {
        Activity people = open(R.id.manage_people, "Green Nest");
        addPerson(people, R.id.addStaffButton, "Ravi", null, "9000000001", "", "Cook", "12000");
        addPerson(people, R.id.addManagerButton, "Meena", "Das", "9000000002", "meena@example.com", null, null);
        until(() -> shown(people, "Manager saved"));
        addPerson(people, R.id.addPartnerButton, "Kiran", "Shah", "9000000003", "kiran@example.com", null, null);
        RecyclerView list = people.findViewById(R.id.people_recycler_view);
        until(() -> row(list, "Kiran Shah") != null && row(list, "Ravi") != null);
        assertTrue(AppDriver.texts(row(list, "Meena Das")).contains("Role: Manager"));
        driver.lastSms("9000000002", "Your password is (\\S+)");
        driver.lastSms("9000000003", "Your password is (\\S+)");

        // The last removal leaves the list empty.
        String[] names = {"Ravi", "Kiran Shah", "Meena Das"};
        for (int i = 0; i < names.length; i++) {
            String name = names[i], next = i + 1 < names.length ? names[i + 1] : null;
            row(list, name).findViewById(R.id.people_remove).performClick();
            dialog("Remove this").findViewById(R.id.positiveButton).performClick();
            until(() -> row(list, name) == null && (next == null ? list.getAdapter().getItemCount() == 0 : row(list, next) != null));
        }
    }

    @Test
    public void anAddedManagerSignsInToThisPgWithANarrowerDrawerAndMayNotAddUsers() throws Exception {
        String password = addManager("9000000002");
        PrefsHelper.setPgId(driver.app, "");
        Activity login = driver.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.mobileText)).setText("9000000002");
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        Activity home = driver.awaitNext(driver.awaitNext(login));
        assertEquals(UserAccountActivity.class, home.getClass());
        assertEquals(pgId, PrefsHelper.getPgId(home));

        NavigationView drawer = landed(home);
        assertEquals("Manager", ((TextView) drawer.getHeaderView(0).findViewById(R.id.role)).getText().toString());
        assertTrue(drawer.getMenu().findItem(R.id.nav_bookings).isVisible());
        for (int item : new int[]{R.id.nav_payment_approvals, R.id.nav_reports, R.id.nav_tax})
            assertFalse(drawer.getMenu().findItem(item).isVisible());

        drawer.getMenu().performIdentifierAction(R.id.nav_resources, 0);
        Activity resources = driver.next(home);
        assertEquals(View.GONE, resources.findViewById(R.id.manage_sms_notifications).getVisibility());
        assertEquals(View.GONE, resources.findViewById(R.id.manage_pgs).getVisibility());
        Activity people = pick(resources, R.id.manage_people, "Green Nest");
        people.findViewById(R.id.addManagerButton).performClick();
        until(() -> shown(people, "You don't have permission to do this"));
        assertNull(shadowOf(driver.app).getLatestPopupWindow());
    }

    @Test
    public void aManagersEditedPermissionsAreWhatTheirLandingGives() throws Exception {
        String password = addManager("9000000002");
        Activity people = open(R.id.manage_people, "Green Nest");
        RecyclerView list = people.findViewById(R.id.people_recycler_view);
        until(() -> row(list, "Meena Das") != null);
        row(list, "Meena Das").findViewById(R.id.manager_permissions).performClick();
        until(() -> popup() != null && popup().getContentView().findViewById(R.id.data_container) != null);
        LinearLayout boxes = popup().getContentView().findViewById(R.id.data_container);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.getText().toString().equals("View reports")) {
                assertFalse(box.isChecked());
                box.setChecked(true);
            }
        }
        popup().getContentView().findViewById(R.id.saveButton).performClick();
        until(() -> !popup().isShowing());

        driver.signIn("9000000002", password);
        NavigationView drawer = landed(driver.launch(UserAccountActivity.class, new Intent()));
        assertTrue(drawer.getMenu().findItem(R.id.nav_reports).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.nav_tax).isVisible());
    }

    @Test
    public void aUserIsLinkedToAnotherPgOfTheOwner() throws Exception {
        String password = addManager("9000000002");
        driver.addPg("Blue Nest");
        Activity people = open(R.id.manage_people, "Green Nest");
        RecyclerView list = people.findViewById(R.id.people_recycler_view);
        until(() -> row(list, "Meena Das") != null);
        row(list, "Meena Das").findViewById(R.id.link_manager).performClick();
        until(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, menu.getMenu().size());
        assertEquals("Blue Nest", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        dialog("Link this Manager").findViewById(R.id.positiveButton).performClick();
        until(() -> driver.backend.log().stream().anyMatch(line -> line.contains("/staff/user/link -> 200")));

        driver.signIn("9000000002", password);
        String pgs = new String(driver.call("GET", "/rest/ep/pg", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(pgs.contains("Green Nest") && pgs.contains("Blue Nest"));
    }

    @Test
    public void staffDocumentsAreAddedUpToThreePreviewedAndDeleted() throws Exception {
        driver.call("POST", "/rest/" + pgId + "/staff", "{\"name\":\"Ravi\",\"mobile\":\"9000000001\",\"role\":\"Cook\",\"address\":\"Bengaluru\"}");
        Activity people = open(R.id.manage_people, "Green Nest");
        RecyclerView list = people.findViewById(R.id.people_recycler_view);
        until(() -> row(list, "Ravi") != null);
        row(list, "Ravi").findViewById(R.id.people_name).performClick();
        Activity documents = driver.next(people);
        assertEquals(StaffDocumentsActivity.class, documents.getClass());
        RecyclerView photos = documents.findViewById(R.id.photosRecyclerView);

        addDocument(documents, R.id.cameraOption);
        until(() -> photos.getChildCount() == 1);
        addDocument(documents, R.id.galleryOption);
        until(() -> photos.getChildCount() == 2);
        addDocument(documents, R.id.cameraOption);
        until(() -> photos.getChildCount() == 3);
        documents.findViewById(R.id.addPhotoButton).performClick();
        until(() -> shown(documents, "At most 3 documents can be added"));

        photos.getChildAt(0).findViewById(R.id.thumbnailContainer).performClick();
        ImageView preview = popup().getContentView().findViewById(R.id.image_preview);
        until(() -> preview.getDrawable() != null);
        popup().dismiss();

        photos.getChildAt(0).findViewById(R.id.deletePhotoButton).performClick();
        dialog("Delete this document").findViewById(R.id.positiveButton).performClick();
        until(() -> photos.getChildCount() == 2);
    }

    @Test
    public void smsSettingsLoadAndSaveWithTheDefaultSenderIdAndAnEventTicked() throws Exception {
        Credits.give(driver.backend, pgId, "sms", 100);
        Activity sms = open(R.id.manage_sms_notifications, "Green Nest");
        until(() -> sms.findViewById(R.id.container_layout).getVisibility() == View.VISIBLE);
        EditText senderId = sms.findViewById(R.id.sender_id);
        assertEquals("PGMGER", senderId.getText().toString());
        senderId.setText("");
        ((CheckBox) sms.findViewById(R.id.enable_sms_notifications)).setChecked(true);
        sms.findViewById(R.id.saveButton).performClick();
        until(() -> shown(sms, "Select at least one SMS notification"));

        ((CheckBox) sms.findViewById(R.id.enable_rent_due_notifications)).setChecked(true);
        sms.findViewById(R.id.saveButton).performClick();
        dialog("Changes saved successfully");
        String config = new String(driver.call("GET", "/rest/" + pgId + "/sms/config", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("\"enabled\":true") && config.contains("\"senderId\":\"PGMGER\"")
                && config.contains("\"rentDue\":true") && config.contains("\"booking\":false"));
    }

    @Test
    public void withoutSmsCreditsTheAppOffersThePlansAndStartsThePurchase() throws Exception {
        Activity sms = open(R.id.manage_sms_notifications, "Green Nest");
        buyFromTheOffer(sms, "sms", "You have no SMS credits left", R.id.sms_credit_count, R.id.sms_buying_options_radio_group);
    }

    @Test
    public void whatsAppSettingsLoadAndSaveWithAnEventTicked() throws Exception {
        Credits.give(driver.backend, pgId, "whatsapp", 100);
        Activity whatsApp = open(R.id.manage_whatsapp_notifications, "Green Nest");
        until(() -> whatsApp.findViewById(R.id.container_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, whatsApp.findViewById(R.id.input_sender_id).getVisibility());
        ((CheckBox) whatsApp.findViewById(R.id.enable_sms_notifications)).setChecked(true);
        whatsApp.findViewById(R.id.saveButton).performClick();
        until(() -> shown(whatsApp, "Select at least one WhatsApp notification"));

        ((CheckBox) whatsApp.findViewById(R.id.enable_booking_notifications)).setChecked(true);
        whatsApp.findViewById(R.id.saveButton).performClick();
        dialog("Changes saved successfully");
        String config = new String(driver.call("GET", "/rest/" + pgId + "/whatsapp/config", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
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
        Activity home = driver.launch(UserAccountActivity.class, new Intent());
        landed(home).getMenu().performIdentifierAction(R.id.nav_resources, 0);
        return pick(driver.next(home), tile, pgName);
    }

    private Activity pick(Activity resources, int tile, String pgName) {
        resources.findViewById(tile).performClick();
        Activity picker = driver.next(resources);
        RecyclerView pgs = picker.findViewById(R.id.pgs_recycler_view);
        until(() -> row(pgs, pgName) != null);
        row(pgs, pgName).findViewById(R.id.pg_card_view).performClick();
        return driver.next(picker);
    }

    /** The drawer once the landing has answered. */
    private NavigationView landed(Activity home) {
        TextView role = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.role);
        until(() -> role.getText().length() > 0);
        return home.findViewById(R.id.nav_view);
    }

    private String addManager(String mobile) throws IOException {
        driver.call("POST", "/rest/" + pgId + "/staff/user/Manager", "{\"mobile\":\"" + mobile
                + "\",\"userDetails\":{\"firstName\":\"Meena\",\"lastName\":\"Das\",\"email\":\"meena@example.com\"}}");
        return driver.lastSms(mobile, "Your password is (\\S+)");
    }

    /** Fills the add-people popup that the button opens and saves it; the popup closes on success. */
    private void addPerson(Activity people, int button, String name, String lastName, String mobile, String email, String role, String salary) {
        people.findViewById(button).performClick();
        View form = popup().getContentView();
        ((EditText) form.findViewById(R.id.staff_name)).setText(name);
        if (lastName != null) ((EditText) form.findViewById(R.id.staff_last_name)).setText(lastName);
        ((EditText) form.findViewById(R.id.staff_number)).setText(mobile);
        ((EditText) form.findViewById(R.id.staff_email)).setText(email);
        ((EditText) form.findViewById(R.id.staff_address)).setText("Bengaluru");
        if (role != null) ((EditText) form.findViewById(R.id.staff_role)).setText(role);
        if (salary != null) ((EditText) form.findViewById(R.id.staff_salary)).setText(salary);
        form.findViewById(R.id.saveButton).performClick();
        PopupWindow shown = popup();
        until(() -> !shown.isShowing());
    }

    /** The bottom sheet's choice, then the camera or gallery and the crop, answered as those apps would. */
    private void addDocument(Activity documents, int source) throws IOException {
        documents.findViewById(R.id.addPhotoButton).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Intent request = shadowOf(documents).getNextStartedActivityForResult().intent;
        if (source == R.id.cameraOption) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            writePicture(output(documents, request));
            shadowOf(documents).receiveResult(request, Activity.RESULT_OK, new Intent());
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
            File picked = new File(documents.getCacheDir(), "picked.jpg");
            writePicture(new FileOutputStream(picked));
            shadowOf(documents).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent crop = shadowOf(documents).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writePicture(output(documents, crop));
        shadowOf(documents).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** The file behind the request's output uri (the app's FileProvider maps it to Pictures/). */
    private static OutputStream output(Activity documents, Intent request) throws IOException {
        Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.pelbeza.fileprovider", uri.getAuthority());
        return new FileOutputStream(new File(documents.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()));
    }

    private static void writePicture(OutputStream out) throws IOException {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * The no-credits offer → Buy → the plans popup with the stand-in's credits left and plans → the
     * second plan → Proceed, which asks the stand-in for that plan's purchase.
     */
    private void buyFromTheOffer(Activity screen, String kind, String offer, int creditCount, int plans) throws Exception {
        dialog(offer).findViewById(R.id.positiveButton).performClick();
        until(() -> popup() != null && popup().isShowing());
        View popup = popup().getContentView();
        assertEquals("0", ((TextView) popup.findViewById(creditCount)).getText().toString());
        JSONObject plan = new JSONObject(new String(driver.call("GET", "/rest/" + pgId + "/" + kind + "/plans", null)
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("plans").getJSONObject(1);
        RadioButton option = (RadioButton) ((ViewGroup) popup.findViewById(plans)).getChildAt(1);
        assertEquals(plan.getString("description"), option.getText().toString());
        option.setChecked(true);
        popup.findViewById(R.id.proceedButton).performClick();
        String purchase = "GET /rest/" + pgId + "/" + kind + "/" + plan.getLong("id") + "/purchase";
        until(() -> driver.backend.log().stream().anyMatch(line -> line.startsWith(purchase)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.container_layout).getVisibility());
    }

    private PopupWindow popup() {
        return shadowOf(driver.app).getLatestPopupWindow();
    }

    /** The latest dialog, once it shows a text that starts with the given one. */
    private Dialog dialog(String text) {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(text)));
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the screen shows the text (a snackbar shows in the screen's own window). */
    private static boolean shown(Activity screen, String text) {
        return AppDriver.texts(screen.getWindow().getDecorView()).contains(text);
    }

    /** The list's row that shows the text, or null. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    /** Lets calls answer and layouts and frames run (a short step of the clock each turn) until the condition holds. */
    private void until(BooleanSupplier condition) {
        driver.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }
}
