/*
 * Every method reads Resources.getSystem() afresh, so no Context is needed and nothing is cached.
 */
package ru.zenrenix.taxophone.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen sizes in pixels, read from the system display metrics.
 */
public class ScreenUtils {
    /**
     * Screens lower than this many dp count as small.
     */
    private static final int SMALL_SCREEN_HEIGHT_DP = 640;

    private static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(int dp) {
        // dp times density, rounded to the nearest pixel: 10 dp at density 2.75 is 27.5, which
        // rounds to 28 px.
        return Math.round(dp * getDisplayMetrics().density);
    }

    public static boolean isSmallScreen() {
        DisplayMetrics metrics = getDisplayMetrics();
        // Height in dp is pixels divided by density. 1920 px at density 3 is exactly 640 dp, so it
        // is not small.
        return metrics.heightPixels / metrics.density < SMALL_SCREEN_HEIGHT_DP;
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the platform has no status_bar_height dimen; the method then
        // returns 0.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
