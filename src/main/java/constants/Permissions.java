package constants;

/**
 * The user preference keys: session tokens, the selected PG, the signed-in user's details, the
 * role's permission strings and the user's settings. get() gives the stored key.
 */
public enum Permissions {
    AUTHORIZATION("authorization"),
    REFRESH_TOKEN("refreshToken"),
    USER_ID("userId"),
    NAME("name"),
    FIRST_NAME("firstName"),
    LAST_NAME("lastName"),
    EMAIL("email"),
    MOBILE_NUMBER("mobileNumber"),
    ROLES("roles"),
    PERMISSIONS("permissions"),
    PG_ID("pgId"),
    PG_NAME("pgName"),
    PG_STATE("pgState"),
    NOTIFICATIONS("notifications"),
    BIOMETRIC_AUTHENTICATION("biometricAuthentication"),
    LAST_BIOMETRIC_AUTHENTICATED_TIME("lastBiometricAuthenticatedTime"),
    PIN_AUTHENTICATION("pinAuthentication");

    private final String key;

    Permissions(String key) {
        this.key = key;
    }

    public String get() {
        return key;
    }
}
