package ru.zenrenix.taxophone.dialogs;

import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;

/**
 * Base of the dialogs of the pre-order checks. A check whose dialog is disabled is passed over by
 * OrderChecksActivity.
 */
public abstract class AddressCheckDialog extends BaseDialog {
    protected boolean disabled;

    public boolean isDisabled() {
        return disabled;
    }
}
