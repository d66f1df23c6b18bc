// Stand-in for Yandex MapKit's MapWindow (no registry serves MapKit): holds the Map and converts between view
// pixels and coordinates by a linear projection around the camera target at the view's centre.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {

    private final View view;
    private final Map map;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(view);
    }

    public Map getMap() {
        return map;
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double pixelsPerDegree = Map.pixelsPerDegree(camera.getZoom());
        return new Point(camera.getTarget().getLatitude() - (screenPoint.getY() - view.getHeight() / 2f) / pixelsPerDegree,
                camera.getTarget().getLongitude() + (screenPoint.getX() - view.getWidth() / 2f) / pixelsPerDegree);
    }

    public ScreenPoint worldToScreen(Point worldPoint) {
        CameraPosition camera = map.getCameraPosition();
        double pixelsPerDegree = Map.pixelsPerDegree(camera.getZoom());
        return new ScreenPoint((float) (view.getWidth() / 2f + (worldPoint.getLongitude() - camera.getTarget().getLongitude()) * pixelsPerDegree),
                (float) (view.getHeight() / 2f - (worldPoint.getLatitude() - camera.getTarget().getLatitude()) * pixelsPerDegree));
    }
}
