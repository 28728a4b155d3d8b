/*
 * Drives the owner's profile, licence, bed, payment-option, credit and wallet screens through
 * their real activities, with each test starting from a freshly signed-in owner whose single PG is
 * named Green Nest. Every step is a UI action followed by a wait on the request log that
 * `driver.backend` keeps, as "METHOD path -> status" lines, so assertions run only after the app's
 * network call and its main-thread callbacks have finished. Paid orders never come from the
 * checkout activity. The tests read the order id from the checkout intent, or from a direct
 * backend call, and mark it paid through `TestControls`.
 */
package com.pelbeza;

import static com.pelbeza.AppDriver.text;
import static com.pelbeza.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.profile.AccountSettingsActivity;
import com.pelbeza.activities.profile.licensemanagement.BuyAdditionalBedsActivity;
import com.pelbeza.activities.profile.licensemanagement.RenewPGLicenseActivity;
import com.pelbeza.activities.wallet.WalletActivity;
import com.pelbeza.activities.wallet.WalletTransactionsActivity;
import com.pelbeza.model.InAppPaymentDetailsModel;
import com.pelbeza.views.seekbar.BubbleSeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import backend.TestControls;

/**
 * Profile, licence, additional beds, payment settings, credits and wallet, from the home drawer
 * through the real screens against the backend stand-in. Payments go to Razorpay's checkout, which
 * cannot pay here; where a test needs a paid order, it pays it itself (TestControls).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Used both in the sign-in body that `authenticate` sends and in the account settings
     * assertion, so it must match the number `signInOwnerWithPg` registers.
     */
    private static final String MOBILE = "9876543210";
    /**
     * Matches the text format of the licence expiry shown on the renewal screen, so expected dates
     * can be compared as strings.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private AppDriver driver;
    private String password;
    private String pgId;

    /**
     * A new driver per test gives each test its own signed-in owner, PG and request log, which the
     * cumulative log counts below rely on.
     */
    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        // The returned password is the one the owner registered with; the password test later
        // checks that it stops working.
        password = driver.signInOwnerWithPg("Green Nest");
        // Read from preferences after sign-in; every PG-scoped request path the tests await is
        // built from it.
        pgId = PrefsHelper.getPgId(driver.app);
    }

    /**
     * Stops the driver after each test, even a failed one, so the next test starts from a clean
     * app.
     */
    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void changingThePasswordChecksTheOldOneAndSignInThenTakesTheNewOne() throws Exception {
        Activity profile = fromDrawer(R.id.nav_profile);
        profile.findViewById(R.id.change_password).performClick();
        View popup = awaitPopup(profile, R.id.oldPasswordText);
        type(popup, R.id.oldPasswordText, "not-my-password");
        type(popup, R.id.newPasswordText, "new pass@1");
        type(popup, R.id.confirmPasswordText, "new pass@1");
        popup.findViewById(R.id.submitButton).performClick();
        // The wrong old password is rejected with 400 and the popup stays open showing the error,
        // so the same form is reused below.
        awaitLog("PUT /rest/user/changePassword -> 400", 1);
        assertTrue(AppDriver.texts(popup.getRootView()).contains("The old password is wrong"));

        type(popup, R.id.oldPasswordText, password);
        // A stale session token is refreshed first, and the same form is sent again.
        PrefsHelper.setAuthorization(profile, "stale");
        // The stale token gets a 406 first; the app must then refresh the token and resend, which
        // the awaited 200 on the same path proves.
        popup.findViewById(R.id.submitButton).performClick();
        awaitLog("PUT /rest/user/changePassword -> 406", 1);
        awaitLog("PUT /rest/user/changePassword -> 200", 1);
        // After the change, the registered password is refused and the new one, spaces and symbol
        // included, is accepted.
        assertThrows(IOException.class, () -> authenticate(password));
        authenticate("new pass@1");
    }

    @Test
    public void theOwnerSeesAndUpdatesThePan() {
        Activity profile = fromDrawer(R.id.nav_profile);
        profile.findViewById(R.id.pan_information).performClick();
        View popup = awaitPopup(profile, R.id.panText);
        // A new owner has no PAN, so the field opens empty.
        assertEquals("", text(popup, R.id.panText));
        type(popup, R.id.panText, "ABCDE1234F");
        popup.findViewById(R.id.submitButton).performClick();
        awaitLog("PATCH /rest/user/pan/ABCDE1234F -> 200", 1);

        profile.findViewById(R.id.pan_information).performClick();
        // The count is 2 because the first opening already fetched the PAN; this waits for the
        // reopened popup's fetch.
        awaitLog("GET /rest/user/pan -> 200", 2);
        assertEquals("ABCDE1234F", text(awaitPopup(profile, R.id.panText), R.id.panText));
    }

    @Test
    public void theOwnerDeletesTheAccountWhichThenCannotSignIn() {
        Activity profile = fromDrawer(R.id.nav_profile);
        profile.findViewById(R.id.delete_account).performClick();
        // Confirms the deletion dialog; the DELETE is only sent after this.
        driver.awaitDialogView(R.id.positiveButton).performClick();
        awaitLog("DELETE /rest/user -> 200", 1);
        // The result dialog's button is what sends the app to the login screen and clears the
        // session.
        driver.awaitDialogView(R.id.actionButton).performClick();

        assertEquals(LoginActivity.class, driver.next(profile).getClass());
        assertFalse(PrefsHelper.isLoggedIn(profile));
        assertThrows(IOException.class, () -> authenticate(password));
    }

    @Test
    public void accountSettingsShowTheSignedInAccount() {
        Activity profile = fromDrawer(R.id.nav_profile);
        profile.findViewById(R.id.account_settings).performClick();
        Activity settings = driver.next(profile);
        assertEquals(AccountSettingsActivity.class, settings.getClass());
        // Name, mobile, role and PG name are the values the driver signed up with.
        assertEquals("Asha Rao", text(settings, R.id.account_name));
        assertEquals(MOBILE, text(settings, R.id.account_mobile_number));
        assertEquals("Owner", text(settings, R.id.account_role));
        assertEquals("Green Nest", text(settings, R.id.account_pg_name));
    }

    @Test
    public void renewingPaysTheStandInsOrderAndOnlyAPaidOrderExtendsTheLicence() throws Exception {
        Activity renew = throughPgPicker(R.id.license_information);
        assertEquals(RenewPGLicenseActivity.class, renew.getClass());
        // A new PG starts on a trial licence ending 30 days from today.
        String trialEnd = LocalDate.now().plusDays(30).format(DATE);
        assertEquals(trialEnd, awaitLicence(renew));
        RadioGroup plans = renew.findViewById(R.id.license_duration_radio_group);
        assertEquals(3, plans.getChildCount());
        ((RadioButton) plans.getChildAt(1)).setChecked(true);
        // The second of the three plans: 5499 plus 18% is 6488.82, shown rounded as 6489.
        assertEquals("6489", text(renew, R.id.total_amount));   // 5499 and 18% GST

        renew.findViewById(R.id.renew_button).performClick();
        JSONObject checkout = gatewayCheckout(renew);
        // The checkout amount is in hundredths: 6488.82 becomes 648882.
        assertEquals(648882, checkout.getLong("amount"));
        // Opening the renewal screen again before payment still shows the trial end, so creating
        // the order alone does not extend the licence.
        assertEquals(trialEnd, awaitLicence(driver.launch(RenewPGLicenseActivity.class, renew.getIntent())));

        // Once paid, the six months are added to the existing trial end, not to today: today + 30
        // days + 6 months.
        TestControls.pay(driver.backend, checkout.getString("order_id"));
        assertEquals(LocalDate.now().plusDays(30).plusMonths(6).format(DATE),
                awaitLicence(driver.launch(RenewPGLicenseActivity.class, renew.getIntent())));
    }

    @Test
    public void anExpiredLicenceIsRefusedAndTheAppLeadsToItsRenewal() {
        // Sets the licence to have ended yesterday, so the home screen's landing call is refused.
        TestControls.expireLicence(driver.backend, pgId);
        Activity home = driver.launch(UserAccountActivity.class, new Intent());
        // The dialog shown for the 403 leads to the renewal screen; the log check below confirms
        // the refusal came from the landing call.
        driver.awaitDialogView(R.id.positiveButton).performClick();
        assertTrue(driver.backend.log().contains("GET /rest/" + pgId + "/pg/landing -> 403"));

        Activity renew = driver.next(home);
        assertEquals(RenewPGLicenseActivity.class, renew.getClass());
        assertEquals(LocalDate.now().minusDays(1).format(DATE), awaitLicence(renew));
        // An expired licence shows zero days remaining rather than a negative count.
        assertEquals("0", text(renew, R.id.license_remaining_days));
    }

    @Test
    public void additionalBedsAreRefusedOnTheTrialLicence() {
        Activity profile = fromDrawer(R.id.nav_profile);
        profile.findViewById(R.id.additional_beds_information).performClick();
        Activity picker = driver.next(profile);
        firstPg(picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the PG starts no activity on the trial licence; the picker only shows the
        // not-applicable message.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertTrue(AppDriver.texts(picker.getWindow().getDecorView())
                .contains(picker.getString(R.string.additional_beds_not_applicable)));
    }

    @Test
    public void additionalBedsArePricedFromTheLicenceAndBuyingStartsThePayment() throws Exception {
        // Buys and pays licence 1 with no extra beds directly, so the PG leaves the trial licence
        // that the previous test shows being refused.
        paidByTest("/rest/" + pgId + "/licence?licenceId=1&additionalBeds=0&medium=pg");
        Activity beds = throughPgPicker(R.id.additional_beds_information);
        assertEquals(BuyAdditionalBedsActivity.class, beds.getClass());
        // The container becomes visible only after the licence details load; the slider is moved
        // after that.
        driver.await(() -> beds.findViewById(R.id.buy_beds_data_container).getVisibility() == View.VISIBLE);
        BubbleSeekBar slider = beds.findViewById(R.id.additional_beds_slider);
        // Four beds.
        slider.setProgress(4);
        long now = SystemClock.uptimeMillis();
        // A lift event at (0, 0) follows `setProgress`, as a finger release would, before the
        // prices are read.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("100", text(beds, R.id.additional_beds_price));   // 4 beds at 25
        // 100 plus 18% is 118, and the checkout below takes it in hundredths as 11800.
        assertEquals("118", text(beds, R.id.total_amount));

        beds.findViewById(R.id.proceed_button).performClick();
        JSONObject checkout = gatewayCheckout(beds);
        assertEquals(11800, checkout.getLong("amount"));
        TestControls.pay(driver.backend, checkout.getString("order_id"));
    }

    @Test
    public void paymentOptionsAreAddedWithTheirRequiredFieldsSelectedAndDeleted() {
        Activity settings = throughPgPicker(R.id.payment_settings);
        awaitLog("GET /rest/" + pgId + "/paymentSettings -> 200", 1);
        settings.findViewById(R.id.addPaymentOptionButton).performClick();
        View popup = awaitPopup(settings, R.id.payment_option_type);
        // Type positions are 0 for bank account, 1 for UPI and 2 for payment link, as the fields
        // the tests fill for each show.
        choose(popup, 1);   // UPI
        type(popup, R.id.bank_name, "State Bank");
        type(popup, R.id.acc_holder_name, "Asha Rao");
        popup.findViewById(R.id.submitButton).performClick();
        // With no UPI id the form shows an error on that field and sends nothing; the only POST
        // awaited comes after the id is typed.
        assertEquals(settings.getString(R.string.upi_missing),
                String.valueOf(((TextInputLayout) popup.findViewById(R.id.input_upi_id)).getError()));
        type(popup, R.id.upi_id, "asha@upi");
        popup.findViewById(R.id.submitButton).performClick();
        awaitLog("POST /rest/" + pgId + "/paymentSettings -> 200", 1);

        // The field ids and texts alternate in pairs, as `addOption` reads them.
        addOption(settings, 0, R.id.account_number, "1234567890", R.id.bank_ifsc, "SBIN0000001", R.id.bank_name, "State Bank",
                R.id.bank_branch, "MG Road", R.id.acc_holder_name, "Asha Rao");
        addOption(settings, 2, R.id.payment_link, "https://pay.example/asha");
        RecyclerView options = settings.findViewById(R.id.payment_options_recycler_view);
        // The list keeps insertion order, UPI first, bank account second and link third, which the
        // row indexes below assume.
        driver.await(() -> options.getAdapter() != null && options.getAdapter().getItemCount() == 3);

        // Selects the payment link and confirms.
        row(options, 2).findViewById(R.id.payment_option_select).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        // The log count covers the test's earlier settings fetches as well; 5 waits until the
        // fetch after this selection has arrived.
        awaitLog("GET /rest/" + pgId + "/paymentSettings -> 200", 5);
        assertEquals(View.VISIBLE, row(options, 2).findViewById(R.id.selected_label).getVisibility());
        // Only one option carries the selected label at a time.
        assertEquals(View.GONE, row(options, 0).findViewById(R.id.selected_label).getVisibility());

        row(options, 0).findViewById(R.id.payment_option_delete).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        driver.await(() -> options.getAdapter().getItemCount() == 2);
        // Deleting row 0, the UPI option, moves the bank account to the top.
        assertEquals("Type: Bank account", text(row(options, 0), R.id.payment_option_typeText));
    }

    @Test
    public void smsAndWhatsAppPlansComeFromTheStandInAndStartTheGatewayPayment() throws Exception {
        Activity profile = fromDrawer(R.id.nav_profile);
        profile.findViewById(R.id.sms_credit_info).performClick();
        View sms = awaitPopup(profile, R.id.sms_credit_count);
        // A new owner starts with no SMS credits.
        assertEquals("0", text(sms, R.id.sms_credit_count));
        RadioButton plan = (RadioButton) ((RadioGroup) sms.findViewById(R.id.sms_buying_options_radio_group)).getChildAt(1);
        assertEquals("500 credits for Rs. 225", plan.getText().toString());
        plan.setChecked(true);
        sms.findViewById(R.id.proceedButton).performClick();
        // 225 in hundredths is 22500.
        assertEquals(22500, gatewayCheckout(profile).getLong("amount"));

        profile.findViewById(R.id.whatsapp_credit_info).performClick();
        View whatsApp = awaitPopup(profile, R.id.whatsapp_credit_count);
        // No plan is chosen, so the first plan is paid.
        whatsApp.findViewById(R.id.proceedButton).performClick();
        assertEquals(8000, gatewayCheckout(profile).getLong("amount"));   // the first plan
    }

    @Test
    public void kycCreditsFromTheWalletNeedAnActiveWalletAndComeOutOfItsBalance() throws Exception {
        Activity profile = fromDrawer(R.id.nav_profile);
        buyKycFromWallet(profile);
        // The first purchase fails with 400 because the wallet is not yet active; the dialog's
        // positive button activates it.
        awaitLog("GET /rest/" + pgId + "/kyc/6/purchase -> 400", 1);
        driver.awaitDialogView(R.id.positiveButton).performClick();
        awaitLog("POST /rest/" + pgId + "/wallet -> 200", 1);

        // Tops up the now-active wallet with 150, paid directly.
        paidByTest("/rest/" + pgId + "/wallet/payment?amount=150&medium=pg");
        buyKycFromWallet(profile);
        awaitLog("GET /rest/" + pgId + "/kyc/6/purchase -> 200", 1);
        profile.findViewById(R.id.kyc_credit_info).performClick();
        // The count is 3 because both `buyKycFromWallet` calls opened the same section first; this
        // waits for the third opening.
        awaitLog("GET /rest/" + pgId + "/kyc/plans -> 200", 3);
        assertEquals("10", text(awaitPopup(profile, R.id.kyc_credit_count), R.id.kyc_credit_count));

        Activity wallet = fromDrawer(R.id.nav_wallet);
        // The balance falls from 150 to 50, so the purchase took 100 from the wallet.
        driver.await(() -> text(wallet, R.id.walletBalanceText).equals(FormatUtils.formatCurrency(50)));
    }

    @Test
    public void theWalletIsActivatedToppedUpByAPaidOrderAndListsItsTransactions() throws Exception {
        Activity wallet = fromDrawer(R.id.nav_wallet);
        assertEquals(WalletActivity.class, wallet.getClass());
        // A new wallet is inactive; accepting the dialog activates it, and the second wallet fetch
        // shows the refreshed state.
        driver.awaitDialogView(R.id.positiveButton).performClick();
        awaitLog("GET /rest/" + pgId + "/wallet -> 200", 2);

        wallet.findViewById(R.id.addMoneyButton).performClick();
        View popup = awaitPopup(wallet, R.id.amountText);
        // The amount field starts at 200.
        assertEquals("200", text(popup, R.id.amountText));
        type(popup, R.id.amountText, "1234567.89");
        popup.findViewById(R.id.proceedButton).performClick();
        // The order is paid before the success callback below, so the app's follow-up finds it
        // paid.
        TestControls.pay(driver.backend, gatewayCheckout(wallet).getString("order_id"));
        ((WalletActivity) wallet).onPaymentSuccess("pay_1");   // as the checkout reports a paid order
        // The balance is shown rounded to whole rupees: 1234567.89 becomes ₹1,234,568.
        driver.await(() -> text(wallet, R.id.walletBalanceText).equals("₹1,234,568"));

        assertEquals(View.VISIBLE, wallet.findViewById(R.id.viewAllButton).getVisibility());
        wallet.findViewById(R.id.viewAllButton).performClick();
        Activity all = driver.next(wallet);
        assertEquals(WalletTransactionsActivity.class, all.getClass());
        RecyclerView list = all.findViewById(R.id.walletTransactionsRecyclerView);
        driver.await(() -> list.getChildCount() == 1);
        // The transaction keeps the paise: ₹1,234,567.89.
        assertTrue(AppDriver.texts(list).containsAll(List.of("Credited", "Money added", "₹1,234,567.89")));
    }

    // ---------------------------------------------------------------------------------------------

    /** Home, landed, then a drawer item; gives the screen it opens. */
    private Activity fromDrawer(int item) {
        // Each call launches a new home screen, and an earlier landing may already be logged.
        String landed = "GET /rest/" + pgId + "/pg/landing -> 200";
        // Counting matching lines first makes the wait below end on this launch's landing, not a
        // previous one.
        long before = driver.backend.log().stream().filter(landed::equals).count();
        Activity home = driver.launch(UserAccountActivity.class, new Intent());
        awaitLog(landed, before + 1);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return driver.next(home);
    }

    /** Profile, then a section that opens the PG picker, then the PG; gives the PG's screen. */
    private Activity throughPgPicker(int section) {
        Activity profile = fromDrawer(R.id.nav_profile);
        profile.findViewById(section).performClick();
        Activity picker = driver.next(profile);
        // Every owner here has a single PG, so the first card is the signed-in PG.
        firstPg(picker).performClick();
        return driver.next(picker);
    }

    /** The row at a position of a list, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // A row is bound only once it is laid out; scrolling and then idling the looper makes
        // `findViewHolderForAdapterPosition` find it instead of returning null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View firstPg(Activity picker) {
        RecyclerView pgs = picker.findViewById(R.id.pgs_recycler_view);
        // Waits for the list's data before taking the first card.
        driver.await(() -> pgs.getChildCount() > 0);
        return pgs.getChildAt(0).findViewById(R.id.pg_card_view);
    }

    /** The licence expiry that the renewal screen shows once the details have arrived. */
    private String awaitLicence(Activity renew) {
        // The expiry text is read only once the details container is visible, so a screen that is
        // still loading is never read.
        driver.await(() -> renew.findViewById(R.id.pg_license_data_container).getVisibility() == View.VISIBLE);
        return text(renew, R.id.license_expires_on);
    }

    private void buyKycFromWallet(Activity profile) {
        profile.findViewById(R.id.kyc_credit_info).performClick();
        View popup = awaitPopup(profile, R.id.buyFromWalletCheckbox);
        ((CheckBox) popup.findViewById(R.id.buyFromWalletCheckbox)).setChecked(true);
        popup.findViewById(R.id.proceedButton).performClick();
    }

    /**
     * Expects `fields` as alternating view id and text pairs; an odd count or a wrong type throws
     * before anything is submitted.
     */
    private void addOption(Activity settings, int type, Object... fields) {
        settings.findViewById(R.id.addPaymentOptionButton).performClick();
        View popup = awaitPopup(settings, R.id.payment_option_type);
        choose(popup, type);
        for (int i = 0; i < fields.length; i += 2)
            type(popup, (Integer) fields[i], (String) fields[i + 1]);
        // POST lines are counted before the submit, so the wait ends when this submission's POST
        // is logged, whatever its status.
        long posts = driver.backend.log().stream().filter(line -> line.startsWith("POST ")).count();
        popup.findViewById(R.id.submitButton).performClick();
        driver.await(() -> driver.backend.log().stream().filter(line -> line.startsWith("POST ")).count() > posts);
    }

    /** Picks an entry of the payment option type list, as a tap on it does. */
    private static void choose(View popup, int position) {
        AutoCompleteTextView field = popup.findViewById(R.id.payment_option_type);
        // Passing false to `setText` sets the shown text without starting the dropdown filter.
        field.setText(field.getAdapter().getItem(position).toString(), false);
        // The item listener is called directly with the position as both position and id, and null
        // for the list and row.
        field.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    /** The checkout that the app opened for the gateway (Razorpay's, which cannot pay here). */
    private JSONObject gatewayCheckout(Activity from) throws Exception {
        // Peeking waits without consuming; `getNextStartedActivity` then removes the intent, so a
        // later call on the same activity sees the next checkout, as in the SMS and WhatsApp test.
        driver.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent checkout = shadowOf(from).getNextStartedActivity();
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        // The checkout options travel as a JSON string extra, which holds the amount and order id
        // the tests check and pay.
        return new JSONObject(String.valueOf(checkout.getExtras().get("OPTIONS")));
    }

    /** A purchase made straight through the stand-in, and paid by the test. */
    private void paidByTest(String path) throws IOException {
        // Requests the purchase from the backend directly, without any screen, and reads the order
        // details from the response body.
        byte[] answer = driver.call("GET", path, null).getInputStream().readAllBytes();
        TestControls.pay(driver.backend, JsonUtils.fromJson(answer, InAppPaymentDetailsModel.class).getOrderId());
    }

    private void authenticate(String password) throws IOException {
        // The tests treat an `IOException` from this call as a refused sign-in.
        driver.call("POST", "/rest/authenticate", "{\"mobile\":\"" + MOBILE + "\",\"password\":\"" + password + "\"}");
    }

    /** The popup window shown last, once it holds the view. */
    private View awaitPopup(Activity activity, int viewId) {
        // Popups are added to the activity's window manager, and Robolectric's shadow of it lists
        // them in the order they were added.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // Waits until the newest window holds the view, so an older popup, or a newer one not yet
        // inflated, does not count.
        driver.await(() -> !windows.getViews().isEmpty()
                && windows.getViews().get(windows.getViews().size() - 1).findViewById(viewId) != null);
        return windows.getViews().get(windows.getViews().size() - 1);
    }

    private void awaitLog(String line, long times) {
        // Counts every matching line since the test began, so `times` must include the earlier
        // requests on the same path.
        driver.await(() -> driver.backend.log().stream().filter(line::equals).count() >= times);
        // Idling after the request runs the app's response callbacks before the caller's next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
