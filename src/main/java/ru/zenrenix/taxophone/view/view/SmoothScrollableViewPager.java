/*
 * A ViewPager whose page changes scroll over a fixed 400 ms on a decelerating curve, and whose
 * swiping can be switched off with setScrollable.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Класс, который переопределяет ViewPager
 * и добавляет ему запрет скроллинга
 */
public class SmoothScrollableViewPager extends ViewPager {
    public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        replaceScroller();
    }

    private boolean scrollable = true;

    /**
     * Swaps ViewPager's private mScroller field by reflection. If the field cannot be found or
     * written, the error is printed and the default scroller stays.
     */
    private void replaceScroller() {
        try {
            // Подменяем скроллер ViewPager через рефлексию
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            scrollerField.set(this,
                    new FixedDurationScroller(getContext()));
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public static class FixedDurationScroller extends Scroller {

        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignores the requested duration, so every scroll started through this scroller lasts
            // 400 ms.
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off, touches are neither intercepted nor handled, so swipes stop.
        // setCurrentItem is not overridden and still changes pages.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
