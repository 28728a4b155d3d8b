package enums;

/**
 * The activity results that the lifecycle observers register for; get() gives the registry key.
 */
public enum ActivityRequest {
    GET_CONTENT, TAKE_PICTURE, CROP_PICTURE, MULTIPLE_PERMISSIONS;

    public String get() {
        return "request_" + name().toLowerCase();
    }
}
