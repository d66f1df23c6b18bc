/*
 * ButterKnife binding for FeedbacksActivity. The constructor looks up the top bar and content
 * container by id in the source view and writes them into the activity's fields; a required view
 * that is missing or of the wrong type makes the lookup throw. unbind nulls those fields and drops
 * the target, so binding can be released only once.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class FeedbacksActivity_ViewBinding implements Unbinder {
    private FeedbacksActivity target;

    public FeedbacksActivity_ViewBinding(FeedbacksActivity target, View source) {
        this.target = target;
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        FeedbacksActivity target = this.target;
        // A second unbind finds the target already cleared and throws rather than silently
        // repeating.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topBarView = null;
        target.container = null;
    }
}
