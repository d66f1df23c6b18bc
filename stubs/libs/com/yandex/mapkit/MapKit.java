// Stand-in for Yandex MapKit's MapKit (no registry serves MapKit): start/stop do nothing.
package com.yandex.mapkit;

public class MapKit {

    MapKit() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
