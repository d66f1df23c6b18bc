/*
 * Filters typed or pasted text to a whitelist wider than BasicTextInputFilter's: besides letters,
 * digits, whitespace and common punctuation it accepts symbols such as *, %, #, @, brackets, &, $,
 * ₽, €, a typographic apostrophe, ~ and _.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

public class ExtendedTextInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder builder = new StringBuilder();
        // The loop looks only at the inserted slice of source; text already in the field is not
        // re-checked.
        for (int i = start; i < end; i++) {
            char symbol = source.charAt(i);
            // isLetterOrDigit matches letters and digits of every script, so Cyrillic or accented
            // input passes.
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
                symbol == '<' ||
                symbol == '*' ||
                symbol == '%' ||
                symbol == '#' ||
                symbol == '@' ||
                symbol == '[' ||
                symbol == ']' ||
                symbol == '&' ||
                symbol == '$' ||
                symbol == '₽' ||
                symbol == '€' ||
                symbol == '’' ||
                symbol == '~' ||
                symbol == '_'
            ) {
                builder.append(symbol);
            }
        }
        // All characters kept means null, which lets the edit through as is; otherwise only the
        // kept ones are inserted, so "a^b" becomes "ab".
        if(builder.length() == end - start) {
            return null;
        } else {
            return builder.toString();
        }
    }
}
