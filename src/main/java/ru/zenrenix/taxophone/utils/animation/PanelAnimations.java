/*
 * Static helpers that animate the order panels' layout by building CallbackUtils animations of
 * view height, alpha and bottom margin, each from a start value, an end value and a duration, and
 * then starting them together. Steps that must follow one another are chained through end actions,
 * so that a fade finishes before a collapse or a height change finishes before a reveal.
 * Bottom-margin moves of a view and its DraggableImageButton all go through animateBottomMargin,
 * with targets built from a top bound, group heights and computeBottomOffset. OrderManager's
 * singleton supplies shared flags, and the pending-reset and bottom-offset-suppressed flags are
 * cleared here once they are found set.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.utils.animation.ViewUtils.AnimatedProperty;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.main_menu.AddressSelectView;
import ru.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;

/**
 * Package-private holder of static methods only; it keeps no fields, so every piece of state lives
 * in the views passed in or in OrderManager's singleton.
 */
class PanelAnimations {

    /**
     * Sets groupView to a fixed height equal to what remains of availableHeight after targetView's
     * measured height, and also after containerView's current height when sendOuterEvent is true.
     * For example, 1200 available, a 400 target and a 100 container give 700, or 800 without the
     * container. Nothing clamps the result, so a target taller than the space yields a negative
     * height value.
     */
    static void fitHeight(View groupView, View targetView, View containerView, int availableHeight, boolean sendOuterEvent) {
        int targetViewHeight = ViewUtils.measureHeight(targetView);

        int resultHeight = availableHeight - targetViewHeight;
        if (sendOuterEvent)
            resultHeight -= containerView.getHeight();

        // The layout params object is modified in place and then set back, so the new height goes
        // through setLayoutParams; requestLayout then asks for a fresh layout pass.
        ViewGroup.LayoutParams groupParams = groupView.getLayoutParams();
        groupParams.height = resultHeight;
        groupView.setLayoutParams(groupParams);
        groupView.requestLayout();
    }

    /**
     * Moves targetView's bottom margin, and the button's as well when a button is given, from
     * targetMarginLayoutParams.bottomMargin to toMargin over duration. Both animations take the
     * target's current margin as their start value, even for the button. Translations are zeroed
     * first so that the margin alone decides the final position. Either view may be null, but the
     * params object is read unconditionally.
     */
    static void animateBottomMargin(DraggableImageButton button, View targetView, ViewGroup.MarginLayoutParams targetMarginLayoutParams, int toMargin, int duration) {
        if (button != null)
            button.setTranslationY(0f);
        if (targetView != null)
            targetView.setTranslationY(0f);

        CallbackUtils animation1 =  ViewUtils.createAnimation(targetView, AnimatedProperty.MARGIN_BOTTOM, targetMarginLayoutParams.bottomMargin,  toMargin, duration);
        // The translation reset is posted to a Handler created on the calling thread, so it runs
        // after the end callback has returned rather than inside it.
        animation1.setEndAction(() -> new Handler().post(() -> {
            if (targetView != null)
                targetView.setTranslationY(0f);
        }));
        CallbackUtils animation2 =  null;
        if (button != null ) {
            animation2 =   ViewUtils.createAnimation(button, AnimatedProperty.MARGIN_BOTTOM, targetMarginLayoutParams.bottomMargin, toMargin, duration);
            // When the button's move ends, it takes the current top bound from ViewUtils2, stores
            // it as its drag limit and snaps its Y to it. Only then does it become clickable
            // again, so taps during the move are not re-enabled here before it settles.
            animation2.setEndAction(() -> {
                float topBoundY = ViewUtils2.getTopBoundY();
                button.setTopBoundY(topBoundY);
                button.setY(topBoundY);
                button.requestLayout();

                button.setClickable(true);
                button.setTranslationY(0f);
            });
        }
        // Both animations are started back to back with the same duration, so the view and the
        // button move together.
        animation1.start();
        if (animation2 != null)
            animation2.start();
    }

    /**
     * Collapses groupView from its current laid-out height to 0 while fading targetView from 1 to
     * 0 over the same duration. The caller's callback is attached only to the height animation.
     */
    static void hidePanel(View groupView, View targetView, CallbackUtils.EndCallback endCallback, int duration) {
        int height = groupView.getHeight();

        CallbackUtils endActionHeightAnimation = new CallbackUtils(groupView, AnimatedProperty.HEIGHT, height, 0, duration);
        endActionHeightAnimation.setEndAction(endCallback);
        CallbackUtils animation = new CallbackUtils(targetView, AnimatedProperty.ALPHA, 1, 0, duration);

        endActionHeightAnimation.start();
        animation.start();
    }

    /**
     * Grows groupView from 0 to the height that targetView measures to, for example 0 to 320 px.
     * The callback fires when the growth ends. The start value is fixed at 0 whatever groupView's
     * current height is.
     */
    static void expandHeight(View groupView, View targetView, CallbackUtils.EndCallback callback, int duration) {
        int targetHeight = ViewUtils.measureHeight(targetView);

        CallbackUtils callbackUtils = new CallbackUtils(groupView, AnimatedProperty.HEIGHT, 0, targetHeight, duration);
        callbackUtils.setEndAction(callback);

        callbackUtils.start();
    }

    /**
     * Hides the main menu's additional group and moves targetView and the button down to match. If
     * the group is visible and its height is not 25, it fades the group out, then collapses it and
     * moves the margin. Otherwise, when OrderManager reports the group as updatable, it only
     * re-aligns the margin. The margin target is topBoundY minus the group's measured height: for
     * example 900 - 150 = 750, or 630 after a 120 px bottom offset.
     */
    static void toggleAdditionalGroup(MainMenuView2 mainMenuView2,
                                      View targetView,
                                      DraggableImageButton draggableButton,
                                      boolean fullOrUnfull, int menuDuration, int alphaDuration, int topBoundY) {
        ViewUtils.clearAnimations(((View) mainMenuView2.getParent()));
        View additionalGroup = mainMenuView2.getAdditionalGroup();

        // The measured height is read once, before any animation, so that the collapse start value
        // and the margin target inside the deferred end action use the pre-collapse size.
        int additionalGroupHeight = additionalGroup.getMeasuredHeight();
        if (additionalGroup.getHeight() != 25 && additionalGroup.getVisibility() == View.VISIBLE) {
            // Alpha is forced to 1 because the fade below always starts from 1; a partly faded
            // group would otherwise jump.
            if (additionalGroup.getAlpha() != 1f)
                additionalGroup.setAlpha(1f);
            CallbackUtils animation = ViewUtils.createAnimation(additionalGroup, AnimatedProperty.ALPHA, 1, 0, alphaDuration);
            // The collapse and the margin move are created only after the fade ends. The group is
            // INVISIBLE while it shrinks, so it keeps taking space until the height animation ends
            // and sets it GONE.
            animation.setEndAction(() -> {
                additionalGroup.setVisibility(View.INVISIBLE);
                CallbackUtils heightAnimation = ViewUtils.createAnimation(additionalGroup, AnimatedProperty.HEIGHT, additionalGroupHeight, 0, menuDuration);
                heightAnimation.setEndAction(() -> {
                    additionalGroup.setVisibility(View.GONE);
                    ViewUtils.clearAnimations(additionalGroup);
                });
                if (draggableButton != null) {
                    draggableButton.setTranslationY(0);
                }
                if (targetView != null) {
                    ViewGroup.MarginLayoutParams targetMarginLayoutParams = (ViewGroup.MarginLayoutParams)targetView.getLayoutParams();
                    int toMargin = topBoundY - additionalGroupHeight;

                    // In this branch the offset is subtracted before the comparison, so the
                    // animation is skipped only when the current margin already equals the
                    // offset-adjusted target.
                    if (fullOrUnfull && OrderManager.getInstance().hasBottomOffset())
                        toMargin -= computeBottomOffset();

                    if (targetMarginLayoutParams.bottomMargin != toMargin) {
                        targetView.setTranslationY(0);
                        animateBottomMargin(draggableButton, targetView, targetMarginLayoutParams, toMargin, menuDuration);
                    }
                }
                heightAnimation.start();
            });
            animation.start();
        } else if (OrderManager.getInstance().isAdditionalGroupUpdatable()) {
            if (draggableButton != null) {
                draggableButton.setTranslationY(0);
            }
            if (targetView != null) {
                ViewGroup.MarginLayoutParams targetMarginLayoutParams = (ViewGroup.MarginLayoutParams)targetView.getLayoutParams();
                int toMargin = topBoundY - additionalGroupHeight;
                if (targetMarginLayoutParams.bottomMargin != toMargin) {
                    if (OrderManager.getInstance().hasBottomOffset())
                        toMargin -= computeBottomOffset();

                    targetView.setTranslationY(0);
                    animateBottomMargin(draggableButton, targetView, targetMarginLayoutParams, toMargin, menuDuration);
                }
            }
        }
    }

    /**
     * Forces groupView fully opaque and visible, records its current height and fades it from 1 to
     * 0 over heightDuration. Everything after the fade is left to a FadeEndAction, which receives
     * the recorded height together with the remaining arguments.
     */
    static void showView(View groupView, View targetView, View firstView, View[] targetViews, View toMarginView,
                         DraggableImageButton draggableButton, View targetView2,
                         int width, CallbackUtils.EndCallback endCallback,
                         int height, int heightDuration, boolean fullOrUnfull, boolean shouldRestoreScrollState, int bottomMargin) {
        // The fade runs from a hard-coded 1, so alpha and visibility are reset first to make the
        // start value match what is on screen.
        if(groupView.getAlpha() != 1.0f) {
            groupView.setAlpha(1f);
        }
        if(groupView.getVisibility() != View.VISIBLE) {
            groupView.setVisibility(View.VISIBLE);
        }

        int viewHeight = groupView.getHeight();

        CallbackUtils viewAlphaAnimation = new CallbackUtils(groupView, AnimatedProperty.ALPHA, 1, 0, heightDuration);
        viewAlphaAnimation.setEndAction(new FadeEndAction(groupView, targetViews, viewHeight, height, targetView, width, firstView, endCallback,
                fullOrUnfull, draggableButton, toMarginView, bottomMargin, targetView2, shouldRestoreScrollState));

        viewAlphaAnimation.start();
    }

    /**
     * Resizes groupView from its measured height minus targetView2's measured height to
     * targetView's measured height, fading rootFadeView out at the same time. It may also reveal
     * the crew selector, collapse animatedView's first child and grow the menu's additional group.
     * The int named height is the duration of every animation here. startCallback runs before any
     * animation starts; endCallback runs after the group height ends and animatedView2 has been
     * made visible.
     */
    static void showPanel(View groupView, View targetView, View rootFadeView, CrewTypeSelectView crewTypeSelectView,
                          View animatedView2, View targetView2, View animatedView,
                          CallbackUtils.EndCallback endCallback,
                          CallbackUtils.StartCallback startCallback,
                          boolean shouldRevealAdditionalGroup, boolean shouldExpandAnimatedView,
                          int height) {
        // The address view is refreshed before targetView is measured below, so that the height
        // target reflects its refreshed content.
        if (targetView instanceof AddressSelectView) {
            ((AddressSelectView) targetView).refreshView();
        }

        CallbackUtils additionalGroupMaxHeightAnimation;
        CallbackUtils crewTypeSelectViewHeightAnimation;
        CallbackUtils crewTypeSelectViewAlphaAnimation;
        CallbackUtils animatedViewHeightAnimation = null;

        // For example, a 900 px group with a 200 px targetView2 starts at 700 and moves to
        // whatever targetView measures to.
        int groupViewHeight = groupView.getMeasuredHeight() - ViewUtils.measureHeight(targetView2);
        int targetViewHeight = ViewUtils.measureHeight(targetView);

        if (crewTypeSelectView != null) {
            crewTypeSelectView.setVisibility(View.VISIBLE);

            // When expanding, the crew selector grows from 0 only if its measured height differs
            // from its original height or animatedView measures to 0. Otherwise it is treated as
            // already in place and gets no height animation.
            if (shouldExpandAnimatedView) {
                if (crewTypeSelectView.getMeasuredHeight() != crewTypeSelectView.getViewOriginalHeight() || ViewUtils.measureHeight(animatedView) == 0) {
                    ViewUtils.clearAnimations(animatedView);
                    // The target is the larger of the stored original height and a fresh
                    // measurement, so that a content change cannot make the crew view end up
                    // shorter than its original height.
                    crewTypeSelectViewHeightAnimation = new CallbackUtils(crewTypeSelectView, AnimatedProperty.HEIGHT, 0,
                            Math.max(crewTypeSelectView.getViewOriginalHeight(), ViewUtils.measureHeight(crewTypeSelectView)), height);
                    crewTypeSelectViewHeightAnimation.setEndAction(() -> {
                        ViewUtils.clearAnimations(crewTypeSelectView);
                    });
                } else {
                    crewTypeSelectViewHeightAnimation = null;
                }
            } else {
                // When not expanding, the first child of animatedView is collapsed from its
                // measured height to 0 and then set GONE. This is skipped when animatedView is
                // null, reads a height of -2, is not a ViewGroup, has no children, or its first
                // child measures to 0.
                if (animatedView != null && animatedView.getHeight() != -2) {
                    ViewUtils.clearAnimations(animatedView);

                    if (animatedView instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) animatedView;
                        if (viewGroup.getChildCount() > 0) {
                            View view = viewGroup.getChildAt(0);
                            if (view != null) {
                                int viewMeasuredHeight = ViewUtils.measureHeight(view);
                                if (viewMeasuredHeight != 0) {
                                    animatedViewHeightAnimation = new CallbackUtils(view, AnimatedProperty.HEIGHT, viewMeasuredHeight, 0, height);
                                    animatedViewHeightAnimation.setEndAction(() -> {
                                        view.setVisibility(View.GONE);
                                        ViewUtils.clearAnimations(view);
                                    });
                                }
                                crewTypeSelectViewHeightAnimation = null;
                            } else {
                                crewTypeSelectViewHeightAnimation = null;
                            }
                        } else {
                            crewTypeSelectViewHeightAnimation = null;
                        }
                    } else {
                        crewTypeSelectViewHeightAnimation = null;
                    }
                } else {
                    crewTypeSelectViewHeightAnimation = null;
                }
            }
            // The crew selector always fades in from a forced alpha of 0, whether or not its
            // height is animated.
            crewTypeSelectView.setAlpha(0f);
            crewTypeSelectViewAlphaAnimation = new CallbackUtils(crewTypeSelectView, AnimatedProperty.ALPHA, 0, 1, height);
        } else {
            crewTypeSelectViewHeightAnimation = null;
            crewTypeSelectViewAlphaAnimation = null;
        }

        if (shouldRevealAdditionalGroup) {
            // The additional group is revealed only when targetView2's first child is a
            // MainMenuView2; it grows from 0 to that menu's buttons height. Any other layout
            // leaves the group untouched.
            if (targetView2 instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) targetView2;
                if (viewGroup.getChildCount() > 0) {
                    View view = viewGroup.getChildAt(0);
                    if (view instanceof MainMenuView2) {
                        MainMenuView2 mainMenuView2 = (MainMenuView2) view;
                        mainMenuView2.getAdditionalGroup().setVisibility(View.VISIBLE);

                        additionalGroupMaxHeightAnimation = new CallbackUtils(mainMenuView2.getAdditionalGroup(), AnimatedProperty.HEIGHT, 0,
                                mainMenuView2.getButtonsViewHeight(), height);
                        additionalGroupMaxHeightAnimation.setEndAction(() -> ViewUtils.clearAnimations(mainMenuView2.getAdditionalGroup()));
                    } else {
                        additionalGroupMaxHeightAnimation = null;
                    }
                } else {
                    additionalGroupMaxHeightAnimation = null;
                }
            } else {
                additionalGroupMaxHeightAnimation = null;
            }
        } else {
            additionalGroupMaxHeightAnimation = null;
        }

        CallbackUtils rootFadeViewAlphaAnimation = new CallbackUtils(rootFadeView, AnimatedProperty.ALPHA, 1, 0, height);
        CallbackUtils groupViewHeightAnimation = new CallbackUtils(groupView, AnimatedProperty.HEIGHT, groupViewHeight, targetViewHeight, height);

        groupViewHeightAnimation.setEndAction(() -> {
            animatedView2.setVisibility(View.VISIBLE);
            if (endCallback != null) {
                endCallback.onEnd();
            }
        });

        // The start callback is invoked before any animation starts, so it sees the views in their
        // pre-animation state.
        if (startCallback != null) {
            startCallback.start();
        }
        if (additionalGroupMaxHeightAnimation != null) {
            additionalGroupMaxHeightAnimation.start();
        }
        if (crewTypeSelectViewHeightAnimation != null) {
            crewTypeSelectViewHeightAnimation.start();
        }
        if (crewTypeSelectViewAlphaAnimation != null) {
            crewTypeSelectViewAlphaAnimation.start();
        }
        if (animatedViewHeightAnimation != null) {
            animatedViewHeightAnimation.start();
        }

        rootFadeViewAlphaAnimation.start();
        groupViewHeightAnimation.start();
    }

    /**
     * Like hidePanel, this collapses groupView to 0 while fading targetView out. Here the collapse
     * starts from targetView's measured height rather than from groupView's current height, and
     * the fade is started first.
     */
    static void hideWithFade(View groupView, View targetView, CallbackUtils.EndCallback onEndCallback, int duration) {
        int expandedHeight = ViewUtils.measureHeight(targetView);

        CallbackUtils heightAnimation = new CallbackUtils(groupView, AnimatedProperty.HEIGHT, expandedHeight, 0, duration);
        CallbackUtils fadeOutAnimation = new CallbackUtils(targetView, AnimatedProperty.ALPHA, 1, 0, duration);

        heightAnimation.setEndAction(onEndCallback);

        fadeOutAnimation.start();
        heightAnimation.start();
    }

    /**
     * Shows or restores the menu's additional group and moves targetView and the button up to make
     * room, but only while OrderManager reports the group as enabled. A hidden group grows from 0
     * and then fades in. A visible group that is not fully opaque only fades in, with no height
     * change. If neither case applies, nothing happens.
     */
    static void updateAdditionalGroup(MainMenuView2 mainMenuView2, View targetView, DraggableImageButton draggableButton,
                                      int menuDuration, int alphaDuration, int topBoundY) {
        View additionalGroup = mainMenuView2.getAdditionalGroup();
        boolean modificationsEnabled = OrderManager.getInstance().isAdditionalGroupEnabled();
        // A zero buttons height falls back to a fresh measurement of the group.
        int additionalGroupHeight = mainMenuView2.getButtonsViewHeight() != 0
                ? mainMenuView2.getButtonsViewHeight() : ViewUtils.measureHeight(mainMenuView2.getAdditionalGroup());

        if (additionalGroup.getVisibility() != View.VISIBLE && modificationsEnabled) {
            ViewUtils.clearAnimations(mainMenuView2);
            ViewUtils.clearAnimations(((View) mainMenuView2.getParent()));
            additionalGroup.setVisibility(View.VISIBLE);

            // The height grows first; the end action then sets alpha to 0 and starts a separate
            // fade-in, so the content appears only once the space is open.
            CallbackUtils heightAnimation = ViewUtils.createAnimation(additionalGroup, AnimatedProperty.HEIGHT, 0, additionalGroupHeight, menuDuration);
            heightAnimation.setEndAction(() -> {
                ViewUtils.clearAnimations(additionalGroup);
                additionalGroup.setAlpha(0f);
                ViewUtils.createAnimation(additionalGroup, AnimatedProperty.ALPHA, 0, 1, alphaDuration).start();
            });
            heightAnimation.start();

            if (draggableButton != null) {
                draggableButton.setTranslationY(0);
            }
            if (targetView != null) {
                ViewGroup.MarginLayoutParams targetMarginLayoutParams = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
                // getDimension returns a float that is truncated here. For example, topBoundY 900,
                // a group of 150 and a small margin of 16 give 1034.
                int toMargin = topBoundY + additionalGroupHeight - (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin);

                if (targetMarginLayoutParams.bottomMargin != toMargin) {
                    targetView.setTranslationY(0);
                    // The pending-reset flag is consumed only when the margin actually changes; if
                    // the margin already matches, the flag stays set for a later call. Unlike in
                    // toggleAdditionalGroup, the bottom offset is added here.
                    if (OrderManager.getInstance().isPendingReset()) {
                        OrderManager.getInstance().setPendingReset(false);
                        if (OrderManager.getInstance().hasBottomOffset())
                            toMargin += computeBottomOffset();
                    }
                    // The margin move uses alphaDuration, not menuDuration, so it runs in step
                    // with the fade rather than with the height growth.
                    animateBottomMargin(draggableButton, targetView, targetMarginLayoutParams, toMargin, alphaDuration);
                }
            }
        } else if (additionalGroup.getAlpha() != 1f && modificationsEnabled && additionalGroup.getVisibility() == View.VISIBLE) {
            // The fade restarts from 0 regardless of the group's present alpha.
            ViewUtils.createAnimation(additionalGroup, AnimatedProperty.ALPHA, 0, 1, alphaDuration).start();
            if (draggableButton != null) {
                draggableButton.setTranslationY(0);
            }
            if (targetView != null) {
                ViewGroup.MarginLayoutParams targetMarginLayoutParams = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
                // This target has no small-margin deduction, so it sits higher than the one in the
                // first branch by that dimension.
                int toMargin = topBoundY + additionalGroupHeight;
                if (targetMarginLayoutParams.bottomMargin != toMargin) {
                    targetView.setTranslationY(0);
                    if (OrderManager.getInstance().isPendingReset()) {
                        OrderManager.getInstance().setPendingReset(false);
                        if (OrderManager.getInstance().hasBottomOffset())
                            toMargin += computeBottomOffset();
                    }
                    animateBottomMargin(draggableButton, targetView, targetMarginLayoutParams, toMargin, alphaDuration);
                }
            }
        }
    }

    /**
     * Swaps a stacked panel for groupView in stages. groupView is hidden while it grows, and its
     * neighbours shrink at the same time. When the parent's shrink ends, groupView becomes visible
     * at alpha 0 and fades in. After the fade, every non-null view in clearAnimationViews is made
     * visible and endCallback runs. All height animations share horizontalAnimDuration.
     */
    static void showStaggered(View groupView, View groupView2, View targetView, View[] clearAnimationViews,
                              int maxHeight, int minHeight,
                              View toMarginView, DraggableImageButton fab,
                              CallbackUtils.EndCallback endCallback,
                              int horizontalAnimDuration,
                              int alphaDuration, boolean animateVisibility, int topBoundY) {
        groupView.setVisibility(View.INVISIBLE);
        // This grows groupView from 0 to maxHeight. The next three shrink
        // groupView2, targetView and targetView's parent to minHeight.
        CallbackUtils groupViewHeightAnimation = new CallbackUtils(groupView, AnimatedProperty.HEIGHT, 0, maxHeight, horizontalAnimDuration);
        CallbackUtils groupView2HeightAnimation = new CallbackUtils(groupView2, AnimatedProperty.HEIGHT, groupView2.getHeight(), minHeight, horizontalAnimDuration);
        CallbackUtils targetViewHeightAnimation = new CallbackUtils(targetView, AnimatedProperty.HEIGHT, targetView.getHeight(), minHeight, horizontalAnimDuration);

        View parentView = (View) targetView.getParent();
        // The parent's shrink starts from targetView's current height, not from the parent's own
        // height.
        CallbackUtils parentViewHeightAnimation = new CallbackUtils(parentView, AnimatedProperty.HEIGHT, targetView.getHeight(), minHeight, horizontalAnimDuration);
        parentViewHeightAnimation.setEndAction(() -> {
            ViewUtils.clearAnimations(parentView);
            groupView.setVisibility(View.VISIBLE);
            groupView.setAlpha(0f);

            // The arrival addresses are refreshed just before the fade-in, after the layout has
            // settled.
            if (groupView instanceof ArrivalAddressViews) {
                ((ArrivalAddressViews) groupView).refreshView();
            }

            CallbackUtils animateVisibility1 =  new CallbackUtils(groupView, AnimatedProperty.ALPHA, 0, 1, alphaDuration);
            animateVisibility1.start();
            animateVisibility1.setEndAction(() -> {
                if (clearAnimationViews != null && clearAnimationViews.length > 0) {
                    for (View animatedView: clearAnimationViews) {
                        if (animatedView != null) {
                            animatedView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (endCallback != null) {
                    endCallback.onEnd();
                }
            });
        });

        // With animateVisibility, toMarginView and the fab are moved to maxHeight + topBoundY, for
        // example 400 + 900 = 1300. The pending-reset flag is cleared unconditionally here and
        // adds no bottom offset.
        if (animateVisibility) {
            if (fab != null) {
                fab.setTranslationY(0);
            }
            if (toMarginView != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toMarginView.getLayoutParams();
                int toMargin = maxHeight + topBoundY;
                if (OrderManager.getInstance().isPendingReset()) {
                    OrderManager.getInstance().setPendingReset(false);
                }
                if (layoutParams.bottomMargin != toMargin) {
                    toMarginView.setTranslationY(0);
                    animateBottomMargin(fab, toMarginView, layoutParams, toMargin, horizontalAnimDuration);
                }
            }
        }

        // The margin move, when requested, has already started above, so it begins just before the
        // height animations.
        groupViewHeightAnimation.start();
        groupView2HeightAnimation.start();
        targetViewHeightAnimation.start();
        parentViewHeightAnimation.start();
    }

    /**
     * Switches the footer panels in one coordinated step. It computes a new height for groupView
     * from topBoundY, subtracting the heights of the pieces that will be shown and adding back
     * those being hidden, and animates groupView from its measured height plus a small extra
     * amount down to that value. Alongside this it builds optional height and alpha animations for
     * the crew view, the additional group and the address view. The int groupHeight is the
     * duration of every one of these animations, and endCallback is attached only to groupView's
     * height.
     */
    static void switchPanels(final View groupView,
                             final View rootFadeView,
                             final View footerBase,
                             final MainMenuView2 mainMenuView2,
                             final View toMarginView,
                             CrewTypeSelectView crewTypeSelectView,
                             final View targetView,
                             final View targetView2,
                             final View targetView3,
                             final CallbackUtils.EndCallback endCallback,
                             boolean shouldShowAdditionalGroup,
                             boolean shouldHideAdditionalGroup,
                             boolean shouldHideCrew,
                             boolean shouldShowCrew,
                             boolean shouldExpandAdditionalGroup,
                             boolean shouldUpdateAdditionalGroupVisibility,
                             boolean keepAdditionalGroupVisibility,
                             boolean shouldHideCrew1,
                             boolean shouldCalculateHeight, int topBoundY, int groupHeight) {
        CallbackUtils showCrewHeightAnimation;
        CallbackUtils showCrewAlphaAnimation;
        CallbackUtils hideCrewAlphaAnimation;
        final CallbackUtils addressViewHeightAnimation;
        CallbackUtils additionalGroupHeightAnimation;
        CallbackUtils showAdditionalGroupHeightAnimation;
        CallbackUtils showAdditionalGroupAlphaAnimation;
        CallbackUtils hideAdditionalGroupAlphaAnimation;

        int groupViewHeight = groupView.getMeasuredHeight();

        // For example, topBoundY 900 and a 100 px toMarginView give a starting minHeight of 800
        // when shouldCalculateHeight is set, or 900 when it is not.
        int minHeight = topBoundY - (shouldCalculateHeight ? ViewUtils.measureHeight(toMarginView) : 0);

        if (shouldShowAdditionalGroup) {
            // The footer's laid-out height is used when it is positive; a footer that has not been
            // laid out yet falls back to the menu's measured height.
            minHeight -= footerBase.getHeight() > 0 ? footerBase.getHeight() : ViewUtils.measureHeight(mainMenuView2);
        }

        if (crewTypeSelectView != null && !shouldHideCrew && shouldShowAdditionalGroup) {
            minHeight -= Math.max(crewTypeSelectView.getViewOriginalHeight(), ViewUtils.measureHeight(crewTypeSelectView));
        }

        if (crewTypeSelectView != null) {
            // Crew show and hide animate targetView2 when it is given, otherwise the crew selector
            // itself. The show target height, however, is always measured from the crew selector.
            View animationView = (targetView2 != null) ? targetView2 : crewTypeSelectView;

            if (shouldHideCrew) {
                if (animationView.getHeight() != 0 || ViewUtils.measureHeight(animationView) != 0) {
                    ViewUtils.clearAnimations(targetView3);
                    // The collapse starts from 1.1 times the measured height, truncated: a 200 px
                    // view starts at 220. The view is set GONE when the collapse ends and fades
                    // from a forced 1 to 0 alongside it. A view that both reads and measures as 0
                    // gets no animation.
                    showCrewHeightAnimation = new CallbackUtils(animationView, AnimatedProperty.HEIGHT,
                            (int) (ViewUtils.measureHeight(animationView) * 1.1),
                            0,
                            groupHeight);
                    final View finalAnimationView = animationView;
                    showCrewHeightAnimation.setEndAction(() -> {
                        finalAnimationView.setVisibility(View.GONE);
                    });

                    animationView.setAlpha(1f);
                    showCrewAlphaAnimation = new CallbackUtils(animationView, AnimatedProperty.ALPHA, 1, 0, groupHeight);
                } else {
                    showCrewHeightAnimation = null;
                    showCrewAlphaAnimation = null;
                }
            } else if (shouldShowCrew) {
                // The view is made visible before it grows from 0, so the growth is on screen; the
                // end action sets VISIBLE again once it finishes.
                animationView.setVisibility(View.VISIBLE);
                showCrewHeightAnimation = new CallbackUtils(animationView, AnimatedProperty.HEIGHT, 0, ViewUtils.measureHeight(crewTypeSelectView), groupHeight);
                final View finalAnimationView = animationView;
                showCrewHeightAnimation.setEndAction(() -> {
                    finalAnimationView.setVisibility(View.VISIBLE);
                });

                animationView.setAlpha(0f);
                showCrewAlphaAnimation = new CallbackUtils(animationView, AnimatedProperty.ALPHA, 0, 1, groupHeight);
            } else {
                showCrewHeightAnimation = null;
                showCrewAlphaAnimation = null;
            }
        } else {
            showCrewHeightAnimation = null;
            showCrewAlphaAnimation = null;
        }

        // The expanded group's buttons height is also taken out of minHeight, so that groupView
        // shrinks by the space the group will occupy.
        if (shouldExpandAdditionalGroup) {
            mainMenuView2.getAdditionalGroup().setVisibility(View.VISIBLE);

            showAdditionalGroupHeightAnimation = new CallbackUtils(mainMenuView2.getAdditionalGroup(), AnimatedProperty.HEIGHT, 0, mainMenuView2.getButtonsViewHeight(), groupHeight);
            showAdditionalGroupHeightAnimation.setEndAction(() -> ViewUtils.clearAnimations(mainMenuView2.getAdditionalGroup()));

            mainMenuView2.getAdditionalGroup().setAlpha(0f);
            showAdditionalGroupAlphaAnimation = new CallbackUtils(mainMenuView2.getAdditionalGroup(), AnimatedProperty.ALPHA, 0, 1, groupHeight);

            minHeight -= mainMenuView2.getButtonsViewHeight();
        } else {
            showAdditionalGroupAlphaAnimation = null;
            showAdditionalGroupHeightAnimation = null;
        }

        // Hiding collapses the group from its measured height to 0 and sets it GONE at the end.
        // Its height is returned to minHeight when shouldHideCrew1 or
        // keepAdditionalGroupVisibility is set, or when shouldShowAdditionalGroup is set without
        // keepAdditionalGroupVisibility.
        if (shouldHideAdditionalGroup) {
            ViewUtils.clearAnimations(footerBase);
            final int mHeight = ViewUtils.measureHeight(mainMenuView2.getAdditionalGroup());

            // This is a height collapse of the additional group, which is set
            // GONE at the end.
            additionalGroupHeightAnimation = new CallbackUtils(mainMenuView2.getAdditionalGroup(), AnimatedProperty.HEIGHT, mHeight, 0, groupHeight);
            additionalGroupHeightAnimation.setEndAction(() -> {
                mainMenuView2.getAdditionalGroup().setVisibility(View.GONE);
            });

            hideAdditionalGroupAlphaAnimation = new CallbackUtils(mainMenuView2.getAdditionalGroup(), AnimatedProperty.ALPHA, 1, 0, groupHeight);

            if (shouldShowAdditionalGroup && !keepAdditionalGroupVisibility || shouldHideCrew1 || keepAdditionalGroupVisibility) {
                minHeight += mHeight;
            }
        } else if (shouldUpdateAdditionalGroupVisibility) {
            ViewUtils.clearAnimations(footerBase);
            if (!mainMenuView2.getAdditionalGroup().isShown()) {
                mainMenuView2.getAdditionalGroup().setVisibility(View.VISIBLE);
                int mHeight = ViewUtils.measureHeight(mainMenuView2.getAdditionalGroup());

                additionalGroupHeightAnimation = new CallbackUtils(mainMenuView2.getAdditionalGroup(), AnimatedProperty.HEIGHT, mainMenuView2.getAdditionalGroup().getHeight(), mHeight, groupHeight);

                int r_height = footerBase.getHeight();
                if (mHeight != 0 && (double) r_height / mHeight < 1.5d)
                    minHeight -= mHeight;
            } else {
                additionalGroupHeightAnimation = null;
            }
            // Despite its variable name, this alpha animation runs from 0 to 1; it is created only
            // when the group is not fully opaque.
            if (mainMenuView2.getAdditionalGroup().getAlpha() != 1f) {
                hideAdditionalGroupAlphaAnimation = new CallbackUtils(mainMenuView2.getAdditionalGroup(), AnimatedProperty.ALPHA, 0, 1, groupHeight);
            } else {
                hideAdditionalGroupAlphaAnimation = null;
            }
        } else {
            additionalGroupHeightAnimation = null;
            hideAdditionalGroupAlphaAnimation = null;
        }

        if (!shouldShowAdditionalGroup && crewTypeSelectView != null) {
            // This fades the crew view out. Its end action restores alpha 1 so
            // the view is not left transparent.
            hideCrewAlphaAnimation = new CallbackUtils(crewTypeSelectView, AnimatedProperty.ALPHA, 1, 0, groupHeight);
            hideCrewAlphaAnimation.setEndAction(() -> crewTypeSelectView.setAlpha(1f));
        } else {
            hideCrewAlphaAnimation = null;
        }

        // The address view grows from 0 to the crew height only while it still measures 0 and the
        // crew is being shown along with the additional group.
        final View addressView = targetView3;
        if (addressView != null &&
                addressView.getMeasuredHeight() == 0
                && crewTypeSelectView != null && !shouldHideCrew
                && shouldShowAdditionalGroup) {
            int heightToMeasure = Math.max(crewTypeSelectView.getViewOriginalHeight(), ViewUtils.measureHeight(crewTypeSelectView));
            addressViewHeightAnimation = new CallbackUtils(addressView, AnimatedProperty.HEIGHT, addressView.getMeasuredHeight(), heightToMeasure, groupHeight);
        } else {
            addressViewHeightAnimation = null;
        }

        targetView.setVisibility(View.GONE);
        // The cast applies to density before the multiplication, so a density of 2.75 gives 2 * 5
        // = 10 px.
        final int extraHeight = (int) TaxophoneApplication.instance().getResources().getDisplayMetrics().density * 5;
        CallbackUtils groupViewHeightAnimation = new CallbackUtils(groupView, AnimatedProperty.HEIGHT, extraHeight + groupViewHeight, minHeight, groupHeight);
        groupViewHeightAnimation.setEndAction(endCallback);

        CallbackUtils rootFadeViewAlphaAnimation = new CallbackUtils(rootFadeView, AnimatedProperty.ALPHA, 1, 0, groupHeight);

        // Every optional animation starts before the root fade and the group resize, and all of
        // them share the same duration.
        if (additionalGroupHeightAnimation != null) {
            additionalGroupHeightAnimation.start();
        }
        if (hideAdditionalGroupAlphaAnimation != null) {
            hideAdditionalGroupAlphaAnimation.start();
        }
        if (showCrewHeightAnimation != null) {
            showCrewHeightAnimation.start();
        }
        if (showCrewAlphaAnimation != null) {
            showCrewAlphaAnimation.start();
        }
        if (showAdditionalGroupHeightAnimation != null) {
            showAdditionalGroupHeightAnimation.start();
        }
        if (showAdditionalGroupAlphaAnimation != null) {
            showAdditionalGroupAlphaAnimation.start();
        }
        if (addressViewHeightAnimation != null) {
            addressViewHeightAnimation.start();
        }
        if (hideCrewAlphaAnimation != null) {
            hideCrewAlphaAnimation.start();
        }

        rootFadeViewAlphaAnimation.start();
        groupViewHeightAnimation.start();
    }

    /**
     * Grows groupView from 0 to targetView's measured height while fading groupView from 0 to 1.
     * targetView's own alpha is set to 0 and is not animated by this method.
     */
    static void revealPanel(View groupView, View targetView, CallbackUtils.EndCallback endCallback, int duration) {
        int measureHeight = targetView.getMeasuredHeight();
        targetView.setAlpha(0.0f);
        CallbackUtils animation2 = new CallbackUtils(groupView, AnimatedProperty.ALPHA, 0, 1, duration);
        CallbackUtils endActionHeightAnimation = new CallbackUtils(groupView, AnimatedProperty.HEIGHT, 0, measureHeight, duration);
        endActionHeightAnimation.setEndAction(endCallback);

        animation2.start();
        endActionHeightAnimation.start();
    }

    /**
     * Returns 60 density-independent pixels converted to pixels and truncated, for example 165 at
     * a density of 2.75. The exception is when OrderManager has the offset marked as suppressed:
     * then it clears that mark and returns 0, so the suppression covers exactly one call.
     */
    static int computeBottomOffset() {
        if (OrderManager.getInstance().isBottomOffsetSuppressed()) {
            OrderManager.getInstance().setBottomOffsetSuppressed(false);
            return 0;
        }
        return (int) (TaxophoneApplication.instance().getResources().getDisplayMetrics().density * 60.0F);
    }

    // Collapses the faded-out view and resizes its neighbours to the target height
    static void collapseView(View groupView, View[] targetViews, int viewHeight, int duration, View targetView,
                             int targetHeight, View firstView, CallbackUtils.EndCallback endCallback,
                             boolean fullOrUnfull, DraggableImageButton draggableButton, View toMarginView,
                             int bottomMargin, View targetView2, boolean shouldRestoreScrollState) {
        // INVISIBLE rather than GONE keeps the hidden views in the layout, so the heights below
        // animate without the surrounding views jumping first.
        groupView.setVisibility(View.INVISIBLE);
        if (targetViews != null && targetViews.length > 0) {
            for (View hiddenView : targetViews) {
                if (hiddenView != null) {
                    hiddenView.setVisibility(View.INVISIBLE);
                }
            }
        }

        // groupView collapses from the height recorded before the fade. targetView, firstView and
        // firstView's parent all move to targetHeight, with the parent starting from firstView's
        // height. The caller's callback is attached to firstView's animation.
        CallbackUtils groupViewHeightAnimation = new CallbackUtils(groupView, AnimatedProperty.HEIGHT, viewHeight, 0, duration);
        CallbackUtils targetViewHeightAnimation = new CallbackUtils(targetView, AnimatedProperty.HEIGHT, targetView.getHeight(), targetHeight, duration);
        View parentView = (View) firstView.getParent();
        CallbackUtils parentViewHeightAnimation = new CallbackUtils(parentView, AnimatedProperty.HEIGHT, firstView.getHeight(), targetHeight, duration);
        CallbackUtils firstViewHeightAnimation = new CallbackUtils(firstView, AnimatedProperty.HEIGHT, firstView.getHeight(), targetHeight, duration);
        firstViewHeightAnimation.setEndAction(() -> {
            ViewUtils.clearAnimations(parentView);
            ViewUtils.clearAnimations(firstView);
            if (endCallback != null) {
                endCallback.onEnd();
            }
        });

        // For example, bottomMargin 1000, viewHeight 300 and a normal margin of 24 give 676. A
        // further bottom offset is taken off only when scroll restoration is requested, the group
        // is enabled, and targetView2 is a MainMenuView2 whose additional group is taller than 25.
        if (fullOrUnfull) {
            if (draggableButton != null) {
                draggableButton.setTranslationY(0);
            }
            if (toMarginView != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toMarginView.getLayoutParams();
                int toMargin = bottomMargin - viewHeight
                        - (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                MainMenuView2 mainMenuView2 = null;
                if (targetView2 instanceof MainMenuView2) {
                    mainMenuView2 = (MainMenuView2) targetView2;
                }
                if (shouldRestoreScrollState && OrderManager.getInstance().isAdditionalGroupEnabled()
                        && mainMenuView2 != null && mainMenuView2.getAdditionalGroup().getHeight() > 25) {
                    toMargin -= computeBottomOffset();
                }
                if (layoutParams.bottomMargin != toMargin) {
                    toMarginView.setTranslationY(0);
                    animateBottomMargin(draggableButton, toMarginView, layoutParams, toMargin, duration);
                }
            }
        }

        // The margin move, when requested, has already started above; the four height animations
        // then start together with the same duration.
        groupViewHeightAnimation.start();
        targetViewHeightAnimation.start();
        parentViewHeightAnimation.start();
        firstViewHeightAnimation.start();
    }

}
