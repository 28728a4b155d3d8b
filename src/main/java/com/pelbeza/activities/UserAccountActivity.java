/*
 * Runs the signed-in home screen. On create it checks that a PG id is stored, wires the drawer and
 * toolbar, and requests the landing payload. The success path of that request fills the drawer
 * header, stores the user's profile and permissions in preferences, hides menu entries, and only
 * then picks the first section from the launching intent. Each drawer section maps to an index
 * into the options_array titles; that index and the static currentTitle are shared by the
 * navigation handler, the back handler, createFragment and setTitleFromMenu, and the title also
 * serves as the fragment tag. Push registration takes two passes: one stores a messaging token,
 * and a later pass posts the installation record and marks it saved. Each resume cancels shown
 * notifications and, after a short delay, may ask the user to authenticate.
 */
package com.pelbeza.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelbeza.R;
import com.pelbeza.activities.notifications.NotificationsActivity;
import com.pelbeza.activities.profile.ManageProfileActivity;
import com.pelbeza.activities.resources.ResourcesActivity;
import com.pelbeza.activities.wallet.WalletActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.firebase.NotificationUtils;
import com.pelbeza.fragments.AvailabilityFragment;
import com.pelbeza.fragments.BookingsFragment;
import com.pelbeza.fragments.CheckinFragment;
import com.pelbeza.fragments.CheckoutFragment;
import com.pelbeza.fragments.CollectionsFragment;
import com.pelbeza.fragments.DashboardFragment;
import com.pelbeza.fragments.ExpensesFragment;
import com.pelbeza.fragments.InmatesFragment;
import com.pelbeza.fragments.IssuesFragment;
import com.pelbeza.fragments.LogoutFragment;
import com.pelbeza.fragments.NoticesFragment;
import com.pelbeza.fragments.PaymentApprovalsFragment;
import com.pelbeza.fragments.PaymentsFragment;
import com.pelbeza.fragments.ReportsFragment;
import com.pelbeza.fragments.TaxReportFragment;
import com.pelbeza.model.UserLandingWrapper;
import com.pelbeza.model.dto.InstallationDto;
import com.pelbeza.services.notifications.NotificationEventReceiver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;
import constants.Permissions;
import constants.PushKeys;
import app.dialogs.AboutPopup;
import app.dialogs.ContactUsPopup;
import app.dialogs.SettingsPopup;
import app.calc.BiometricHelper;
import app.support.JsonUtils;
import app.support.NetworkMonitor;
import app.support.PrefsHelper;
import app.support.UiHelper;
import dialogs.LoadingDialog;
import dialogs.MessageDialog;

/**
 * Home screen for the Owner role. Hosts the navigation drawer and the action
 * bar's settings/notifications menu, and swaps fragments into
 * R.id.content_frame based on the selected menu option.
 *
 * <p>After a successful landing call, {@link #applyUserLanding} hides the menu
 * items the logged-in user lacks permission for.
 *
 * <p>Back-press closes an open drawer; otherwise it returns to the dashboard,
 * and from the dashboard it moves the task to the back.
 */
public class UserAccountActivity extends BaseActivity {

    // region Fields

    private ActivityResultLauncher permissionLauncher;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView userNameView;
    private TextView roleView;
    private TextView pgNameView;
    private TextView pgIdView;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts reach
     * it only between those two callbacks.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Main-thread handler created in initViews; showSelectedFragment posts the fragment swap
     * through it so the transaction runs after the current callback has returned.
     */
    private Handler handler;
    private Toolbar toolbar;
    private View headerView;
    /**
     * Titles from R.array.options_array, looked up by selectedIndex; the navigation handler and
     * createFragment use indices 0 to 14, so the array order has to line up with those indices.
     */
    private String[] menuTitles;
    /**
     * Extras of the launching intent, captured by handleIntentExtras; createFragment reads the
     * payment filters from it, and onBackPressed clears it so a later payments section falls back
     * to defaults.
     */
    private Bundle intentExtras;
    /**
     * Static, so every instance shares it and it outlives this one; it is kept equal to
     * menuTitles[selectedIndex] and is the tag of the fragment placed in content_frame.
     */
    public static String currentTitle = "Dashboard";
    /**
     * Index of the current section; 0 is the dashboard, which onBackPressed treats as the root.
     */
    private int selectedIndex = 0;

    // endregion

    // region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        NetworkMonitor.create(this).registerNetworkCallback();

        setContentView(R.layout.activity_user_account);
        clearStatusBarColor();
        // registerForActivityResult has to be called before the activity reaches STARTED,
        // otherwise it throws, so the launcher is set up here rather than on demand.
        registerPermissionLauncher();

        // Built here but idle until onResume registers it for the two actions it handles.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On registration complete it subscribes to the global topic and retries the
                // installation upload, which needs the token that registration produced.
                if ("registrationComplete".equals(intent.getAction())) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    registerInstallation();
                } else if ("pushNotification".equals(intent.getAction())) {
                    String message = intent.getStringExtra("message");
                    showPushNotification(message);
                }
            }
        };

        // initViews returns early and opens PG selection when no PG id is stored; the drawer
        // fields then stay null.
        initViews();

        // The daily alarm is scheduled only while the rent-feed flag is false, which is also the
        // value used when the flag was never set.
        if (!isRentFeedNotified()) {
            NotificationEventReceiver.scheduleDailyAlarm(this);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (selectedIndex != 0) {
            selectedIndex = 0;
            currentTitle = menuTitles[selectedIndex];
            showSelectedFragment();
            // Clearing the extras stops a later visit to payments from reusing the mobile number,
            // type and requester the activity was launched with.
            if (intentExtras != null) {
                intentExtras.clear();
            }
        } else {
            // moveTaskToBack(true) sends the whole task to the background and keeps this activity
            // alive, instead of finishing it.
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem openpDetails = menu.findItem(R.id.action_settings);
        // The settings entry stays visible when biometrics are available or the device has a
        // secure lock; it is hidden only when both checks fail.
        if (
                !BiometricHelper.isBiometricAvailable(this) &&
                        !UiHelper.isDeviceSecured(this)
        ) {
            openpDetails.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            logout();
            return true;
        }
        if (id == R.id.action_settings) {
            openSettings();
            return true;
        }
        if (id == R.id.action_notifications) {
            openNotifications();
            return true;
        }
        // Ids not handled above go to the superclass, which covers entries such as the home
        // button.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause means no local broadcast is handled once the activity
        // starts pausing.
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action so it gets both; the single unregister
        // in onPause removes every registration of it.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(broadcastReceiver, new IntentFilter("registrationComplete"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(broadcastReceiver, new IntentFilter("pushNotification"));
        // Any notifications already shown are cleared whenever the screen comes back to the
        // foreground.
        NotificationUtils.cancelAllNotifications(getApplicationContext());
        // Short delay before checking whether the user has to authenticate.
        UserAccountActivity activity = this;
        // The check runs 300 ms later on the main looper, after onResume has returned, so any
        // authentication screen it starts opens over a fully resumed activity.
        new Handler(Looper.getMainLooper())
                .postDelayed(
                        () -> activity.checkRequiredPermissions(),
                        300
                );
    }

    // endregion

    // region Initialization

    public void initViews() {
        String pgId = PrefsHelper.getPgId(this);
        // Without a PG the landing URL can't be built, so control goes to PgSelectionActivity and
        // none of the views below are set up.
        if (pgId == null || pgId.isEmpty()) {
            openChangePg();
            return;
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolbar);
        // Header views live in the navigation view's first header, not in the activity layout, so
        // they are looked up through it.
        headerView = navigationView.getHeaderView(0);
        userNameView = headerView.findViewById(R.id.user_name);
        roleView = headerView.findViewById(R.id.role);
        pgNameView = headerView.findViewById(R.id.pg_name);
        pgIdView = headerView.findViewById(R.id.pg_id);
        menuTitles = getResources()
                .getStringArray(R.array.options_array);
        // The no-argument Handler binds to the calling thread's looper, which here is the main
        // thread.
        handler = new Handler();
        setSupportActionBar(toolbar);
        // A null tint list keeps each menu icon's own colours instead of tinting them all.
        navigationView.setItemIconTintList(null);
        disableNavigationScrollbar(navigationView);
        setupDrawer();
        // loadLanding is asynchronous; the first fragment is shown only from its success callback.
        loadLanding();
        // This runs before the landing response arrives, so it reports the user values already in
        // preferences from an earlier landing.
        setCrashlyticsKeys();
    }

    /**
     * Tags crash reports with values from preferences; the user id goes in both as the Crashlytics
     * user id and as a custom key.
     */
    private void setCrashlyticsKeys() {
        FirebaseCrashlytics crashlytics =
                FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(
                PrefsHelper.getUserString(
                        this,
                        Permissions.USER_ID.get()
                )
        );
        crashlytics.setCustomKey(
                "PG ID",
                PrefsHelper.getPgId(this)
        );
        crashlytics.setCustomKey(
                "User ID",
                PrefsHelper.getUserString(
                        this,
                        Permissions.USER_ID.get()
                )
        );
        crashlytics.setCustomKey(
                "Name",
                PrefsHelper.getUserString(
                        this,
                        Permissions.NAME.get()
                )
        );
    }

    private void setupDrawer() {
        UserAccountActivity activity = this;
        // Posted to the view's queue, so the width is computed after the current setup has
        // finished rather than in the middle of it.
        navigationView.post(() -> activity.adjustDrawerWidth());
        navigationView.setNavigationItemSelectedListener(
                activity::onNavigationItemSelected);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.open_drawer,
                R.string.close_drawer
        ) {
            @Override
            public void onDrawerSlide(
                    View drawerView,
                    float slideOffset
            ) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The status bar colour is cleared on every slide step and set to colorPrimaryDark
                // once the drawer is fully open.
                clearStatusBarColor();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                applyStatusBarColor(
                        getColor(R.color.colorPrimaryDark)
                );
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is currently open or
        // closed.
        drawerToggle.syncState();
    }

    private void disableNavigationScrollbar(NavigationView navigationView) {
        if (navigationView != null) {
            // The NavigationView's first child is taken to be its internal menu list; the cast
            // throws if the first child is of another type.
            NavigationMenuView menuView =
                    (NavigationMenuView)
                            navigationView.getChildAt(0);
            if (menuView != null) {
                menuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    // endregion

    // region Navigation Logic

    // Drawer width: the screen side across the drawer minus 56dp, at most 320dp.
    private void adjustDrawerWidth() {
        Resources resources =
                getResources();
        android.util.DisplayMetrics
                metrics = new android.util.DisplayMetrics();
        // Only landscape and portrait change the width; any other orientation value leaves the
        // width from the layout.
        if (
                resources.getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE
        ) {
            getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);
            // In landscape the screen height is the short side; for example, 1080 px at density
            // 3.0 is 360 dp, minus 56 gives 304 dp, which is under the cap.
            float landscapeWidthDp =
                    (metrics.heightPixels /
                            resources
                                    .getDisplayMetrics().density) -
                            56;
            landscapeWidthDp =
                    Math.min(
                            landscapeWidthDp,
                            320
                    );
            // applyDimension converts back to pixels, and the cast truncates any fraction, for
            // example 912.0 px stays 912 px.
            int landscapeWidth =
                    (int)
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    landscapeWidthDp,
                                    resources.getDisplayMetrics()
                            );
            DrawerLayout.LayoutParams lp =
                    (DrawerLayout.LayoutParams)
                            navigationView.getLayoutParams();
            lp.width = landscapeWidth;
            navigationView.setLayoutParams(lp);
        }
        if (
                resources.getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT
        ) {
            getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);
            // Portrait uses the width as the short side; for example, 1440 px at density 3.5 is
            // about 411 dp, minus 56 is about 355 dp, which is capped to 320 dp, or 1120 px.
            float portraitWidthDp =
                    (metrics.widthPixels /
                            resources
                                    .getDisplayMetrics().density) -
                            56;
            portraitWidthDp =
                    Math.min(
                            portraitWidthDp,
                            320
                    );
            int portraitWidth =
                    (int)
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    portraitWidthDp,
                                    resources.getDisplayMetrics()
                            );
            DrawerLayout.LayoutParams lp =
                    (DrawerLayout.LayoutParams)
                            navigationView.getLayoutParams();
            lp.width = portraitWidth;
            navigationView.setLayoutParams(lp);
        }
    }

    /**
     * Section entries only set selectedIndex and currentTitle and fall through to the fragment
     * swap at the end; action entries close the drawer, start their target and return early
     * without changing the selection.
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_dashboard) {
            selectedIndex = 0;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_bookings) {
            selectedIndex = 1;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_checkin) {
            selectedIndex = 2;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_availability) {
            selectedIndex = 3;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_inmates) {
            selectedIndex = 4;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_partial_payments) {
            // Index 5 is served by CollectionsFragment in createFragment.
            selectedIndex = 5;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_payments) {
            selectedIndex = 6;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_payment_approvals) {
            selectedIndex = 7;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_issues) {
            selectedIndex = 8;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_notices) {
            selectedIndex = 9;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_checkouts) {
            selectedIndex = 10;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_expenses) {
            selectedIndex = 11;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_electricity) {
            selectedIndex = 12;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_reports) {
            selectedIndex = 13;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_tax) {
            selectedIndex = 14;
            currentTitle = menuTitles[selectedIndex];
        } else if (id == R.id.nav_logout) {
            drawerLayout.closeDrawers();
            logout();
            return true;
        } else if (id == R.id.nav_profile) {
            drawerLayout.closeDrawers();
            openProfile();
            return true;
        } else if (id == R.id.nav_wallet) {
            drawerLayout.closeDrawers();
            openWallet();
            return true;
        } else if (id == R.id.nav_resources) {
            drawerLayout.closeDrawers();
            openResources();
            return true;
        } else if (id == R.id.nav_change_pg) {
            drawerLayout.closeDrawers();
            openChangePg();
            return true;
        } else if (id == R.id.nav_faq) {
            drawerLayout.closeDrawers();
            // The web pages open through openUrl, which closes the drawer again on its own.
            openUrl("http://www.staysuite.example/faq/");
            return true;
        } else if (id == R.id.nav_contact_us) {
            drawerLayout.closeDrawers();
            openContactUs();
            return true;
        } else if (id == R.id.nav_terms) {
            drawerLayout.closeDrawers();
            openUrl("http://www.staysuite.example/termsofuse/");
            return true;
        } else if (id == R.id.nav_privacy_policy) {
            drawerLayout.closeDrawers();
            openUrl("http://www.staysuite.example/privacy/");
            return true;
        } else if (id == R.id.nav_about) {
            drawerLayout.closeDrawers();
            openAbout();
            return true;
        }
        // An id matched by no branch also reaches here with the selection unchanged, so
        // showSelectedFragment finds the current fragment by its tag and only closes the drawer.
        drawerLayout.closeDrawers();
        showSelectedFragment();
        return true;
    }

    private void openChangePg() {
        // The requester extra tells PgSelectionActivity that this screen asked, the same value
        // CheckinFragment receives.
        Bundle bundle = new Bundle();
        bundle.putString(
                "requester",
                "userAccount"
        );
        UiHelper.switchActivityWithExtras(
                this,
                PgSelectionActivity.class,
                bundle
        );
    }

    private void showSelectedFragment() {
        // The title is set before the tag check, so reselecting the current section still
        // refreshes it.
        setTitleFromMenu();
        // replace leaves one fragment in content_frame, so a fragment found under currentTitle
        // means the section is already shown; tapping Dashboard while on it, for example, only
        // closes the drawer.
        if (
                getSupportFragmentManager()
                        .findFragmentByTag(currentTitle) != null
        ) {
            drawerLayout.closeDrawers();
            return;
        }
        UserAccountActivity activity = this;
        Runnable runnable = () -> activity.showFragment();
        // Posting defers the commit until the running callback (a drawer click, a back press or
        // the landing response) has returned.
        handler.post(runnable);
        // Invalidating the options menu makes onCreateOptionsMenu run again, so the settings entry
        // is re-evaluated for the new section.
        invalidateOptionsMenu();
    }

    private void handleIntentExtras() {
        Intent intent = getIntent();
        // Called only from the landing success callback, so the first section is picked after the
        // menu has been trimmed to the user's permissions.
        intentExtras = intent.getExtras();
        if (intentExtras != null) {
            // fragmentIndex chooses the starting section, and a missing key gives 0; the value
            // must be a valid index into options_array for the title lookup below.
            selectedIndex =
                    intentExtras.getInt(
                            "fragmentIndex",
                            0
                    );
        } else {
            selectedIndex = 0;
        }
        currentTitle = menuTitles[selectedIndex];
        showSelectedFragment();
    }
    // endregion

    // region Fragment Logic

    private void showFragment() {
        Fragment fragment = createFragment();
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        // Fade animations run on both the entering and the leaving fragment.
        transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
        );
        // The tag is currentTitle, which is what showSelectedFragment looks up to detect a section
        // that is already shown.
        transaction.replace(
                R.id.content_frame,
                fragment,
                currentTitle
        );
        // commitAllowingStateLoss lets the swap go through even after the activity's state has
        // been saved, for example from a late network callback; such a change may be lost if the
        // activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    private Fragment createFragment() {
        String requester;
        String type;
        String mobileNumber;
        // One bundle is shared by the switch, but only the check-in and payments cases put
        // anything in it.
        Bundle bundle = new Bundle();
        switch (selectedIndex) {
            case 0:
                return new DashboardFragment();
            case 1:
                return new BookingsFragment();
            case 2:
                CheckinFragment checkInFragment =
                        new CheckinFragment();
                bundle.putString(
                        "requester",
                        "userAccount"
                );
                checkInFragment.setArguments(bundle);
                return checkInFragment;
            case 3:
                return new AvailabilityFragment();
            case 4:
                return new InmatesFragment();
            case 5:
                return new CollectionsFragment();
            case 6:
                // Defaults are an empty mobile number, type unpaid and requester payments; each is
                // replaced by the launching extra of the same key when that extra is non-null. For
                // example, extras holding only type paid give requester payments, mobile number
                // empty, type paid.
                mobileNumber = "";
                type = "unpaid";
                requester = "payments";
                PaymentsFragment paymentsFragment =
                        new PaymentsFragment();
                if (intentExtras != null) {
                    if (
                            intentExtras.getString("mobileNumber") !=
                                    null
                    ) {
                        mobileNumber =
                                intentExtras.getString("mobileNumber");
                    }
                    if (intentExtras.getString("type") != null) {
                        type =
                                intentExtras.getString("type");
                    }
                    if (
                            intentExtras.getString("requester") !=
                                    null
                    ) {
                        requester =
                                intentExtras.getString("requester");
                    }
                }
                bundle.putString(
                        "requester",
                        requester
                );
                bundle.putString(
                        "mobileNumber",
                        mobileNumber
                );
                bundle.putString(
                        "type",
                        type
                );
                paymentsFragment.setArguments(bundle);
                return paymentsFragment;
            case 7:
                return new PaymentApprovalsFragment();
            case 8:
                return new IssuesFragment();
            case 9:
                return new NoticesFragment();
            case 10:
                return new CheckoutFragment();
            case 11:
                return new ExpensesFragment();
            case 12:
                return new AvailabilityFragment();
            case 13:
                return new ReportsFragment();
            case 14:
                return new TaxReportFragment();
            case 15:
                return new LogoutFragment();
        }
        // Any index not listed above gets the dashboard.
        return new DashboardFragment();
    }
    // endregion

    // region Helpers

    private void openUrl(String url) {
        drawerLayout.closeDrawers();
        Intent intent =
                new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(url)
                );
        // FLAG_ACTIVITY_NEW_TASK opens the page in the browser's own task rather than on top of
        // this one.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // A fixed browser package is tried first; if starting it throws, for example when it isn't
        // installed, the package is cleared and the system chooses any app that can view the URL.
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (Exception ex) {
            intent.setPackage(null);
            // A second failure is not caught and propagates to the caller.
            startActivity(intent);
        }
    }

    private void setTitleFromMenu() {
        // getSupportActionBar is non-null here because initViews installed the toolbar with
        // setSupportActionBar before any section can be shown.
        getSupportActionBar().setTitle(menuTitles[selectedIndex]);
    }

    /**
     * Used only after a confirmed device credential, to renew the session through ApiClient.
     */
    private void refreshToken() {
        (
                new ApiClient(
                        this,
                        "https://staysuite.example/rest/refreshToken"
                )
        ).refreshToken(this, false);
    }

    private void loadLanding() {
        // The {pgId} placeholder is filled by resolveString before the request is built.
        String url =
                resolveString(
                        this,
                        "https://staysuite.example/rest/{pgId}/pg/landing"
                );
        LoadingDialog loadingDialog =
                showLoadingDialog(this);
        new ApiClient(
                this,
                url,
                loadingDialog
        ).sendGet(
                null,
                new ResponseCallback() {
                    @Override
                    public void onFailure(
                            int statusCode,
                            Header[] headers,
                            String response
                    ) {
                        // The error dialog can't be cancelled, and its action opens the login
                        // screen, so a failed landing never leaves the user on a half-built home
                        // screen.
                        MessageDialog
                                .with(UserAccountActivity.this)
                                .setType(
                                        MessageDialog.Type.ERROR
                                )
                                .setMessage(
                                        getString(
                                                R.string.landing_error,
                                                response
                                        )
                                )
                                .setCancelable(false)
                                .setActionListener(
                                        view -> retry(view)
                                )
                                .show();
                    }

                    @Override
                    public void onSuccess(
                            int statusCode,
                            Header[] headers,
                            byte[] response
                    ) {
                        // The raw response bytes are parsed straight into the landing model.
                        UserLandingWrapper wrapper =
                                (UserLandingWrapper)
                                        JsonUtils.fromJson(
                                                response,
                                                UserLandingWrapper.class
                                        );
                        // With exactly one PG there is nothing to switch to, so the change-PG
                        // entry is hidden.
                        if (wrapper.getPgCount() == 1) {
                            navigationView
                                    .getMenu()
                                    .findItem(R.id.nav_change_pg)
                                    .setVisible(false);
                        }
                        userNameView.setText(wrapper.getName());
                        roleView.setText(wrapper.getRole());
                        pgNameView.setText(wrapper.getPgName());
                        pgIdView.setText(
                                getString(
                                        R.string.pg_display_id,
                                        wrapper.getPgDisplayId()
                                )
                        );
                        // Order matters: preferences and menu visibility are set before
                        // handleIntentExtras shows the first section.
                        applyUserLanding(wrapper);
                        handleIntentExtras();
                        // The installation is uploaded only while no successful upload is
                        // recorded; saveFirebaseToken resets that flag whenever a new token is
                        // stored.
                        if (!PrefsHelper.isTokenSaved(UserAccountActivity.this)) {
                            registerInstallation();
                        }
                    }

                    private void retry(View view) {
                        openLogin();
                    }
                }
        );
    }

    private void applyUserLanding(UserLandingWrapper landing) {
        List<String> permissions =
                landing.getPermissions();
        // Profile fields are stored under the Permissions keys that setCrashlyticsKeys, getUserId,
        // hasDeletePgPermission and registerInstallation read back.
        PrefsHelper.setUserPreference(
                this,
                Permissions.USER_ID.get(),
                landing.getUuid()
        );
        PrefsHelper.setUserPreference(
                this,
                Permissions.MOBILE_NUMBER.get(),
                landing.getMobile()
        );
        PrefsHelper.setUserPreference(
                this,
                Permissions.NAME.get(),
                landing.getName()
        );
        PrefsHelper.setUserPreference(
                this,
                Permissions.EMAIL.get(),
                landing.getEmail()
        );
        PrefsHelper.setUserPreference(
                this,
                Permissions.ROLES.get(),
                landing.getRole()
        );
        PrefsHelper.setUserPreference(
                this,
                Permissions.PERMISSIONS.get(),
                permissions
        );
        PrefsHelper.setUserPreference(
                this,
                Permissions.PG_NAME.get(),
                landing.getPgName()
        );
        Menu menu = navigationView.getMenu();
        // Each check is an exact, case-sensitive string match; a missing string hides the entry,
        // and nothing in this class makes a hidden entry visible again.
        if (!permissions.contains("View dashboard")) {
            menu.findItem(R.id.nav_dashboard)
                    .setVisible(false);
        }
        if (!permissions.contains("View bookings")) {
            menu.findItem(R.id.nav_bookings)
                    .setVisible(false);
        }
        if (!permissions.contains("Check-In")) {
            menu.findItem(R.id.nav_checkin)
                    .setVisible(false);
        }
        if (!permissions.contains("View availability")) {
            menu.findItem(R.id.nav_availability)
                    .setVisible(false);
        }
        if (!permissions.contains("View inmates")) {
            menu.findItem(R.id.nav_inmates)
                    .setVisible(false);
        }
        if (!permissions.contains("View payments")) {
            menu.findItem(R.id.nav_payments)
                    .setVisible(false);
        }
        if (!permissions.contains("Approve payments")) {
            menu.findItem(R.id.nav_payment_approvals)
                    .setVisible(false);
        }
        if (!permissions.contains("View issue")) {
            menu.findItem(R.id.nav_issues)
                    .setVisible(false);
        }
        if (!permissions.contains("View notice")) {
            menu.findItem(R.id.nav_notices)
                    .setVisible(false);
        }
        if (!permissions.contains("Checkout")) {
            menu.findItem(R.id.nav_checkouts)
                    .setVisible(false);
        }
        if (!permissions.contains("View expense")) {
            menu.findItem(R.id.nav_expenses)
                    .setVisible(false);
        }
        if (!permissions.contains("View reports")) {
            menu.findItem(R.id.nav_reports)
                    .setVisible(false);
        }
        if (!permissions.contains("View Tax Info")) {
            menu.findItem(R.id.nav_tax)
                    .setVisible(false);
        }
    }

    private void registerPermissionLauncher() {
        // The launcher is handed to UiHelper.authenticateDevice, and the credential screen's
        // result comes back in onPermissionResult.
        permissionLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        this::onPermissionResult
                );
    }

    private void onPermissionResult(
            ActivityResult result
    ) {
        // Only a confirmed credential records the auth time and refreshes the token; a cancelled
        // screen leaves authentication due.
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        BiometricHelper.saveAuthTime(this);
        refreshToken();
    }

    private void checkRequiredPermissions() {
        // The order of the checks matters: authenticateDevice runs only when no recent
        // authentication is recorded, and the biometric prompt appears only when
        // authenticateDevice returns false and biometrics are both available and enabled.
        if (
                !BiometricHelper.isAuthenticatedRecently(
                        this
                ) &&
                        !UiHelper.authenticateDevice(
                                this,
                                permissionLauncher
                        ) &&
                        BiometricHelper.isBiometricAvailable(
                                this
                        ) &&
                        BiometricHelper.isBiometricEnabled(
                                this
                        )
        ) {
            new BiometricHelper(this).showPrompt();
        }
    }

    private boolean isRentFeedNotified() {
        // False is returned when the flag has never been stored.
        return PrefsHelper
                .getConfigBooleanOrDefault(
                        this,
                        PushKeys.RENT_FEED_NOTIFICATION_STATUS.get(),
                        false
                );
    }

    private void logout() {
        LoadingDialog loadingDialog =
                showProgressDialog(
                        this,
                        getString(R.string.logging_out)
                );
        loadingDialog.show();
        // Login state and both tokens are cleared at once; the one-second delay only keeps the
        // progress dialog visible before the login screen opens.
        PrefsHelper.setLoggedIn(this, false);
        PrefsHelper.setAuthorization(this, null);
        PrefsHelper.setRefreshToken(this, null);
        long delayMillis = 1000L;
        UserAccountActivity activity = this;
        new Handler()
                .postDelayed(
                        () -> activity.onLogoutFinished(loadingDialog),
                        delayMillis
                );
    }

    private void onLogoutFinished(
            LoadingDialog loadingDialog
    ) {
        // The dialog is dismissed before switching screens so it isn't left attached to this
        // activity.
        loadingDialog.dismiss();
        openLogin();
    }

    private void openLogin() {
        UiHelper.switchActivity(
                this,
                LoginActivity.class
        );
    }

    private void openAbout() {
        // The status bar colour changes while the popup is open, and the dismiss callback clears
        // it again through restoreActionBar.
        applyStatusBarColor(-1);
        UserAccountActivity activity = this;
        new AboutPopup(this)
                .show(
                        () -> restoreActionBar(activity)
                );
    }

    private void openContactUs() {
        new ContactUsPopup(this).show();
    }

    private void openSettings() {
        // The popup is built for the Owner role and shown against the activity's root layout.
        SettingsPopup settingsPopup =
                new SettingsPopup(
                        this,
                        "Owner"
                );
        settingsPopup.show(getRootLayout());
    }

    private void openProfile() {
        UiHelper.switchActivity(
                this,
                ManageProfileActivity.class
        );
    }

    private void openNotifications() {
        Bundle bundle = new Bundle();
        bundle.putString(
                "requester",
                "userAccount"
        );
        UiHelper.switchActivity(
                this,
                NotificationsActivity.class
        );
    }

    private void openResources() {
        UiHelper.switchActivity(
                this,
                ResourcesActivity.class
        );
    }

    private void openWallet() {
        UiHelper.switchActivity(
                this,
                WalletActivity.class
        );
    }

    /**
     * Static so the popup's dismiss callback can call it with the activity passed in explicitly.
     */
    private static void restoreActionBar(
            UserAccountActivity userAccountActivity
    ) {
        userAccountActivity.clearStatusBarColor();
    }

    /**
     * The PG chosen on PgSelectionActivity.
     */
    public static String getSelectedPgId(Context context) {
        return PrefsHelper.getPgId(context);
    }

    /**
     * The user's uuid, as applyUserLanding stored it.
     */
    public static String getUserId(Context context) {
        return PrefsHelper.getUserString(context, Permissions.USER_ID.get());
    }

    /**
     * PGs are managed under the "Modify PG" permission (see ResourcesActivity); the landing's
     * permission list, as applyUserLanding stored it, is checked for it.
     */
    public static boolean hasDeletePgPermission(Context context) {
        return PrefsHelper.getUserStringList(context, Permissions.PERMISSIONS.get()).contains("Modify PG");
    }
    // endregion

    // region Firebase & Notifications

    private String getFirebaseToken() {
        return PrefsHelper.getConfigString(
                this,
                PushKeys.FIREBASE_TOKEN.get()
        );
    }

    private void saveFirebaseToken(String token) {
        if (token != null) {
            // A null token is ignored; storing a new one resets the saved flag so the next
            // successful landing uploads it.
            PrefsHelper.setConfig(
                    this,
                    PushKeys.FIREBASE_TOKEN.get(),
                    token
            );
            PrefsHelper.setTokenSaved(this, false);
        }
    }

    public void registerInstallation() {
        // With no stored token, this call only requests one asynchronously and stores it; the
        // upload happens on a later call, such as the next landing success or a
        // registrationComplete broadcast.
        if (getFirebaseToken().isEmpty()) {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnSuccessListener(
                            task -> {
                                saveFirebaseToken((String) task);
                            }
                    );
            return;
        }
        String installationId =
                PrefsHelper.getInstallationId(this);
        // The installation id is generated once and then reused, so repeated uploads describe the
        // same device.
        if (installationId.isEmpty()) {
            PrefsHelper.generateInstallationId(this);
            installationId =
                    PrefsHelper.getInstallationId(this);
        }
        InstallationDto installationDto =
                new InstallationDto();
        installationDto.setUserUuid(
                PrefsHelper.getUserString(
                        this,
                        Permissions.USER_ID.get()
                )
        );
        installationDto.setDeviceId(installationId);
        // The user type is sent in upper case, which gives OWNER.
        installationDto.setUserType(
                "Owner".toUpperCase()
        );
        installationDto.setFcmToken(
                PrefsHelper.getConfigString(
                        this,
                        PushKeys.FIREBASE_TOKEN.get()
                )
        );
        try {
            // The StringEntity constructor declares an encoding exception, which the catch below
            // turns into a message.
            StringEntity stringEntity =
                    new StringEntity(
                            JsonUtils.toJson(installationDto)
                    );
            stringEntity.setContentType(
                    new BasicHeader(
                            "Content-Type",
                            "application/json"
                    )
            );
            new ApiClient(
                    this,
                    "https://staysuite.example/rest/user/installation"
            ).sendPostJson(
                    stringEntity,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(
                                int statusCode,
                                Header[] headers,
                                byte[] response
                        ) {
                            // The topic subscription and the saved flag happen only on success; a
                            // failure leaves the flag false, so the next landing success tries
                            // again.
                            FirebaseMessaging.getInstance()
                                    .subscribeToTopic("global");
                            PrefsHelper.setTokenSaved(UserAccountActivity.this, true);
                        }

                        @Override
                        public void onFailure(
                                int statusCode,
                                Header[] headers,
                                String response
                        ) {}
                    }
            );
        } catch (Exception ex) {
            // Any exception while building or sending the request is shown as a short message on
            // the drawer layout.
            showMessage(
                    drawerLayout,
                    getString(R.string.exception_message)
            );
        }
    }

    public void showPushNotification(String message) {
        // The push message is shown in a dialog that can't be dismissed by tapping outside it or
        // pressing back.
        MessageDialog
                .with(this)
                .setMessage(message)
                .setCancelable(false)
                .show();
    }

    // endregion
}
