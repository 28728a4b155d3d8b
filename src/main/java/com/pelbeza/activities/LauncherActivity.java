/*
 * Shows a full-screen splash layout and, after a two-second delay, routes to the welcome, login or
 * user account screen, based on the first-launch and login flags in PrefsHelper.
 */
package com.pelbeza.activities;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.pelbeza.R;
import com.pelbeza.activities.intro.WelcomeActivity;
import com.pelbeza.core.BaseActivity;

import app.support.PrefsHelper;
import app.support.UiHelper;

public class LauncherActivity extends BaseActivity {

    /**
     * A first launch always goes to the welcome screen; later launches go to the account screen
     * when logged in, and to login otherwise.
     */
    private void routeToNextScreen() {
        if (!PrefsHelper.isFirstLaunch(this)) {
            if (PrefsHelper.isLoggedIn(this)) {
                openUserAccountScreen();
            } else {
                openLoginScreen();
            }
        } else {
            openWelcomeScreen();
        }
    }

    /**
     * This and openUserAccountScreen clear the first-launch flag before leaving, so the next start
     * skips the welcome screen.
     */
    private void openLoginScreen() {
        PrefsHelper.setFirstLaunch(this, false);
        UiHelper.switchActivity(this, LoginActivity.class);
    }

    private void openUserAccountScreen() {
        PrefsHelper.setFirstLaunch(this, false);
        UiHelper.switchActivity(this, UserAccountActivity.class);
    }

    private void openWelcomeScreen() {
        PrefsHelper.setFirstLaunch(this, true);
        UiHelper.switchActivity(this, WelcomeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableFullScreen();
        setContentView(R.layout.activity_launcher);

        ImageView logo = findViewById(R.id.launch_screen_logo);
        ImageView logoBottom = findViewById(R.id.launch_screen_bottom);

        // The Handler is created on the main thread in onCreate, so routing runs there after 2000
        // ms.
        new Handler().postDelayed(this::routeToNextScreen, 2000);
    }

}
