package ru.zenrenix.taxophone.dialogs;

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
    }
}
