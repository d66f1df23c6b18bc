/*
 * Builds the outdated-version alert and turns each button press into one call on the listener set
 * beforehand. Update maps to openPlayMarket, exit to closeActivity, and the neutral button maps to
 * openPrivacyPolicy. The neutral button is added only when TaxiCompanyProvider reports a non-empty
 * additional phone. With no listener, every button just closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;

/**
 * The server no longer supports this version of the app. The user can open the store to update,
 * call the company's additional phone (only when it is known) or exit.
 */
public class DeprecatedVersionDialog extends DialogBases.BaseAlertDialog {
    /**
     * Set by the host before showing. Each click handler checks it for null, so a missing listener
     * leaves the buttons as plain close actions.
     */
    private DeprecatedVersionListener listener;

    public void setListener(DeprecatedVersionListener listener) {
        this.listener = listener;
    }

    private void onUpdateClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.openPlayMarket();
        }
    }

    private void onCallClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.openPrivacyPolicy();
        }
    }

    private void onExitClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.closeActivity();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.dialog_deprecated_version_msg)
                .setPositiveButton(R.string.deprecated_version_dialog_negative_btn, this::onUpdateClicked)
                .setNegativeButton(R.string.dialog_deprecated_version_exit_btn, this::onExitClicked);
        // TextUtils.isEmpty is true for both null and an empty string, so the neutral button is
        // left off when no phone is known. The phone is read once, when the dialog is built, so a
        // later change neither adds nor removes the button.
        if (!TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getAdditionalPhone())) {
            builder.setNeutralButton(R.string.call_and_exit_dialog_call_btn, this::onCallClicked);
        }
        return builder.create();
    }

    public interface DeprecatedVersionListener {
        void openPlayMarket();

        /**
         * Calls the company's additional phone.
         */
        void openPrivacyPolicy();

        void closeActivity();
    }
}
