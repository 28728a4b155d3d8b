/*
 * Drives the home screen through its side jobs under Robolectric: drawer items, the contact, about
 * and settings popups, the app lock, push handling, the daily alarm that starts a WorkManager job,
 * and the network-loss dialog. Each test gets an AppDriver from start, signs in an owner, opens
 * home and waits until the drawer header names a PG before acting. Results are checked on the
 * screens, on Robolectric shadows of system services, and on the driver's backend request log,
 * which count matches by line ending. Popups are found as the extra windows the shadow window
 * manager holds beyond the activity's own decor view.
 */
package com.pelbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.pelbeza.activities.PgSelectionActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.notifications.NotificationsActivity;
import com.pelbeza.firebase.NotificationUtils;
import com.pelbeza.services.notifications.NotificationEventReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.calc.BiometricHelper;
import app.support.PrefsHelper;
import constants.Permissions;
import constants.PushKeys;
import model.NotificationMessage;

/**
 * The home screen's own jobs (drawer extras, settings, app lock, push, the daily rent-feed check,
 * the network dialog) through the real screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The mobile number the contact test expects in the support log line, as in "from 9876543210:
     * Water heater".
     */
    private static final String MOBILE = "9876543210";

    /**
     * Built before each test and stopped after it.
     */
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stop() {
        driver.stop();
    }

    /** A signed-in owner with the given PGs, the last one selected. */
    private void owner(String... pgs) throws Exception {
        // PGs are added in the order given; with ("Green Nest", "Blue Haven") home lands on "Blue
        // Haven".
        driver.signInOwner();
        for (String pg : pgs)
            driver.addPg(pg);
    }

    private long count(String suffix) {
        // Matches on the line's ending, so a suffix such as "POST /rest/user/installation -> 200"
        // counts every such line.
        return driver.backend.log().stream().filter(line -> line.endsWith(suffix)).count();
    }

    /** Opens home as the app does (no extras) and waits for its landing. */
    private Activity openHome() {
        // An empty Intent, so home gets no extras.
        Activity home = driver.launch(UserAccountActivity.class, new Intent());
        awaitHome(home);
        return home;
    }

    /** Waits until home has taken its landing answer (the drawer header names the PG). */
    private void awaitHome(Activity home) {
        // The header's PG name stays empty until the landing answer has been applied, so a
        // non-empty name marks the landing.
        driver.await(() -> !pgName(home).isEmpty());
    }

    private static void drawerItem(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Idling runs whatever the handler posted, such as starting an activity or showing a
        // popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String pgName(Activity home) {
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        return ((TextView) header.findViewById(R.id.pg_name)).getText().toString();
    }

    /** The windows an activity shows over its own, such as popups. */
    private static List<View> popups(Activity activity) {
        // Works on a new list so the removal below leaves the shadow's own list as it was; taking
        // out the decor view leaves only windows added on top.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews());
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    private static boolean shows(Activity activity, int id) {
        // Used after a popup should have closed, to show that no window still holds the view.
        return popups(activity).stream().anyMatch(popup -> popup.findViewById(id) != null);
    }

    private static <T extends View> T popupView(Activity activity, int id) {
        for (View popup : popups(activity))
            if (popup.findViewById(id) != null)
                return popup.findViewById(id);
        // Fails the test naming the missing id when no popup holds it.
        throw new AssertionError("no popup shows view " + id);
    }

    private static String dialogText() {
        // Reads the message view of whichever dialog was shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
    }

    @Test
    public void changePgOpensThePickerAndHomeShowsThePgPicked() throws Exception {
        owner("Green Nest", "Blue Haven");
        Activity home = openHome();
        assertEquals("Blue Haven", pgName(home));

        // The change-PG item is expected to start the picker.
        drawerItem(home, R.id.nav_change_pg);
        Activity picker = driver.next(home);
        assertEquals(PgSelectionActivity.class, picker.getClass());
        ListView list = picker.findViewById(R.id.pg_list_view);
        // The adapter is set only once the PG list has arrived, so the count below waits for it.
        driver.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 is the first PG added, "Green Nest", as the final assertion expects.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // Picking starts a fresh home, which must land again before its header is read.
        Activity next = driver.next(picker);
        assertEquals(UserAccountActivity.class, next.getClass());
        awaitHome(next);
        assertEquals("Green Nest", pgName(next));
    }

    @Test
    public void faqTermsAndPrivacyOpenTheirPages() throws Exception {
        owner("Green Nest");
        Activity home = openHome();
        // Items and page paths pair up by index; each item must start a VIEW intent for its own
        // page.
        int[] items = {R.id.nav_faq, R.id.nav_terms, R.id.nav_privacy_policy};
        String[] pages = {"faq", "termsofuse", "privacy"};
        for (int i = 0; i < items.length; i++) {
            drawerItem(home, items[i]);
            // getNextStartedActivity takes the intent off the queue, so each pass sees the intent
            // of its own item.
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("http://www.staysuite.example/" + pages[i] + "/", page.getDataString());
        }
    }

    @Test
    public void contactUsSendsTheQueryWhichTheStandInKeeps() throws Exception {
        owner("Green Nest");
        Activity home = openHome();
        drawerItem(home, R.id.nav_contact_us);
        ((EditText) popupView(home, R.id.contact_subject)).setText("Water heater");
        ((EditText) popupView(home, R.id.contact_query)).setText("The heater in block A is broken.");
        popupView(home, R.id.submitButton).performClick();

        // Submission goes through the backend, so the test waits until the result dialog is on
        // screen.
        driver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.getString(R.string.query_submitted), dialogText());
        // Exactly one log line for this sender and subject shows the query was sent once.
        assertEquals(1, count("from " + MOBILE + ": Water heater"));
        // On success the contact popup closes.
        assertFalse(shows(home, R.id.contact_subject));
    }

    @Test
    public void contactUsRefusesAnEmptySubject() throws Exception {
        owner("Green Nest");
        Activity home = openHome();
        drawerItem(home, R.id.nav_contact_us);
        ((EditText) popupView(home, R.id.contact_query)).setText("The heater in block A is broken.");
        popupView(home, R.id.submitButton).performClick();
        // Idling lets the popup show its error before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = new ArrayList<>();
        for (View popup : popups(home))
            shown.addAll(AppDriver.texts(popup));
        assertTrue(shown.contains(home.getString(R.string.subject_missing)));
        // No successful /support request was logged, so nothing was sent.
        assertEquals(0, count("/support -> 200"));
    }

    @Test
    public void aboutShowsAndClosesItself() throws Exception {
        owner("Green Nest");
        Activity home = openHome();
        // Tapped without idling the looper: while the dashboard animates (its counts, a loading
        // dialog), each frame moves the clock on, and an idle could run past the popup's 3 s.
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // The popup is read at once, before its timer can close it.
        TextView version = popupView(home, R.id.app_version);
        assertEquals(home.getString(R.string.version, "7.3.1"), version.getText().toString());

        // Three seconds of looper time run the popup's timer, after which it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shows(home, R.id.app_version));
    }

    @Test
    public void settingsSwitchesChangeThePreferencesTheAppReads() throws Exception {
        // A secure keyguard and biometric ability are set before home opens.
        shadowOf(driver.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(driver.app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        owner("Green Nest");
        Activity home = openHome();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // Each of the three switches is tapped once from the settings popup.
        for (int id : new int[]{R.id.notificationsSwitch, R.id.biometricAuthenticationSwitch, R.id.pinAuthenticationSwitch})
            popupView(home, id).performClick();

        // Read back through the same helpers the app reads, each expected on after one tap.
        assertTrue(PrefsHelper.getUserBoolean(home, Permissions.NOTIFICATIONS.get()));
        assertTrue(BiometricHelper.isBiometricEnabled(home));
        assertTrue(PrefsHelper.getUserBoolean(home, Permissions.PIN_AUTHENTICATION.get()));
    }

    @Test
    public void theLockShowsThePromptOrTheCredentialScreenWhoseResultRefreshesTheSession() throws Exception {
        shadowOf(driver.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(driver.app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        owner("Green Nest");
        // Biometrics turned on before home opens, so the lock runs on opening.
        BiometricHelper.setBiometricEnabled(driver.app, true);
        AppCompatActivity home = (AppCompatActivity) openHome();
        // 300 ms lets the lock step run; androidx.biometric adds its fragment under this tag when
        // the prompt shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));

        // With PIN turned on as well, a new home starts the system confirm-credential screen for a
        // result instead.
        PrefsHelper.setUserPreference(home, Permissions.PIN_AUTHENTICATION.get(), true);
        home = (AppCompatActivity) openHome();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent credential = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", credential.getAction());

        // Kept so the refresh can be shown to replace it.
        String token = PrefsHelper.getAuthorization(home);
        // A cancelled result must not count as a recent authentication.
        shadowOf(home).receiveResult(credential, Activity.RESULT_CANCELED, null);
        assertFalse(BiometricHelper.isAuthenticatedRecently(home));
        shadowOf(home).receiveResult(credential, Activity.RESULT_OK, null);
        // An OK result calls refreshToken once, which stores a new authorization and marks the
        // user as recently authenticated.
        driver.await(() -> count("GET /rest/refreshToken -> 200") == 1);
        driver.await(() -> !PrefsHelper.getAuthorization(driver.app).equals(token));
        assertTrue(BiometricHelper.isAuthenticatedRecently(home));
    }

    @Test
    public void theDeviceTokenIsSentAsAnInstallationAndSentAgainWhenTheServerHasNone() throws Exception {
        owner("Green Nest");
        Activity home = openHome();
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A new token is stored and posted to the backend as an installation.
        fcm.onNewToken("device-token-1");
        // The saved flag is set only once the backend has answered.
        driver.await(() -> PrefsHelper.isTokenSaved(home));
        assertEquals("device-token-1", PrefsHelper.getConfigString(home, PushKeys.FIREBASE_TOKEN.get()));
        assertEquals(1, count("POST /rest/user/installation -> 200"));

        // What the dashboard does when it reports no token on file (DashboardFragment.handleFcmStatus).
        PrefsHelper.setTokenSaved(home, false);
        // With the flag cleared, a new home sends the stored token again, bringing the
        // installation count to 2.
        openHome();
        driver.await(() -> count("POST /rest/user/installation -> 200") == 2);
    }

    private static RemoteMessage push(String body) {
        // The body is put into the JSON as is, so it must hold no quote or backslash.
        String data = "{\"title\":\"Green Nest\",\"body\":\"" + body + "\",\"image\":\"\","
                + "\"timestamp\":\"2025-05-01 09:00:00\",\"payload\":{}}";
        // A data-only message whose single "data" entry carries the JSON.
        return new RemoteMessage.Builder("pelbeza@fcm.googleapis.com").addData("data", data).build();
    }

    private static void swipe(Activity activity, View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Starts 10 px in from the row's left edge, at its vertical middle.
        float y = at[1] + row.getHeight() / 2f, x = at[0] + 10;
        long t = SystemClock.uptimeMillis();
        // Moves 40 px, then to 80% of the row width; for a 1000 px row at left 0 the finger goes
        // from 10 to 50 to 810.
        float[] xs = {x, x + 40, x + row.getWidth() * 0.8f};
        // Events are stamped 0, 100, 400 and 500 ms after the press, and each is sent through the
        // activity so the list's touch handling sees a real drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, xs[2], y, 0));
        // Two seconds lets the swipe animation and the row's removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The app's process, at the given importance (foreground, or background as cached). */
    private ActivityManager.RunningAppProcessInfo process(int importance) {
        String app = driver.app.getPackageName();
        // A process named after the app's package with pid 1; the test only sets its importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app, 1, new String[]{app});
        process.importance = importance;
        return process;
    }

    @Test
    public void aPushIsShownKeptListedAndRemovedBySwipe() throws Exception {
        owner("Green Nest");
        Activity home = openHome();
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        ActivityManager activityManager = driver.app.getSystemService(ActivityManager.class);

        // Cached importance makes the app count as in the background, so the push goes to the
        // tray.
        shadowOf(activityManager).setProcesses(List.of(process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)));
        fcm.onMessageReceived(push("Rent is due on the 5th"));
        List<Notification> tray = shadowOf(driver.app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, tray.size());
        assertEquals("Rent is due on the 5th", shadowOf(tray.get(0)).getContentText().toString());

        // Foreground importance makes the push show as a dialog on screen instead.
        shadowOf(activityManager).setProcesses(List.of(process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        fcm.onMessageReceived(push("Water is off tomorrow"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Water is off tomorrow", dialogText());

        shadowOf(home).clickMenuItem(R.id.action_notifications);
        Activity notifications = driver.next(home);
        assertEquals(NotificationsActivity.class, notifications.getClass());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = notifications.findViewById(R.id.notifications_recycler_view);
        // Both pushes, the background one and the foreground one, are listed.
        assertEquals(2, list.getAdapter().getItemCount());

        // Swiping the first row removes "Rent is due on the 5th", leaving only the later push in
        // the stored queue and the list.
        swipe(notifications, list.getChildAt(0));
        List<?> kept = new NotificationUtils(driver.app).getNotificationQueue(driver.app);
        assertEquals(1, kept.size());
        assertEquals("Water is off tomorrow", ((NotificationMessage) kept.get(0)).getText());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The daily alarm home schedules, or null. */
    private static ShadowAlarmManager.ScheduledAlarm rentFeedAlarm(AlarmManager alarms) {
        // Picks the alarm whose PendingIntent targets NotificationEventReceiver; other alarms and
        // those without an operation are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && NotificationEventReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    @Test
    public void homeSchedulesTheDailyRentFeedCheckOnceWhichTheAlarmRunsAndABootReschedules() throws Exception {
        owner("Green Nest");
        openHome();
        AlarmManager alarms = driver.app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = rentFeedAlarm(alarms);
        // Repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // After cancelling, a second home must not schedule again, which shows the alarm is set
        // only once.
        alarms.cancel(alarm.operation);
        openHome();
        assertNull(rentFeedAlarm(alarms));

        // The platform starts the WorkManager the library's manifest declares.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.pelbeza.androidx-startup");
        // Sending the saved PendingIntent delivers it to the receiver as the alarm would, which
        // enqueues work under this tag.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        driver.await(() -> {
            // The future's checked exceptions are turned into an assertion failure so the wait
            // stops with the cause.
            try {
                List<WorkInfo> work = WorkManager.getInstance(driver.app).getWorkInfosByTag("NOTIFICATION_WORKER_TAG").get();
                // Waits for exactly one job under the tag, in a final state.
                return work.size() == 1 && work.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(driver.app).getWorkInfosByTag("NOTIFICATION_WORKER_TAG").get().get(0).getState());
        // The job is expected to post a notification only on the first day of the month; on any
        // other day the tray stays empty.
        boolean firstOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1;
        assertEquals(firstOfMonth ? 1 : 0, shadowOf(driver.app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // A boot broadcast must schedule the daily alarm again.
        driver.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(rentFeedAlarm(alarms));
    }

    @Test
    public void networkLossAndReturnShowAndHideTheNetworkDialogUntilHomeCloses() throws Exception {
        owner("Green Nest");
        // Built with a controller so the test can destroy home itself.
        ActivityController<UserAccountActivity> controller = Robolectric.buildActivity(UserAccountActivity.class, new Intent()).setup();
        Activity home = controller.get();
        awaitHome(home);
        ConnectivityManager connectivity = driver.app.getSystemService(ConnectivityManager.class);
        // The first registered callback, taken to be home's.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        // Losing the network shows a dialog with the no-network message.
        callback.onLost(connectivity.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.getString(R.string.no_network), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // The network coming back hides that dialog.
        callback.onAvailable(connectivity.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Destroying home must unregister its callback, leaving none.
        controller.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
