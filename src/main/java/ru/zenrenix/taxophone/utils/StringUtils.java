package ru.zenrenix.taxophone.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class StringUtils {
    public static String repeat(String text, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * Colours the characters from start (included) to end (excluded). A range outside the text
     * leaves it uncoloured.
     */
    public static SpannableString getColoredText(String text, int start, int end, int color) {
        SpannableString spannable = new SpannableString(text);
        if (start >= 0 && start <= end && end <= text.length()) {
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static SpannableString applyColorSpan(String text, int start, int end, int color) {
        return getColoredText(text, start, end, color);
    }

    /**
     * Format pattern for an amount: "%.0f" for a whole amount, otherwise "%.2f".
     */
    public static String getNumberFormat(double value) {
        return NumberUtils.getDecimalPlaces((float) value) == 0 ? "%.0f" : "%.2f";
    }

    /**
     * Format pattern for a rating: "%.0f" for a whole rating, otherwise "%.1f".
     */
    public static String getRatingFormat(double rating) {
        return rating == Math.floor(rating) ? "%.0f" : "%.1f";
    }

    /**
     * Opens the link in a browser; nothing happens when no app can open it.
     */
    public static void openLink(Context context, String link) {
        if (context == null || link == null) {
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Like openLink; an address without a scheme is opened over http.
     */
    public static void openUrl(Context context, String url) {
        openLink(context, url != null && !url.contains("://") ? "http://" + url : url);
    }
}
