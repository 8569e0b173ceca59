/*
 * Watches connectivity broadcasts and posts a NoNetworkEvent on the default EventBus when neither
 * a Wi-Fi nor a mobile network is both connected and available; the static check can also be
 * called on its own.
 */
package com.peldafen.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldafen.passenger.events.NoNetworkEvent;

import de.greenrobot.event.EventBus;

public class NetworkChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the loss of a network posts an event; a broadcast that finds a network connected
        // posts nothing.
        if (!isNetworkAvailable(context) && context != null) {                    //if no connect availible!
            EventBus.getDefault().post(new NoNetworkEvent());
        }

    }
    // is networkAvailable(e.g wifi off or on)
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The array covers every network type the device knows, connected or not, so each entry is
        // filtered by type and state below.
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();

        boolean isNetworkAvailable = false;
        boolean isWifiAvailable = false;
        if (allNetworkInfo != null) {
            for (NetworkInfo ni : allNetworkInfo) {
                // Only Wi-Fi and mobile entries can set a flag; any other network type leaves both
                // false.
                if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                    if (ni.isConnected()) {
                        if (ni.isAvailable())
                            isWifiAvailable = true;
                    }

                if (ni.getType() == ConnectivityManager.TYPE_MOBILE) // mobile
                    if (ni.isConnected()) {
                        if (ni.isAvailable())
                            isNetworkAvailable = true;
                    }

            }
        }

        // For example, Wi-Fi connected and available with mobile data off gives false || true,
        // which is true.
        return isNetworkAvailable || isWifiAvailable;


    }
}
