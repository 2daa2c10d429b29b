package com.ixmevan.im.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * One private shared preferences file of string values.
 */
public class AccessorShared {

    private final SharedPreferences preferences;

    public AccessorShared(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public void putValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
