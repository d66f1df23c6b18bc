/*
 * Static helpers that measure views and animate them, all with ANIMATION_DURATION. Heights are
 * animated through CallbackUtils, alpha and translation through the view's ViewPropertyAnimator,
 * and colours and pin widths through ValueAnimator. measureHeight supplies the content heights
 * that expand and showStateLayout animate towards. Steps are chained through end callbacks:
 * expandInfoView, for example, grows the height and only then fades the inner views. Fades go
 * through ViewUtils2.animateVisibility, and the main menu's panel moves go to PanelAnimations with
 * the duration added; no state is kept between calls.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter2;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;

/**
 * Measuring and animating views. The panel moves of the main menu are done by PanelAnimations.
 */
public class ViewUtils {
    /**
     * Duration of the panel and visibility animations, in milliseconds.
     */
    static final int ANIMATION_DURATION = 300;

    /**
     * Every CallbackUtils built directly in this class uses HEIGHT; the three factory methods
     * below take the property from their caller.
     */
    public enum AnimatedProperty {
        HEIGHT,
        ALPHA,
        MARGIN_BOTTOM
    }

    /**
     * The three factories build the same thing from the same arguments. Nothing here starts it;
     * where this class builds one itself, it calls start() after construction.
     */
    public static CallbackUtils createAnimation(View view, AnimatedProperty property, int from, int to, int duration) {
        return new CallbackUtils(view, property, from, to, duration);
    }

    public static CallbackUtils createSlideAnimator(View view, AnimatedProperty property, int from, int to, int duration) {
        return new CallbackUtils(view, property, from, to, duration);
    }

    public static CallbackUtils animate(View view, AnimatedProperty property, int from, int to, int duration) {
        return new CallbackUtils(view, property, from, to, duration);
    }

    /**
     * Stops the view's running animations; their end actions do not run.
     */
    public static void clearAnimations(View view) {
        if (view == null) {
            return;
        }
        // Three separate mechanisms are stopped: whatever CallbackUtils tracks for the view,
        // ViewPropertyAnimator animations (alpha, translation) and legacy view Animations. Leaving
        // one out would let it keep running.
        CallbackUtils.cancelAll(view);
        view.animate().cancel();
        view.clearAnimation();
    }

    /**
     * Stops the view's animations and gives it back its natural state: opaque, not moved and as
     * high as its content.
     */
    public static void resetView(View view) {
        if (view == null) {
            return;
        }
        // Animations are cleared first so that a running height or alpha animation cannot
        // overwrite the values set below on its next frame.
        clearAnimations(view);
        view.setAlpha(1f);
        view.setTranslationY(0f);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // WRAP_CONTENT replaces a fixed pixel height, such as one left by a height animation,
            // so the view follows its content again.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
        }
    }

    /**
     * The height the view wants for its content at the width it has (or its parent's, or the
     * screen's when it is not laid out yet).
     */
    public static int measureHeight(View view) {
        if (view == null) {
            return 0;
        }
        int width = view.getWidth();
        // Before the first layout the view's width is 0. For example, a view inside a 1080 px wide
        // parent is measured at 1080; if the parent is not laid out either, the screen width is
        // used.
        if (width == 0 && view.getParent() instanceof View) {
            width = ((View) view.getParent()).getWidth();
        }
        if (width == 0) {
            width = ScreenUtils.getScreenWidth();
        }
        // The exact width makes text wrap as it will on screen, and the unspecified height lets
        // the content decide. As a side effect, the view's measured size is overwritten until the
        // next layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public static int getViewHeight(View view) {
        return measureHeight(view);
    }

    public static int getTouchPadding() {
        return ScreenUtils.dpToPx(8);
    }

    public static int getStackMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.normal_margin);
    }

    /**
     * Only the end value is given; the fade starts from the current alpha. Visibility is not
     * touched, so a GONE view stays unseen.
     */
    public static void animateAlpha(View view, float alpha) {
        if (view != null) {
            view.animate().alpha(alpha).setDuration(ANIMATION_DURATION).start();
        }
    }

    public static void animateTextColor(TextView view, int fromColor, int toColor) {
        if (view != null) {
            // fromColor and toColor are packed ARGB ints, and each channel is interpolated
            // separately.
            ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(animation -> view.setTextColor((Integer) animation.getAnimatedValue()));
            animator.start();
        }
    }

    public static void animateBackgroundColor(View view, int fromColor, int toColor) {
        if (view != null) {
            ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(animation -> view.setBackgroundColor((Integer) animation.getAnimatedValue()));
            animator.start();
        }
    }

    public static void animateLayoutChanges(ViewGroup viewGroup) {
        // beginDelayedTransition only animates changes made to the group after this call and
        // before the next layout, so it must be called before those changes.
        TransitionManager.beginDelayedTransition(viewGroup);
    }

    public static void animateLayout(ViewGroup viewGroup) {
        TransitionManager.beginDelayedTransition(viewGroup);
    }

    /**
     * Moves the view by dy dp, animated.
     */
    public static void translateY(View view, int dy) {
        // translationY is a target, not a step: two calls with 10 leave the view 10 dp from its
        // layout position, not 20.
        view.animate().translationY(ScreenUtils.dpToPx(dy)).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * Makes the view visible with a fade-in.
     */
    public static void show(View view) {
        // A pending fade-out would otherwise still hide the view when it ends; a cancelled
        // ViewPropertyAnimator does not run its end action.
        clearAnimations(view);
        // Alpha is set to 0 before the view becomes visible, so it never shows for a frame at full
        // opacity.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * Grows the view from nothing to the height of its content.
     */
    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);
        // setVisibility comes first, and the target comes from measureHeight, so the view grows
        // from 0 to its content height at its current width.
        CallbackUtils animation = new CallbackUtils(view, AnimatedProperty.HEIGHT, 0, measureHeight(view), ANIMATION_DURATION);
        // At the end resetView gives the height back to WRAP_CONTENT and restores alpha and
        // translation.
        animation.setEndAction(() -> resetView(view));
        animation.start();
    }

    public static void expand(View view, int height, CallbackUtils.EndCallback endCallback) {
        view.setVisibility(View.VISIBLE);
        // Unlike expand(View), nothing resets the view at the end; the caller's height and
        // callback decide what follows.
        CallbackUtils animation = new CallbackUtils(view, AnimatedProperty.HEIGHT, 0, height, ANIMATION_DURATION);
        animation.setEndAction(endCallback);
        animation.start();
    }

    /**
     * Shrinks the view from its height to nothing.
     */
    public static void collapse(View view) {
        // The start is the laid-out height, so a view not yet laid out goes from 0 to 0.
        // Visibility is never changed here.
        new CallbackUtils(view, AnimatedProperty.HEIGHT, view.getHeight(), 0, ANIMATION_DURATION).start();
    }

    public static void collapse(View view, int height, CallbackUtils.EndCallback endCallback) {
        CallbackUtils animation = new CallbackUtils(view, AnimatedProperty.HEIGHT, height, 0, ANIMATION_DURATION);
        animation.setEndAction(endCallback);
        animation.start();
    }

    public static void setupWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
    }

    public static SwipeStackHelper createSwipeStackHelper(SelectCrewSwipeStackView<?> stackView, ViewGroup previousContainer,
                                                          ViewGroup selectedContainer, ViewGroup nextContainer) {
        return new SwipeStackHelper(stackView, previousContainer, selectedContainer, nextContainer);
    }

    public static void setAdapterData(RecyclerView recyclerView, CrewListAdapter2 adapter, List<Crew> crews) {
        // The adapter is only set when it differs, because setAdapter makes the RecyclerView drop
        // its current item views.
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
        // The crews are handed over on every call, whether or not the adapter was just attached.
        adapter.setCrews(crews);
    }

    /**
     * Switches the main menu panel to the view now put in the group (see
     * PanelAnimations.switchPanels); the panel may use the screen below the top bound.
     */
    public static void animateTransition(ViewGroup groupView, View rootFadeView, ViewGroup footerBase,
                                         MainMenuView2 mainMenuView2, View toMarginView,
                                         CrewTypeSelectView crewTypeSelectView, View targetView, View targetView2,
                                         View targetView3, CallbackUtils.EndCallback endCallback,
                                         boolean shouldShowAdditionalGroup, boolean shouldHideAdditionalGroup,
                                         boolean shouldHideCrew, boolean shouldShowCrew,
                                         boolean shouldExpandAdditionalGroup, boolean shouldUpdateAdditionalGroupVisibility,
                                         boolean keepAdditionalGroupVisibility, boolean shouldHideCrew1,
                                         boolean shouldCalculateHeight) {
        // The value passed is a height, the screen height minus the top fifth. For example, a 2000
        // px screen gives 2000 − 400 = 1600.
        int topBoundY = (int) (ScreenUtils.getScreenHeight() - ViewUtils2.getTopBoundY());
        PanelAnimations.switchPanels(groupView, rootFadeView, footerBase, mainMenuView2, toMarginView,
                crewTypeSelectView, targetView, targetView2, targetView3, endCallback,
                shouldShowAdditionalGroup, shouldHideAdditionalGroup, shouldHideCrew, shouldShowCrew,
                shouldExpandAdditionalGroup, shouldUpdateAdditionalGroupVisibility, keepAdditionalGroupVisibility,
                shouldHideCrew1, shouldCalculateHeight, topBoundY, ANIMATION_DURATION);
    }

    /**
     * Brings the address panel back in place of the current one (see PanelAnimations.showPanel).
     */
    public static void animateMenuSwitch(ViewGroup groupView, View targetView, View rootFadeView,
                                         CrewTypeSelectView crewTypeSelectView, View animatedView2,
                                         ViewGroup targetView2, View animatedView,
                                         CallbackUtils.EndCallback endCallback,
                                         CallbackUtils.StartCallback startCallback,
                                         boolean shouldRevealAdditionalGroup, boolean shouldExpandAnimatedView) {
        PanelAnimations.showPanel(groupView, targetView, rootFadeView, crewTypeSelectView, animatedView2,
                targetView2, animatedView, endCallback, startCallback, shouldRevealAdditionalGroup,
                shouldExpandAnimatedView, ANIMATION_DURATION);
    }

    /**
     * Gives the group the height left below the top bar (and the tabs, when withContainer is set).
     */
    public static void hideMenu(ViewGroup groupView, View topBarView, ViewGroup containerView, boolean withContainer) {
        View root = groupView.getRootView();
        // The root view's height is used once it is laid out; before that it is 0 and the screen
        // height stands in.
        int availableHeight = root != null && root.getHeight() > 0 ? root.getHeight() : ScreenUtils.getScreenHeight();
        PanelAnimations.fitHeight(groupView, topBarView, containerView, availableHeight, withContainer);
    }

    public static void showTabs(ViewGroup container, View tabsView, CallbackUtils.EndCallback endCallback) {
        PanelAnimations.expandHeight(container, tabsView, endCallback, ANIMATION_DURATION);
    }

    public static void hideTabs(ViewGroup container, View tabsView, CallbackUtils.EndCallback endCallback) {
        PanelAnimations.hidePanel(container, tabsView, endCallback, ANIMATION_DURATION);
    }

    public static void showTopBar(ViewGroup container, View topBarView, CallbackUtils.EndCallback endCallback) {
        // The result is discarded; the call only leaves topBarView measured at its current width
        // before revealPanel runs.
        measureHeight(topBarView);
        PanelAnimations.revealPanel(container, topBarView, endCallback, ANIMATION_DURATION);
    }

    public static void hideTopBar(ViewGroup container, View topBarView, CallbackUtils.EndCallback endCallback) {
        PanelAnimations.hideWithFade(container, topBarView, endCallback, ANIMATION_DURATION);
    }

    /**
     * Fades the dark background and the back button in; the callback then fills the container.
     */
    public static void showOverlay(View background, View backButton, ViewGroup container, CallbackUtils.EndCallback endCallback) {
        // Both fades run side by side with the same duration. Only the background's fade calls
        // endCallback, and it does so at once if the background is already fully shown.
        fade(backButton, true, null);
        fade(background, true, endCallback);
    }

    /**
     * Fades the dark background and the back button out and hides the container.
     */
    public static void hideOverlay(View background, View backButton, ViewGroup container, CallbackUtils.EndCallback endCallback) {
        // The container disappears at once, before either fade starts.
        container.setVisibility(View.GONE);
        fade(backButton, false, null);
        fade(background, false, endCallback);
    }

    /**
     * Opens the attributes: the state panel goes, the bottom panel grows to the top bound of the
     * screen over the dark background.
     */
    public static void showAttrsLayout(View backButton, View background, ViewGroup bottomContainer, ViewGroup mainContainer,
                                       ViewGroup stateContainer, CallbackUtils.EndCallback endCallback) {
        // The state panel is removed at once, while the fades and the growth run together.
        stateContainer.setVisibility(View.GONE);
        fade(backButton, true, null);
        fade(background, true, null);
        // The target is 80% of the main container: 2000 px gives 1600. Before the main container
        // is laid out, 80% of the screen height is used instead.
        int targetHeight = (int) (mainContainer.getHeight() > 0 ? mainContainer.getHeight() * 0.8 : ScreenUtils.getScreenHeight() * 0.8);
        // The growth starts from the current height, so a call made mid-animation continues from
        // where the panel is.
        CallbackUtils animation = new CallbackUtils(bottomContainer, AnimatedProperty.HEIGHT, bottomContainer.getHeight(), targetHeight, ANIMATION_DURATION);
        animation.setEndAction(endCallback);
        animation.start();
    }

    /**
     * Closes the attributes: the bottom panel shrinks back to its content and the state panel
     * returns.
     */
    public static void showStateLayout(View backButton, View background, ViewGroup bottomContainer, ViewGroup mainContainer,
                                       ViewGroup stateContainer, CallbackUtils.EndCallback endCallback) {
        fade(backButton, false, null);
        fade(background, false, null);
        // The panel shrinks from its current height to the height measureHeight gives for its
        // content at its width.
        CallbackUtils animation = new CallbackUtils(bottomContainer, AnimatedProperty.HEIGHT, bottomContainer.getHeight(), measureHeight(bottomContainer), ANIMATION_DURATION);
        animation.setEndAction(() -> {
            // The order matters: the height goes back to WRAP_CONTENT, then the state panel
            // returns, and only then does the caller's callback run.
            resetView(bottomContainer);
            stateContainer.setVisibility(View.VISIBLE);
            if (endCallback != null) {
                endCallback.onEnd();
            }
        });
        animation.start();
    }

    /**
     * Shows or hides the info view's inner views with a fade.
     */
    public static void toggleInfoView(View infoView, View[] innerViews, CallbackUtils.EndCallback endCallback, boolean visible) {
        // A null array is skipped, and null elements are ignored by the fade.
        if (innerViews != null) {
            for (View innerView : innerViews) {
                fade(innerView, visible, null);
            }
        }
        // The callback runs at once, while the fades are still playing, not when they end.
        if (endCallback != null) {
            endCallback.onEnd();
        }
    }

    public static void toggleInnerViews(View infoView, View[] innerViews, CallbackUtils.EndCallback endCallback, boolean visible) {
        toggleInfoView(infoView, innerViews, endCallback, visible);
    }

    /**
     * Grows the info view from its initial height by the attributes' height, then shows its inner
     * views.
     */
    public static void expandInfoView(View infoView, View[] innerViews, CallbackUtils.EndCallback endCallback,
                                      int attrViewHeight, int initialHeight) {
        // The height goes from initialHeight to initialHeight + attrViewHeight, for example 200 to
        // 350 when the attributes are 150 high.
        CallbackUtils animation = new CallbackUtils(infoView, AnimatedProperty.HEIGHT, initialHeight, initialHeight + attrViewHeight, ANIMATION_DURATION);
        // The inner views fade in only after the height has finished growing.
        animation.setEndAction(() -> toggleInfoView(infoView, innerViews, endCallback, true));
        animation.start();
    }

    public static void expandInnerViews(View infoView, View[] innerViews, CallbackUtils.EndCallback endCallback,
                                        int attrViewHeight, int initialHeight) {
        expandInfoView(infoView, innerViews, endCallback, attrViewHeight, initialHeight);
    }

    /**
     * Narrows the pin from the address width to the round point, hiding the address views.
     */
    public static void hideAddressAnimated(View background, TextView title, TextView subtitle, View progress, View editIcon,
                                           View pinRoot, int fromWidth, int toWidth, PinView.OnFinishListener listener) {
        // The text, progress and edit views go at once, so they are not squeezed while the width
        // shrinks.
        title.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        editIcon.setVisibility(View.GONE);
        animateWidth(pinRoot, background, fromWidth, toWidth, () -> {
            // The background is hidden only once the width has reached toWidth.
            background.setVisibility(View.GONE);
            if (listener != null) {
                listener.onFinish();
            }
        });
    }

    /**
     * Widens the pin from the round point to the address width.
     */
    public static void showAddressAnimated(View background, TextView title, TextView subtitle, View pinRoot,
                                           int fromWidth, int toWidth, PinView.OnFinishListener listener) {
        // The title and subtitle are not made visible here.
        animateWidth(pinRoot, background, fromWidth, toWidth, () -> {
            if (listener != null) {
                listener.onFinish();
            }
        });
    }

    private static void animateWidth(View pinRoot, View background, int fromWidth, int toWidth, CallbackUtils.EndCallback endCallback) {
        ValueAnimator animator = ValueAnimator.ofInt(fromWidth, toWidth);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            int width = (Integer) animation.getAnimatedValue();
            // The pin and its background get the same width on every frame, so they stay aligned.
            for (View view : new View[]{pinRoot, background}) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // A view without layout params is skipped, not resized.
                if (params != null) {
                    params.width = width;
                    view.setLayoutParams(params);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after a cancel, so the callback runs even when the
                // animation is stopped early. It is called without a null check; both callers here
                // pass a lambda.
                endCallback.onEnd();
            }
        });
        animator.start();
    }

    private static void fade(View view, boolean visible, CallbackUtils.EndCallback endCallback) {
        // Per animateVisibility, a fade-out ends with the view GONE, and the callback runs at once
        // if the view is already in the target state.
        ViewUtils2.animateVisibility(view, visible, endCallback);
    }
}
