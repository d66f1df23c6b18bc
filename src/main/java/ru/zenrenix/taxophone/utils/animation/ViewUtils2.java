package ru.zenrenix.taxophone.utils.animation;

import android.view.View;

import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class ViewUtils2 {

    /**
     * Fades the view in (made visible first) or out (removed from layout at the end).
     */
    public static void animateVisibility(View view, boolean visible) {
        animateVisibility(view, visible, null);
    }

    /**
     * As animateVisibility(view, visible); the callback runs when the fade ends, or at once when the
     * view already is in that state.
     */
    public static void animateVisibility(View view, boolean visible, CallbackUtils.EndCallback endCallback) {
        if (view == null) {
            return;
        }
        int targetVisibility = visible ? View.VISIBLE : View.GONE;
        float targetAlpha = visible ? 1f : 0f;
        view.animate().cancel();
        if (view.getVisibility() == targetVisibility && view.getAlpha() == targetAlpha) {
            if (endCallback != null) {
                endCallback.onEnd();
            }
            return;
        }
        if (visible && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(targetAlpha)
                .setDuration(ViewUtils.ANIMATION_DURATION)
                .withEndAction(() -> {
                    view.setVisibility(targetVisibility);
                    if (endCallback != null) {
                        endCallback.onEnd();
                    }
                })
                .start();
    }

    /**
     * Enables or disables the button; the callback runs afterwards.
     */
    public static void setActive(FooterButtonView button, boolean active, CallbackUtils.EndCallback endCallback) {
        button.setEnabled(active);
        if (endCallback != null) {
            endCallback.onEnd();
        }
    }

    /**
     * The highest point, in pixels from the top of the screen, that draggable panels and buttons
     * may reach: the top fifth of the screen stays free.
     */
    public static float getTopBoundY() {
        return ScreenUtils.getScreenHeight() * 0.2f;
    }
}
