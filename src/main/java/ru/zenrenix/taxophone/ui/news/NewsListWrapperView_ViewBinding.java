/*
 * Binds the recycler view field of a NewsListWrapperView from the given root view, and unbind
 * clears it again.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Fills the list view's bound field from its inflated layout.
 */
public final class NewsListWrapperView_ViewBinding implements Unbinder {
    private NewsListWrapperView target;

    public NewsListWrapperView_ViewBinding(NewsListWrapperView target, View source) {
        this.target = target;
        // Throws when the layout has no recycler_view of type RecyclerView, so a changed layout
        // fails at binding time.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        NewsListWrapperView target = this.target;
        // A second unbind throws. The target is cleared before the field, so this binding cannot
        // be reused.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
    }
}
