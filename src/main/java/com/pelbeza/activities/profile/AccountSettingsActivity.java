package com.pelbeza.activities.profile;

import android.os.Bundle;
import android.widget.TextView;

import com.pelbeza.R;
import com.pelbeza.core.BaseActivity;

import app.support.PrefsHelper;
import app.support.UiHelper;

import constants.Permissions;

/**
 * Account settings, opened from ManageProfileActivity. Shows the signed-in account's details as
 * the app stored them in the user preferences at landing (name, mobile number, email, role and the
 * selected PG); it makes no backend call. Back returns to the profile screen.
 */
public class AccountSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        enableHomeButton();
        showAccountDetails();
    }

    private void showAccountDetails()
    {
        showPreference(R.id.account_name, Permissions.NAME);
        showPreference(R.id.account_mobile_number, Permissions.MOBILE_NUMBER);
        showPreference(R.id.account_email, Permissions.EMAIL);
        showPreference(R.id.account_role, Permissions.ROLES);
        showPreference(R.id.account_pg_name, Permissions.PG_NAME);
    }

    private void showPreference(int viewId, Permissions key)
    {
        // Missing keys read as "", which is shown as a dash.
        String value = PrefsHelper.getUserString(this, key.get());
        TextView textView = findViewById(viewId);
        textView.setText(value.isEmpty() ? getString(R.string.not_available) : value);
    }

    @Override
    public void onBackPressed() {
        UiHelper.switchActivity(this, ManageProfileActivity.class);
    }
}
