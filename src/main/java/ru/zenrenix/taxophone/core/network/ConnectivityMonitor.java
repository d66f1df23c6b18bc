package ru.zenrenix.taxophone.core.network;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Keeps the last connection state reported by ConnectivityReceiver and replays it to new
 * subscribers.
 */
public class ConnectivityMonitor {
    private static ConnectivityMonitor instance;

    private final BehaviorSubject<Boolean> connectionState = BehaviorSubject.create();

    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    public void setConnected(boolean connected) {
        connectionState.onNext(connected);
    }

    /**
     * True while a network is connected. Emits nothing until the first report.
     */
    public Observable<Boolean> observeConnectionState() {
        return connectionState;
    }
}
