/*
 * Drives the owner's check-in flow end to end under Robolectric. Before each test the driver signs
 * in an owner whose PG has rooms A101 and A102 of two beds each and whose rent defaults are saved.
 * A test opens home, taps the drawer's check-in item, works the real screens, then checks what
 * reached the backend through its REST answers, its call log and helpers such as Dues and Credits.
 * The driver, the PG id and the home activity are shared. checkinForm sets home, so next(home),
 * register and requestAadhaarOtp only work after it has run.
 */
package com.pelbeza;

import static com.pelbeza.AppDriver.text;
import static com.pelbeza.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.checkin.AadhaarKycActivity;
import com.pelbeza.activities.checkin.CheckinDetailsActivity;
import com.pelbeza.activities.checkin.UploadActivity;
import com.pelbeza.activities.resources.managedefaults.DefaultsManager;
import com.pelbeza.activities.resources.managedefaults.RentDefaults;
import com.pelbeza.model.BedListModel;
import com.pelbeza.model.dto.InmateDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import backend.Aadhaar;
import backend.Credits;
import backend.Dues;

/**
 * Check-in, from home → drawer "Check-in", against the backend stand-in: a new tenant, the
 * documents, the check-in details with the bed choice, a tenant found by cloud id, and Aadhaar KYC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // a tall screen, so that a list's rows are all laid out
public class CheckinJobsTest {

    /**
     * The Aadhaar number that requestAadhaarOtp both enrols in the backend's register and types
     * into the KYC screen; one constant keeps the typed number equal to the enrolled one.
     */
    private static final String AADHAAR = "123412341234";
    private AppDriver driver;
    /**
     * The signed-in PG's id, read once after sign-in; every REST path below is built from it, so
     * the cloud-id test keeps a separate id for the second PG it adds.
     */
    private String pgId;
    /**
     * Replaced by checkinForm each time it launches home; next(home), register and
     * requestAadhaarOtp read it.
     */
    private Activity home;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        // Frames come only as the clock moves: the upload's progress ring animates without end, and
        // each of its frames would otherwise move the clock and run the next one within one idle().
        ShadowChoreographer.setPaused(true);
        // Must come before the id is read on the next line, since the id is taken from the app's
        // prefs, which this call fills.
        driver.signInOwnerWithPg("Green Nest");
        pgId = PrefsHelper.getPgId(driver.app);
        driver.layOut(1, 1, 0, 2, 2);   // rooms A101 and A102 of two beds each
        RentDefaults defaults = new RentDefaults();   // as the rent defaults screen keeps them
        defaults.setTwoSharingRent("6000");
        defaults.setDefaultAdvance("6000");
        defaults.setDefaultMaintenance("500");
        // Saved locally for this PG id, so the details screen can fill rent 6000, advance 6000 and
        // maintenance 500 for a two-sharing bed, as the proration test expects.
        new DefaultsManager(driver.app).saveEntry(pgId, defaults);
    }

    @After
    public void stop() {
        // Each test builds its own AppDriver in start, and this stops it again.
        driver.stop();
    }

    @Test
    public void aNewTenantIsRegisteredOnceTheRequiredFieldsAreFilledAndTheDocumentsScreenOpens() throws Exception {
        View form = checkinForm();
        fill(form, "Ravi Kumar", "9000000001");
        // Clearing the address hits the form's validation first: the submit must set the address
        // error and send nothing, which the POST count of 1 at the end also confirms.
        type(form, R.id.renter_address, "");
        form.findViewById(R.id.submitButton).performClick();
        assertEquals(driver.app.getString(R.string.address_missing), ((TextInputLayout) form.findViewById(R.id.input_renter_address)).getError());
        type(form, R.id.renter_address, "4 Park Street, Kolkata");
        form.findViewById(R.id.submitButton).performClick();
        // The documents screen is only started after the registration, so next() polls until home
        // has started another activity before building it.
        Activity upload = next(home);
        assertEquals(UploadActivity.class, upload.getClass());
        assertEquals(1, driver.calls("POST /rest/" + pgId + "/inmate -> 200"));
        String inmates = driver.get("/rest/" + pgId + "/inmate");
        // The inmate list's JSON is matched as raw text, so this relies on the field order uuid,
        // name, mobile, bedInfo; bedInfo is empty because no bed has been chosen yet.
        assertTrue(inmates, inmates.contains("\"uuid\":\"" + uuidOf(upload) + "\",\"name\":\"Ravi Kumar\",\"mobile\":\"9000000001\",\"bedInfo\":\"\""));
    }

    @Test
    public void documentsAreUploadedShownFromTheStandInPreviewedAndDeleted() throws Exception {
        Activity upload = register();
        String documents = "/rest/" + pgId + "/inmate/" + uuidOf(upload) + "/document/";
        // On opening, the upload screen asks for each of the three document types and gets 404 for
        // each, as none exist yet; waiting for all three keeps those answers from landing after
        // the uploads below.
        driver.awaitAsTimePasses(() -> driver.calls("GET " + documents + "PHOTO -> 404") + driver.calls("GET " + documents + "ID_PROOF -> 404")
                + driver.calls("GET " + documents + "ADDRESS_PROOF -> 404") == 3);
        // nth is the running count of document POSTs, so the three calls must stay in this order
        // with 1, 2 and 3.
        addDocument(upload, R.id.upload_photo_button, R.id.cameraOption, 1);
        addDocument(upload, R.id.upload_id_button, R.id.galleryOption, 2);
        addDocument(upload, R.id.upload_address_proof_button, R.id.cameraOption, 3);

        // Opened again for the tenant, the screen shows each document as the stand-in serves it.
        Activity again = driver.launch(UploadActivity.class, upload.getIntent());
        // A second UploadActivity from the same intent loads the documents from the backend rather
        // than reusing the first screen's images.
        ImageView photo = again.findViewById(R.id.user_photo), id = again.findViewById(R.id.user_id);
        ImageView address = again.findViewById(R.id.user_address_proof);
        driver.awaitAsTimePasses(() -> photo.getDrawable() != null && id.getDrawable() != null && address.getDrawable() != null);
        photo.performClick();
        // Tapping the photo opens a popup preview, read through Robolectric's latest popup window.
        ImageView preview = shadowOf(driver.app).getLatestPopupWindow().getContentView().findViewById(R.id.image_preview);
        assertNotNull(preview.getDrawable());
        shadowOf(driver.app).getLatestPopupWindow().dismiss();

        again.findViewById(R.id.upload_id_button).performClick();
        // On a screen that already has the ID proof, its button asks to delete it; after
        // confirming, the DELETE is logged and fetching the document throws IOException.
        driver.awaitDialogStartingWith(driver.app.getString(R.string.file_delete_prompt_text)).findViewById(R.id.positiveButton).performClick();
        driver.awaitAsTimePasses(() -> driver.calls("DELETE " + documents + "ID_PROOF -> 200") == 1);
        assertThrows(IOException.class, () -> driver.get(documents + "ID_PROOF"));

        // Done leads to the check-in details for the same tenant, carried in the intent's "data"
        // extra that uuidOf reads.
        again.findViewById(R.id.doneButton).performClick();
        Activity details = driver.next(again);
        assertEquals(CheckinDetailsActivity.class, details.getClass());
        assertEquals(uuidOf(upload), uuidOf(details));
    }

    @Test
    public void theTenantIsCheckedInOnAChosenBedWithTheRentDefaultsAndTheFirstMonthProrated() throws Exception {
        Activity upload = register();
        upload.findViewById(R.id.skip_uploads_button).performClick();
        Activity details = driver.next(upload);
        // Advance still reads 0 here; it becomes 6000 only once a two-sharing bed is chosen below,
        // which is why the defaults are asserted after the bed choice.
        driver.awaitAsTimePasses(() -> driver.calls("GET /rest/" + pgId + "/pg/rentCollectionData -> 200") == 1);
        driver.awaitAsTimePasses(() -> "0".equals(text(details, R.id.renter_advance)));

        details.findViewById(R.id.renter_checkin_date).performClick();
        LocalDate today = LocalDate.now();
        // Asserted so that a missing or unset date picker fails here rather than in the later
        // figures.
        assertTrue(driver.pickDate(details, driver.app.getString(R.string.checkin_date), today));
        details.findViewById(R.id.renter_bed_details).performClick();
        // Choosing A101 from the 2 sharing list gives its first free bed, shown as room A101 bed
        // 1.
        driver.chooseBed(details, "2 sharing", "A101");
        assertEquals(driver.app.getString(R.string.room_bed, "A101", "1"), text(details, R.id.renter_bed_details));
        AppDriver.choose(details.findViewById(R.id.renter_checkin_type), "Monthly");

        // BOM: the first month's rent runs from the check-in day to the month's end.
        double rent = Math.ceil(6000.0 * (today.lengthOfMonth() - today.getDayOfMonth() + 1) / today.lengthOfMonth());
        // Worked example: in a 30-day month with check-in on day 21, rent is ceil(6000 × 10 / 30)
        // = 2000.0, so the fields read 6000, 6000, 500, 2000.0 and 6000 + 2000 + 500 = 8500.0;
        // String.valueOf on the double gives the trailing .0 the fields must show.
        assertEquals(List.of("6000", "6000", "500", String.valueOf(rent), String.valueOf(6000 + rent + 500)),
                List.of(text(details, R.id.renter_monthly_rent), text(details, R.id.renter_advance), text(details, R.id.renter_maintenance),
                        text(details, R.id.renter_monthly_rent_paid), text(details, R.id.renter_amount_to_be_paid)));
        details.findViewById(R.id.checkInButton).performClick();
        // The success dialog's action button leads back to home, as the next assertion checks.
        driver.awaitDialogStartingWith(driver.app.getString(R.string.checkin_successful)).findViewById(R.id.actionButton).performClick();
        assertEquals(UserAccountActivity.class, driver.next(details).getClass());

        // The backend's occupied two-sharing beds must be exactly one, A101 bed 1.
        BedListModel[] occupied = JsonUtils.fromJson(driver.get("/rest/" + pgId + "/availability/2/OCCUPIED"), BedListModel[].class);
        assertEquals("1 A101/1", occupied.length + " " + occupied[0].getRoomNumber() + "/" + occupied[0].getBedNumber());
        String date = today.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // Dates are compared in dd-MM-yyyy, the form the inmate JSON uses.
        assertTrue(driver.get("/rest/" + pgId + "/inmate").contains("\"name\":\"Ravi Kumar\",\"mobile\":\"9000000001\",\"bedInfo\":\"Room A101 / bed 1\",\"checkInDate\":\"" + date + "\",\"rent\":6000.0"));
        // The last day of the check-in month, where the prorated rent and the maintenance periods
        // end.
        String month = today.withDayOfMonth(today.lengthOfMonth()).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // Three dues in this order: the prorated rent fully paid to the month's end, the 6000
        // advance unpaid for the check-in day alone, and the 500 maintenance unpaid to the month's
        // end.
        assertEquals(List.of("RENT " + rent + " " + rent + " PAID " + date + "-" + month, "ADVANCE 6000.0 0.0 UNPAID " + date + "-" + date,
                        "MAINTENANCE 500.0 0.0 UNPAID " + date + "-" + month),
                Dues.of(driver.backend, pgId).stream().map(d -> d.get("paymentType") + " " + d.get("amountToBePaid") + " " + d.get("amountPaid")
                        + " " + d.get("status") + " " + d.get("month") + "-" + d.get("toMonth")).toList());
    }

    @Test
    public void aTenantCheckedInBeforeIsFoundByCloudIdWithTheDocumentsAndRegisteredHere() throws Exception {
        // The tenant and all three documents are created through the driver under Green Nest
        // before the app is opened.
        String uuid = driver.checkIn("Meena Das", "9000000002", 2, 6000);
        for (String type : List.of("PHOTO", "ID_PROOF", "ADDRESS_PROOF"))
            driver.uploadDocument(uuid, type);
        // The PG id read after adding Blue Nest is the new one, so the form below works for Blue
        // Nest and the tenant must end up registered there.
        driver.addPg("Blue Nest");
        String bluePg = PrefsHelper.getPgId(driver.app);

        View form = checkinForm();
        type(form, R.id.checkin_pg_cloud_id, uuid);
        // The search runs from the cloud id field's end icon, found by Material's own view id.
        form.findViewById(R.id.checkin_pg_cloud_id_input).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        driver.awaitAsTimePasses(() -> shadowOf(driver.app).getLatestPopupWindow() != null);
        View popup = shadowOf(driver.app).getLatestPopupWindow().getContentView();
        // The test takes each document image turning enabled as that document having loaded, so
        // waiting for all three covers the three fetches.
        driver.awaitAsTimePasses(() -> popup.findViewById(R.id.photo_image).isEnabled() && popup.findViewById(R.id.id_proof_image).isEnabled()
                && popup.findViewById(R.id.address_image).isEnabled());
        assertEquals(List.of("Meena Das", "9000000002"), List.of(text(popup, R.id.inmate_name), text(popup, R.id.inmate_mobile)));

        popup.findViewById(R.id.proceedButton).performClick();
        Activity details = next(home);
        assertEquals(CheckinDetailsActivity.class, details.getClass());
        assertEquals(uuid, uuidOf(details));
        // Proceeding registers the same uuid under the second PG, which its inmate list shows.
        assertTrue(driver.get("/rest/" + bluePg + "/inmate").contains("\"uuid\":\"" + uuid + "\",\"name\":\"Meena Das\""));
    }

    @Test
    public void aadhaarKycFillsTheFormAndUsesOneKycCredit() throws Exception {
        // One credit given here; the final assertion expects it spent, leaving credits 0.
        Credits.give(driver.backend, pgId, "kyc", 1);
        View form = checkinForm();
        Activity kyc = requestAadhaarOtp(form);
        // The OTP container turning visible marks that the OTP request went through.
        driver.awaitAsTimePasses(() -> kyc.findViewById(R.id.otpContainer).getVisibility() == View.VISIBLE);
        // The OTP is read from the last SMS sent to 9000000003, the mobile in the Aadhaar record
        // rather than the one typed on the KYC screen; the regex group captures the six digits.
        type(kyc.getWindow().getDecorView(), R.id.otpView, driver.lastSms("9000000003", "(\\d{6}) is your Aadhaar OTP"));
        kyc.findViewById(R.id.submitButton).performClick();
        driver.awaitAsTimePasses(() -> kyc.findViewById(R.id.aadhaarInfoContainer).getVisibility() == View.VISIBLE);
        assertEquals("Ravi Kumar", text(kyc, R.id.name));

        // Back finishes KYC with a result that Robolectric does not hand to home by itself, so it
        // is passed on by hand and the main looper idled before the form is read.
        kyc.onBackPressed();
        shadowOf(home).receiveResult(kyc.getIntent(), shadowOf(kyc).getResultCode(), shadowOf(kyc).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The form takes the name and address from the Aadhaar record, the emergency contact name
        // from its care_of field, and the mobile typed on the KYC screen.
        assertEquals(List.of("Ravi Kumar", "9000000001", "S/O Mohan Kumar", "4 Park Street, Kolkata"), List.of(text(form, R.id.renter_name),
                text(form, R.id.renter_mobile), text(form, R.id.emergency_contact_name), text(form, R.id.renter_address)));
        assertTrue(driver.get("/rest/" + pgId + "/kyc/plans").contains("\"credits\":0"));
    }

    @Test
    public void withoutKycCreditsTheAppOffersThePlansAndTheGatewayLeavesThemUnbought() throws Exception {
        Activity kyc = requestAadhaarOtp(checkinForm());
        // With no credits given, requesting the OTP brings a dialog about having none; its
        // positive button opens the plans popup.
        driver.awaitDialogStartingWith("You have no KYC credits left").findViewById(R.id.positiveButton).performClick();
        driver.awaitAsTimePasses(() -> shadowOf(driver.app).getLatestPopupWindow() != null && shadowOf(driver.app).getLatestPopupWindow().isShowing());
        View popup = shadowOf(driver.app).getLatestPopupWindow().getContentView();
        assertEquals("0", text(popup, R.id.kyc_credit_count));
        popup.findViewById(R.id.proceedButton).performClick();
        driver.awaitAsTimePasses(() -> shadowOf(kyc).peekNextStartedActivity() != null);
        // Proceeding starts Razorpay's checkout activity; nothing completes it, so no credit is
        // bought and credits stay at 0.
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(kyc).getNextStartedActivity().getComponent().getClassName());
        assertTrue(driver.get("/rest/" + pgId + "/kyc/plans").contains("\"credits\":0"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Home, landed, then the drawer's "Check-in": the form it shows. */
    private View checkinForm() {
        home = driver.launch(UserAccountActivity.class, new Intent());
        // awaitLanding gives home's navigation view once landed, and its menu item is triggered as
        // a drawer tap would.
        driver.awaitLanding(home).getMenu().performIdentifierAction(R.id.nav_checkin, 0);
        // The form is in place once renter_name exists; the content frame holding it is returned
        // so its fields can be found within it.
        driver.awaitAsTimePasses(() -> home.findViewById(R.id.renter_name) != null);
        return home.findViewById(R.id.content_frame);
    }

    /**
     * Fills every field the submit checks; only name and mobile vary, the rest are fixed.
     */
    private static void fill(View form, String name, String mobile) {
        type(form, R.id.renter_name, name);
        type(form, R.id.renter_mobile, mobile);
        type(form, R.id.renter_email, "ravi@example.com");
        type(form, R.id.emergency_contact_name, "Mohan Kumar");
        type(form, R.id.emergency_contact_number, "9000000009");
        type(form, R.id.renter_address, "4 Park Street, Kolkata");
    }

    /** A new tenant registered through the form: the documents screen it opens. */
    private Activity register() {
        View form = checkinForm();
        fill(form, "Ravi Kumar", "9000000001");
        form.findViewById(R.id.submitButton).performClick();
        return next(home);
    }

    /**
     * The screens carry the tenant as a serialized InmateDto under "data", whose uuid ties a
     * screen to the backend's paths.
     */
    private static String uuidOf(Activity screen) {
        return ((InmateDto) screen.getIntent().getSerializableExtra("data")).getUuid();
    }

    /**
     * The upload button, the bottom sheet's choice, then the camera or gallery and the crop,
     * answered as those apps would; waits for the upload, the screen's nth.
     */
    private void addDocument(Activity upload, int button, int source, int nth) throws IOException {
        upload.findViewById(button).performClick();
        driver.answerPicture(upload, source);
        // Counts successful document POSTs for the whole test, so nth must be the total uploads so
        // far.
        driver.awaitAsTimePasses(() -> driver.calls("POST /rest/" + pgId + "/inmate/document -> 200") == nth);
    }

    /** The screen that `from` starts, once it does. */
    private Activity next(Activity from) {
        // peekNextStartedActivity leaves the intent queued, so driver.next can still take it.
        driver.awaitAsTimePasses(() -> shadowOf(from).peekNextStartedActivity() != null);
        return driver.next(from);
    }

    /** Aadhaar KYC from the form, with a number the register holds; the OTP requested. */
    private Activity requestAadhaarOtp(View form) throws IOException {
        // A generated picture, base64-encoded without line breaks, serves as the Aadhaar record's
        // photo.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        AppDriver.writePicture(photo);
        Aadhaar.enrol(driver.backend, AADHAAR, Map.of("name", "Ravi Kumar", "gender", "M", "care_of", "S/O Mohan Kumar", "dob", "01-01-2000",
                "address", "4 Park Street, Kolkata", "photo_link", Base64.encodeToString(photo.toByteArray(), Base64.NO_WRAP), "mobile", "9000000003"));
        form.findViewById(R.id.aadhaarKycButton).performClick();
        // The KYC screen is built from the intent home started, so it gets whatever extras the
        // form passes.
        Activity kyc = driver.launch(AadhaarKycActivity.class, shadowOf(home).getNextStartedActivity());
        type(kyc.getWindow().getDecorView(), R.id.aadhaarNumber, AADHAAR);
        type(kyc.getWindow().getDecorView(), R.id.mobile, "9000000001");
        // Submitting requests the OTP; callers then wait for either the OTP container or the
        // no-credit dialog.
        kyc.findViewById(R.id.submitButton).performClick();
        return kyc;
    }
}
