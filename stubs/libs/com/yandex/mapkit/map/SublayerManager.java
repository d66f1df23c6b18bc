// Stand-in for Yandex MapKit's SublayerManager (no registry serves MapKit): draw order only matters to a renderer, so it keeps nothing.
package com.yandex.mapkit.map;

public class SublayerManager {

    SublayerManager() {
    }

    public void appendSublayer(String layerId, SublayerFeatureType featureType) {
    }
}
