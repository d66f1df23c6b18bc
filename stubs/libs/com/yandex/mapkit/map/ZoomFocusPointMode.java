// Stand-in for Yandex MapKit's ZoomFocusPointMode (no registry serves MapKit): the mode the app names.
package com.yandex.mapkit.map;

public enum ZoomFocusPointMode {
    AFFECTS_ALL_GESTURES
}
