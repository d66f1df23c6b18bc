package ru.zenrenix.taxophone.ui.auth

import android.view.View
import android.view.ViewTreeObserver

/**
 * Waits for the first layout pass of the input's parent, then removes itself and asks the auth
 * view for a new layout pass, so the avatar shown meanwhile is placed against the laid-out input.
 */
class ParentLayoutListener(
    private val parentView: View,
    private val authView: AuthView
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        authView.requestLayout()
    }
}
