package ru.zenrenix.taxophone.view.adapters.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.utils.animation.ViewUtils;

/**
 * Base of the app's list adapters.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final int ITEM_ANIMATION_DURATION = 300;

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener itemClickListener;
    private int lastAnimatedPosition = -1;

    /**
     * Subclasses expose this through their own public setter. It is kept protected so that it
     * does not clash with adapters that declare their own listener type.
     */
    protected void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The position is the one bound to the row, so a tap reports the row as it was bound. Taps
     * before a listener is set are ignored.
     */
    protected void attachClickListener(View view, int position) {
        view.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    protected void bindItemClick(View view, int position) {
        attachClickListener(view, position);
    }

    /**
     * Fades a row in the first time its position is bound; rows bound again, for example when
     * scrolled back into view, are not animated a second time.
     */
    protected void animateItem(View view, int position) {
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            ViewUtils.animate(view, ViewUtils.AnimatedProperty.ALPHA, 0, 1, ITEM_ANIMATION_DURATION).start();
        }
    }
}
