/*
 * Screen with an add button that opens PG details in add mode and an exit button that logs the
 * user out. Pressing back also logs out, so the only ways forward are adding a PG or returning to
 * the login screen with the session cleared.
 */
package com.pelbeza.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbeza.R;
import com.pelbeza.activities.resources.managepg.PGDetailsActivity;
import com.pelbeza.core.BaseActivity;

import app.support.ImageLoader;
import app.support.PrefsHelper;
import app.support.UiHelper;

public class NoPGAddedActivity extends BaseActivity {
    private void initViews() {
        TextView addButton = findViewById(R.id.addButton);
        TextView exitButton = findViewById(R.id.exitButton);
        ImageView imageView = findViewById(R.id.image);
        ImageLoader.loadImageResource(this, R.drawable.unhappy_emoji, imageView);

        addButton.setOnClickListener(view -> onAddClicked(view));
        exitButton.setOnClickListener(view -> onExitClicked(view));
    }

    private void onAddClicked(View view) {
        openAddPg();
    }

    private void onExitClicked(View view) {
        logout();
    }

    /**
     * The requester and action extras hand PGDetailsActivity the values "pgSelection" and "add".
     */
    private void openAddPg() {
        Bundle bundle = new Bundle();
        bundle.putString("requester", "pgSelection");
        bundle.putString("action", "add");
        UiHelper.switchActivityWithExtras(this, PGDetailsActivity.class, bundle);
    }

    /**
     * Back press logs out instead of returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        logout();
    }

    /**
     * Clears the logged-in flag and both stored tokens before switching to the login screen.
     */
    private void logout() {
        PrefsHelper.setLoggedIn(this, false);
        PrefsHelper.setAuthorization(this, null);
        PrefsHelper.setRefreshToken(this, null);
        UiHelper.switchActivity(this, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_pg_added);
        initViews();
    }
}
