/*
 * Stores rent defaults per key in the private "defaults" preferences file. They sit as one JSON
 * string under the key "defaults", whose object maps each key to a second, separately encoded JSON
 * string of a RentDefaults. Reads decode both layers with Gson. saveEntry loads the whole map,
 * replaces one entry and writes it all back.
 */
package com.pelbeza.activities.resources.managedefaults;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DefaultsManager {

    private final Context context;

    public DefaultsManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null when nothing has been saved yet, because getString then yields null and Gson
     * decodes null input to null.
     */
    private Map loadDefaultsMap() {
        SharedPreferences prefs = context.getSharedPreferences("defaults", Context.MODE_PRIVATE);
        String json = prefs.getString("defaults", null);
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        return new Gson().fromJson(json, type);
    }

    /**
     * Gives "" only when no entry exists; a stored entry whose booking amount was never set still
     * yields null.
     */
    public String getDefaultBookingAmount(String pgUuid) {
        RentDefaults defaults = getEntry(pgUuid);

        if (defaults == null) {
            return "";
        }

        return defaults.getDefaultBookingAmount();
    }

    /**
     * Returns null when no map exists or when the key has no entry, because get then yields null
     * and Gson decodes that to null too.
     */
    public RentDefaults getEntry(String pgName) {
        Map defaultsMap = loadDefaultsMap();
        if (defaultsMap == null) {
            return null;
        }
        String defaultsJson = (String) defaultsMap.get(pgName);

        return new Gson().fromJson(defaultsJson, RentDefaults.class);
    }

    public void saveEntry(String pgName, RentDefaults defaults) {
        Context appContext = context;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("defaults", Context.MODE_PRIVATE).edit();
        Map defaultsMap = loadDefaultsMap();

        if (defaultsMap == null) {
            defaultsMap = new HashMap();
        }
        Gson gson = new Gson();
        // The entry is encoded on its own, so the map holds strings such as
        // "{\"defaultAdvance\":\"2000\"}" rather than nested objects; putting an existing key
        // replaces the old entry.
        defaultsMap.put(pgName, gson.toJson(defaults));

        editor.putString("defaults", gson.toJson(defaultsMap));
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
