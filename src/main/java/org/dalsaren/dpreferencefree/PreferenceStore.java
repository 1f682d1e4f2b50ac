/*
 * Wraps one named SharedPreferences file with typed getters and setters. Each call goes through
 * open() and keeps no SharedPreferences instance between calls, so the store itself holds nothing
 * but the Context and the name. A missing key returns the caller's default.
 */
package org.dalsaren.dpreferencefree;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences shared by the app process and the VPN service. Every call opens the file afresh in
 * multi-process mode and writes with commit(), so a value written by one process is read by the
 * other. The Context is touched only on use, so a store may be built in a field initialiser of a
 * Service, before its base context is attached.
 */
public class PreferenceStore {

    private final Context context;

    private final String name;

    public PreferenceStore(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences open() {
        // The file opened is the given name with "_multiprocess" appended, so a store named "x"
        // uses the file "x_multiprocess"; both processes must pass the same name to see each
        // other's values.
        return context.getSharedPreferences(name + "_multiprocess", Context.MODE_MULTI_PROCESS);
    }

    public String getString(String key, String defValue) {
        return open().getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return open().getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return open().getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return open().getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        // commit() writes synchronously on the calling thread, and its boolean result is dropped,
        // so a failed write is not reported to the caller.
        open().edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        open().edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        open().edit().putLong(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        open().edit().putBoolean(key, value).commit();
    }
}
