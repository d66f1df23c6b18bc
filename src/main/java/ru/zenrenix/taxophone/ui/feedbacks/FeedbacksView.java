/*
 * Layout that shows the feedback options. Construction inflates its content layout into itself and
 * binds the call and mail rows and their dividers. setFeedbackOptions shows or removes each row
 * together with its divider according to its flag, sets the label, and wires the click to the
 * given action. setupTopBar configures the title, the back action and white backgrounds, then
 * redraws the bar.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class FeedbacksView extends BaseViewSwapLayout implements FeedbacksMvpView {
    @BindView(R.id.feedback_view_call)
    public TextView callTextView;
    @BindView(R.id.feedback_view_call_gray_divider)
    public View callDivider;
    @BindView(R.id.feedback_view_mail)
    public TextView mailTextView;
    @BindView(R.id.feedback_view_mail_gray_divider)
    public View mailDivider;

    public final TextView getCallTextView() {
        return this.callTextView;
    }

    public final void setCallTextView(TextView textView) {
        this.callTextView = textView;
    }

    public final View getCallDivider() {
        return this.callDivider;
    }

    public final void setCallDivider(View view) {
        this.callDivider = view;
    }

    public final TextView getMailTextView() {
        return this.mailTextView;
    }

    public final void setMailTextView(TextView textView) {
        this.mailTextView = textView;
    }

    public final View getMailDivider() {
        return this.mailDivider;
    }

    public final void setMailDivider(View view) {
        this.mailDivider = view;
    }

    public FeedbacksView(Context context) {
        super(context);
        this.initViews();
    }

    @Override
    protected void refreshView() {
    }

    private final void initViews() {
        // Inflates with attachToRoot false and then adds the result, so the layout's root becomes
        // a child of this view.
        this.addView(LayoutInflater.from(this.getContext()).inflate(R.layout.layout_feedbacks_view, this, false));
        // Binding must follow inflation; before it, the bound ids do not exist yet and the
        // required lookups would throw.
        ButterKnife.bind(this);
    }

    @Override
    public void setFeedbackOptions(Function0<Unit> callbackA, Function0<Unit> callbackB, boolean enabledA, boolean enabledB) {
        TextView textViewA = this.getCallTextView();
        // GONE removes the row from layout rather than only hiding it, and the divider below
        // follows the same flag, so a disabled option leaves no gap.
        textViewA.setVisibility(enabledA ? View.VISIBLE : View.GONE);
        textViewA.setText(textViewA.getResources().getString(R.string.feedback_view_call));
        // The listener is attached even when the row is gone; it just cannot be tapped until made
        // visible.
        textViewA.setOnClickListener((View.OnClickListener) (view) -> {
            FeedbacksView.onCallClick(callbackA, (View) view);
        });
        this.getCallDivider().setVisibility(enabledA ? View.VISIBLE : View.GONE);
        TextView mailView = this.getMailTextView();
        mailView.setVisibility(enabledB ? View.VISIBLE : View.GONE);
        mailView.setText(mailView.getResources().getString(R.string.feedback_view_mail));
        mailView.setOnClickListener((View.OnClickListener) (view) -> {
            FeedbacksView.onMailClick(callbackB, (View) view);
        });
        this.getMailDivider().setVisibility(enabledB ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setupTopBar(TopBarView topBarView, BackCallback backCallback) {
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(topBarView.getContext().getString(R.string.nav_item_feedback));
        topBarView.setTitleBold();
        // Back taps are routed through onBackClick, which tolerates a null callback.
        topBarView.setClickListener((view) -> {
            FeedbacksView.onBackClick(backCallback, view);
        });
        topBarView.setBackButtonState(true, false);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        // Redraws the bar after all settings are applied so they take effect together.
        topBarView.refreshView();
    }

    private static final void onCallClick(Function0<Unit> onCall, View it) {
        onCall.invoke();
    }

    private static final void onMailClick(Function0<Unit> onMail, View it) {
        onMail.invoke();
    }

    /**
     * A null callback makes the back tap do nothing.
     */
    private static final void onBackClick(BackCallback backCallBack, View it) {
        if (backCallBack != null) {
            backCallBack.call();
        }
    }
}
