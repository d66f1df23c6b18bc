/*
 * LinearLayoutManager whose smooth scroll always lines the target item up with the start of the
 * list. The private scroller measures the offset between the two start edges and scrolls at a
 * fixed speed per inch.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLayoutManager2 extends LinearLayoutManager {

    private static class StartSmoothScroller extends LinearSmoothScroller {

        StartSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Ignores snapPreference and aligns the start edges. Example: box starts at 0 and view
            // at 300, so it returns -300 and the view moves to the start.
            return (boxStart) - (viewStart);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Same speed rule as the centred scroller: 50 ms per inch, so at 400 dpi one pixel
            // takes 0.125 ms.
            return 50f / displayMetrics.densityDpi;
        }
    }

    public CustomLayoutManager2(Context context) {
        super(context);
    }

    public CustomLayoutManager2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new StartSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
