/*
 * Handles the blacklist dialog's buttons: dismiss closes the dialog, and copy dials the taxi
 * company's phone through the presenter's context, but only when a phone is known.
 */
package ru.zenrenix.taxophone.ui.auth

import ru.zenrenix.taxophone.dialogs.BlackListDialog
import ru.zenrenix.taxophone.utils.PhoneUtils

class CopyDialogListener(
    private val dialog: BlackListDialog,
    private val presenter: AuthPresenter2
) : BlackListDialog.Listener {

    override fun onDismiss() {
        dialog.dismiss()
    }

    override fun onCopy() {
        presenter.taxiCompanyProvider.phone?.let {
            PhoneUtils.dialPhone(presenter.context, it)
        }
    }
}
