package constants;

/**
 * The app configuration keys (install-level flags and push registration) and the local broadcast
 * action of a push notification. get() gives the key.
 */
public enum PushKeys {
    IS_FIRST_LAUNCH("isFirstLaunch"),
    IS_FIRST_LOGIN("isFirstLogin"),
    IS_LOGGED_IN("isLoggedIn"),
    IS_TOKEN_SAVED("isTokenSaved"),
    INSTALLATION_ID("installationId"),
    FIREBASE_TOKEN("firebaseToken"),
    RENT_FEED_NOTIFICATION_STATUS("rent_feed_notification_status"),
    PUSH_NOTIFICATION("pushNotification"),
    BASE_URL("baseUrl");

    private final String key;

    PushKeys(String key) {
        this.key = key;
    }

    public String get() {
        return key;
    }
}
