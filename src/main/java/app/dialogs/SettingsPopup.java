/*
 * Shows a bottom-anchored settings sheet with three switches for notifications, biometric login
 * and PIN authentication, and writes each toggle straight to stored preferences. show inflates the
 * layout and displays it. It then reads the saved values into the switches and only afterwards
 * attaches listeners, so loading the initial state writes nothing back. A single SwitchListener
 * serves all three switches by dispatching on the view id. Switches whose feature the device
 * cannot support are greyed out after setup, and they keep their stored value visible.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.pelbeza.R;

import constants.Permissions;

import app.calc.BiometricHelper;

import app.support.PrefsHelper;
import app.support.UiHelper;

import popups.AddOptionPopup;

public class SettingsPopup {
    private Context context;
    private String label;

    public SettingsPopup(Context context, String label) {
        this.context = context;
        this.label = label;
    }

    public void show(final ViewGroup parentView) {
        // The Context must be an Activity, or this cast fails.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflate the settings layout.
        View settingsPopup = inflater.inflate(R.layout.settings_popup, parentView, false);
        // The sheet is full width, content height and focusable; outside touches are switched off
        // below, so it is closed through the close button.
        final AddOptionPopup popup = new AddOptionPopup(parentView, settingsPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.SlideUpAnimation);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(null);
        popup.showAtLocation(settingsPopup, Gravity.BOTTOM, 0, 0);
        TextView settingsPopupTitle = settingsPopup.findViewById(R.id.popupTitle);
        settingsPopupTitle.setText(context.getString(R.string.settings));
        ImageView settingsPopupCloseButton = settingsPopup.findViewById(R.id.popupCloseButton);
        SwitchMaterial notificationsSwitch = settingsPopup.findViewById(R.id.notificationsSwitch);
        SwitchMaterial fingerprintSwitch = settingsPopup.findViewById(R.id.biometricAuthenticationSwitch);
        SwitchMaterial pinAuthenticationSwitch = settingsPopup.findViewById(R.id.pinAuthenticationSwitch);
        boolean isNotificationsEnabled = PrefsHelper.getUserBoolean(context, Permissions.NOTIFICATIONS.get());
        boolean isBiometricEnabled = BiometricHelper.isBiometricEnabled(context);
        boolean isPinEnabled = PrefsHelper.getUserBoolean(context, Permissions.PIN_AUTHENTICATION.get());
        notificationsSwitch.setChecked(isNotificationsEnabled);
        fingerprintSwitch.setChecked(isBiometricEnabled);
        pinAuthenticationSwitch.setChecked(isPinEnabled);
        // Listeners are attached after the setChecked calls above; attaching them first would fire
        // onCheckedChanged during setup and rewrite the same stored values.
        notificationsSwitch.setOnCheckedChangeListener(new SwitchListener());
        fingerprintSwitch.setOnCheckedChangeListener(new SwitchListener());
        pinAuthenticationSwitch.setOnCheckedChangeListener(new SwitchListener());
        settingsPopupCloseButton.setOnClickListener(v -> closePopup(popup, v));
        // Disabling keeps the checked state, so a stored true still shows while the switch cannot
        // be changed.
        if (!BiometricHelper.isBiometricAvailable(context)) {
            fingerprintSwitch.setEnabled(false);
        }
        if (!UiHelper.isDeviceSecured(context)) {
            pinAuthenticationSwitch.setEnabled(false);
        }
    }

    private static void closePopup(AddOptionPopup popup, View v) {
        popup.dismiss();
    }

    /**
     * An inner class, so it can reach the enclosing context. Biometric changes go through
     * BiometricHelper, while the other two switches write plain user booleans; a view with any
     * other id is ignored.
     */
    private class SwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            int id = buttonView.getId();
            if (id == R.id.notificationsSwitch) {
                PrefsHelper.setUserPreference(context, Permissions.NOTIFICATIONS.get(), checked);
            } else if (id == R.id.biometricAuthenticationSwitch) {
                BiometricHelper.setBiometricEnabled(context, checked);
            } else if(id ==  R.id.pinAuthenticationSwitch) {
                PrefsHelper.setUserPreference(context, Permissions.PIN_AUTHENTICATION.get(), checked);
            }
        }
    }
}
