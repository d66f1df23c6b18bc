/*
 * Holds fourteen collapse arguments so that a collapse can wait for another animation to end. The
 * caller builds the object with every value up front and hands it on wherever a
 * CallbackUtils.EndCallback is expected; onEnd then forwards all of them unchanged to
 * PanelAnimations.collapseView. The fields are final and set only in the constructor, so between
 * construction and onEnd nothing changes except the objects they point to.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.view.View;

import ru.zenrenix.taxophone.view.view.DraggableImageButton;

/**
 * Runs once a view has faded out: collapses it and resizes its neighbours (see
 * PanelAnimations.collapseView, which gets the arguments in the same order).
 */
class FadeEndAction implements CallbackUtils.EndCallback {
    private final View groupView;
    /**
     * The caller's array is kept as it is, not copied, so changes made to its elements before
     * onEnd reach the collapse.
     */
    private final View[] targetViews;
    private final int viewHeight;
    private final int duration;
    private final View targetView;
    private final int targetHeight;
    private final View firstView;
    /**
     * Not called here, only passed on to collapseView.
     */
    private final CallbackUtils.EndCallback endCallback;
    private final boolean fullOrUnfull;
    private final DraggableImageButton draggableButton;
    private final View toMarginView;
    private final int bottomMargin;
    private final View targetView2;
    private final boolean shouldRestoreScrollState;

    /**
     * The parameter order must match collapseView's exactly. Many neighbouring parameters share
     * the type View, int or boolean, so a swapped pair still compiles.
     */
    FadeEndAction(View groupView, View[] targetViews, int viewHeight, int duration, View targetView,
                  int targetHeight, View firstView, CallbackUtils.EndCallback endCallback,
                  boolean fullOrUnfull, DraggableImageButton draggableButton, View toMarginView,
                  int bottomMargin, View targetView2, boolean shouldRestoreScrollState) {
        this.groupView = groupView;
        this.targetViews = targetViews;
        this.viewHeight = viewHeight;
        this.duration = duration;
        this.targetView = targetView;
        this.targetHeight = targetHeight;
        this.firstView = firstView;
        this.endCallback = endCallback;
        this.fullOrUnfull = fullOrUnfull;
        this.draggableButton = draggableButton;
        this.toMarginView = toMarginView;
        this.bottomMargin = bottomMargin;
        this.targetView2 = targetView2;
        this.shouldRestoreScrollState = shouldRestoreScrollState;
    }

    @Override
    public void onEnd() {
        // Every call of onEnd runs collapseView again with the same stored values.
        PanelAnimations.collapseView(groupView, targetViews, viewHeight, duration, targetView, targetHeight,
                firstView, endCallback, fullOrUnfull, draggableButton, toMarginView, bottomMargin,
                targetView2, shouldRestoreScrollState);
    }
}
