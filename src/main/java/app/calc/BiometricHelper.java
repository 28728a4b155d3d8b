package app.calc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.pelbeza.activities.LoginActivity;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.api.ApiClient;

import app.support.PrefsHelper;

import app.support.UiHelper;

import constants.Permissions;

/**
 * Shows the biometric prompt and handles its result itself. Its callbacks run on the prompt's
 * executor thread, so UI work is posted to the main looper.
 */
public class BiometricHelper extends BiometricPrompt.AuthenticationCallback {

    private BiometricPrompt myBiometricPrompt;
    private final Context context;
    private final ExecutorService promptExecutor = Executors.newSingleThreadExecutor();

    public BiometricHelper(Context context) {
        this.context = context;
    }

    public static boolean isBiometricAvailable(Context context) {
        // Reports available when either a strong or a weak biometric can authenticate right now.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void logout() {
        PrefsHelper.setLoggedIn(context, false);
        UiHelper.switchActivity(context, LoginActivity.class);
    }

    private void scheduleLogout() {
        // Posted to the main looper because this runs from a prompt callback on a background
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(this::logout, 100);
    }

    private void refreshToken() {
        // called from the prompt's executor thread, which has no looper of its own; the request is
        // made on the main looper, where its answer is delivered
        new Handler(Looper.getMainLooper()).post(() -> new ApiClient(context, "https://server.example/rest/refreshToken").refreshToken(context, false));
    }

    public static void saveAuthTime(Context context) {
        // Stores the current wall-clock time in millis. isAuthenticatedRecently reads this value.
        PrefsHelper.setUserPreference(context, Permissions.LAST_BIOMETRIC_AUTHENTICATED_TIME.get(), Calendar.getInstance().getTimeInMillis());
    }

    // true when the given time lies within the last hour
    private static boolean isWithinLastHour(long time) {
        Calendar inputTime = Calendar.getInstance();
        inputTime.setTimeInMillis(time);
        Calendar cutOffTime = Calendar.getInstance();
        cutOffTime.add(Calendar.HOUR, -1);
        return inputTime.after(cutOffTime);
    }

    public static boolean isAuthenticatedRecently(Context context) {
        Calendar twoHoursAgo = Calendar.getInstance();
        twoHoursAgo.add(Calendar.HOUR, -2);
        // If nothing has been saved, the default of two hours ago is more than an hour in the
        // past, so the result is false.
        return isWithinLastHour(PrefsHelper.getUserLong(context, Permissions.LAST_BIOMETRIC_AUTHENTICATED_TIME.get(), twoHoursAgo.getTimeInMillis()));
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        try {
            // When the user cancels, the prompt is shown again after 200 ms. Only the negative
            // button logs out.
            if (BiometricPrompt.ERROR_USER_CANCELED == errorCode) {
                myBiometricPrompt.cancelAuthentication();
                new Handler(Looper.getMainLooper()).postDelayed(this::showPrompt, 200);
            } else if (BiometricPrompt.ERROR_NEGATIVE_BUTTON == errorCode) {
                scheduleLogout();
            } else myBiometricPrompt.cancelAuthentication();
        } catch (Exception ignored) {

        } finally {
            // Runs even when the handling above throws. The exception itself is dropped.
            super.onAuthenticationError(errorCode, errString);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // The time is saved before the token refresh, so it is recorded even if the refresh fails.
        saveAuthTime(context);
        super.onAuthenticationSucceeded(result);
        if (context != null) refreshToken();
    }

    public void showPrompt() {
        try {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Authenticate").setSubtitle("Use your biometrics to unlock and continue").setNegativeButtonText("Logout").build();
            // The context must be a FragmentActivity. Otherwise the cast throws, the exception is
            // swallowed and no prompt appears.
            // Every call reuses this instance's single-thread executor, and this instance's
            // callbacks are delivered on it.
            myBiometricPrompt = new BiometricPrompt((FragmentActivity) context, promptExecutor, this);
            myBiometricPrompt.authenticate(promptInfo);
        } catch (Exception ignored) {
        }
    }

    public static boolean isBiometricEnabled(Context context) {
        return PrefsHelper.getUserBoolean(context, Permissions.BIOMETRIC_AUTHENTICATION.get());
    }

    public static void setBiometricEnabled(Context context, boolean value) {
        PrefsHelper.setUserPreference(context, Permissions.BIOMETRIC_AUTHENTICATION.get(), value);
    }
}
