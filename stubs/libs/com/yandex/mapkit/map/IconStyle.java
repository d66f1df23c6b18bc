// Stand-in for Yandex MapKit's IconStyle (no registry serves MapKit): the anchor only matters to a renderer.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {

    public IconStyle setAnchor(PointF anchor) {
        return this;
    }
}
