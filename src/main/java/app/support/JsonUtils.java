/*
 * Thin Gson wrappers that decode JSON from UTF-8 bytes or strings into a class or a reflective
 * Type, plus an email format check. A new Gson is built on every call.
 */
package app.support;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public abstract class JsonUtils {

    public static String toJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * The Type overloads serve generic targets such as lists, whose element type a Class cannot
     * carry.
     */
    public static Object fromBytes(byte[] bytes, Type type) {
        String response = new String(bytes, StandardCharsets.UTF_8);
        Gson gson = new Gson();
        return gson.fromJson(response, type);
    }

    public static Object fromBytes(byte[] bytes, Class cls) {
        String response = new String(bytes, StandardCharsets.UTF_8);
        Gson gson = new Gson();
        return gson.fromJson(response, cls);
    }

    public static <T> T fromJson(String response, Class<T> cls) {
        Gson gson = new Gson();
        return gson.fromJson(response, cls);
    }

    public static <T> T fromJson(String response, Type type) {
        return new Gson().fromJson(response, type);
    }

    public static <T> T fromJson(byte[] bytes, Class<T> cls) {
        return fromJson(new String(bytes, StandardCharsets.UTF_8), cls);
    }

    public static <T> T fromJson(byte[] bytes, Type type) {
        return fromJson(new String(bytes, StandardCharsets.UTF_8), type);
    }

    public static boolean isValidEmail(String email){
        // Null or empty input is rejected before Android's email pattern runs, and the pattern
        // must match the whole string.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
