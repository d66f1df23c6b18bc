/*
 * Accepts an insertion only if all of it is digits or configured extra characters; otherwise the
 * whole insertion is dropped.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigurableDigitsFilter implements InputFilter {

    private String allowedChars;

    public ConfigurableDigitsFilter() {
        allowedChars = "-\\s.,";
    }

    /**
     * The string is placed unescaped inside a regex character class, so it must be valid class
     * syntax; null becomes empty, which leaves digits only.
     */
    public void setAllowedChars(String allowedChars) {
        this.allowedChars = allowedChars == null ? "" : allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The whole source is tested, so pasting "12a" inserts nothing; an empty source (a
        // deletion) fails the + pattern, but returning "" still deletes.
        Pattern phonePattern = Pattern.compile("[\\d" + allowedChars + "]+");
        Matcher matcher = phonePattern.matcher(source.toString());
        if (!matcher.matches()) {
            return "";
        }

        return null;
    }

}
