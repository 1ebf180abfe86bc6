/*
 * Keeps one process-wide holder for a Context, created eagerly when the class loads and returned
 * by b().
 */
package com.iab.omid.library.audiomob.internal;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    private static AppContextHolder instance = new AppContextHolder();
    private Context context;

    private AppContextHolder() {
    }

    public static AppContextHolder b() {
        return instance;
    }

    public Context a() {
        return this.context;
    }

    /**
     * A null context is stored as null; any other context is first swapped for its application
     * context.
     */
    public void a(Context context) {
        if (context != null) {
            context = context.getApplicationContext();
        }
        this.context = context;
    }
}
