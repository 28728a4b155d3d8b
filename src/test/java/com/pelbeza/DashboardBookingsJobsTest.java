/*
 * Exercises home's dashboard, bookings and bed availability screens under Robolectric. Each test
 * starts from an owner signed in with a laid-out PG, seeds data straight through the backend's
 * REST calls (check-ins, issues, expenses, bookings), then opens home with openHome or a drawer
 * item with open and reads the real views. The home field is shared: open launches home only while
 * it is null, and dashboard, action, awaitCheckIn and the date pickers all read it. Availability
 * helpers read bed ids from the views' tags, and reload waits for a new list after an action.
 */
package com.pelbeza;

import static com.pelbeza.AppDriver.openDrawerItem;
import static com.pelbeza.AppDriver.text;
import static com.pelbeza.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.profile.licensemanagement.RenewPGLicenseActivity;
import com.pelbeza.activities.resources.managedefaults.DefaultsManager;
import com.pelbeza.activities.resources.managedefaults.RentDefaults;
import com.pelbeza.fragments.CheckinFragment;
import com.pelbeza.model.BedListModel;
import com.pelbeza.model.dto.InmateDto;
import com.pelbeza.views.CircleProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import backend.TestControls;
import constants.PushKeys;

/**
 * The dashboard (home, drawer #0), bookings (#1) and availability (#3, #12), from home through the
 * real screens against the backend stand-in. The PG has rooms A101 and A102 of two beds each.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardBookingsJobsTest {

    /**
     * Today in the dd-MM-yyyy form that the backend's JSON uses for joining, expense and check-in
     * dates.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));

    private AppDriver driver;
    private Activity home;
    /**
     * The REST prefix "/rest/" plus the PG's id, to which every path below is appended.
     */
    private String pg;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.signInOwnerWithPg("Green Nest");
        pg = "/rest/" + PrefsHelper.getPgId(driver.app);
        // Four two-sharing beds in all, so the beds count reads 4 with no tenant and 3 after one
        // check-in.
        driver.layOut(1, 1, 0, 2, 2);
    }

    @After
    public void stop() {
        driver.stop();
    }

    // Dashboard -----------------------------------------------------------------------------------

    @Test
    public void homeOpensOnADashboardOfThePgsFiguresAndTheBedsCardSplitsThemBySharing() throws Exception {
        driver.checkIn("Ravi Kumar", "9000000011", 2, 6000);
        // An issue and a one-time 800 expense dated today give an issue count of 1 and 800 for the
        // day's and the month's expenses.
        driver.call("POST", pg + "/issue", "{\"title\":\"Fan not working\",\"type\":\"Electrical\",\"description\":\"A101\"}");
        driver.call("POST", pg + "/expense", "{\"expenseType\":\"Water\",\"amount\":800,\"date\":\"" + TODAY + "\",\"recurrence\":\"One time\"}");
        View dashboard = openHome();
        // ids and figures are parallel arrays: rent collected is 0 with nothing paid, so profit
        // and year-to-date profit both come to 0 − 800 = −800.
        int[] ids = {R.id.dashboard_inmate_count, R.id.dashboard_checkin_count, R.id.dashboard_payments_count, R.id.dashboard_issue_count,
                R.id.dashboard_beds_count, R.id.dashboard_rent_collected, R.id.todays_expense, R.id.months_expense, R.id.profit, R.id.ytd_profit};
        String[] figures = {"1", "1", "2", "1", "3", "0", "800", "800", "-800", "-800"};   // dues: rent and advance, unpaid
        for (int i = 0; i < ids.length; i++)
            assertEquals(figures[i], text(dashboard, ids[i]));
        assertEquals("out of 4", text(dashboard, R.id.dashboard_beds_out_of));
        // The manager test expects container_3 gone; for the owner it is shown.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.container_3).getVisibility());

        dashboard.findViewById(R.id.beds_available_card).performClick();
        View popup = driver.latestPopup();
        // The popup's counts arrive after it opens, so the test waits for them; a sharing type
        // with no beds shows 0 / 0.
        driver.await(() -> "3 / 4".equals(text(popup, R.id.two_sharing_text)));
        assertEquals("0 / 0", text(popup, R.id.no_sharing_text));
    }

    @Test
    public void aManagerWithoutViewProfitStatsGetsNoProfitOrRentCards() throws Exception {
        // A Manager added through the driver; for that role the dashboard answer holds no Profit
        // fields, and container_3 and the rent card are hidden.
        driver.signIn("9000000002", driver.addUser("Manager", "9000000002", "Meena", "Das"));
        View dashboard = openHome();
        // With no tenant all four beds are free.
        assertEquals("4", text(dashboard, R.id.dashboard_beds_count));
        assertEquals(View.GONE, dashboard.findViewById(R.id.container_3).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.rent_collected_card).getVisibility());
        assertFalse(driver.get(pg + "/dashboard").contains("Profit"));
    }

    @Test
    public void aLicenceInItsLastDaysBringsABannerThatClosesOrOpensTheRenewal() throws Exception {
        // The licence ends in 3 days, which brings the banner with that count.
        TestControls.endLicenceIn(driver.backend, PrefsHelper.getPgId(driver.app), 3);
        View dashboard = openHome();
        assertTrue(texts(dashboard.findViewById(R.id.banner)).contains("3 days left"));
        // The negative button hides the banner on this screen only; a fresh home shows it again,
        // and its positive button opens the renewal.
        dashboard.findViewById(R.id.negativeButton).performClick();
        assertEquals(View.GONE, dashboard.findViewById(R.id.banner).getVisibility());

        openHome().findViewById(R.id.positiveButton).performClick();
        Activity renew = driver.next(home);
        assertEquals(RenewPGLicenseActivity.class, renew.getClass());
        // The renewal intent carries requester "other" and the current PG id.
        assertEquals("other", renew.getIntent().getStringExtra("requester"));
        assertEquals(PrefsHelper.getPgId(driver.app), renew.getIntent().getStringExtra("pgId"));
    }

    @Test
    public void theExtrasButtonShowsTheFoodRegister() throws Exception {
        // The one tenant is expected as a may-be for today's lunch and tomorrow's dinner, with
        // lunch_yes at 0.
        driver.checkIn("Ravi Kumar", "9000000011", 2, 6000);
        View dashboard = openHome();
        ShadowChoreographer.setPaused(true);   // frames only as time passes: the extras button's progress circle spins on
        dashboard.findViewById(R.id.dashboardExtrasButton).performClick();
        // awaitCount idles in 100 ms steps, so the paused choreographer gets frames and the
        // count's animation reaches its end value.
        awaitCount(dashboard, R.id.lunch_may_be, 1f);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.container_4).getVisibility());
        assertEquals(0f, ((CircleProgressBar) dashboard.findViewById(R.id.lunch_yes)).getProgressText(), 0);
        // The tomorrow button loads the register for the next day.
        dashboard.findViewById(R.id.tomorrow_button).performClick();
        awaitCount(dashboard, R.id.dinner_may_be, 1f);
    }

    @Test
    public void aDashboardThatFindsNoTokenOnFileMakesHomeSendItAgain() throws Exception {
        // A token is on file locally and flagged saved, while the backend has no installation for
        // it.
        PrefsHelper.setConfig(driver.app, PushKeys.FIREBASE_TOKEN.get(), "device-token-1");
        PrefsHelper.setTokenSaved(driver.app, true);
        openHome();
        // The first dashboard clears the saved flag without sending the token, so no installation
        // call is made yet.
        assertFalse(PrefsHelper.isTokenSaved(driver.app));
        assertEquals(0, driver.calls("POST /rest/user/installation -> 200"));
        openHome();
        // The second launch of home finds the flag cleared and sends the token once.
        driver.await(() -> driver.calls("POST /rest/user/installation -> 200") == 1);
    }

    // Bookings ------------------------------------------------------------------------------------

    @Test
    public void aBookingAddedWithTheButtonIsListedAndFoundBySearch() throws Exception {
        // Seeded through the backend without a bed, so the list has one card before the form is
        // used.
        book("Anil Mehta", "9000000021", null);
        View screen = open(R.id.nav_bookings);
        RecyclerView list = screen.findViewById(R.id.bookings_recycler_view);
        // driver.card gives the card naming the booking, here used only to assert that it is
        // listed.
        driver.card(list, "Anil Mehta");
        screen.findViewById(R.id.add_booking_button).performClick();
        View form = fillBooking(driver.latestPopup(), "Sita Rao", "9000000022");
        // The picked date, ten days ahead, replaces the today that fillBooking typed, and that
        // later date is what must be sent.
        form.findViewById(R.id.booking_joining_date).performClick();
        LocalDate later = LocalDate.now().plusDays(10);
        assertTrue(driver.pickDate(home, home.getString(R.string.joining_date), later));
        form.findViewById(R.id.submitButton).performClick();
        driver.card(list, "Sita Rao");
        assertTrue(driver.get(pg + "/booking").contains("\"joiningDate\":\"" + later.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "\""));

        ((EditText) screen.findViewById(R.id.searchText)).setText("0022");
        // Searching by the mobile's last four digits, "0022", filters the list to Sita Rao; the
        // idle lets the filtered list be drawn.
        idle(Duration.ofMillis(100));
        assertFalse(texts(list).contains("Anil Mehta"));
        assertTrue(texts(list).contains("Sita Rao"));
    }

    @Test
    public void aBookingFormWithoutANameOrAMobileIsNotSent() {
        open(R.id.nav_bookings).findViewById(R.id.add_booking_button).performClick();
        // An empty name is rejected first; the second fill has a name but an empty mobile, giving
        // the invalid-mobile error.
        View form = fillBooking(driver.latestPopup(), "", "9000000022");
        form.findViewById(R.id.submitButton).performClick();
        assertEquals(home.getString(R.string.name_missing), ((TextInputLayout) form.findViewById(R.id.input_booking_name)).getError());
        fillBooking(form, "Sita Rao", "");
        form.findViewById(R.id.submitButton).performClick();
        assertEquals(home.getString(R.string.invalid_mobile), ((TextInputLayout) form.findViewById(R.id.input_booking_mobile)).getError());
        // Idling before counting lets any booking POST be logged; none is expected.
        idle(Duration.ofMillis(100));
        assertEquals(0, driver.calls("POST " + pg + "/booking -> 200"));
    }

    @Test
    public void aBookingIsEdited() throws Exception {
        book("Anil Mehta", "9000000021", null);
        RecyclerView list = open(R.id.nav_bookings).findViewById(R.id.bookings_recycler_view);
        // Editing opens the booking popup titled for an update, filled from the booking once
        // loaded.
        driver.card(list, "Anil Mehta").findViewById(R.id.booking_card_editButton).performClick();
        View form = driver.latestPopup();
        driver.await(() -> "Anil Mehta".equals(text(form, R.id.booking_name)));
        assertEquals(home.getString(R.string.update_booking), text(form, R.id.popupTitle));
        fillBooking(form, "Anil K Mehta", "9000000021").findViewById(R.id.submitButton).performClick();
        driver.card(list, "Anil K Mehta");
        assertTrue(driver.get(pg + "/booking").contains("\"name\":\"Anil K Mehta\""));
    }

    @Test
    public void aBookingIsDeletedOnceConfirmed() throws Exception {
        book("Anil Mehta", "9000000021", null);
        RecyclerView list = open(R.id.nav_bookings).findViewById(R.id.bookings_recycler_view);
        driver.card(list, "Anil Mehta").findViewById(R.id.booking_card_deleteButton).performClick();
        // Deleting asks for confirmation, then shows a success dialog whose action must be tapped
        // before the list empties.
        driver.awaitDialog(home.getString(R.string.delete_booking_prompt_text)).findViewById(R.id.positiveButton).performClick();
        driver.awaitDialog(home.getString(R.string.booking_deleted_successfully)).findViewById(R.id.actionButton).performClick();
        driver.await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("[]", driver.get(pg + "/booking"));
    }

    @Test
    public void checkInFromABookingFillsTheFormAndTakesItsBed() throws Exception {
        // The second available two-sharing bed, which the bedDetails below show as A101 bed 2.
        long bed = beds(2, "AVAILABLE").get(1).getBedId();
        book("Anil Mehta", "9000000021", bed);
        RecyclerView list = open(R.id.nav_bookings).findViewById(R.id.bookings_recycler_view);
        driver.card(list, "Anil Mehta").findViewById(R.id.booking_card_checkinButton).performClick();
        Fragment checkIn = awaitCheckIn();
        View form = checkIn.requireView();
        driver.await(() -> "Anil Mehta".equals(text(form, R.id.renter_name)));
        // The mobile comes from the booking and is locked on the form.
        assertFalse(form.findViewById(R.id.renter_mobile).isEnabled());
        // The booking's bed reaches the check-in fragment through its arguments.
        assertEquals(bed, checkIn.requireArguments().getLong("bedId"));
        assertEquals("Room A101 / bed 2", checkIn.requireArguments().getString("bedDetails"));

        // The check-in that the form leads to takes the booked bed and ends the booking.
        String inmate = new String(driver.call("POST", pg + "/inmate", "{\"mobile\":\"9000000021\",\"inmateDetails\":{\"name\":\"Anil Mehta\"}}")
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The inmate's uuid is read from the POST's JSON answer, taken from the connection that
        // driver.call returns.
        driver.call("POST", pg + "/inmate/checkIn", "{\"inmateUuid\":\"" + JsonUtils.fromJson(inmate, InmateDto.class).getUuid() + "\",\"checkInDate\":\""
                + TODAY + "\",\"bedId\":" + bed + ",\"rent\":6000,\"rentCollectionFrequency\":\"Monthly\"}");
        assertEquals(bed, beds(2, "OCCUPIED").get(0).getBedId());
        assertEquals("[]", driver.get(pg + "/booking"));
    }

    // Availability --------------------------------------------------------------------------------

    @Test
    public void bedsAreListedBySharingTypeAndStatus() throws Exception {
        // The four two-sharing beds in the backend's order; driver.checkIn takes index 0 and the
        // booking index 1.
        List<Long> bed = beds(2, "AVAILABLE").stream().map(BedListModel::getBedId).toList();
        driver.checkIn("Ravi Kumar", "9000000011", 2, 6000);   // on the first bed
        book("Anil Mehta", "9000000021", bed.get(1));
        View screen = availability();
        // The available list then shows indexes 2 and 3; the occupied, booked and notice radios
        // show index 0, index 1 and nothing, each after a reload.
        driver.await(() -> listed(screen).equals(bed.subList(2, 4)));
        int[] radios = {R.id.occupied_radio, R.id.booked_radio, R.id.notice_radio};
        List<List<Long>> shown = List.of(bed.subList(0, 1), bed.subList(1, 2), List.of());
        for (int i = 0; i < radios.length; i++)
            assertEquals(shown.get(i), reload(screen, screen.findViewById(radios[i])::performClick));
    }

    @Test
    public void anAvailableBedIsBookedWithTheDefaultAmountAndLeavesTheAvailableCount() throws Exception {
        RentDefaults defaults = new RentDefaults();
        defaults.setDefaultBookingAmount("2000");
        // The booking amount saved in the rent defaults for this PG is what the book popup fills
        // in.
        new DefaultsManager(driver.app).saveEntry(PrefsHelper.getPgId(driver.app), defaults);
        View screen = availability();
        long bed = listed(screen).get(0);
        // Books the first available bed through that bed's popup.
        action(screen, bed, R.string.book);
        View form = driver.latestPopup();
        assertEquals("2000", text(form, R.id.booking_amount));
        fillBooking(form, "Sita Rao", "9000000022").findViewById(R.id.submitButton).performClick();
        // The test waits until the list shows this one bed alone.
        driver.await(() -> listed(screen).equals(List.of(bed)));
        assertTrue(driver.get(pg + "/booking").contains("\"bookingAmount\":2000.0"));

        open(R.id.nav_dashboard);
        // On the dashboard the available count drops from 4 to 3.
        assertEquals("3", text(dashboard(), R.id.dashboard_beds_count));
    }

    @Test
    public void aBookedBedsBookingIsCancelledAndTheBedIsAvailableAgain() throws Exception {
        long bed = beds(2, "AVAILABLE").get(0).getBedId();
        book("Anil Mehta", "9000000021", bed);
        View screen = availability();
        // A booked bed is missing from the available list and appears under the booked radio.
        assertFalse(listed(screen).contains(bed));
        screen.findViewById(R.id.booked_radio).performClick();
        driver.await(() -> listed(screen).contains(bed));
        // Cancelling from the bed's popup; after the success dialog the booked list empties and
        // all four beds are available again.
        action(screen, bed, R.string.cancel_booking);
        driver.awaitDialog(home.getString(R.string.booking_deleted_successfully)).findViewById(R.id.actionButton).performClick();
        driver.await(() -> listed(screen).isEmpty());
        assertEquals(4, beds(2, "AVAILABLE").size());
    }

    @Test
    public void noticeIsGivenOnAnOccupiedBedAndCancelled() throws Exception {
        driver.checkIn("Ravi Kumar", "9000000011", 2, 6000);
        // The occupied bed is the one driver.checkIn used.
        long bed = beds(2, "OCCUPIED").get(0).getBedId();
        View screen = availability();
        assertEquals(List.of(bed), reload(screen, screen.findViewById(R.id.occupied_radio)::performClick));
        action(screen, bed, R.string.take_notice);
        View form = driver.latestPopup();
        ((EditText) form.findViewById(R.id.dateText)).setText(TODAY);
        ((EditText) form.findViewById(R.id.reasonText)).setText("Moving to Pune");
        // Submitting the notice reloads the list on the NOTICE status and checks its radio.
        assertEquals(List.of(bed), reload(screen, form.findViewById(R.id.submitButton)::performClick));   // the NOTICE list
        assertTrue(((RadioButton) screen.findViewById(R.id.notice_radio)).isChecked());

        // Cancelling the notice reloads an empty notice list, and the bed stays occupied.
        assertEquals(List.of(), reload(screen, () -> action(screen, bed, R.string.cancel_notice)));
        assertEquals(bed, beds(2, "OCCUPIED").get(0).getBedId());
    }

    @Test
    public void checkInOnAnAvailableBedOpensTheFormWithTheBed() throws Exception {
        View screen = availability();
        long bed = listed(screen).get(0);
        action(screen, bed, R.string.check_in);
        Fragment checkIn = awaitCheckIn();
        // The availability screen passes the requester, the bed id, the sharing type as a string
        // and the room and bed label.
        assertEquals("availability", checkIn.requireArguments().getString("requester"));
        assertEquals(bed, checkIn.requireArguments().getLong("bedId"));
        assertEquals("2", checkIn.requireArguments().getString("sharingType"));
        assertEquals("Room A101 / bed 1", checkIn.requireArguments().getString("bedDetails"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens home as the app does and waits for its dashboard's figures; gives the dashboard. */
    private View openHome() {
        // Each call launches a new home and replaces the shared field, so later helpers act on the
        // latest one.
        home = driver.launch(UserAccountActivity.class, new Intent());
        return dashboard();
    }

    /** The dashboard that home shows, once it has its figures. */
    private View dashboard() {
        // Waits until new_dashboard is in the frame and shown before idling for its animation.
        driver.await(() -> home.findViewById(R.id.new_dashboard) != null && home.findViewById(R.id.new_dashboard).isShown());
        idle(Duration.ofSeconds(4));   // the counts animate for 3 s
        return home.findViewById(R.id.content_frame);
    }

    /** Taps a drawer item of home (opened first); gives the screen it shows. */
    private View open(int item) {
        // Home is launched only on first use; later drawer taps reuse the same activity.
        if (home == null) openHome();
        return openDrawerItem(home, item);
    }

    /** Availability with 2 sharing picked, listing the available beds. */
    private View availability() {
        View screen = open(R.id.nav_availability);
        // choose picks the 2 sharing entry; the wait needs at least one available two-sharing bed
        // to end.
        AppDriver.choose(screen.findViewById(R.id.sharingTypeText), "2 sharing");
        driver.await(() -> !listed(screen).isEmpty());
        return screen;
    }

    /** The bed ids that the availability list shows. */
    private List<Long> listed(View screen) {
        // Idles 100 ms first so a pending list update is drawn; each room row's container holds
        // one view per bed with its id as a Long tag, and only rows the RecyclerView has laid out
        // are read.
        idle(Duration.ofMillis(100));
        List<Long> beds = new ArrayList<>();
        RecyclerView rooms = screen.findViewById(R.id.availability_recycler_view);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            ViewGroup room = rooms.getChildAt(i).findViewById(R.id.bed_room_beds_container);
            for (int j = 0; j < room.getChildCount(); j++)
                beds.add((Long) room.getChildAt(j).getTag());
        }
        return beds;
    }

    /** Does what reloads the availability list; gives the beds of the list it loads. */
    private List<Long> reload(View screen, Runnable action) {
        // The adapter before the action is kept to compare by identity; the wait ends when the
        // list holds a different adapter object, taken as the reload having finished.
        RecyclerView.Adapter<?> before = ((RecyclerView) screen.findViewById(R.id.availability_recycler_view)).getAdapter();
        action.run();
        driver.await(() -> ((RecyclerView) screen.findViewById(R.id.availability_recycler_view)).getAdapter() != before);
        return listed(screen);
    }

    /** Taps a listed bed, then the action of that label in the popup it opens. */
    private void action(View screen, long bed, int label) {
        RecyclerView rooms = screen.findViewById(R.id.availability_recycler_view);
        // findViewWithTag compares with equals, so the boxed bed id matches the Long tag set on
        // the bed view.
        rooms.findViewWithTag(bed).performClick();
        // The popup's content is a ListView of labels; each entry equal to the label's string is
        // clicked by position.
        ListView actions = (ListView) shadowOf(driver.app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < actions.getCount(); i++)
            if (home.getString(label).equals(actions.getItemAtPosition(i)))
                actions.performItemClick(null, i, i);
        idle(Duration.ofMillis(100));
    }

    private Fragment awaitCheckIn() {
        // Idling inside the condition lets the fragment transaction run on the main looper between
        // checks.
        driver.await(() -> {
            idle(Duration.ofMillis(20));
            return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CheckinFragment;
        });
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private List<BedListModel> beds(int sharing, String status) throws Exception {
        // Fetches beds of a sharing and a status, e.g. /availability/2/AVAILABLE, as BedListModel
        // objects in the backend's order.
        return List.of(JsonUtils.fromJson(driver.get(pg + "/availability/" + sharing + "/" + status), BedListModel[].class));
    }

    /** A booking straight through the stand-in, as the booking form sends it. */
    private void book(String name, String mobile, Long bed) throws Exception {
        // The JSON is built by concatenation, so names must not contain quotes; bedId is left out
        // when bed is null, and the amount is always 1500.
        driver.call("POST", pg + "/booking", "{\"name\":\"" + name + "\",\"mobileNumber\":\"" + mobile + "\",\"joiningDate\":\""
                + TODAY + "\",\"bookingAmount\":1500" + (bed == null ? "" : ",\"bedId\":" + bed) + "}");
    }

    /**
     * Sets the fields directly, without the date picker, with today as joining date; gives the
     * form back for chaining.
     */
    private View fillBooking(View form, String name, String mobile) {
        ((EditText) form.findViewById(R.id.booking_name)).setText(name);
        ((EditText) form.findViewById(R.id.booking_mobile)).setText(mobile);
        ((EditText) form.findViewById(R.id.booking_joining_date)).setText(TODAY);
        return form;
    }

    /** Waits, as the food register's answer arrives and its count animates, for a count to show. */
    private void awaitCount(View dashboard, int id, float count) {
        // The count is compared as an exact float, so the animation must end on the exact value.
        driver.await(() -> {
            idle(Duration.ofMillis(100));
            return ((CircleProgressBar) dashboard.findViewById(id)).getProgressText() == count;
        });
    }

    private void idle(Duration duration) {
        // Advances the main looper's clock by the duration, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
