/*
 * Each instance runs at most one ValueAnimator of its own at a time. run cancels the previous one,
 * builds a new one, feeds each frame to apply, and records it in a static per-view registry.
 * cancelAll empties that registry for a view and cancels every animator it held. The end action
 * runs only when an animation finishes without being cancelled.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ru.zenrenix.taxophone.utils.animation.ViewUtils.AnimatedProperty;

/**
 * Animates one property of a view (height, alpha or bottom margin) between two values and runs
 * an end action when the animation finishes. Alpha values are given as 0 and 1.
 */
public class CallbackUtils {
    /**
     * Animators from all instances, grouped by view. Weak keys let a view that is no longer
     * referenced elsewhere be collected along with its entry.
     */
    private static final Map<View, List<ValueAnimator>> running = new WeakHashMap<>();

    private final View view;
    private final AnimatedProperty property;
    private final int from;
    private final int to;
    private final int duration;
    private TimeInterpolator interpolator;
    private EndCallback endAction;
    /**
     * The animator of the latest run call; only it is checked by isAnimating and cancelled by the
     * next run.
     */
    private ValueAnimator animator;

    public CallbackUtils(View view, AnimatedProperty property, int from, int to, int duration) {
        this.view = view;
        this.property = property;
        this.from = from;
        this.to = to;
        this.duration = duration;
    }

    public void setEndAction(EndCallback endAction) {
        this.endAction = endAction;
    }

    public void setEndListener(EndCallback endListener) {
        setEndAction(endListener);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public void start() {
        run(from, to);
    }

    /**
     * Runs from the start value to the end value, as start does.
     */
    public void hide() {
        run(from, to);
    }

    /**
     * Runs back from the end value to the start value.
     */
    public void show() {
        run(to, from);
    }

    /**
     * Stops every animation of this kind that runs on the view; their end actions do not run.
     */
    static void cancelAll(View view) {
        // The list leaves the registry before cancelling, so the end listeners find no list for
        // the view and the loop works on a copy.
        List<ValueAnimator> animators = running.remove(view);
        if (animators != null) {
            for (ValueAnimator animator : new ArrayList<>(animators)) {
                animator.cancel();
            }
        }
    }

    private void run(int start, int end) {
        if (view == null) {
            return;
        }
        // Cancelling the old animator makes its listener skip the end action, and its
        // onAnimationEnd drops it from the registry.
        if (animator != null) {
            animator.cancel();
        }
        // ALPHA animates floats and the others animate ints; apply casts to Float or Integer to
        // match, so this choice and those casts must change together.
        animator = property == AnimatedProperty.ALPHA ? ValueAnimator.ofFloat(start, end) : ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(animation -> apply(animation.getAnimatedValue()));
        // A fixed reference to this run's animator, because the field may point to a later one by
        // the time this one ends.
        final ValueAnimator current = animator;
        animator.addListener(new AnimatorListenerAdapter() {
            // Set by onAnimationCancel, which Android calls before onAnimationEnd when an animator
            // is cancelled.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                List<ValueAnimator> animators = running.get(view);
                if (animators != null) {
                    animators.remove(current);
                }
                // endAction is read at the end of the animation, so setting it after start still
                // takes effect.
                if (!cancelled && endAction != null) {
                    endAction.onEnd();
                }
            }
        });
        List<ValueAnimator> animators = running.get(view);
        if (animators == null) {
            animators = new ArrayList<>();
            running.put(view, animators);
        }
        animators.add(animator);
        // The animator is registered before it starts, so cancelAll can reach it from the first
        // frame.
        animator.start();
    }

    private void apply(Object value) {
        switch (property) {
            case ALPHA:
                view.setAlpha((Float) value);
                break;
            case HEIGHT: {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // The frames change nothing while the view has no layout params.
                if (params != null) {
                    params.height = (Integer) value;
                    view.setLayoutParams(params);
                }
                break;
            }
            case MARGIN_BOTTOM: {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Only margin-aware params carry bottomMargin; with any other params the frames do
                // nothing.
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) params).bottomMargin = (Integer) value;
                    view.setLayoutParams(params);
                }
                break;
            }
        }
    }

    public interface EndCallback {
        void onEnd();
    }

    public interface StartCallback {
        void start();
    }
}
