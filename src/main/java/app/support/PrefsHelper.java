/*
 * Wraps two private SharedPreferences files: "userPreferences" for the signed-in user's token,
 * refresh token, role, pg id and flags, and "appConfigs" for device-level state such as launch and
 * login flags, the installation id and the backend base URL. Typed getters fall back to false, ""
 * or a given default when a key is missing. Setters pick the editor method from the value's
 * runtime type. Writes use apply, so reads in the same process see a value at once while the disk
 * write happens later.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import constants.PushKeys;
import constants.Permissions;

public abstract class PrefsHelper {

    /**
     * User based preferences are stored here
     */
    public static boolean getUserBoolean(Context context, String key) {
        return context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static List getUserStringList(Context context, String key) {
        // A missing key gives an empty set. The result is a new list that callers may change, but
        // its order is whatever the set yields.
        Set mSet = context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getStringSet(key, Collections.emptySet());
        return new ArrayList(mSet);
    }

    /**
     * null removes the key; other types without a branch are skipped silently. A List is stored as
     * a string set, so duplicates and order are lost: ["a","a","b"] reads back as two items.
     */
    public static void setUserPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).edit();
        if (value == null)
            editor.remove(key);
        else if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Set)
            editor.putStringSet(key, (Set<String>) value);
        else if (value instanceof List)
            editor.putStringSet(key, new HashSet<>((List<String>) value));
        editor.apply();
    }

    public static long getUserLong(Context context, String key, long def) {
        return context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getLong(key, def);
    }

    public static String getUserString(Context context, String key) {
        return context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getAuthorization(Context context) {
        // An absent token reads back as "", and ImageLoader sends that value as the Authorization
        // header.
        return getUserString(context, Permissions.AUTHORIZATION.get());
    }

    public static void setAuthorization(Context context, String value) {
        setUserPreference(context, Permissions.AUTHORIZATION.get(), value);
    }

    public static String getPgId(Context context) {
        return getUserString(context, Permissions.PG_ID.get());
    }

    public static void setPgId(Context context, String value) {
        setUserPreference(context, Permissions.PG_ID.get(), value);
    }

    public static String getRefreshToken(Context context) {
        return getUserString(context, Permissions.REFRESH_TOKEN.get());
    }

    public static void setRefreshToken(Context context, String value) {
        setUserPreference(context, Permissions.REFRESH_TOKEN.get(), value);
    }

    public static boolean isOwner(Context context) {
        // Only an exact, case-sensitive "Owner" counts. A missing role reads as "" and gives
        // false.
        return "Owner".equals(getUserString(context, Permissions.ROLES.get()));
    }

    /**
     * App based configurations are stored here
     */
    public static boolean getConfigBoolean(Context context, String key) {
        // Config booleans default to false, so isLoggedIn and isTokenSaved read false until they
        // are set.
        return context.getSharedPreferences("appConfigs", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static boolean getConfigBooleanOrDefault(Context context, String key, boolean def) {
        return context.getSharedPreferences("appConfigs", Context.MODE_PRIVATE).getBoolean(key, def);
    }

    /**
     * There is no null or List branch here, so a null, a List or any other unhandled type writes
     * nothing and the key keeps its old value.
     */
    public static void setConfig(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("appConfigs", Context.MODE_PRIVATE).edit();
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Set)
            editor.putStringSet(key, (Set<String>) value);
        editor.apply();
    }

    public static boolean isFirstLaunch(Context context) {
        // Defaults to true, so a fresh install reports a first launch until setFirstLaunch stores
        // a value.
        return getConfigBooleanOrDefault(context, PushKeys.IS_FIRST_LAUNCH.get(), true);
    }

    public static void setFirstLaunch(Context context, boolean value) {
        setConfig(context, PushKeys.IS_FIRST_LAUNCH.get(), value);
    }

    public static void setFirstLogin(Context context, boolean value) {
        setConfig(context, PushKeys.IS_FIRST_LOGIN.get(), value);
    }

    public static boolean isLoggedIn(Context context) {
        return getConfigBoolean(context, PushKeys.IS_LOGGED_IN.get());
    }

    public static void setLoggedIn(Context context, boolean value) {
        setConfig(context, PushKeys.IS_LOGGED_IN.get(), value);
    }

    public static boolean isTokenSaved(Context context) {
        return getConfigBoolean(context, PushKeys.IS_TOKEN_SAVED.get());
    }

    public static void setTokenSaved(Context context, boolean value) {
        setConfig(context, PushKeys.IS_TOKEN_SAVED.get(), value);
    }

    public static String getInstallationId(Context context) {
        return getConfigString(context, PushKeys.INSTALLATION_ID.get());
    }

    public static void generateInstallationId(Context context) {
        // Each call stores a new random UUID and replaces any earlier one. getInstallationId
        // returns "" until this has run once.
        String installationId = UUID.randomUUID().toString();
        setConfig(context, PushKeys.INSTALLATION_ID.get(), installationId);
    }

    /**
     * The backend URL setting: a base such as "http://127.0.0.1:8080" replaces the scheme and host
     * of every backend URL before use; empty (the default) leaves URLs as written.
     */
    public static String resolveUrl(Context context, String url) {
        String base = getConfigString(context, PushKeys.BASE_URL.get());
        return base.isEmpty() ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", base);
    }

    public static String getConfigString(Context context, String key) {
        // A missing string reads as "", which resolveUrl takes to mean that no base URL is set.
        return context.getSharedPreferences("appConfigs", Context.MODE_PRIVATE).getString(key, "");
    }
}
