package ru.zenrenix.taxophone.core.network.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.zenrenix.taxophone.core.network.ConnectivityMonitor;

/**
 * Receives CONNECTIVITY_ACTION (registered by NetworkAwareActivity; the sticky broadcast gives the
 * current state at once) and reports whether the active network is connected.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        ConnectivityMonitor.getInstance().setConnected(network != null && network.isConnected());
    }
}
