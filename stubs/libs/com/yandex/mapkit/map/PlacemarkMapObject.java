// Stand-in for Yandex MapKit's PlacemarkMapObject (no registry serves MapKit): keeps its point, icon and opacity.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {

    private Point geometry;
    private ImageProvider icon;
    private float opacity = 1f;

    PlacemarkMapObject(Point geometry, ImageProvider icon) {
        this.geometry = geometry;
        this.icon = icon;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public ImageProvider getIcon() {
        return icon;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
    }

    /**
     * This stub drops the style, while MapKit applies it to the placemark's icon, such as its
     * anchor.
     */
    public void setIconStyle(IconStyle style) {
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
