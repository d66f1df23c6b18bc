// Stand-in for Yandex MapKit's MapView (no registry serves MapKit): a plain FrameLayout that draws nothing special
// and holds a MapWindow with its Map.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.ZoomFocusPointMode;

public class MapView extends FrameLayout {

    private final MapWindow mapWindow = new MapWindow(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public Map getMap() {
        return mapWindow.getMap();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    // The zoom focus only steers a real renderer's gestures.
    public void setZoomFocusPoint(ScreenPoint focusPoint) {
    }

    public void setZoomFocusPointMode(ZoomFocusPointMode mode) {
    }
}
