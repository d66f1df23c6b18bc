// Stand-in for Yandex MapKit's MapObjectTapListener (no registry serves MapKit): called by MapObject.tapForTest.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {

    boolean onMapObjectTap(MapObject mapObject, Point point);
}
