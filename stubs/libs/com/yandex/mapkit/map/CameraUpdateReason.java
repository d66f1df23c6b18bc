// Stand-in for Yandex MapKit's CameraUpdateReason (no registry serves MapKit): the stand-in only moves on the app's calls.
package com.yandex.mapkit.map;

public enum CameraUpdateReason {
    APPLICATION
}
