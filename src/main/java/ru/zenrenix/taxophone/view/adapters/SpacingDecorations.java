package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecorations {

    /**
     * Keeps a gap of the given dimension between neighbouring items; none before the first.
     */
    public static class DividerDecoration extends RecyclerView.ItemDecoration {
        private final int space;

        public DividerDecoration(Context context, @DimenRes int spaceRes) {
            space = context.getResources().getDimensionPixelSize(spaceRes);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) > 0) {
                if (isHorizontal(parent)) {
                    outRect.left = space;
                } else {
                    outRect.top = space;
                }
            }
        }

        private static boolean isHorizontal(RecyclerView parent) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            return layoutManager != null && layoutManager.canScrollHorizontally();
        }
    }
}
