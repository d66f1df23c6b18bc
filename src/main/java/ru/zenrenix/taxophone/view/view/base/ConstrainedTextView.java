/*
 * Shows text cut to its first 15 characters plus "...", so a 20-character name shows as 18
 * characters.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ConstrainedTextView extends AppCompatTextView {

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * text must not be null; text of exactly 15 characters is shown in full.
     */
    public void setLimitedText(String text) {
        String limitedText = text;

        if (text.length() > 15) {
            limitedText = String.format("%1$s...", text.substring(0, 15));
        }

        setText(limitedText);
    }
}
