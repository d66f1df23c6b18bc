package ru.zenrenix.taxophone.dialogs;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;

/**
 * Holder of the base class the simple alert dialogs extend.
 */
public final class DialogBases {

    private DialogBases() {
    }

    /**
     * A dialog whose content comes from onCreateDialog; it shows through the BaseDialog helpers.
     */
    public static class BaseAlertDialog extends BaseDialog {

        /**
         * An alert with the title and the message. The builder needs an activity, so creation fails early
         * without one.
         */
        protected AlertDialog.Builder alert(@StringRes int title, @StringRes int message) {
            if (getActivity() == null) {
                throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
            }
            return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);
        }
    }
}
