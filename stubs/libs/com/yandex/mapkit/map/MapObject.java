// Stand-in for Yandex MapKit's MapObject (no registry serves MapKit): valid until removed from its collection;
// keeps its tap listeners, which a test reaches through tapForTest (there are no rendered taps).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public abstract class MapObject {

    boolean valid = true;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    public boolean isValid() {
        return valid;
    }

    public void addTapListener(MapObjectTapListener tapListener) {
        tapListeners.add(tapListener);
    }

    /** Test hook standing for a user's tap on this object: true when a listener consumed it. */
    public boolean tapForTest(Point point) {
        for (MapObjectTapListener listener : new ArrayList<>(tapListeners)) {
            if (listener.onMapObjectTap(this, point)) {
                return true;
            }
        }
        return false;
    }
}
