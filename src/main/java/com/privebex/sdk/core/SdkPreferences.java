/*
 * Reads and writes strings and booleans in a private SharedPreferences file.
 */
package com.privebex.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's persisted values, in one SharedPreferences file. */
public final class SdkPreferences {
    private final SharedPreferences prefs;

    public SdkPreferences(Context context) {
        prefs = context.getSharedPreferences("privebex_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) { return prefs.getString(key, defaultValue); }

    /**
     * apply writes to disk in the background, but a get that follows on the same file already sees
     * the new value.
     */
    public void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }

    public boolean getBoolean(String key, boolean defaultValue) { return prefs.getBoolean(key, defaultValue); }

    public void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
}
