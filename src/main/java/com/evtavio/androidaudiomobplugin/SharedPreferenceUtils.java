/*
 * Each call fetches the default preferences of the given Context anew, so a value committed
 * elsewhere is seen at once.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's default SharedPreferences. An absent key gives false, -1 and "".
 */
public class SharedPreferenceUtils {
    public boolean HasSharedPreferenceValue(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    public int ReadSharedPreferenceIntValue(String key, Context context) {
        // A stored -1 reads the same as an absent key; HasSharedPreferenceValue tells the two
        // apart.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1);
    }

    public String ReadSharedPreferenceStringValue(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
