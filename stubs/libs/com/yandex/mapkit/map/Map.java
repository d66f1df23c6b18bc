// Stand-in for Yandex MapKit's Map (no registry serves MapKit): keeps the camera and map objects; renders nothing.
// move() sets the camera at once; an animated move reports to its callback and the camera listeners after its
// duration (on the main looper), and a newer move reports the older one as unfinished.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map {

    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final java.util.Map<String, MapObjectCollection> layers = new LinkedHashMap<>();
    private final SublayerManager sublayerManager = new SublayerManager();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), MIN_ZOOM, 0, 0);
    private PendingMove pendingMove;

    Map(View view) {
        this.view = view;
    }

    /** Pixels per degree on the stand-in's linear projection: 256 px span the 360 degrees at zoom 0. */
    static double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public void move(CameraPosition position) {
        interruptPendingMove();
        cameraPosition = position;
        notifyCameraListeners();
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        interruptPendingMove();
        cameraPosition = position;
        pendingMove = new PendingMove(callback);
        handler.postDelayed(pendingMove, (long) (animation.getDuration() * 1000));
    }

    /** The centre of the box, at the largest zoom that shows the whole box in the view. */
    public CameraPosition cameraPosition(BoundingBox box) {
        Point sw = box.getSouthWest();
        Point ne = box.getNorthEast();
        Point target = new Point((sw.getLatitude() + ne.getLatitude()) / 2, (sw.getLongitude() + ne.getLongitude()) / 2);
        double pixelsPerDegree = Math.min(view.getWidth() / (ne.getLongitude() - sw.getLongitude()),
                view.getHeight() / (ne.getLatitude() - sw.getLatitude()));
        double zoom = Math.log(pixelsPerDegree * 360 / 256) / Math.log(2);
        if (Double.isNaN(zoom)) {
            zoom = cameraPosition.getZoom();
        }
        return new CameraPosition(target, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
    }

    public void addCameraListener(CameraListener cameraListener) {
        cameraListeners.add(cameraListener);
    }

    public void removeCameraListener(CameraListener cameraListener) {
        cameraListeners.remove(cameraListener);
    }

    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = new MapObjectCollection();
        layers.put(layerId, layer);
        return layer;
    }

    public MapObjectCollection getLayerForTest(String layerId) {
        return layers.get(layerId);
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    // Gestures come from a real renderer's touches; the stand-in has none to switch.
    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    private void notifyCameraListeners() {
        for (CameraListener listener : cameraListeners) {
            listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true);
        }
    }

    private void interruptPendingMove() {
        final PendingMove interrupted = pendingMove;
        pendingMove = null;
        if (interrupted != null) {
            handler.removeCallbacks(interrupted);
            if (interrupted.callback != null) {
                handler.post(() -> interrupted.callback.onMoveFinished(false));
            }
        }
    }

    private final class PendingMove implements Runnable {
        final CameraCallback callback;

        PendingMove(CameraCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (pendingMove != this) {
                return;
            }
            pendingMove = null;
            notifyCameraListeners();
            if (callback != null) {
                callback.onMoveFinished(true);
            }
        }
    }
}
