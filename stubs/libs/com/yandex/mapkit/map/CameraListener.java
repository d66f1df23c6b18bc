// Stand-in for Yandex MapKit's CameraListener (no registry serves MapKit): told when the stand-in Map's camera moves.
package com.yandex.mapkit.map;

public interface CameraListener {

    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished);
}
