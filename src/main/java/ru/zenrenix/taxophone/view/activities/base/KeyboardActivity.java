/*
 * Shows and hides the soft keyboard through the system InputMethodManager. Hiding uses the view's
 * window token and showing targets the view itself; both do nothing when the service is
 * unavailable.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardActivity extends ResumableActivity {
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }
}
