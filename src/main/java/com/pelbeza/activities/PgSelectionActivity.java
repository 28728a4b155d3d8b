/*
 * Loads the user's PG list and stores the chosen PG's id and state in preferences before opening
 * the user account screen. A list with exactly one entry is chosen automatically; any other size
 * is shown in the list view for a tap. A failure with status 500 sends the user to the no-PG
 * screen. Back logs out when the screen was reached from login, and otherwise returns to the
 * account screen.
 */
package com.pelbeza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.reflect.TypeToken;
import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.PGInfo;

import cz.msebera.android.httpclient.Header;

import adapters.PgListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.api.ResponseCallback;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

public class PgSelectionActivity extends BaseActivity {

    private Bundle arguments;
    boolean isUserAccount;
    /**
     * Set only for the exact, case-sensitive requester "login". It decides whether back logs out.
     */
    boolean isLoginRequest;

    private ProgressBar progressBar;
    private ListView pgListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_selection);
        enableHomeButton();
        initViews();
    }

    private void fetchPgList() {
        String requestUrl = "https://app.example/rest/ep/pg";
        ApiClient apiClient = new ApiClient(this, requestUrl, progressBar);
        apiClient.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The raw TypeToken captures ArrayList<PGInfo>, so the list elements are PGInfo
                // and the casts below hold.
                TypeToken typeToken = new TypeToken<ArrayList<PGInfo>>() {
                };
                List pgList = JsonUtils.fromJson(response, typeToken.getType());
                // Only a size of exactly one skips the list. An empty result falls to showPgList
                // and shows an empty list.
                if (pgList.size() == 1) {
                    PGInfo pgDetails = (PGInfo) pgList.get(0);
                    String pgId = pgDetails.getUuid();
                    String pgState = pgDetails.getState();
                    // Id and state are stored together here and in onPgSelected, so the two
                    // preferences always describe the same PG.
                    PrefsHelper.setPgId(PgSelectionActivity.this, pgId);
                    PrefsHelper.setUserPreference(PgSelectionActivity.this, Permissions.PG_STATE.get(), pgState);
                    goToUserAccount();
                } else {
                    showPgList(pgList);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response) {
                // A 500 is taken to mean the user has no PG. Other failures show the server's
                // message.
                if (statusCode == 500) {
                    goToNoPgAdded();
                } else {
                    showStatusMessage(response);
                }
            }
        });
    }

    private void initViews() {
        Intent resultIntent = getIntent();
        arguments = resultIntent.getExtras();
        String requester = arguments.getString("requester");
        isLoginRequest = "login".equals(requester);
        isUserAccount = "userAccount".equalsIgnoreCase(requester);
        progressBar = findViewById(R.id.progressBar);
        pgListView = findViewById(R.id.pg_list_view);
        fetchPgList();
    }

    private void showPgList(List pgList) {
        PgListAdapter pgListAdapter = new PgListAdapter(this, R.id.pg_list_view, pgList);
        pgListView.setAdapter(pgListAdapter);
        pgListView.setOnItemClickListener(this::onPgSelected);
    }

    private void onPgSelected(AdapterView adapterView, View viewObj, int position, long id) {
        // The PG comes from the clicked row's tag, not from position in pgList.
        PGInfo selectedPg = (PGInfo) viewObj.getTag();
        PrefsHelper.setPgId(this, selectedPg.getUuid());
        PrefsHelper.setUserPreference(this, Permissions.PG_STATE.get(), selectedPg.getState());
        goToUserAccount();
    }

    private void logout() {
        // Clears the logged-in flag and both tokens before opening login, so a later launch does
        // not reuse the session.
        PrefsHelper.setLoggedIn(this, false);
        PrefsHelper.setAuthorization(this, null);
        PrefsHelper.setRefreshToken(this, null);
        UiHelper.switchActivity(this, LoginActivity.class);
    }

    private void goToNoPgAdded() {
        UiHelper.switchActivity(this, NoPGAddedActivity.class);
    }

    private void goToUserAccount() {
        Bundle arguments = new Bundle();
        arguments.putString("requester", "pgSelection");
        UiHelper.switchActivity(PgSelectionActivity.this, UserAccountActivity.class);
    }

    @Override
    public void onBackPressed() {
        // Reached from login, back ends the session. From anywhere else, it returns to the account
        // screen.
        if (isLoginRequest) {
            logout();
        } else {
            goToUserAccount();
        }
    }
}
