// Stand-in for Yandex MapKit's SublayerFeatureType (no registry serves MapKit): the kinds the app names.
package com.yandex.mapkit.map;

public enum SublayerFeatureType {
    GROUND,
    PLACEMARKS
}
