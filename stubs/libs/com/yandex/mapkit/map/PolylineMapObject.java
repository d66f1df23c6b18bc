// Stand-in for Yandex MapKit's PolylineMapObject (no registry serves MapKit): keeps its line; stroke only matters to a renderer.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {

    private final Polyline geometry;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public void setStrokeColor(int color) {
    }

    public void setStrokeWidth(float width) {
    }
}
