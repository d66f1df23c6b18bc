package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

import ru.zenrenix.taxophone.utils.animation.ViewUtils;

public abstract class ViewSwapLayout extends KeyboardFrameLayout {

    private boolean shouldUseAnimations;

    public ViewSwapLayout(Context context) {
        super(context);
    }

    public ViewSwapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Called when the view is attached to the window after being laid out
    protected void refreshView() {
    }

    /**
     * Leaves the group holding only the given view, which fades in from transparent when
     * animations are used to replace views.
     */
    private void swapViewInGroup(ViewGroup viewGroup, View view) {
        // The view is detached from its old parent first, because addView throws when a view
        // already has a parent.
        ViewParent viewParent = view.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(view);
        }

        viewGroup.removeAllViews();

        // Alpha is set to 0 before adding, so no fully opaque frame shows before the fade from 0
        // to 1.
        view.setAlpha(0);

        viewGroup.addView(view);

        if (shouldUseAnimations) {
            ViewUtils.animate(view, ViewUtils.AnimatedProperty.ALPHA, 0, 1, 350).start();
        } else {
            view.setAlpha(1);
        }
    }

    protected boolean isViewInGroup(int groupId, View view) {
        boolean isViewInGroup = false;

        if (getContext() != null) {
            ViewGroup viewGroup = findViewById(groupId);
            if (viewGroup.indexOfChild(view) != -1) {
                isViewInGroup = true;
            }
        }

        return isViewInGroup;
    }

    /**
     * Builds the content of a screen an activity has just put in its container: a view attached
     * before its first layout is not refreshed by onAttachedToWindow.
     */
    public void refreshScreen() {
        refreshView();
    }

    protected boolean getShouldUseAnimations() {
        return shouldUseAnimations;
    }

    protected boolean isViewLaidOut() {
        return ViewCompat.isLaidOut(this);
    }

    protected void clearGroup(int viewGroupId) {
        if (getContext() == null) {
            return;
        }

        // A group id that is not found is ignored rather than treated as an error.
        ViewGroup viewGroup = findViewById(viewGroupId);
        if (viewGroup != null) {
            viewGroup.removeAllViews();
        }
    }

    protected void replaceGroupView(int viewGroupId, View view) {
        if (getContext() == null) {
            return;
        }

        ViewGroup viewGroup = findViewById(viewGroupId);
        if (viewGroup != null) {
            swapViewInGroup(viewGroup, view);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isViewLaidOut()) {
            refreshView();
        }
    }

    protected void setShouldUseAnimationsToReplaceViews(boolean shouldUseAnimations) {
        this.shouldUseAnimations = shouldUseAnimations;
    }
}
