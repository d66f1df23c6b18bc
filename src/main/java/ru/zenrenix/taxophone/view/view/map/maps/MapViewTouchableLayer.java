/*
 * Layer over the map that detects taps and long presses and passes other touches on to its
 * listener as map touch events. With map interaction off, touches are consumed and nothing is
 * forwarded. Without long-press support, every event is forwarded unchanged. Otherwise a press
 * starts a 1000 ms timer, and events are held back while it is pending or after it fired. Moving
 * 20 px on an axis, or adding a finger, cancels the timer. Once events flow again, a synthetic
 * ACTION_DOWN, plus a second-pointer down when needed, precedes them so the receiver sees a
 * complete gesture.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class MapViewTouchableLayer extends BaseViewSwapLayout {
    /**
     * Milliseconds a press must stay within slop to count as a long press.
     */
    private static final int LONG_PRESS_TIME = 1000;

    /**
     * Per-axis slop in pixels, shared by the long-press and tap checks.
     */
    private static final double CLICK_DISTANCE = 20.0;
    /**
     * Longest time in milliseconds from down to up that still counts as a tap.
     */
    private static final long TAP_TIMEOUT = 200;

    private TouchableLayerListener listener;
    private View mainView;

    private Handler longPressHandler;
    private Runnable longPressRunnable;

    private double downX;
    private double downY;

    /**
     * -1 until the first press.
     */
    private long downTime = -1;
    private boolean longPressable;

    private boolean mapUserInteractionEnabled;
    private boolean longPressPending;
    private boolean longPressFired;

    /**
     * Whether the synthetic ACTION_DOWN has been sent for the current gesture. Reset on each down.
     */
    private boolean dragStarted;
    /**
     * Whether a second pointer has already been announced to the listener in this gesture.
     */
    private boolean multiTouch;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void cancelLongPressTimer() {
        // Clearing both references makes isLongPressPending false and lets scheduleLongPress arm a
        // new timer.
        if (longPressHandler != null && longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
            longPressRunnable = null;
        }

        longPressPending = false;
    }

    private void scheduleLongPress(final MotionEvent event) {
        // Only one timer runs at a time. Later in-slop moves do not restart it, so the 1000 ms
        // counts from the first in-slop event.
        if (longPressHandler == null && longPressRunnable == null) {
            longPressPending = true;
            longPressHandler = new Handler();
            // A copy is kept because the system recycles the delivered MotionEvent after dispatch.
            final MotionEvent capturedEvent = MotionEvent.obtain(event);
            longPressRunnable = () -> onLongPressTimeout(capturedEvent);

            longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_TIME);
        }
    }

    private void handleMove(final MotionEvent event) {
        // After a move out of slop cancels the timer, moving back inside arms a fresh full 1000 ms
        // timer.
        if (!isWithinTapSlop(event)) {
            cancelLongPressTimer();
        } else {
            scheduleLongPress(event);
        }
    }

    private void onLongPressTimeout(MotionEvent activeEvent) {
        // Fires only if the press is still pending and the captured event had one pointer.
        // longPressFired then holds forwarding back until the next down.
        if (longPressPending && listener != null && activeEvent.getPointerCount() == 1) {
            listener.onLongPress(activeEvent);
            longPressFired = true;
        }

        longPressHandler = null;
        longPressRunnable = null;
        longPressPending = false;
    }

    /**
     * Every path returns true, so the view consumes all touches itself.
     */
    private boolean onTouch(View view, MotionEvent event) {
        if (!mapUserInteractionEnabled) {
            view.performClick();
            return true;
        }

        if (!longPressable) {
            dispatchEvent(event);
        } else {
            // Pointer down and up actions carry index bits and match no case, so they go straight
            // to the forwarding step.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();

                    longPressFired = false;
                    dragStarted = false;
                    multiTouch = false;

                    downX = event.getX();
                    downY = event.getY();

                    handleMove(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    handleMove(event);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cancelling first makes isLongPressPending false, so a non-tap up can still
                    // be forwarded below.
                    cancelLongPressTimer();

                    final boolean tapped = handleUp(event);

                    downX = -1;
                    downY = -1;

                    // A tap returns early: the up is not forwarded and performClick is skipped.
                    if (tapped) {
                        return true;
                    }

                    break;
            }

            // Не пробрасываем события в карту, пока нажатие может еще стать long press
            // или long press уже был выстрелен.
            if (!isLongPressPending() && !longPressFired) {
                // For example, if the user holds still 0.5 s and then drags 30 px, that move
                // cancels the timer. It is first sent as ACTION_DOWN and then as itself, and the
                // original action is restored between the two.
                if (!dragStarted) {
                    dragStarted = true;

                    final int originalAction = event.getAction();

                    event.setAction(MotionEvent.ACTION_DOWN);
                    dispatchEvent(event);
                    event.setAction(originalAction);
                }

                // ACTION_POINTER_2_DOWN is the pointer-down action for index 1. A real one is
                // forwarded as is, while a held-back one is synthesized once from the first
                // multi-pointer event.
                if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                    multiTouch = true;
                } else if (event.getPointerCount() > 1 && !multiTouch) {
                    final int originalAction = event.getAction();

                    event.setAction(MotionEvent.ACTION_POINTER_2_DOWN);
                    dispatchEvent(event);
                    event.setAction(originalAction);
                }

                dispatchEvent(event);
            }
        }

        view.performClick();
        return true;
    }

    private void dispatchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onLayerTouchEvent(event);
        }
    }

    private boolean handleUp(MotionEvent event) {
        // Tap needs an up within 200 ms of down. Click needs under 20 px movement on each axis
        // with one pointer. For example, an up after 150 ms and 12 px of movement is a tap.
        final boolean isTap = (System.currentTimeMillis() - downTime) <= TAP_TIMEOUT;
        final boolean isClick = Math.abs(downX - event.getX()) < CLICK_DISTANCE
                && Math.abs(downY - event.getY()) < CLICK_DISTANCE
                && event.getPointerCount() == 1;

        if (isTap && isClick) {
            if (listener != null) {
                listener.onTap(event);
            }
        }

        return isTap && isClick;
    }

    private void attachTouchListener() {
        mainView.setOnTouchListener(this::onTouch);
    }

    private boolean isWithinTapSlop(MotionEvent event) {
        // A zero downX or downY is treated as having no reference point and counts as within slop.
        if (downX != 0 && downY != 0) {
            double deltaX = Math.abs(downX - event.getX());
            double deltaY = Math.abs(downY - event.getY());

            return deltaX < CLICK_DISTANCE && deltaY < CLICK_DISTANCE && event.getPointerCount() == 1;
        }

        return true;
    }

    @Override
    public void refreshView() {
        // The touch listener is attached only once the view is laid out.
        if (isViewLaidOut()) {
            attachTouchListener();
        }
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_touchable_layer, this, true);
        mainView = findViewById(R.id.map_view_touchable_layer);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer so its runnable cannot fire after the view leaves the window.
        cancelLongPressTimer();
        super.onDetachedFromWindow();
    }

    public boolean isLongPressPending() {
        // Pending is judged by whether the handler and runnable exist, not by the longPressPending
        // flag.
        return longPressHandler != null && longPressRunnable != null;
    }

    public boolean wasLongPressFired() {
        return longPressFired;
    }

    public void setListener(TouchableLayerListener hostListener) {
        listener = hostListener;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    public void setMapUserInteractionEnabled(boolean mapUserInteractionEnabled) {
        this.mapUserInteractionEnabled = mapUserInteractionEnabled;
    }

    public interface TouchableLayerListener {
        void onTap(MotionEvent event);

        void onLongPress(MotionEvent event);

        void onLayerTouchEvent(MotionEvent event);
    }
}
