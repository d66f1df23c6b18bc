package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button the user can drag up and down. It stays between the top bound and the bottom of
 * its parent; a touch that does not move is a click.
 */
public class DraggableImageButton extends AppCompatImageButton {
    private float topBoundY;
    private float touchOffsetY;
    private float downRawY;
    private boolean dragging;

    public DraggableImageButton(Context context) {
        super(context);
    }

    public DraggableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTopBoundY(float topBoundY) {
        this.topBoundY = topBoundY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawY = event.getRawY();
                touchOffsetY = getY() - downRawY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getRawY() - downRawY) > getHeight() / 4f) {
                    dragging = true;
                }
                if (dragging) {
                    float maxY = getParent() instanceof View ? ((View) getParent()).getHeight() - getHeight() : Float.MAX_VALUE;
                    setY(Math.max(topBoundY, Math.min(event.getRawY() + touchOffsetY, maxY)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // A drag is no click: the button only sees the touch cancelled.
                    dragging = false;
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(event);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
