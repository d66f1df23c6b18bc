/*
 * Tracks connectivity in two ways: a ConnectivityReceiver registered for the connectivity
 * broadcast, and a subscription to ConnectivityMonitor's connection state. State changes update
 * isConnected and call onConnectionLost or onConnectionRestored on the main thread.
 * registerConnectivityReceiver sets up both, and unregisterConnectivityReceiver undoes both.
 * isNetworkAvailable combines the last reported state with a live check of Wi-Fi and mobile
 * networks.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.core.network.ConnectivityMonitor;
import ru.zenrenix.taxophone.core.network.receivers.ConnectivityReceiver;

public class NetworkAwareActivity extends LoggedInRedirectActivity {
    private ConnectivityReceiver connectivityReceiver;
    private Disposable connectivityDisposable;
    /**
     * Starts as true, so isNetworkAvailable relies on the live check alone until the first state
     * arrives.
     */
    private boolean isConnected = true;

    /**
     * Counts only networks whose type name is WIFI or MOBILE, ignoring case, so other connected
     * types such as Ethernet give false.
     */
    private boolean hasInternetConnection() {
        boolean isWiFi = false;
        boolean isMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        for (NetworkInfo network : networkInfos) {
            if (network.getTypeName().equalsIgnoreCase("WIFI")) {
                if (network.isConnected()) {
                    isWiFi = true;
                }
            }
            if (network.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (network.isConnected()) {
                    isMobile = true;
                }
            }
        }

        return isMobile || isWiFi;
    }

    private void onConnectionChanged(Boolean isConnected) throws Exception {
        this.isConnected = isConnected;
        if (isConnected) {
            onConnectionRestored();
        } else {
            onConnectionLost();
        }
    }

    private void subscribeToConnectivity() {
        // distinctUntilChanged drops repeated equal states, so each hook runs only on a change.
        // The first value always passes. An error is logged and ends the subscription, so no
        // further changes arrive until it is subscribed again.
        connectivityDisposable = ConnectivityMonitor.getInstance()
                .observeConnectionState()
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(this::onConnectionChanged, error -> Logger.getInstance().logException(error));
    }

    public boolean isNetworkAvailable() {
        return isConnected && hasInternetConnection();
    }

    /**
     * Empty hooks for subclasses, called on the main thread after isConnected is updated.
     */
    protected void onConnectionLost() {

    }

    protected void onConnectionRestored() {

    }

    protected void registerConnectivityReceiver() {
        connectivityReceiver = new ConnectivityReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);

        subscribeToConnectivity();
    }

    protected void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // The disposable is disposed but not set to null, so the next register call replaces it.
        if (connectivityDisposable != null) {
            connectivityDisposable.dispose();
        }
    }
}
