package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;

/**
 * Tells that a value of the request's attributes is not accepted, with the server's comment when
 * there is one.
 */
public class AttributeValueErrorDialog extends BaseDialog {
    private String comment;
    private AttributeValueErrorListener listener;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setListener(AttributeValueErrorListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_attribute_value_error_title)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onAttributeValueChecked();
                    }
                });
        if (comment != null) {
            builder.setMessage(comment);
        }
        return builder.create();
    }

    public interface AttributeValueErrorListener {
        /**
         * The client has read the error and goes back to the attributes.
         */
        void onAttributeValueChecked();
    }
}
