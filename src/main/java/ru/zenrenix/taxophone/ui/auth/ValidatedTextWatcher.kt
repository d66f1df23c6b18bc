package ru.zenrenix.taxophone.ui.auth

import android.text.Editable
import android.text.TextWatcher

/**
 * Passes every finished edit of a field to its validation checker.
 */
class ValidatedTextWatcher(
    private val validationChecker: (String?) -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        validationChecker(s?.toString())
    }
}
