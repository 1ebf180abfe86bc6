/*
 * Builds a Robolectric activity, passes it and then null to AppContextHolder.b().a, and expects
 * the no-argument a() to give the activity's application context after the first call and null
 * after the second.
 */
package com.iab.omid.library.audiomob.internal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppContextHolderTest {
    @Test
    public void keepsTheApplicationContextAndNullClearsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.b().a(activity);
        assertSame(activity.getApplicationContext(), AppContextHolder.b().a());
        AppContextHolder.b().a(null);
        assertNull(AppContextHolder.b().a());
    }
}
