// Stand-in for Yandex MapKit's PolylineBuilder (no registry serves MapKit): collects points into a Polyline.
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

public class PolylineBuilder {

    private final List<Point> points = new ArrayList<>();

    public void append(Point point) {
        points.add(point);
    }

    public Polyline build() {
        return new Polyline(points);
    }
}
