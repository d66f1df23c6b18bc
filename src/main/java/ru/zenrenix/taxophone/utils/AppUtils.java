/*
 * Resolves a drawable resource id through the application instance's context, so callers need no
 * Context of their own.
 */
package ru.zenrenix.taxophone.utils;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class AppUtils {
    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), drawableRes);
    }
}
