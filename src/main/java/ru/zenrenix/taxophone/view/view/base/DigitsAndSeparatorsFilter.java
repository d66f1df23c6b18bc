/*
 * Accepts an insertion only if all of it is digits, whitespace or hyphen, dot and comma; otherwise
 * the whole insertion is dropped.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DigitsAndSeparatorsFilter implements InputFilter {

    private String separators;

    public DigitsAndSeparatorsFilter() {
        separators = "-\\s.,";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The full source must match, and an empty source (a deletion) fails the + pattern, yet
        // returning "" still deletes.
        Pattern phonePattern = Pattern.compile("[\\d\\s" + separators + "]+");
        Matcher matcher = phonePattern.matcher(source.toString());
        if (!matcher.matches()) {
            return "";
        }

        return null;
    }

}
