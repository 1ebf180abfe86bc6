// Small replacement for SafeDK's logger, which is not served: it logs the text it is given.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String text) {
        Log.d("SafeDK", text);
    }
}
