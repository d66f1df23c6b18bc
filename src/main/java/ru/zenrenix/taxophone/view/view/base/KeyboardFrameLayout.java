/*
 * FrameLayout giving subclasses helpers to show and hide the soft keyboard through the system
 * InputMethodManager.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KeyboardFrameLayout extends FrameLayout {

    public KeyboardFrameLayout(Context context) {
        super(context);
    }

    public KeyboardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * toggleSoftInput flips the keyboard's state, so calling this while the keyboard is already
     * shown can hide it.
     */
    protected void showSoftKeyboard() {
        if (getContext() == null) {
            return;
        }

        InputMethodManager inputMethodManager = ((InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE));

        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * view supplies the window token; it must be attached to a window for the keyboard to be
     * hidden.
     */
    protected void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
