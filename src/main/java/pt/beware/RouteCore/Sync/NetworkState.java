/*
 * Reports whether the device has an active, connected network. It uses a lazily created singleton
 * that holds the ConnectivityManager taken from the RouteCore context.
 */
package pt.beware.RouteCore.Sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pt.beware.RouteCore.RouteCore;

public class NetworkState {
    public static NetworkState Get() {
        // The instance is built on the first call, so RouteCore.getInstance() must already hold
        // its context by then.
        if (instance == null) instance = new NetworkState(RouteCore.getInstance().context);
        return instance;
    }
    private static NetworkState instance;
    private final ConnectivityManager connectivityManager;

    private NetworkState(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Check if there is any connectivity
     *
     * @return Is connected or not
     */
    public static boolean isConnected() {
        NetworkInfo info = Get().connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return (info != null && info.isConnected());
    }
}
