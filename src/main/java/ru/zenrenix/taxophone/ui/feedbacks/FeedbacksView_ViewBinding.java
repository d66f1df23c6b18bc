/*
 * ButterKnife binding for FeedbacksView. The constructor looks up the call and mail labels and
 * their dividers by id and writes them into the view's fields; lookups throw if a required view is
 * absent or, for the labels, not a TextView. unbind nulls all four fields and drops the target, so
 * it can succeed only once.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class FeedbacksView_ViewBinding implements Unbinder {
    private FeedbacksView target;

    public FeedbacksView_ViewBinding(FeedbacksView target, View source) {
        this.target = target;
        target.callTextView = Utils.findRequiredViewAsType(source, R.id.feedback_view_call, "field 'callTextView'", TextView.class);
        // Dividers are taken as plain Views, so no type check applies to them.
        target.callDivider = Utils.findRequiredView(source, R.id.feedback_view_call_gray_divider, "field 'callDivider'");
        target.mailTextView = Utils.findRequiredViewAsType(source, R.id.feedback_view_mail, "field 'mailTextView'", TextView.class);
        target.mailDivider = Utils.findRequiredView(source, R.id.feedback_view_mail_gray_divider, "field 'mailDivider'");
    }

    @Override
    public void unbind() {
        FeedbacksView target = this.target;
        // Calling unbind twice throws because the target was cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.callTextView = null;
        target.callDivider = null;
        target.mailTextView = null;
        target.mailDivider = null;
    }
}
