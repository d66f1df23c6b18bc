// Stand-in for Yandex MapKit's MapObjectCollection (no registry serves MapKit): keeps the objects added to it
// until they are removed or cleared; a test reads them through getObjectsForTest.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection {

    private final List<MapObject> objects = new ArrayList<>();

    MapObjectCollection() {
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        return add(new PlacemarkMapObject(point, image));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    /**
     * This stub ignores the stroke colour, stroke width and fill colour, while MapKit draws the
     * circle with them.
     */
    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(circle));
    }

    public void remove(MapObject mapObject) {
        if (objects.remove(mapObject)) {
            mapObject.valid = false;
        }
    }

    public void clear() {
        for (MapObject mapObject : objects) {
            mapObject.valid = false;
        }
        objects.clear();
    }

    public List<MapObject> getObjectsForTest() {
        return new ArrayList<>(objects);
    }

    private <T extends MapObject> T add(T mapObject) {
        objects.add(mapObject);
        return mapObject;
    }
}
