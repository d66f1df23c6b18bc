package ru.zenrenix.taxophone.view.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.ItemDecorations;

/**
 * Keeps a margin above the first chat message and below the last one, so the list does not start
 * right under the top bar or end on the input line.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {
    private final ItemDecorations adapter;

    public HeaderDecoration(ItemDecorations adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int margin = (int) view.getResources().getDimension(R.dimen.normal_margin);
        if (position == 0) {
            outRect.top = margin;
        }
        if (position == adapter.getItemCount() - 1) {
            outRect.bottom = margin;
        }
    }
}
