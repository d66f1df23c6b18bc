/*
 * Collects bank card details through four text fields and passes every edit to one
 * AddCardListener. onViewCreated looks up the fields and calls setupFields. That step puts Decoro
 * digit masks on the number and expiration fields and plain text watchers on the owner and CVV
 * fields. Each callback forwards the current text, and the Done action on the CVV field calls
 * onSubmit. setListener must run before the user types, because every callback uses listener
 * without a null check.
 */
package ru.zenrenix.taxophone.orderhistory;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.fragment.DefaultFragment;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class AddCardFragment extends DefaultFragment {
    private EditText cardNumberEdit;
    private EditText cardOwnerEdit;
    private EditText cardExpirationEdit;
    private EditText cardCvvEdit;
    private AddCardListener listener;

    /**
     * Returns true only for the Done action, so the keyboard event is consumed; any other action
     * returns false and keeps its default handling.
     */
    private boolean onEditorAction(TextView text_view, int action_id, KeyEvent event) {
        if (action_id == EditorInfo.IME_ACTION_DONE) {
            listener.onSubmit();
            return true;
        }
        return false;
    }

    private void setupCardNumberField() {
        cardNumberEdit.setHint("____-____-____-____");
        // The underscore parser turns each underscore into a digit slot and keeps the dashes as
        // fixed characters, so the mask holds 16 digits in four groups. createTerminated stops
        // input after the last slot.
        Slot[] masks = new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots("____-____-____-____");
        ru.tinkoff.decoro.watchers.FormatWatcher maskWatcher = new MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(masks));
        maskWatcher.installOn(cardNumberEdit);
        maskWatcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public boolean beforeFormatting(String s, String s1) {
                // Returning false leaves Decoro's formatting of the new text as it is.
                return false;
            }

            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher b, String s) {
                // The formatted text includes the separators, so typing 12345678 arrives as
                // "1234-5678".
                listener.onNumberEntered(s);
            }
        });

    }

    private void setupCvvField() {
        cardCvvEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Sends the whole current text on each change, not just the inserted characters.
                listener.onCvvChanged(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Only the CVV field reacts to the Done key, so submitting happens from the last field.
        cardCvvEdit.setOnEditorActionListener(this::onEditorAction);
    }

    private void setupExpirationField() {
        cardExpirationEdit.setHint("__/__");
        // Two digit pairs around a fixed slash, so typing 1225 becomes "12/25" in onTextFormatted.
        Slot[] masks = new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots("__/__");
        ru.tinkoff.decoro.watchers.FormatWatcher maskWatcher = new MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(masks));
        maskWatcher.installOn(cardExpirationEdit);
        maskWatcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public boolean beforeFormatting(String s, String s1) {
                return false;
            }

            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher b, String s) {
                listener.onExpirationEntered(s);
            }
        });
    }

    private void setupOwnerField() {
        // cardOwnerEdit is already bound here; setOwnerHint still checks for null because it is
        // public and may be called before the view exists.
        setOwnerHint();
        cardOwnerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                listener.onOwnerChanged(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void setupFields() {
        setupCardNumberField();
        setupOwnerField();
        setupExpirationField();
        setupCvvField();
    }


    /**
     * All four fields change together; this needs onViewCreated to have run, or the fields are
     * still null.
     */
    public void setFieldsEnabled(boolean enabled) {
        cardNumberEdit.setEnabled(enabled);
        cardOwnerEdit.setEnabled(enabled);
        cardExpirationEdit.setEnabled(enabled);
        cardCvvEdit.setEnabled(enabled);
    }

    public void setListener(AddCardListener new_listener) {
        listener = new_listener;
    }

    public void setOwnerHint() {
        if (cardOwnerEdit != null){
            cardOwnerEdit.setHint(R.string.fragment_add_card_owner_hint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These ids must exist in fragment_add_card, or the setup calls below throw on a null
        // field.
        cardNumberEdit = view.findViewById(R.id.add_card_number_edit);
        cardOwnerEdit = view.findViewById(R.id.add_card_owner_edit);
        cardExpirationEdit = view.findViewById(R.id.add_card_expiration_edit);
        cardCvvEdit = view.findViewById(R.id.add_card_cvv_edit);

        setupFields();
    }

    public interface AddCardListener {
        void onSubmit();
        void onNumberEntered(String number);
        void onExpirationEntered(String expiration);
        void onOwnerChanged(String owner);
        void onCvvChanged(String cvv);
    }
}
