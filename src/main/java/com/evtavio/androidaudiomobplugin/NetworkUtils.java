/*
 * Answers device questions for the plug-in from system services, fetched through the caller's
 * Context on each call; it keeps no state.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    public String getCarrierName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The active network's transport: "WiFi", "Cellular", "Ethernet" or "Unknown", and "None"
     * with no active network.
     */
    public String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return "None";
        }
        // The capabilities lookup can return null, for instance when the network has just gone
        // away, and that gives "Unknown".
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return "Unknown";
        }
        // Checked in this order, so a network reporting both Wi-Fi and cellular transports is
        // reported as "WiFi".
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WiFi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "Cellular";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "Ethernet";
        }
        // Any other transport, such as Bluetooth or VPN alone, lands here.
        return "Unknown";
    }
}
