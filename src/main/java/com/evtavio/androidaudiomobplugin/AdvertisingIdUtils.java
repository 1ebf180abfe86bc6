/*
 * Each call starts a new thread that asks Google Play services for the id and then raises
 * fetchComplete; callers poll the two volatile fields from any thread.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the advertising id off the calling thread. The id is "" until the fetch has ended, and
 * stays "" when it failed.
 */
public class AdvertisingIdUtils {
    private volatile String advertisingId = "";
    private volatile boolean fetchComplete = false;

    public void fetchAdvertisingIdAsync(Context context) {
        new Thread(() -> {
            try {
                this.advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to fetch advertising id: " + e.getMessage());
            }
            // Written after the id and outside the try, so a failed fetch still ends; a reader
            // that sees true also sees the id written before it.
            this.fetchComplete = true;
        }).start();
    }

    public String getAdvertisingIdString() {
        return advertisingId;
    }

    public boolean isFetchComplete() {
        return fetchComplete;
    }
}
