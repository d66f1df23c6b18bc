/*
 * Builds a bottom bar with one button that either cancels an order or returns to history,
 * depending on DisplayType. The constructors inflate the layout and bind the click. setDisplayType
 * followed by refreshView sets the icon above the text, and setButtonText fades the text change
 * when the view is on screen. A click is forwarded to the listener and marks the view cancelled.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.AppUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class SpecialTransportBottomView extends BaseViewSwapLayout {

    public interface SpecialTransportListener {
        void onCancel();
    }

    public enum DisplayType {
        ORDER,
        HISTORY
    }

    private Button cancelButton;
    private SpecialTransportListener listener;
    private boolean cancelled;
    private DisplayType displayType;

    public SpecialTransportBottomView(Context context) {
        super(context);
        initView();
    }

    public SpecialTransportBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_special_transport_bottom_view, this, true);
        findViews(view);
        setupClickListeners();
    }

    /**
     * The fade is started only while the view is shown; otherwise the text change applies without
     * animation.
     */
    private void animateLayoutChange() {
        if (isShown()) {
            ViewGroup sceneRoot = findViewById(R.id.root_view);
            Transition changeBounds = new Fade();
            changeBounds.setDuration(500L);
            TransitionManager.beginDelayedTransition(sceneRoot, changeBounds);
        }
    }

    private void setupClickListeners() {
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void findViews(@NonNull View view) {
        cancelButton = view.findViewById(R.id.cancel_button);
    }

    /**
     * cancelled is set only when a listener exists, so clicks before setListener do nothing and
     * isCancelled stays false.
     */
    private void onCancelClicked(View view) {
        if (listener != null) {
            listener.onCancel();
            cancelled = true;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
    }

    /**
     * With no display type set the method returns early and the icon is unchanged, so
     * setDisplayType must be called before this.
     */
    @Override
    public void refreshView() {
        int resource = 0;
        if (displayType == DisplayType.ORDER) {
            resource = R.drawable.icon_card_remove_pressed;
        } else if (displayType == DisplayType.HISTORY) {
            resource = R.drawable.ic_back_to_history;
        }
        else {
            return;
        }

        Drawable cancelDrawable = AppUtils.getDrawable(resource);
        // The drawable is placed in the top slot, drawing the icon above the button text.
        cancelButton.setCompoundDrawablesWithIntrinsicBounds(null, cancelDrawable, null, null);
    }

    public void setButtonText(@StringRes int textResId) {
        animateLayoutChange();
        cancelButton.setText(textResId);
    }

    public void setListener(@NonNull SpecialTransportListener specialTransportListener) {
        listener = specialTransportListener;
    }
}
