package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.taxophone.di3.OrderManager;

/** Dragging the main screen's map moves the pin, and the pickup becomes the geocoder's address at its new point. */
public class MapDragTest extends AppTest {

    @Test
    public void draggedPinGetsTheNewPickup() {
        app.toMainScreenInSamara();

        // the user's finger moves the map (the stand-in map moves its camera as the drag ends)
        View layer = app.current().findViewById(R.id.map_view_touchable_layer);
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        View map = ((android.view.ViewGroup) app.current().findViewById(R.id.map_container)).getChildAt(0);
        ReflectionHelpers.<MapView>getField(map, "mapView").getMap().move(new CameraPosition(new Point(53.1990, 50.1100), 17, 0, 0));
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));

        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Molodogvardeyskaya Street, 151"), 10000));
        assertEquals("Molodogvardeyskaya Street, 151", OrderManager.getInstance().getDepartureAddress().getTitle());
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 100, 100, 0);
    }
}
