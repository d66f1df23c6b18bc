/*
 * Turns raw touch events into pinch updates. A move with exactly two pointers refreshes a single
 * shared GestureState with the event time and the distance between the fingers, then passes it to
 * onPinchChanged. Any pointer up, up or cancel action reports onPinchEnded.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.graphics.Point;
import android.view.MotionEvent;

public class TwoFingerGestureDetector {

    public static class GestureState {

        private long eventTime;
        private float distance;

        public long getEventTime() {
            return eventTime;
        }

        public float getDistance() {
            return distance;
        }
    }

    /**
     * The same instance is refilled on every move, so a listener that keeps it sees its values
     * change.
     */
    private final GestureState state;
    private final GestureListener listener;

    public interface GestureListener {
        void onPinchChanged(GestureState state);

        void onPinchEnded();
    }

    public TwoFingerGestureDetector(GestureListener listener) {
        this.listener = listener;
        state = new GestureState();
    }

    public boolean handleTouch(MotionEvent event) {
        if (event == null) {
            return false;
        }

        int actionPointer = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        // Three or more fingers, or one, never produce pinch updates.
        if (pointerCount == 2 && actionPointer == MotionEvent.ACTION_MOVE) {
            state.eventTime = event.getEventTime();

            Point pointF = new Point();
            Point pointS = new Point();

            try {
                // Coordinates are truncated to whole pixels before the distance is computed.
                pointF.x = (int) event.getX(0);
                pointF.y = (int) event.getY(0);
                pointS.x = (int) event.getX(1);
                pointS.y = (int) event.getY(1);

                // Euclidean distance: fingers at (0,0) and (3,4) give 5.
                state.distance = (float) Math.sqrt(Math.pow(pointS.x - pointF.x, 2) + Math.pow(pointS.y - pointF.y, 2));
            } catch (IllegalArgumentException e) {
                // If getX or getY rejects a pointer index, the distance is reported as 0.
                state.distance = 0;
            }

            listener.onPinchChanged(state);
            // Only a two-finger move returns true; every other event, including one that ends the
            // pinch, returns false.
            return true;
        } else if (actionPointer == MotionEvent.ACTION_POINTER_UP || actionPointer == MotionEvent.ACTION_UP ||
                actionPointer == MotionEvent.ACTION_CANCEL) {
            listener.onPinchEnded();
        }
        return false;
    }
}
