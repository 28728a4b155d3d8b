/*
 * Drives the tenant, notice and checkout screens from the home screen through an AppDriver, then
 * checks both what the screens show and what the driver's backend stores. Each test starts from
 * the same state: an owner signed in with one PG, a room layout, and one tenant checked in, whose
 * uuid is kept in ravi. UI actions are followed by driver waits on logged backend calls ("METHOD
 * path -> status") or on cards, dialogs and started activities, because loading and submitting run
 * asynchronously. Direct backend calls (driver.call, driver.get) set up data without the UI and
 * read results back after it.
 */
package com.pelbeza;

import static com.pelbeza.AppDriver.idle;
import static com.pelbeza.AppDriver.openDrawerItem;
import static com.pelbeza.AppDriver.text;
import static com.pelbeza.AppDriver.texts;
import static com.pelbeza.AppDriver.type;
import static com.pelbeza.AppDriver.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintDocumentAdapter;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.activities.inmates.DownloadUploadActivity;
import com.pelbeza.activities.inmates.InmateDetailsActivity;
import com.pelbeza.activities.notices.CheckoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import app.support.PrefsHelper;
import backend.Dues;

/**
 * Inmates (drawer #4), notices (#9) and checkouts (#10), from home through the real screens against
 * the backend stand-in. Ravi Kumar is checked in on the first bed of a two-bed room. A tenant's
 * payments, opened from their card, are tested in PaymentsJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class InmatesJobsTest {

    /**
     * Dates are written dd-MM-yyyy, the form the checkout screen shows and the notice JSON
     * carries, so the strings can be compared directly with screen text and backend replies.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    /**
     * Twenty days ahead is a future day, so the date picker accepts it; the notice tests depend on
     * that, since the picker refuses past days.
     */
    private static final LocalDate LATER_DAY = LocalDate.now().plusDays(20);
    private static final String LATER = LATER_DAY.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));

    private AppDriver driver;
    private Activity home;
    /**
     * pg is the "/rest/<pgId>" prefix that every backend path and every awaited call-log entry
     * starts with; ravi is the uuid that checkIn returned for the first tenant.
     */
    private String pg, ravi;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.signInOwnerWithPg("Green Nest");
        // Read after sign-in, because the PG id exists in the app's preferences only once
        // signInOwnerWithPg has run.
        pg = "/rest/" + PrefsHelper.getPgId(driver.app);
        driver.layOut(1, 1, 0, 2, 2);
        // The returned uuid goes into backend paths such as /inmate/<uuid>/checkInDetails; 8000 is
        // the rent that the joining form later prints as "Rs. 8000".
        ravi = driver.checkIn("Ravi Kumar", "9000000001", 2, 8000);
        // Home is launched only after the data is in place, so the first list each screen fetches
        // already holds the checked-in tenant.
        home = driver.launchHome();
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void tenantsAreListedSearchedAndCalledOrMessaged() throws Exception {
        driver.checkIn("Meena Iyer", "9000000002", 2, 9000);
        View screen = openDrawerItem(home, R.id.nav_inmates);
        RecyclerView list = screen.findViewById(R.id.inmates_recycler_view);
        // Finding this card first confirms the list has loaded, so the search that follows narrows
        // a full list rather than an empty one.
        driver.card(list, "Ravi Kumar");
        ((EditText) screen.findViewById(R.id.searchText)).setText("meena");
        idle();
        // "meena" matches the second tenant's name regardless of case, so only the first tenant's
        // card drops out.
        assertFalse(texts(list).contains("Ravi Kumar"));
        driver.card(list, "Meena Iyer").findViewById(R.id.inmate_card_inmate_numberText).performClick();
        // Tapping the number opens a popup of contact options; each option click starts one
        // intent, read back in order with getNextStartedActivity.
        View menu = shadowOf(driver.app).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000002", dial.getDataString());
        menu.findViewById(R.id.message).performClick();
        assertEquals("sms:9000000002", shadowOf(home).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.whatsApp).performClick();
        // The WhatsApp link puts +91 before the ten-digit mobile, so 9000000002 becomes
        // phone=+919000000002.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://api.whatsapp.com/send?phone=+919000000002&"));
    }

    @Test
    public void theJoiningAndPoliceVerificationFormsDownloadFromTheStandIn() throws Exception {
        // Adds a permanent address for the police form and resends the same check-in details,
        // keeping the bed from bedOf so the bed line on the joining form stays unchanged.
        driver.call("PUT", pg + "/inmate", "{\"inmate\":{\"uuid\":\"" + ravi + "\",\"mobile\":\"9000000001\",\"inmateDetails\":{\"name\":\"Ravi Kumar\","
                + "\"address\":\"4 Park Street, Kolkata\"}},\"checkInDetails\":{\"checkInDate\":\"" + TODAY + "\",\"rent\":8000,\"advance\":8000,\"bedId\":"
                + bedOf(ravi) + "}}");
        View card = driver.card(openDrawerItem(home, R.id.nav_inmates).findViewById(R.id.inmates_recycler_view), "Ravi Kumar");
        card.findViewById(R.id.inmate_card_joining_form_button).performClick();
        String joining = download("Joining Form.pdf", "/inmate/" + ravi + "/joiningForm");
        // The whole PDF text is the failure message, so a failing run shows what was actually
        // generated; the text is searched as PDF string operands in parentheses.
        assertTrue(joining, joining.startsWith("%PDF-1.4") && joining.contains("(Joining Form)") && joining.contains("(Name: Ravi Kumar)")
                && joining.contains("(Bed: Room A101 / bed 1)") && joining.contains("(Rent: Rs. 8000"));
        card.findViewById(R.id.inmate_card_police_verification_form_button).performClick();
        String police = download("Police Verification Form.pdf", "/inmate/" + ravi + "/policeVerificationForm");
        assertTrue(police, police.contains("(Police Verification Form)") && police.contains("(Permanent address: 4 Park Street, Kolkata)"));
    }

    @Test
    public void aNoticeGivenOnATenantsCardMarksTheBedAndIsListed() throws Exception {
        View card = driver.card(openDrawerItem(home, R.id.nav_inmates).findViewById(R.id.inmates_recycler_view), "Ravi Kumar");
        giveNotice(card, LATER_DAY, "Moving to Pune");
        // Waits for one successful notice POST before reading the backend, because the popup
        // submits asynchronously.
        driver.awaitCalls("POST " + pg + "/inmate/notice -> 200", 1);
        assertTrue(driver.get(pg + "/notice").contains("\"checkoutDate\":\"" + LATER + "\""));
        // The bed under notice must be listed in the NOTICE availability of the same sharing count
        // that check-in used.
        assertTrue(driver.get(pg + "/availability/2/NOTICE").contains("\"bedId\":" + bedOf(ravi)));
        giveNotice(card, LATER_DAY, "Again");   // one notice a check-in
        // The second submission from the same card must be refused with 409, not quietly accepted.
        driver.awaitCalls("POST " + pg + "/inmate/notice -> 409", 1);

        RecyclerView notices = openDrawerItem(home, R.id.nav_notices).findViewById(R.id.notices_recycler_view);
        View notice = driver.card(notices, "Moving to Pune");
        assertTrue(texts(notice).contains("Ravi Kumar"));
        assertTrue(texts(notice).contains("Room A101 / bed 1"));
    }

    @Test
    public void aNoticeWithoutADateIsNotSentAndThePickerTakesNoPastDay() {
        View card = driver.card(openDrawerItem(home, R.id.nav_inmates).findViewById(R.id.inmates_recycler_view), "Ravi Kumar");
        View popup = giveNotice(card, LocalDate.now().minusDays(1), "Moving to Pune");
        // The picker refuses yesterday, so the date field stays empty and the popup shows the
        // missing-date error instead of sending.
        assertEquals(home.getString(R.string.date_missing), ((TextInputLayout) popup.findViewById(R.id.dateInput)).getError());
        // Counting log lines by prefix alone, whatever the status, shows that no notice request
        // was made at all, not even a rejected one.
        assertEquals(0, driver.backend.log().stream().filter(line -> line.startsWith("POST " + pg + "/inmate/notice")).count());
    }

    @Test
    public void noticesAreSearchedEditedDeletedAndLeadToCheckout() throws Exception {
        String meena = driver.checkIn("Meena Iyer", "9000000002", 2, 9000);
        // Both notices are posted directly to the backend, so the notices screen loads them on
        // opening.
        notice(ravi, LATER, "Moving to Pune");
        notice(meena, LATER, "Course over");
        View screen = openDrawerItem(home, R.id.nav_notices);
        RecyclerView list = screen.findViewById(R.id.notices_recycler_view);
        driver.card(list, "Course over");
        ((EditText) screen.findViewById(R.id.searchText)).setText("ravi");
        idle();
        assertFalse(texts(list).contains("Course over"));

        driver.card(list, "Moving to Pune").findViewById(R.id.notice_card_editButton).performClick();
        View popup = driver.latestPopup();
        // The edit popup is prefilled with the stored checkout date.
        assertEquals(LATER, ((EditText) popup.findViewById(R.id.dateText)).getText().toString());
        ((EditText) popup.findViewById(R.id.reasonText)).setText("Moving to Chennai");
        popup.findViewById(R.id.submitButton).performClick();
        driver.awaitCalls("PUT " + pg + "/notice -> 200", 1);
        driver.card(list, "Moving to Chennai").findViewById(R.id.notice_card_deleteButton).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        // Waits for a third fetch of the notice list, the reload after the delete; the next check
        // shows that the reload still honours the "ravi" filter.
        driver.awaitCalls("GET " + pg + "/notice -> 200", 3);
        idle();
        assertFalse(texts(list).contains("Course over"));
        ((EditText) screen.findViewById(R.id.searchText)).setText("");
        driver.card(list, "Course over");
        assertFalse(texts(list).contains("Moving to Chennai"));
        // The uuid no longer appears in any stored notice, so the delete reached the backend and
        // not just the list.
        assertFalse(driver.get(pg + "/notice").contains(ravi));

        driver.card(list, "Course over").performClick();
        Activity checkout = driver.awaitNext(home);
        assertEquals(CheckoutActivity.class, checkout.getClass());
        // A notice card opens the checkout screen with requester "notice" and its date and name
        // taken from that notice.
        assertEquals("notice", checkout.getIntent().getStringExtra("requester"));
        assertEquals(LATER, text(checkout, R.id.checkoutDateText));
        assertEquals("Meena Iyer", text(checkout, R.id.inmateNameText));
    }

    @Test
    public void aTenantCheckedOutTodayPaysTheDuesAndAnExtraAndLeaves() throws Exception {
        // A notice dated today lets the checkout button on the card proceed to the checkout screen
        // for that same day.
        notice(ravi, TODAY, "Moving to Pune");
        String bed = bedOf(ravi);
        driver.card(openDrawerItem(home, R.id.nav_inmates).findViewById(R.id.inmates_recycler_view), "Ravi Kumar")
                .findViewById(R.id.inmate_card_checkout_button).performClick();
        Activity checkout = driver.awaitNext(home);
        assertEquals(CheckoutActivity.class, checkout.getClass());
        assertEquals(TODAY, text(checkout, R.id.checkoutDateText));
        assertEquals("Room A101 / bed 1", text(checkout, R.id.bedInfoText));
        ViewGroup rows = checkout.findViewById(R.id.paymentsContainer);
        assertEquals(2, rows.getChildCount());   // the rent and the advance, both due

        checkout.findViewById(R.id.addPaymentButton).performClick();
        View popup = shadowOf(driver.app).getLatestPopupWindow().getContentView();
        AppDriver.choose(popup.findViewById(R.id.paymentTypeText), "Electricity");
        ((EditText) popup.findViewById(R.id.amountCollectedText)).setText(".");
        popup.findViewById(R.id.addButton).performClick();
        assertEquals(2, rows.getChildCount());   // not a number: refused
        ((EditText) popup.findViewById(R.id.amountCollectedText)).setText("300");
        popup.findViewById(R.id.addButton).performClick();
        assertEquals(3, rows.getChildCount());
        // Everything after " for" in the first text of the new row is dropped, so the check holds
        // whatever period the row names.
        assertEquals("Electricity for", texts(rows.getChildAt(2)).get(0).replaceAll(" for .*", " for"));

        checkout.findViewById(R.id.checkoutButton).performClick();
        // The prompt text is the string resource formatted with 2, so the dialog must match it
        // exactly.
        driver.awaitDialog(checkout.getString(R.string.checkout_prompt_text_with_payment_due, 2));
        driver.awaitDialogView(R.id.positiveButton).performClick();
        // The second dialog confirms the checkout; its action button sends the app to home with
        // the fragment index in the intent.
        driver.awaitDialogView(R.id.actionButton).performClick();
        assertEquals(4, shadowOf(checkout).getNextStartedActivity().getIntExtra("fragmentIndex", -1));   // back to the inmates

        assertFalse(driver.get(pg + "/inmate").contains(ravi));
        // After checkout the freed bed is back in AVAILABLE for the same sharing count.
        assertTrue(driver.get(pg + "/availability/2/AVAILABLE").contains("\"bedId\":" + bed));
        assertEquals("[]", driver.get(pg + "/notice"));
        List<Map<String, Object>> dues = Dues.of(driver.backend, PrefsHelper.getPgId(driver.app));
        // Three dues remain, all PAID: the rent and advance shown on the checkout screen plus the
        // Electricity extra, which is stored last, at index 2.
        assertEquals(3, dues.size());
        assertTrue(dues.stream().allMatch(due -> "PAID".equals(due.get("status"))));
        assertEquals("ELECTRICITY", dues.get(2).get("paymentType"));
    }

    @Test
    public void aCheckoutIsFoundByMobileAndDate() {
        View screen = openDrawerItem(home, R.id.nav_checkouts);
        ((EditText) screen.findViewById(R.id.mobileText)).setText("9000000009");
        screen.findViewById(R.id.submitButton).performClick();
        TextInputLayout date = screen.findViewById(R.id.dateInput);
        // Submitting without a date sets the missing-date error on the layout rather than
        // searching.
        assertEquals(home.getString(R.string.date_missing), date.getError());
        ((EditText) screen.findViewById(R.id.dateText)).setText(TODAY);
        // Typing a date clears that error at once, before any further submit.
        assertEquals(null, date.getError());
        screen.findViewById(R.id.submitButton).performClick();
        // An unknown mobile produces a dialog naming that number, and no checkout screen.
        driver.awaitDialog("No tenant with the mobile number 9000000009 is checked in here");

        ((EditText) screen.findViewById(R.id.mobileText)).setText("9000000001");
        screen.findViewById(R.id.submitButton).performClick();
        Activity checkout = driver.awaitNext(home);
        // Found by mobile and date, the checkout screen is opened with requester "checkout" and
        // the tenant's two due payments.
        assertEquals("checkout", checkout.getIntent().getStringExtra("requester"));
        assertEquals("Ravi Kumar", text(checkout, R.id.inmateNameText));
        assertEquals(2, ((ViewGroup) checkout.findViewById(R.id.paymentsContainer)).getChildCount());
    }

    @Test
    public void aTenantNeverCheckedInIsDeleted() throws Exception {
        // A tenant posted with no check-in details has a card offering delete.
        driver.call("POST", pg + "/inmate", "{\"mobile\":\"9000000003\",\"inmateDetails\":{\"name\":\"Arun Das\"}}");
        RecyclerView list = openDrawerItem(home, R.id.nav_inmates).findViewById(R.id.inmates_recycler_view);
        driver.card(list, "Ravi Kumar");
        driver.card(list, "Arun Das").findViewById(R.id.inmate_card_delete_button).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        // Waits for the second fetch of the tenant list, the reload after the delete, before
        // checking that only the checked-in tenant is left.
        driver.awaitCalls("GET " + pg + "/inmate -> 200", 2);
        driver.card(list, "Ravi Kumar");
        assertFalse(texts(list).contains("Arun Das"));
        assertFalse(driver.get(pg + "/inmate").contains("Arun Das"));
    }

    @Test
    public void aTenantsDetailsAreEditedWithANewBedAndAdditionalAmounts() throws Exception {
        Activity details = openDetails();
        // A new mobile is typed, and then the fields the check-in left empty are filled so the
        // screen can be submitted.
        type(details, R.id.inmate_mobile, "9000000011");
        fillRequired(details);
        // The mobile field's end icon copies its current text, so the clipboard must hold the
        // number just typed.
        clickEndIcon(details, R.id.input_inmate_mobile);
        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("9000000011", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The bed field's end icon opens the bed chooser, where a bed in room A102 is picked
        // instead of A101.
        clickEndIcon(details, R.id.inmate_input_bed_details);
        driver.chooseBed(details, "2 sharing", "A102");

        details.findViewById(R.id.additional_amount_button).performClick();
        // The additional-amount popup appears only after the tenant's existing amounts have been
        // fetched.
        driver.awaitCalls("GET " + pg + "/inmate/" + ravi + "/additionalAmount -> 200", 1);
        View popup = driver.latestPopup();
        AppDriver.choose(popup.findViewById(R.id.additional_amount_type), "Electricity");
        ((EditText) popup.findViewById(R.id.additional_amount)).setText("500");
        popup.findViewById(R.id.addButton).performClick();
        // Add puts the row into the popup; only submit posts the list to the backend.
        popup.findViewById(R.id.submitButton).performClick();
        driver.awaitCalls("POST " + pg + "/inmate/" + ravi + "/additionalAmount -> 200", 1);

        details.findViewById(R.id.submitButton).performClick();
        driver.awaitDialogView(R.id.actionButton).performClick();
        assertEquals(4, shadowOf(details).getNextStartedActivity().getIntExtra("fragmentIndex", -1));
        String saved = driver.get(pg + "/inmate/" + ravi + "/checkInDetails");
        // The new mobile and the new room are both saved on the check-in details.
        assertTrue(saved, saved.contains("\"mobile\":\"9000000011\"") && saved.contains("\"bedInfo\":\"Room A102 / bed 1\""));
        String available = driver.get(pg + "/availability/2/AVAILABLE");
        // Moving beds frees A101 and takes A102, so the AVAILABLE count equals four less the one
        // bed now taken.
        assertEquals(available, 4 - 1, count(available, "\"bedId\""));
        // The amount comes back as a double, 500.0, and the type in upper case.
        assertTrue(driver.get(pg + "/inmate/" + ravi + "/additionalAmount").contains("\"additionalAmountType\":\"ELECTRICITY\",\"amount\":500.0"));
    }

    /**
     * PrintJobs replaces the platform print path and keeps each printed adapter in its static list
     * printed, which the test reads.
     */
    @Test
    @Config(shadows = PrintJobs.class)
    public void theUploadsScreenShowsAddsDeletesAndPrintsDocuments() throws Exception {
        driver.uploadDocument(ravi, "PHOTO");
        Activity details = openDetails();
        // The maintenance that the check-in left empty can't be read: a message, and no screen.
        details.findViewById(R.id.inmate_uploads_button).performClick();
        // No activity has been started, so the uploads screen was refused while the required
        // fields were empty.
        assertNull(shadowOf(details).getNextStartedActivity());
        fillRequired(details);
        details.findViewById(R.id.inmate_uploads_button).performClick();
        Activity uploads = driver.next(details);
        assertEquals(DownloadUploadActivity.class, uploads.getClass());
        ImageView photo = uploads.findViewById(R.id.user_photo);
        // Each poll runs the main looper, so the asynchronous photo load can set the drawable.
        driver.await(() -> {
            idle();
            return photo.getDrawable() != null;
        });
        photo.performClick();
        assertNotNull(((ImageView) shadowOf(driver.app).getLatestPopupWindow().getContentView().findViewById(R.id.image_preview)).getDrawable());
        shadowOf(driver.app).getLatestPopupWindow().dismiss();

        uploads.findViewById(R.id.print_button).performClick();
        ListView documents = (ListView) shadowOf(driver.app).getLatestPopupWindow().getContentView();
        // Picks the first document in the print list, which prints it through PrintJobs.
        documents.performItemClick(null, 0, 0);
        assertEquals(1, PrintJobs.printed.size());
        // The printed bitmap must be the very bitmap the photo view shows, taken out of the
        // adapter by reflection.
        assertEquals(((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap(), bitmapOf(PrintJobs.printed.get(0)));

        // The photo button of an existing photo asks to delete it; confirming sends a DELETE for
        // the PHOTO document.
        uploads.findViewById(R.id.upload_photo_button).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        driver.awaitCalls("DELETE " + pg + "/inmate/" + ravi + "/document/PHOTO -> 200", 1);

        // An upload last: its progress circle's animation keeps the looper busy once it completes.
        uploads.findViewById(R.id.upload_id_button).performClick();
        driver.awaitDialogView(R.id.galleryOption).performClick();
        File picked = new File(uploads.getCacheDir(), "picked.jpg");
        writePicture(new FileOutputStream(picked));
        // The gallery result hands back a file uri, as a gallery app would.
        shadowOf(uploads).receiveResult(shadowOf(uploads).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        Intent crop = shadowOf(uploads).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The crop request names its output uri; a JPEG is written under that name in the app's
        // pictures directory, so the crop result points at a real file.
        writePicture(new FileOutputStream(new File(uploads.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())));
        shadowOf(uploads).receiveResult(crop, Activity.RESULT_OK, new Intent());
        driver.awaitCalls("POST " + pg + "/inmate/document -> 200", 2);   // after the one of the photo

        // Reads the ID proof back from the backend after its upload.
        driver.get(pg + "/inmate/" + ravi + "/document/ID_PROOF");
    }

    // ---------------------------------------------------------------------------------------------

    /** The tenant's card tapped: their details screen. */
    private Activity openDetails() {
        // Tapping the card, not one of its buttons, opens the tenant's details.
        driver.card(openDrawerItem(home, R.id.nav_inmates).findViewById(R.id.inmates_recycler_view), "Ravi Kumar").performClick();
        Activity details = driver.awaitNext(home);
        assertEquals(InmateDetailsActivity.class, details.getClass());
        return details;
    }

    /** What the check-in left empty and the details screen needs. */
    private static void fillRequired(Activity details) {
        // Values that pass the details screen's checks; maintenance "0" is needed because the
        // check-in left it empty.
        type(details, R.id.inmate_email, "ravi@example.com");
        type(details, R.id.emergency_contact_name_inmate, "Mohan Kumar");
        type(details, R.id.emergency_contact_number_inmate, "9000000099");
        type(details, R.id.inmate_address, "4 Park Street, Kolkata");
        type(details, R.id.inmate_maintenance, "0");
    }

    /** The notice popup of the card, its date chosen in the date picker, sent; the popup. */
    private View giveNotice(View card, LocalDate date, String reason) {
        // The notice button opens a popup; its date field is filled only through the picker, which
        // refuses past days.
        card.findViewById(R.id.inmate_card_notice_button).performClick();
        View popup = driver.latestPopup();
        popup.findViewById(R.id.dateText).performClick();
        driver.pickDate(home, home.getString(R.string.vacating_date), date);
        ((EditText) popup.findViewById(R.id.reasonText)).setText(reason);
        popup.findViewById(R.id.submitButton).performClick();
        // Runs the looper so the submit's validation or request has taken place before the caller
        // checks it.
        idle();
        return popup;
    }

    /**
     * Posts a notice straight to the backend, bypassing the UI, with the date already in
     * dd-MM-yyyy form.
     */
    private void notice(String uuid, String date, String reason) throws Exception {
        driver.call("POST", pg + "/inmate/notice", "{\"inmateUuid\":\"" + uuid + "\",\"checkoutDate\":\"" + date + "\",\"reason\":\"" + reason + "\"}");
    }

    /** The download home asked for last: its file name, its URL on the stand-in, and the file fetched as the request says. */
    private String download(String fileName, String path) throws Exception {
        // Opens a connection for the last download home requested under that file name.
        HttpURLConnection file = driver.openLastDownload(fileName);
        assertEquals(pg + path, file.getURL().getPath());
        assertEquals("application/pdf", file.getContentType());
        // ISO-8859-1 maps each byte to one char, so the binary PDF is kept byte for byte and its
        // text operands can be searched.
        return new String(file.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    private String bedOf(String uuid) throws Exception {
        // Reads the stored check-in details to find the tenant's current bed id.
        String details = driver.get(pg + "/inmate/" + uuid + "/checkInDetails");
        // The greedy leading .* makes the last "bedId" in the reply win; for
        // {"bedId":7,"rent":8000} the result is "7".
        return details.replaceAll(".*\"bedId\":(\\d+).*", "$1");
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty strings, so a match at the very end still counts:
        // "a,b,a" split by "a" gives ["", ",b,", ""], length 3, so 2; part is read as a regex.
        return text.split(part, -1).length - 1;
    }

    /**
     * Clicks the end icon inside the given TextInputLayout, found by the Material library's own
     * view id.
     */
    private static void clickEndIcon(Activity screen, int layout) {
        ((TextInputLayout) screen.findViewById(layout)).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
    }

    /** The bitmap that a PrintHelper job prints. */
    private static Bitmap bitmapOf(PrintDocumentAdapter adapter) throws Exception {
        // Only fields declared on the adapter's own class are scanned; the first one of type
        // Bitmap is returned, and null if there is none.
        for (Field field : adapter.getClass().getDeclaredFields())
            if (field.getType() == Bitmap.class) {
                field.setAccessible(true);
                return (Bitmap) field.get(adapter);
            }
        return null;
    }
}
