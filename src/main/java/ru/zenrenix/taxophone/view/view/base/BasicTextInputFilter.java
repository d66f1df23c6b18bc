/*
 * Strips unwanted characters from text as it is typed or pasted. Only letters, digits, whitespace
 * and a fixed set of punctuation marks are kept. An edit made only of allowed characters is
 * accepted as it is.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

public class BasicTextInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder builder = new StringBuilder();
        // Only the inserted range start..end of source is examined; the existing text in dest is
        // never checked.
        for (int i = start; i < end; i++) {
            char symbol = source.charAt(i);
            // Character.isLetterOrDigit accepts letters and digits of any script, not just Latin
            // ones.
            if (Character.isLetterOrDigit(symbol) ||
                Character.isWhitespace(symbol) ||
                symbol == '-' ||
                symbol == '.' ||
                symbol == ';' ||
                symbol == ':' ||
                symbol == ',' ||
                symbol == '?' ||
                symbol == '!' ||
                symbol == '№' ||
                symbol == '(' ||
                symbol == ')' ||
                symbol == '+' ||
                symbol == '/' ||
                symbol == '\\' ||
                symbol == '\'' ||
                symbol == '\"' ||
                symbol == '=' ||
                symbol == '>' ||
                symbol == '<') {
                builder.append(symbol);
            }
        }
        // Under the InputFilter contract, null keeps the insertion untouched; otherwise the
        // shorter string replaces it, so pasting "a*b" inserts "ab".
        if(builder.length() == end - start) {
            return null;
        } else {
            return builder.toString();
        }
    }
}
