package com.iab.omid.library.audiomob.internal;

import android.annotation.SuppressLint;
import android.view.View;

public class FocusStateNotifier extends d_2 {

    @SuppressLint("StaticFieldLeak")
    private static FocusStateNotifier instance = new FocusStateNotifier();

    private FocusStateNotifier() {
    }

    public static FocusStateNotifier g() {
        return instance;
    }

    // Forwards the new state to the publisher of every active ad session.
    @Override
    public void b(boolean z) {
        for (com.iab.omid.library.audiomob.adsession.a_2 adSession : c_2.c().b()) {
            adSession.getAdSessionStatePublisher().a(z);
        }
    }

    // True when any ad session's view currently has window focus.
    @Override
    public boolean d() {
        for (com.iab.omid.library.audiomob.adsession.a_2 adSession : c_2.c().a()) {
            View view = adSession.c();
            // A session without a view counts as unfocused; the first focused view ends the scan
            // early.
            if (view != null && view.hasWindowFocus()) {
                return true;
            }
        }
        return false;
    }
}
