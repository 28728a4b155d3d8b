package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, which is not served here: the members the app calls. A
 * recorded exception goes to the log while collection is enabled; nothing is sent anywhere.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Names the user in later reports; here it only goes to the log.
     */
    public void setUserId(String identifier) {
        if (collectionEnabled)
            Log.i("FirebaseCrashlytics", "User id: " + identifier);
    }

    /**
     * A key/value pair attached to later reports; here it only goes to the log.
     */
    public void setCustomKey(String key, String value) {
        if (collectionEnabled)
            Log.i("FirebaseCrashlytics", "Custom key " + key + " = " + value);
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled)
            Log.e("FirebaseCrashlytics", "Recorded exception", throwable);
    }
}
