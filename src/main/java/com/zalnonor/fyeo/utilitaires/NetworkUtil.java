/*
 * Answers TYPE_CONNECTED only when the system reports an active network that is connected, and
 * TYPE_NOT_CONNECTED otherwise; callers compare the result against these two constants.
 */
package com.zalnonor.fyeo.utilitaires;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Etat du reseau : TYPE_CONNECTED quand une connexion active est etablie.
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_CONNECTED = 1;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network (getActiveNetworkInfo returns null) and a network still connecting
        // both count as not connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return TYPE_CONNECTED;
        }
        return TYPE_NOT_CONNECTED;
    }
}
