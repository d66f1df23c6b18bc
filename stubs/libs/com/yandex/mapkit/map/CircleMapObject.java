// Stand-in for Yandex MapKit's CircleMapObject (no registry serves MapKit): keeps its circle; colours only matter to a renderer.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {

    private Circle geometry;

    CircleMapObject(Circle geometry) {
        this.geometry = geometry;
    }

    public Circle getGeometry() {
        return geometry;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
    }

    public void setFillColor(int color) {
    }
}
