/*
 * Exercises the payment screens through Robolectric against the driver's backend: the payments
 * tabs and date range, receipts, single and multiple collections, reminders, bank-transfer
 * approvals and the partial-payments lookup. Before each test an owner is signed in with one PG,
 * rooms are laid out and one tenant on RAVI's number is checked in, which raises that tenant's
 * rent and advance dues. The tests act on the screens and then read the dues back through REST
 * with dues() and due(); pay() records cash straight through the backend to set up paid states.
 * card() waits until a list shows the wanted card, and collect() and submit() walk one collection
 * from a card back to the screen it returns to.
 */
package com.pelbeza;

import static com.pelbeza.AppDriver.idle;
import static com.pelbeza.AppDriver.openDrawerItem;
import static com.pelbeza.AppDriver.pickRange;
import static com.pelbeza.AppDriver.text;
import static com.pelbeza.AppDriver.texts;
import static com.pelbeza.AppDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.ReceiptActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.payments.CollectPaymentActivity;
import com.pelbeza.activities.payments.PaymentsActivity;
import com.pelbeza.activities.profile.licensemanagement.RenewPGLicenseActivity;
import com.pelbeza.model.dto.PaymentListDto;
import com.pelbeza.services.payments.MultiplePaymentsService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import backend.Credits;
import backend.TestControls;
import constants.Permissions;

/**
 * Payments (drawer #6), payment approvals (#7), partial payments (#5, the legacy client) and a
 * tenant's payments from inmates, through the real screens against the backend stand-in, on the
 * dues that check-ins raise there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintJobs.class, qualifiers = "w360dp-h1600dp")   // room for every card
public class PaymentsJobsTest {

    /**
     * Formats payment dates both for the JSON that pay() sends and for the date typed into the
     * partial-payments screen.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Mobile numbers of the tenants; RAVI is checked in before every test, MEERA only by the tests
     * that call checkIn for her.
     */
    private static final String RAVI = "9000000001", MEERA = "9000000002";

    /**
     * Owns the app, the backend and the waits; it is stopped after each test.
     */
    private AppDriver driver;
    /**
     * The screen that collect() waits to see replaced, so tests reassign it after a collection
     * returns them somewhere else.
     */
    private Activity home;
    /**
     * REST prefix "/rest/" plus the PG id, shared by every backend path built here.
     */
    private String pg;

    @Before
    public void start() throws Exception {
        // The order matters: the PG id exists only after the owner's sign-in, and the check-in
        // must come before launchHome so the dues are there when the screens first load.
        driver = new AppDriver();
        driver.signInOwnerWithPg("Green Nest");
        // Read from preferences, where the sign-in stored the PG id.
        pg = "/rest/" + PrefsHelper.getPgId(driver.app);
        driver.layOut(1, 1, 0, 2, 2);
        driver.checkIn("Ravi Kumar", RAVI, 2, 6000);
        home = driver.launchHome();
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void theTabsListTheDuesOverTheRangeAndATenantGetsTheRentDueText() throws Exception {
        // The advance is paid in full through the backend first, so it leaves the default tab and
        // only the rent card is listed there.
        PaymentListDto rent = due("RENT"), advance = due("ADVANCE");
        pay(advance, advance.getAmountDue());
        RecyclerView list = openDrawerItem(home, R.id.nav_payments).findViewById(R.id.payments_recycler_view);
        card(list, "Rent for " + rent.getMonth() + " to " + rent.getToMonth());
        // The count is checked after card() finds the rent, so it proves the paid advance is
        // absent rather than not yet loaded.
        assertEquals(1, list.getChildCount());

        // The paid tab lists only the advance, and the all tab then lists both dues, which the
        // await checks as the list reloads.
        home.findViewById(R.id.payments_paid).performClick();
        card(list, "Advance for " + advance.getMonth() + " to " + advance.getToMonth());
        assertEquals(1, list.getChildCount());
        home.findViewById(R.id.payments_all).performClick();
        driver.await(() -> { idle(); return list.getChildCount() == 2; });

        // Tapping the tenant's number opens a popup whose message entry starts an SMS intent to
        // that number.
        card(list, "Ravi Kumar", "Rent for").findViewById(R.id.payments_card_inmate_numberText).performClick();
        shadowOf(driver.app).getLatestPopupWindow().getContentView().findViewById(R.id.message).performClick();
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals("sms:" + RAVI, sms.getDataString());
        // The SMS body is the rent_due_message string filled with the PG name, the rent's amount
        // due and its period.
        assertEquals(home.getString(R.string.rent_due_message, "Green Nest", rent.getAmountDue(),
                "rent for " + rent.getMonth() + " to " + rent.getToMonth()), sms.getStringExtra("sms_body"));

        home.findViewById(R.id.dateRangeText).performClick();   // a range before the check-in
        // Three to two months back, no due exists, so the list empties once the picked range is
        // applied.
        pickRange(home, "paymentDateRangePicker", LocalDate.now().minusMonths(3), LocalDate.now().minusMonths(2));
        driver.await(() -> { idle(); return list.getChildCount() == 0; });
    }

    @Test
    public void aPaidPaymentShowsItsHistoryAndItsReceiptIsDownloadedAndPrinted() throws Exception {
        PaymentListDto advance = due("ADVANCE");
        // Two part payments give the history two entries: 2000 and the remainder.
        pay(advance, 2000);
        pay(advance, advance.getAmountDue() - 2000);
        View screen = openDrawerItem(home, R.id.nav_payments);
        home.findViewById(R.id.payments_paid).performClick();
        View card = card(screen.findViewById(R.id.payments_recycler_view), "Advance for " + advance.getMonth() + " to " + advance.getToMonth());
        card.findViewById(R.id.payments_details).performClick();
        View history = driver.onTop(R.id.data_container).getRootView();
        // The entries show as String.valueOf of a double, so 2000 appears as "2000.0".
        driver.await(() -> { idle(); return texts(history).containsAll(List.of("2000.0", String.valueOf(advance.getAmountDue() - 2000))); });
        history.findViewById(R.id.popupCloseButton).performClick();

        // One tap both saves the receipt and hands a print adapter to PrintJobs, whose printed
        // list fills when printing starts.
        card.findViewById(R.id.payments_receipt).performClick();
        driver.await(() -> { idle(); return !PrintJobs.printed.isEmpty(); });
        // The same receipt is fetched straight from the backend to compare against the file the
        // app saved.
        byte[] receipt = driver.call("GET", pg + "/payment/" + advance.getPaymentId() + "/downloadReceipt", null).getInputStream().readAllBytes();
        // ISO-8859-1 maps each byte to one char, so the PDF header and its text can be matched
        // without any decoding failure.
        assertTrue(new String(receipt, "ISO-8859-1").startsWith("%PDF-1.4") && new String(receipt, "ISO-8859-1").contains("(Received from: Ravi Kumar"));
        // The app saves the receipt in its external downloads folder as Receipt_ plus the payment
        // id plus ".pdf".
        File saved = new File(driver.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Receipt_" + advance.getPaymentId() + ".pdf");
        assertArrayEquals(receipt, Files.readAllBytes(saved.toPath()));
        // A one-element array lets the anonymous callback hand back the document name.
        String[] printed = new String[1];
        // Only the layout callback is used; the print job's document name must equal the saved
        // file's name.
        PrintJobs.printed.get(0).onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                printed[0] = info.getName();
            }
        }, null);
        assertEquals(saved.getName(), printed[0]);
    }

    @Test
    public void collectingAPaymentShrinksItsDueAndBackReturnsToPayments() throws Exception {
        PaymentListDto rent = due("RENT");
        Activity collect = collect(card(openDrawerItem(home, R.id.nav_payments).findViewById(R.id.payments_recycler_view), "Ravi Kumar", "Rent for"));
        // 1000 collected plus a 100 discount leave the shown due 1100 lower; a due of 6000 would
        // show 4900.
        type(collect, R.id.amount_collected, "1000");
        collect.findViewById(R.id.rent_discount_checkbox).performClick();
        type(collect, R.id.discount_amount, "100");
        assertEquals(String.valueOf(rent.getAmountDue() - 1100), ((TextView) collect.findViewById(R.id.amount_due)).getText().toString());
        // An Electricity charge of 400 with 150 paid is added as one row in the additional-amount
        // container.
        collect.findViewById(R.id.additional_amount_checkbox).performClick();
        AppDriver.choose(collect.findViewById(R.id.additional_amount_type), "Electricity");
        type(collect, R.id.additional_amount, "400");
        type(collect, R.id.additional_amount_paid, "150");
        collect.findViewById(R.id.add_additional_amount_button).performClick();
        // The row's amount edited and saved, then opened and saved again: the new amount stays.
        View row = ((ViewGroup) collect.findViewById(R.id.additional_amount_data_container)).getChildAt(0);
        row.findViewById(R.id.edit_additional_amount_button).performClick();
        ((EditText) row.findViewById(R.id.additional_amount)).setText("500");
        row.findViewById(R.id.save_button).performClick();
        assertEquals(collect.getString(R.string.payable_amount_label, 500.0), ((TextView) row.findViewById(R.id.additional_amount_payable_label)).getText().toString());
        row.findViewById(R.id.edit_additional_amount_button).performClick();
        row.findViewById(R.id.save_button).performClick();
        // submit returns the screen that Back leads to, which becomes home so later lookups read
        // its list.
        home = submit(collect);
        assertEquals(6, home.getIntent().getIntExtra("fragmentIndex", 0));
        // The backend due drops by the collected 1000 plus the 100 discount, and the discount is
        // stored on the rent.
        assertEquals(rent.getAmountDue() - 1100, due("RENT").getAmountDue(), 0.001);
        assertEquals(100, due("RENT").getDiscount(), 0.001);
        PaymentListDto electricity = due("ELECTRICITY");   // raised with the rent, for its period
        // The added row becomes its own due carrying the edited 500, the 150 paid and the rent's
        // months.
        assertEquals(List.of(500.0, 150.0, rent.getMonth(), rent.getToMonth()),
                List.of(electricity.getAmountToBePaid(), electricity.getAmountPaid(), electricity.getMonth(), electricity.getToMonth()));
        // The reloaded payments list shows the rent's new, lower due.
        card(home.findViewById(R.id.payments_recycler_view), String.valueOf(rent.getAmountDue() - 1100));
    }

    @Test
    public void aTenantsPaymentsOpenFromInmatesAndACollectionThereReturnsToThem() throws Exception {
        PaymentListDto advance = due("ADVANCE");
        View inmates = openDrawerItem(home, R.id.nav_inmates);
        // The tenant's payments button opens a PaymentsActivity listing only that tenant's two
        // dues.
        card(inmates.findViewById(R.id.inmates_recycler_view), "Ravi Kumar").findViewById(R.id.inmate_card_payments_button).performClick();
        Activity payments = driver.awaitNext(home);
        assertEquals(PaymentsActivity.class, payments.getClass());
        RecyclerView list = payments.findViewById(R.id.payments_recycler_view);
        driver.await(() -> { idle(); return list.getChildCount() == 2; });
        assertEquals("Ravi Kumar", ((TextView) payments.findViewById(R.id.payments_inmate_nameText)).getText().toString());

        // collect() waits for a screen started from home, so home must be this tenant screen.
        home = payments;
        // No amount is typed, yet the advance ends fully paid, and Back returns to the tenant's
        // payments rather than to home.
        payments = submit(collect(card(list, "Advance for " + advance.getMonth() + " to " + advance.getToMonth())));
        assertEquals(PaymentsActivity.class, payments.getClass());
        assertEquals(0, due("ADVANCE").getAmountDue(), 0.001);
        RecyclerView reloaded = payments.findViewById(R.id.payments_recycler_view);
        card(reloaded, "Rent for");
        // Only the rent card remains after the advance is paid.
        assertEquals(1, reloaded.getChildCount());
    }

    @Test
    public void aCollectionAboveTheDueOrWithoutAnAmountIsNotSent() throws Exception {
        PaymentListDto rent = due("RENT");
        Activity collect = collect(card(openDrawerItem(home, R.id.nav_payments).findViewById(R.id.payments_recycler_view), "Ravi Kumar", "Rent for"));
        TextInputLayout amount = collect.findViewById(R.id.amount_collected_input);
        // One more than the due is refused with a message that names the due.
        type(collect, R.id.amount_collected, String.valueOf(rent.getAmountDue() + 1));
        collect.findViewById(R.id.proceed_button).performClick();
        assertEquals(collect.getString(R.string.invalid_collected_amount, String.valueOf(rent.getAmountDue())), amount.getError());
        // An empty amount gets its own message.
        type(collect, R.id.amount_collected, "");
        collect.findViewById(R.id.proceed_button).performClick();
        assertEquals(collect.getString(R.string.amount_missing), amount.getError());
        idle();
        // Neither refused input reaches the confirmation dialog.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The stand-in refuses the same, whoever sends it.
        String put = "{\"payment\":{\"paymentId\":" + rent.getPaymentId() + ",\"paymentMode\":\"CASH\",\"amountPaid\":%s}}";
        // The AssertionError is not an IOException, so if the backend accepts a value it escapes
        // the catch and fails the test.
        for (String paid : List.of(String.valueOf(rent.getAmountDue() + 1), "0"))
            try {
                driver.call("PUT", pg + "/payment", String.format(put, paid));
                throw new AssertionError("collected " + paid);
            } catch (java.io.IOException refused) {
                assertTrue(refused.getMessage().endsWith("answered 400"));
            }
        // Neither refused PUT changed the rent's due.
        assertEquals(rent.getAmountDue(), due("RENT").getAmountDue(), 0.001);
    }

    @Test
    public void severalPaymentsAreCollectedAtOnceAndTheServiceStopsAfterTheLastAnswer() throws Exception {
        // A second tenant gives four cards, a rent and an advance each.
        driver.checkIn("Meera Shah", MEERA, 2, 5000);
        View screen = openDrawerItem(home, R.id.nav_payments);
        RecyclerView list = screen.findViewById(R.id.payments_recycler_view);
        driver.await(() -> { idle(); return list.getChildCount() == 4; });
        screen.findViewById(R.id.collect_multiple_payments_button).performClick();
        // Advances the main looper 1.1 seconds so work the button posts with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        driver.await(() -> card(list, "Meera Shah", "Rent for").findViewById(R.id.payment_select_checkbox).isShown());   // the reload in selection mode
        card(list, "Meera Shah", "Rent for").findViewById(R.id.payment_select_checkbox).performClick();
        card(list, "Ravi Kumar", "Advance for").findViewById(R.id.payment_select_checkbox).performClick();
        screen.findViewById(R.id.save_payments_button).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();

        // The app only asks for the service to start, so the test builds and runs it itself with
        // the recorded intent.
        Intent started = shadowOf(driver.app).getNextStartedService();
        assertEquals(MultiplePaymentsService.class.getName(), started.getComponent().getClassName());
        MultiplePaymentsService service = Robolectric.buildService(MultiplePaymentsService.class, started).create().startCommand(0, 1).get();
        driver.await(() -> shadowOf(service).isStoppedBySelf());
        // Exactly two PUTs succeeded, one for each selected due.
        assertEquals(2, driver.calls("PUT " + pg + "/payment -> 200"));
        // Dues cleared to zero, in the order the backend lists them, so the first tenant's advance
        // precedes the second tenant's rent.
        List<String> paid = Arrays.stream(dues()).filter(d -> d.getAmountDue() == 0).map(d -> d.getInmateName() + " " + d.getPaymentType()).toList();
        assertEquals(List.of("Ravi Kumar ADVANCE", "Meera Shah RENT"), paid);
    }

    @Test
    public void rentDueRemindersUseThePgsCreditsAndWithNoneLeftOfferToBuySome() throws Exception {
        driver.checkIn("Meera Shah", MEERA, 2, 5000);
        // Five SMS credits; one reminder to each of the two tenants leaves three.
        Credits.give(driver.backend, PrefsHelper.getPgId(driver.app), "sms", 5);
        View screen = openDrawerItem(home, R.id.nav_payments);
        // The reminder is tapped only after the list's first GET, so the screen has loaded its
        // dues.
        driver.awaitCalls("GET " + pg + "/payment -> 200", 1);
        screen.findViewById(R.id.send_sms_reminder_button).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        driver.awaitText(home, home.getString(R.string.rent_due_reminder_initiated, "SMS"));
        assertTrue(driver.backend.log().stream().anyMatch(l -> l.startsWith("SMS to " + RAVI + ": Reminder from Green Nest: Rs. ")));
        assertTrue(driver.backend.log().stream().anyMatch(l -> l.startsWith("SMS to " + MEERA + ": Reminder from Green Nest: Rs. ")));
        assertEquals(3, new JSONObject(driver.get(pg + "/sms/plans")).getLong("credits"));

        screen.findViewById(R.id.send_whatsapp_reminder_button).performClick();   // no WhatsApp credits
        driver.awaitDialogView(R.id.positiveButton).performClick();
        // The confirmed WhatsApp reminder finds no credits and offers a purchase instead.
        driver.awaitDialog("You have no WhatsApp credits left. Buy credits to send rent due reminders.");
        driver.awaitDialogView(R.id.positiveButton).performClick();
        driver.onTop(R.id.whatsapp_credit_count);
        // Proceed in the credits popup starts the checkout activity, whose OPTIONS JSON carries
        // the amount.
        driver.onTop(R.id.proceedButton).performClick();
        driver.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent checkout = shadowOf(home).getNextStartedActivity();
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        assertEquals(8000, new JSONObject(String.valueOf(checkout.getExtras().get("OPTIONS"))).getLong("amount"));
        // No WhatsApp message went out.
        assertTrue(driver.backend.log().stream().noneMatch(l -> l.startsWith("WhatsApp to ")));
    }

    @Test
    public void aCollectionByBankWaitsForApprovalAndApprovingItMakesItPaid() throws Exception {
        PaymentListDto advance = due("ADVANCE");
        View card = card(openDrawerItem(home, R.id.nav_payments).findViewById(R.id.payments_recycler_view), "Advance for " + advance.getMonth() + " to " + advance.getToMonth());
        Activity collect = collect(card);
        // NEFT/IMPS with a reference number records the collection as pending, so the advance's
        // due stays unchanged.
        collect.findViewById(R.id.neft_imps_radio).performClick();
        type(collect, R.id.referenceNumber, "UTR 4471");
        home = submit(collect);
        assertEquals(advance.getAmountDue(), due("ADVANCE").getAmountDue(), 0.001);   // not yet

        RecyclerView approvals = openDrawerItem(home, R.id.nav_payment_approvals).findViewById(R.id.payment_approvals_recycler_view);
        View pending = card(approvals, "UTR 4471");
        // The pending card shows the tenant, the mode and the advance's month.
        assertTrue(texts(pending).containsAll(List.of("Ravi Kumar", "NEFT_IMPS", advance.getMonth())));
        pending.findViewById(R.id.payment_approval_button).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        driver.awaitText(home, home.getString(R.string.payment_approved));
        // Two GETs of the pending list, the first load and the reload after approving, show the
        // list was refreshed.
        driver.awaitCalls("GET " + pg + "/payment/pendingApproval -> 200", 2);
        driver.await(() -> { idle(); return approvals.getChildCount() == 0; });
        // Approving is what clears the advance's due.
        assertEquals(0, due("ADVANCE").getAmountDue(), 0.001);
    }

    @Test
    public void aManagerIsNotOfferedApprovalsAndTheStandInRefusesThemTheList() throws Exception {
        PaymentListDto advance = due("ADVANCE");
        // A UPI collection of 500 is recorded through the backend before the manager signs in.
        driver.call("PUT", pg + "/payment", "{\"payment\":{\"paymentId\":" + advance.getPaymentId() + ",\"paymentMode\":\"UPI\",\"amountPaid\":500}}");
        driver.signIn("9123456780", driver.addUser("Manager", "9123456780", "Kiran", "Das"));
        home = driver.launch(UserAccountActivity.class, new Intent());
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // The drawer is built asynchronously, so the hidden approvals item is awaited before the
        // payments item is checked.
        driver.await(() -> !menu.findItem(R.id.nav_payment_approvals).isVisible());
        assertTrue(menu.findItem(R.id.nav_payments).isVisible());
        try {
            // The backend answers 403 to a manager, and driver.get raises it as an IOException
            // whose message ends with the status.
            driver.get(pg + "/payment/pendingApproval");
            throw new AssertionError("approvals shown to a manager");
        } catch (java.io.IOException refused) {
            // Any other status, or a success, fails the test.
            assertTrue(refused.getMessage().endsWith("answered 403"));
        }
    }

    @Test
    public void aPartialPaymentIsLookedUpByMobileRecordedAndItsReceiptShown() throws Exception {
        PaymentListDto rent = due("RENT"), advance = due("ADVANCE");
        // The lookup screen shows the sum of both dues as the amount to be paid.
        double owed = rent.getAmountDue() + advance.getAmountDue();
        View screen = openDrawerItem(home, R.id.nav_partial_payments);
        EditText mobile = screen.findViewById(R.id.collections_mobile);
        mobile.requestFocus();
        mobile.setText("9000000009");   // nobody's
        // A number with no tenant gets a dialog naming it; it is dismissed before the next lookup.
        driver.awaitDialog("No tenant of this PG has the mobile number 9000000009");
        ShadowDialog.getLatestDialog().dismiss();
        mobile.requestFocus();
        mobile.setText(RAVI);
        driver.await(() -> { idle(); return screen.findViewById(R.id.collections_dynamic_content).getVisibility() == View.VISIBLE; });
        assertEquals("Ravi Kumar", text(screen, R.id.collections_name));
        // Amounts are shown with two decimals, so each expected value uses "%.2f".
        assertEquals(String.format("%.2f", owed), text(screen, R.id.collections_amount_tobe_paid));
        screen.findViewById(R.id.unpaid_amount_details_button).performClick();
        View breakup = shadowOf(driver.app).getLatestPopupWindow().getContentView();
        // The breakup popup lists each due as its period and its amount.
        assertTrue(texts(breakup).contains("Rent for " + rent.getMonth() + " to " + rent.getToMonth() + ": Rs. " + String.format("%.2f", rent.getAmountDue())));
        breakup.findViewById(R.id.amount_breakup_close).performClick();

        type(screen, R.id.collections_amount_paid, "100");   // the screen takes more than Rs. 100
        type(screen, R.id.collections_payment_date, LocalDate.now().format(DATE));
        screen.findViewById(R.id.collections_save_button).performClick();
        // The refusal is shown on the amount field and nothing is sent.
        assertEquals("Enter a valid amount greater than Rs.100", ((TextInputLayout) screen.findViewById(R.id.collections_input_amount_paid)).getError());
        // The rent plus 500 is confirmed in the dialog that Save opens.
        type(screen, R.id.collections_amount_paid, String.valueOf(rent.getAmountDue() + 500));
        screen.findViewById(R.id.collections_save_button).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        Activity receipt = driver.awaitNext(home);
        assertEquals(ReceiptActivity.class, receipt.getClass());
        driver.await(() -> { idle(); return receipt.findViewById(R.id.receipt_layout).getVisibility() == View.VISIBLE; });
        assertEquals("Receipt - Payments", text(receipt.getWindow().getDecorView(), R.id.receipt_title));
        assertEquals(String.format("%.2f", rent.getAmountDue() + 500), text(receipt.getWindow().getDecorView(), R.id.receipt_amount_received));
        // The payment clears the rent first and puts the 500 left over toward the advance, so the
        // balance is owed minus the rent minus 500.
        assertEquals(String.format("%.2f", owed - rent.getAmountDue() - 500), text(receipt.getWindow().getDecorView(), R.id.receipt_balance_due));
        assertEquals("Ravi Kumar", text(receipt.getWindow().getDecorView(), R.id.receipt_paid_by));
        assertEquals(0, due("RENT").getAmountDue(), 0.001);
        assertEquals(advance.getAmountDue() - 500, due("ADVANCE").getAmountDue(), 0.001);

        receipt.onBackPressed();
        idle();
        // Back from the receipt starts a screen with fragmentIndex 5.
        assertEquals(5, shadowOf(receipt).getNextStartedActivity().getIntExtra("fragmentIndex", 0));
    }

    @Test
    public void aPartialPaymentLookupWithAnotherUsersIdEndsTheSession() throws Exception {
        View screen = openDrawerItem(home, R.id.nav_partial_payments);
        // A user id differing from the signed-in one makes the lookup end the session.
        PrefsHelper.setUserPreference(driver.app, Permissions.USER_ID.get(), "someone-else");
        EditText mobile = screen.findViewById(R.id.collections_mobile);
        mobile.requestFocus();
        mobile.setText(RAVI);
        driver.awaitDialog("Your session has expired. Please sign in again.");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Confirming opens the login screen and the app is signed out.
        assertFalse(PrefsHelper.isLoggedIn(driver.app));
    }

    @Test
    public void aPartialPaymentLookupOnAnExpiredLicenceLeadsToItsRenewalAndBackHome() {
        // Expires the PG's licence in the backend before the lookup.
        TestControls.expireLicence(driver.backend, PrefsHelper.getPgId(driver.app));
        EditText mobile = openDrawerItem(home, R.id.nav_partial_payments).findViewById(R.id.collections_mobile);
        mobile.requestFocus();
        mobile.setText(RAVI);
        driver.awaitDialogStartingWith("The licence of Green Nest has expired");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Activity renew = driver.awaitNext(home);
        assertEquals(RenewPGLicenseActivity.class, renew.getClass());
        renew.onBackPressed();
        idle();
        // Back from the renewal screen goes to the home activity.
        assertEquals(UserAccountActivity.class.getName(), shadowOf(renew).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------------

    /** The dues of the PG as the stand-in has them, oldest first. */
    private PaymentListDto[] dues() throws Exception {
        // status=all includes paid dues, so tests can see dues after they reach zero.
        return JsonUtils.fromJson(driver.get(pg + "/payment?status=all"), PaymentListDto[].class);
    }

    /** Ravi's due of a type. */
    private PaymentListDto due(String type) throws Exception {
        // Only RAVI's dues are searched; orElseThrow fails the test when that type is missing.
        return Arrays.stream(dues()).filter(d -> d.getMobile().equals(RAVI) && d.getPaymentType().name().equals(type)).findFirst().orElseThrow();
    }

    /** A cash collection straight through the stand-in. */
    private void pay(PaymentListDto due, double amount) throws Exception {
        // The amount joins the JSON as a double, for example 2000.0, and the date is today's in
        // the DATE pattern.
        driver.call("PUT", pg + "/payment", "{\"payment\":{\"paymentId\":" + due.getPaymentId() + ",\"paymentMode\":\"CASH\",\"amountPaid\":"
                + amount + ",\"paymentDate\":\"" + LocalDate.now().format(DATE) + "\"}}");
    }

    /** Taps Collect on a payment card; gives the collection screen it opens. */
    private Activity collect(View card) {
        card.findViewById(R.id.payments_collect).performClick();
        // awaitNext(home) waits for the activity that home started, which is why tests reassign
        // home when they collect elsewhere.
        Activity collect = driver.awaitNext(home);
        assertEquals(CollectPaymentActivity.class, collect.getClass());
        return collect;
    }

    /** Proceeds, confirms, and dismisses the success message; gives the screen that Back leads to. */
    private Activity submit(Activity collect) {
        collect.findViewById(R.id.proceed_button).performClick();
        // The first dialog confirms the collection, the second is the success message; after it
        // closes, collect finishes and next gives the screen it started.
        driver.awaitDialogView(R.id.positiveButton).performClick();
        driver.awaitDialogView(R.id.actionButton).performClick();
        Activity back = driver.next(collect);
        idle();
        return back;
    }

    /** The card of a list that shows texts starting so, once it does. */
    private View card(View list, String... starts) {
        // Lists are passed as View, so callers can hand over findViewById results directly.
        RecyclerView cards = (RecyclerView) list;
        // A one-element array lets the lambda keep the match across retries.
        View[] found = new View[1];
        driver.await(() -> {
            idle();
            for (int i = 0; i < cards.getChildCount(); i++) {
                List<String> texts = texts(cards.getChildAt(i));
                // Each start must begin some text of the card, not necessarily the same one; when
                // several cards match, the last is kept.
                if (Arrays.stream(starts).allMatch(start -> texts.stream().anyMatch(t -> t.startsWith(start)))) found[0] = cards.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
