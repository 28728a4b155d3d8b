/*
 * Drives the app's first screens under Robolectric, one test per step: launch a screen with the
 * driver, type into its EditTexts, click, then assert which activity comes next. A new AppDriver
 * is made before each test and stopped after it. Its backend's log shows what the server did, as
 * lines of the form "METHOD path -> status" plus the messages a user would be texted. lastSms
 * takes a mobile and a pattern and returns the pattern's one group, such as an OTP or a password.
 * Later tests reach their starting point through registerOwner, signInOwner and addPg rather than
 * the screens, and steps whose result hangs on a server answer wait with await or awaitNext
 * instead of next.
 */
package com.pelbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import com.pelbeza.activities.LauncherActivity;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.NoPGAddedActivity;
import com.pelbeza.activities.OTPActivity;
import com.pelbeza.activities.PasswordResetActivity;
import com.pelbeza.activities.PgSelectionActivity;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.intro.WelcomeActivity;

import org.robolectric.shadows.ShadowDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.support.PrefsHelper;

/**
 * The start chain, step by step, through the real screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    /**
     * Made fresh in start and stopped in stop, so each test begins from its own driver.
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

    @Test
    public void firstLaunchShowsTheWelcomeSlidesAndSkipLeadsToLogin() {
        Activity launcher = driver.launch(LauncherActivity.class, new Intent());
        // The main looper runs its queued work only as the test advances it, so this moves its
        // clock two seconds on, letting the launcher's delayed step run before the next screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity welcome = driver.next(launcher);
        assertEquals(WelcomeActivity.class, welcome.getClass());

        // The skip button must lead straight to login, without paging through the remaining
        // slides.
        welcome.findViewById(R.id.btn_skip).performClick();
        assertEquals(LoginActivity.class, driver.next(welcome).getClass());
    }

    @Test
    public void aNewOwnerRegistersWithTheOtpAndReturnsToLogin() {
        Activity login = driver.launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.login_register).performClick();
        Activity register = driver.next(login);
        ((EditText) register.findViewById(R.id.firstNameText)).setText("Asha");
        ((EditText) register.findViewById(R.id.lastNameText)).setText("Rao");
        ((EditText) register.findViewById(R.id.mobileText)).setText("9876543210");
        ((EditText) register.findViewById(R.id.emailText)).setText("asha@example.com");
        register.findViewById(R.id.signUpButton).performClick();

        // awaitNext rather than next, because the OTP screen appears only after the server has
        // answered the sign-up.
        Activity otp = driver.awaitNext(register);
        assertEquals(OTPActivity.class, otp.getClass());
        // The server formats each OTP as six digits, zero-padded, so "(\d{6})" takes the whole
        // code; "register" in the pattern picks the sign-up OTP and not one sent for a reset.
        String code = driver.lastSms("9876543210", "(\\d{6}) is your OTP to register");
        ((EditText) otp.findViewById(R.id.otpView)).setText(code);
        otp.findViewById(R.id.proceedButton).performClick();

        // The dialog shows only once the server has answered the OTP, so the test polls until it
        // is up before pressing its action button.
        driver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.actionButton).performClick();
        assertEquals(LoginActivity.class, driver.next(otp).getClass());
        // The result is not used. The call looks up the password the server texts once POST
        // /rest/user/register has accepted the OTP; that password is ten letters and digits with
        // no spaces, so "\S+" takes all of it.
        driver.lastSms("9876543210", "Your password is (\\S+)");
    }

    @Test
    public void forgotPasswordSetsANewOneWithTheOtp() throws Exception {
        // The reset OTP is sent only to a registered mobile (the server answers 404 otherwise), so
        // the account is created first.
        driver.registerOwner("9876543210");
        Activity login = driver.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.mobileText)).setText("9876543210");
        login.findViewById(R.id.login_reset_password).performClick();
        Activity otp = driver.next(login);
        // Waits for the texted reset OTP to be logged before reading it; "reset your password"
        // appears only in that message, not in any request line.
        driver.await(() -> driver.backend.log().stream().anyMatch(line -> line.contains("reset your password")));
        ((EditText) otp.findViewById(R.id.otpView)).setText(driver.lastSms("9876543210", "(\\d{6}) is your OTP to reset"));
        otp.findViewById(R.id.proceedButton).performClick();

        Activity reset = driver.awaitNext(otp);
        assertEquals(PasswordResetActivity.class, reset.getClass());
        ((EditText) reset.findViewById(R.id.newPasswordText)).setText("secret-pass");
        ((EditText) reset.findViewById(R.id.confirmPasswordText)).setText("secret-pass");
        reset.findViewById(R.id.submitButton).performClick();
        driver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.actionButton).performClick();
        assertEquals(LoginActivity.class, driver.next(reset).getClass());
        // An exact request line, in the "METHOD path -> status" form the backend logs once it has
        // sent its answer.
        assertTrue(driver.backend.log().contains("PUT /rest/user/resetPassword -> 200"));
    }

    @Test
    public void signingInWithNoPgLeadsToNoPgAdded() throws Exception {
        // The generated password from the new account is what the login form needs.
        String password = driver.registerOwner("9876543210");
        Activity login = driver.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.mobileText)).setText("9876543210");
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();

        Activity selection = driver.awaitNext(login);
        assertEquals(PgSelectionActivity.class, selection.getClass());
        // The login state is already stored by the time the selection screen is up.
        assertTrue(PrefsHelper.isLoggedIn(selection));
        // With no PG on the account, the selection screen moves on to the no-PG screen by itself.
        assertEquals(NoPGAddedActivity.class, driver.awaitNext(selection).getClass());
    }

    @Test
    public void anAddedPgIsSelectedAndLeadsHome() throws Exception {
        driver.signInOwner();
        Activity noPg = driver.launch(NoPGAddedActivity.class, new Intent());
        noPg.findViewById(R.id.addButton).performClick();
        Activity form = driver.next(noPg);
        // The form is filled only after its states-and-cities request has succeeded.
        driver.await(() -> driver.backend.log().contains("GET /rest/data/statesAndCities -> 200"));
        AppDriver.fillPgForm(form, "Green Nest");
        form.findViewById(R.id.submitButton).performClick();

        driver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The negative button of the success dialog is the one that goes back to PG selection.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        Activity selection = driver.next(form);
        assertEquals(PgSelectionActivity.class, selection.getClass());
        Activity home = driver.awaitNext(selection);
        assertEquals(UserAccountActivity.class, home.getClass());
        // Passing through selection with one PG stores that PG's id.
        assertFalse(PrefsHelper.getPgId(home).isEmpty());
    }

    @Test
    public void homeShowsTheLandingInTheDrawerAndLogoutReturnsToLogin() throws Exception {
        driver.signInOwner();
        driver.addPg("Green Nest");
        Activity home = driver.launch(UserAccountActivity.class, new Intent());
        // Matched by its ending, since the part of the path in front of "/pg/landing" is not fixed
        // by this test.
        driver.await(() -> driver.backend.log().stream().anyMatch(line -> line.endsWith("/pg/landing -> 200")));
        // Runs the queued main-thread work so the drawer header shows the landing data before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        NavigationView drawer = home.findViewById(R.id.nav_view);
        View header = drawer.getHeaderView(0);
        assertEquals("Asha Rao", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Owner", ((TextView) header.findViewById(R.id.role)).getText().toString());
        assertEquals("Green Nest", ((TextView) header.findViewById(R.id.pg_name)).getText().toString());
        // The Owner's role allows every item.
        for (int item : new int[]{R.id.nav_dashboard, R.id.nav_payments, R.id.nav_tax, R.id.nav_reports})
            assertTrue(drawer.getMenu().findItem(item).isVisible());

        // Logging out must clear the stored state as well as open login: the token then reads back
        // as "", just as SupportRulesTest shows for a stored null.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginActivity.class, driver.next(home).getClass());
        assertFalse(PrefsHelper.isLoggedIn(home));
        assertEquals("", PrefsHelper.getAuthorization(home));
    }
}
