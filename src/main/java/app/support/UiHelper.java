/*
 * Gathers screen-level helpers: blocking loaders and typed message dialogs, a dim overlay, a date
 * picker that writes its choice into a text field as "dd-MM-yyyy", snackbars, a device-credential
 * prompt gated by a user preference, and activity switching. Several methods cast the context to
 * Activity or AppCompatActivity, so those must be called with one.
 */
package app.support;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.snackbar.Snackbar;
import com.pelbeza.R;

import java.util.Calendar;

import dialogs.LoadingDialog;
import dialogs.MessageDialog;
import constants.Permissions;

public abstract class UiHelper {

    @NonNull
    public static LoadingDialog createLoader(Context context, String message) {
        // The loader is non-cancelable, so the caller must dismiss it when the work finishes.
        return LoadingDialog.with(context)
                .setCancelable(false)
                .setMessage(message);
    }

    public static void addDimOverlay(ViewGroup viewGroup) {
        ColorDrawable drawable = new ColorDrawable(Color.BLACK);
        drawable.setBounds(0, 0, viewGroup.getWidth(), viewGroup.getHeight());
        // Alpha 76 of 255 is about 30 percent black. The bounds come from the current size, so a
        // view not yet laid out gets a zero-sized overlay, and a later resize does not update it.
        drawable.setAlpha(76);
        viewGroup.getOverlay().add(drawable);
    }

    @NonNull
    public static LoadingDialog createDefaultLoader(Context context) {
        return createLoader(context, context.getString(R.string.loading));
    }

    /**
     * setStart makes the current month the earliest one shown. When isPast is true, a validator is
     * added that allows only today and later dates; otherwise any date shown can be picked. title
     * also serves as the fragment tag.
     */
    public static void showDatePicker(androidx.fragment.app.FragmentManager supportFragmentManager, EditText editText, String title, boolean isPast) {
        long now = Calendar.getInstance().getTimeInMillis();
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setStart(now)
                .build();
        if (isPast)
            constraints = new CalendarConstraints.Builder()
                    .setStart(now)
                    .setValidator(com.google.android.material.datepicker.DateValidatorPointForward.now())
                    .build();
        //Builds and attaches constraints to material date picker
        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(title)
                .setCalendarConstraints(constraints)
                .build();

        // The selection is epoch milliseconds, formatted through FormatUtils.formatDate in the
        // default time zone.
        datePicker.addOnPositiveButtonClickListener(selection -> setDateText(editText, selection));
        datePicker.show(supportFragmentManager, title);
    }

    private static void setDateText(EditText editText, Long selection) {
        editText.setText(FormatUtils.formatDate(selection));
    }

    public static void clearOverlay(ViewGroup viewGroup) {
        // Removes every drawable in the overlay, not only the one addDimOverlay added.
        viewGroup.getOverlay().clear();
    }

    public static String replacePgId(Context context, String url) {
        // String.replace swaps every literal "{pgId}". With no pg id saved, each one becomes "".
        return url.replace("{pgId}", PrefsHelper.getPgId(context));
    }

    public static boolean isDeviceSecured(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True when a PIN, pattern or password protects the device, or a SIM card is locked.
        return keyguardManager.isDeviceSecure();
    }

    public static void showErrorSnackbar(Activity activity, View view, String message) {
        // Duration 0 is Snackbar.LENGTH_LONG. Clicking an action dismisses a Snackbar on its own,
        // so CLOSE needs only the empty handler.
        Snackbar.make(view, message, 0)
                .setAction("CLOSE", UiHelper::dismissErrorSnackbar)
                .setBackgroundTint(activity.getColor(android.R.color.black))
                .setTextColor(activity.getColor(android.R.color.white))
                .setActionTextColor(activity.getColor(R.color.errorColor))
                .show();
    }

    private static void dismissErrorSnackbar(View view) {
    }

    public static void showErrorMessage(Context context, String message) {
        // Each message helper builds a fresh non-cancelable MessageDialog, and they differ only in
        // type and the optional action listener.
        MessageDialog.with(context)
                .setType(MessageDialog.Type.ERROR)
                .setCancelable(false).setMessage(message).show();
    }

    public static void showErrorMessageWithAction(Context context, String message, View.OnClickListener listener) {
        MessageDialog.with(context)
                .setType(MessageDialog.Type.ERROR)
                .setCancelable(false).setMessage(message).setActionListener(listener).show();
    }

    public static void showInfoMessage(Context context, String message) {
        MessageDialog.with(context)
                .setType(MessageDialog.Type.INFO)
                .setCancelable(false).setMessage(message).show();
    }

    public static void showInfoMessageWithAction(Context context, String message, View.OnClickListener listener) {
        MessageDialog.with(context)
                .setType(MessageDialog.Type.INFO)
                .setCancelable(false).setMessage(message).setActionListener(listener).show();
    }

    public static void showSuccessMessage(Context context, String message) {
        MessageDialog.with(context)
                .setType(MessageDialog.Type.SUCCESS)
                .setCancelable(false).setMessage(message).show();
    }

    public static void showSuccessMessageWithAction(Context context, String message, View.OnClickListener listener) {
        MessageDialog.with(context)
                .setType(MessageDialog.Type.SUCCESS)
                .setCancelable(false).setMessage(message).setActionListener(listener).show();
    }

    public static void showSuccessSnackbar(Activity activity, View view, String message) {
        Snackbar.make(view, message, 0)
                .setAction("CLOSE", UiHelper::dismissSuccessSnackbar)
                .setBackgroundTint(activity.getColor(android.R.color.black))
                .setTextColor(activity.getColor(android.R.color.white))
                .setActionTextColor(activity.getColor(R.color.successColor))
                .show();
    }

    private static void dismissSuccessSnackbar(View view) {
    }

    public static boolean authenticateDevice(@NonNull Context context, ActivityResultLauncher<Intent> launcher) {
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (manager.isDeviceSecure() && PrefsHelper.getUserBoolean(context, Permissions.PIN_AUTHENTICATION.get())) {
            // This is reached only when the device has a lock and the user turned on PIN
            // authentication. The outcome comes back through launcher, and returning true tells
            // the caller to wait for it.
            Intent intent = manager.createConfirmDeviceCredentialIntent("Authenticate", "Unlock to continue");
            launcher.launch(intent);
            return true;
        } else
            return false;
    }

    public static void switchActivity(Context context, Class activity) {
        ((AppCompatActivity) context).finish();
        context.startActivity(new Intent(context, activity));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void switchActivityWithExtras(Context context, Class activity, Bundle extras) {
        ((AppCompatActivity) context).finish();
        Intent intent = new Intent(context, activity);
        intent.putExtras(extras);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static boolean isActivityAlive(@NonNull Context context) {
        // A context that is not an Activity throws ClassCastException, and an activity that is
        // finishing counts as not alive.
        Activity activity = (Activity) context;
        return activity != null && !activity.isFinishing();
    }

}
