package ru.zenrenix.taxophone.core.location;

import android.location.Location;

/**
 * Keeps the last known device location for the screens and the map.
 */
public class LocationProvider {

    private static LocationProvider instance;

    private Location lastLocation;

    /**
     * Set once the start screen has finished its first location request.
     */
    private boolean initialLoadDone;

    public static synchronized LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public synchronized void setLocation(Location location) {
        this.lastLocation = location;
    }

    public synchronized void setInitialLoadDone(boolean initialLoadDone) {
        this.initialLoadDone = initialLoadDone;
    }

    /**
     * Forgets the location and the first-load state, as after a restart.
     */
    public synchronized void reset() {
        lastLocation = null;
        initialLoadDone = false;
    }
}
