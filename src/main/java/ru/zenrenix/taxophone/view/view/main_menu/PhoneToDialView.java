/*
 * Lets the user enter or pick a callback phone number for a taxi order, with the account's own
 * number as the fallback. Input is formatted live by a decoro mask built from the account's raw
 * phone template, and each formatted value is encrypted, stored in phoneNumber and checked to
 * choose a helper or error hint. The callback number is read from the order draft or from the
 * order being edited, depending on workMode, and clearing it resets that same store. The contacts
 * button either starts the system contact picker or, when the permission is missing, runs an Rx
 * permission request that calls the picker again once granted.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.c.c.auth.PhoneUtils;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.tinkoff.decoro.MaskImpl;

/**
 * Callers should set the work mode and, for an existing order, the updated order before
 * refreshView, because refreshView reads both to prefill the field.
 */
public class PhoneToDialView extends BaseViewSwapLayout {

    /**
     * Fired only from onEditorAction, when the keyboard reports IME_ACTION_DONE.
     */
    public interface DoneListener {
        void onDone();
    }


    private ImageButton clearButton;
    private ImageButton contactsButton;
    private TextView    description;
    private TextInputLayout layout;
    private TextInputEditText numberInput;

    /**
     * Holds the subscription to the contacts permission request; disposeRequest cancels it after
     * the view is detached.
     */
    private io.reactivex.disposables.Disposable disposable;

    private DoneListener listener;

    /**
     * Encrypted form of the last masked text, written on every format pass and read back by
     * getPhoneNumber.
     */
    private String phoneNumber;

    private OrderDetails updatedOrder;

    /**
     * Chooses whether the callback phone comes from the order draft (UNCREATED_ORDER) or from
     * updatedOrder (CREATED_ORDER).
     */
    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;


    public PhoneToDialView(Context context) {
        super(context);
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void onClearClick(View v) {
        clearPhone();
    }

    private void onContactsClick(View v) {
        pickContact();
    }


    private void fillPhone() {
        // A null or empty callback phone falls back to the account number.
        String callBackPhone = getCallBackPhone();
        if (!TextUtils.isEmpty(callBackPhone)) {
            numberInput.setText(callBackPhone);
        } else {
            fillDefaultPhone();
        }
    }

    private void fillDefaultPhone() {
        if (numberInput != null) {
            String phone = AuthManager.getInstance().decryptPhone();

            if (phone != null) {
                // Keeps the text up to and including the first opening parenthesis, so "+1 (555)
                // 010" becomes "+1 (", leaving only the prefix for the user to continue.
                phone = phone.replaceAll("\\(.*", "\\(");

                if (numberInput != null) {
                    numberInput.setText(phone);
                    numberInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
            }
        }
    }

    /**
     * Keeps the window from resizing or panning while the keyboard is open; setAdjustPan undoes
     * this on detach.
     */
    private void setAdjustNothing() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity)context).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void setAdjustPan() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity)context).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }
    }

    private void attachPhoneMask() {
        ru.tinkoff.decoro.watchers.MaskFormatWatcher phoneMaskWatcher = createPhoneMaskWatcher();
        phoneMaskWatcher.installOn(numberInput);
    }

    private void setEditorActionListener() {
        numberInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    private void pickContact() {
        // Without READ_CONTACTS the picker is not opened; the request's grant callback calls this
        // method again.
        if (!hasContactsPermission()) {
            new PermissionRequester().requestPermission();
            return;
        }

        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        ((AppCompatActivity)context).startActivityForResult(intent, 422);
    }

    private void showCorrectHint() {
        Context context = getContext();

        if (layout != null) {
            layout.setErrorEnabled(false);
            layout.setError(null);
            layout.setHelperTextEnabled(true);
            layout.setHelperText(context.getString(R.string.phone_to_dial_number_correct_hint));
            layout.setHelperTextColor(AppCompatResources.getColorStateList(context, R.color.secondary_accent_color));
        }
    }

    private void showEmptyHint() {
        Context context = getContext();

        if (layout != null) {
            layout.setHelperTextEnabled(true);
            layout.setHelperText(context.getString(R.string.phone_to_dial_empty_hint));
            layout.setHelperTextColor(AppCompatResources.getColorStateList(context, R.color.secondary_accent_color));
        }
    }

    private void showErrorHint(String phone) {
        Context context = getContext();
        if (layout != null) {
            layout.setHelperTextEnabled(false);
            layout.setHelperText(null);
            layout.setErrorEnabled(true);
            // The count of surplus digits is passed as the format argument of the error string.
            int extraCount = AuthManager.getInstance().getExtraDigitsCount(phone);
            layout.setError(context.getString(R.string.phone_to_dial_error_hint, extraCount));
        }
    }

    private String getCallBackPhone() {
        String callBack = "";

        // Returns "" when no case matches, and null when the draft holds no callback phone;
        // callers check both with TextUtils.isEmpty.
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            Order2 order = OrderManager.getInstance().getOrderDraft();
            if (order != null) {
                callBack = order.getCallBackPhone();
            }
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER && updatedOrder != null) {
            String savedPhone = AuthManager.getInstance().getSavedPhone();
            // A callback phone equal to the account's saved phone counts as none, so the field
            // falls back to the default prefix.
            if (updatedOrder.getCallBackPhone() != null && !updatedOrder.getCallBackPhone().equals(savedPhone)) {
                callBack = updatedOrder.getCallBackPhone();
            }
        }

        return callBack;
    }

    private void setupContactsIcon(EditText editText, ImageButton imageButton) {
        if (editText == null || imageButton == null) {
            return;
        }

        imageButton.setImageResource(R.drawable.ic_contacts_phone);

        // The contacts icon uses the accent tint while the field is focused and the disabled tint
        // otherwise.
        editText.setOnFocusChangeListener((editTextView, focused) -> {
            Drawable drawable = focused
                    ? GraphicsUtils.getTintedDrawable(R.drawable.ic_contacts_phone, R.color.accent)
                    : GraphicsUtils.getTintedDrawable(R.drawable.ic_contacts_phone, R.color.accent_button_disabled_text_color);

            imageButton.setImageDrawable(drawable);
        });
    }

    private boolean hasContactsPermission() {
        // Runtime permissions only exist from API 23, so older devices are treated as granted.
        return Build.VERSION.SDK_INT < 23
                || getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void clearPhone() {
        // The callback phone is cleared in the same store that getCallBackPhone reads for the
        // current mode, so a later refresh does not bring it back.
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            OrderManager.getInstance().setCallBackPhone(null);
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setCallBackPhone(null);
            }
        }
        if (numberInput != null) {
            fillDefaultPhone();
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching, then added explicitly as this layout's child.
        View view = inflater.inflate(R.layout.layout_phone_to_dial_view, this, false);
        addView(view);

        description = view.findViewById(R.id.other_number_desc);
        layout      = view.findViewById(R.id.other_number_layout);
        numberInput = view.findViewById(R.id.other_number);
        clearButton = view.findViewById(R.id.clear_phone);
        contactsButton = view.findViewById(R.id.choose_contacts_phone);

        // The mask watcher and editor listener are installed once here; refreshView only rewires
        // clicks and focus.
        attachPhoneMask();
        setEditorActionListener();
    }

    private ru.tinkoff.decoro.watchers.MaskFormatWatcher createPhoneMaskWatcher() {
        String rawPhone = AuthManager.getInstance().getRawPhone();
        ru.tinkoff.decoro.slots.Slot[] slots;
        // Without a template the mask has a single slot, so only one character can be entered.
        if (rawPhone == null) {
            slots = ru.tinkoff.decoro.slots.PredefinedSlots.SINGLE_SLOT;
        } else {
            // HASH placeholders in the template become underscores, which the parser turns into
            // input slots.
            slots = new ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser().parseSlots(rawPhone.replace(PhoneUtils.HASH, PhoneUtils.UNDERSCORE));
        }

        // A terminated mask rejects input beyond the last slot, which keeps the number at the
        // template's length.
        MaskImpl phoneMask = MaskImpl.createTerminated(slots);
        ru.tinkoff.decoro.watchers.MaskFormatWatcher watcher = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(phoneMask);

        AuthManager authManager = AuthManager.getInstance();
        watcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public boolean beforeFormatting(String oldPart, String newPart) {
                return false;
            }

            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher mask, String value) {
                String phone = authManager.encrypt(value.trim());

                String savedPhone = authManager.decryptPhone();
                String rawPhone = authManager.getRawPhone();

                // Hints change only when there is text and a template; otherwise the previous hint
                // stays.
                if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(rawPhone)) {
                    // The unchanged account number shows the neutral hint, a valid code shows the
                    // success hint, and anything else shows the error with its surplus digit
                    // count.
                    if (value.equals(savedPhone)) {
                        showEmptyHint();
                    } else if (authManager.isValidCode(phone)) {
                        showCorrectHint();
                    } else {
                        showErrorHint(value);
                    }
                }

                // Stored even when no hint was updated, so getPhoneNumber always sees the latest
                // text.
                phoneNumber = phone;
            }
        });

        return watcher;
    }

    private void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onDone();
            }
            // Returning true marks the Done action as handled; other actions fall through to
            // default handling.
            return true;
        }

        return false;
    }


    public void refreshPhone() {
        fillPhone();
    }

    public String getPhoneNumber() {
        AuthManager authManager = AuthManager.getInstance();
        // Trims and encrypts the stored value again before comparing it with the default phone.
        phoneNumber = authManager.encrypt(phoneNumber.trim());

        String defaultPhone = authManager.decryptPhone();
        // Parentheses are stripped from the account phone before the comparison.
        defaultPhone = defaultPhone.replaceAll("\\(", "").trim();

        // Returns null when the entered number equals the account's own number, so callers can
        // treat it as "no separate callback phone".
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.equals(defaultPhone)) {
            return null;
        }

        return phoneNumber;
    }

    public OrderDetails getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    public void refreshView() {
        description.setText(R.string.menu_select_other_phone_desc);
        // Setting a click listener replaces the previous one, so repeated refreshes do not stack
        // handlers.
        clearButton.setOnClickListener(v -> onClearClick(v));
        contactsButton.setOnClickListener(v -> onContactsClick(v));
        setupContactsIcon(numberInput, contactsButton);
        numberInput.requestFocus();

        // Set before focusing and filling so the keyboard opens without resizing the screen.
        setAdjustNothing();
        fillPhone();

        // The keyboard is requested only when the view and all its ancestors are visible.
        if (isShown()) {
            showSoftKeyboard();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dispose of the permission request after a delay
        new Handler().postDelayed(() -> disposeRequest(), 1000);

        // Restores pan mode, undoing setAdjustNothing from refreshView.
        setAdjustPan();

        super.onDetachedFromWindow();
    }

    public void clearNumber() {
        numberInput.setText(null);
    }

    public void setListener(DoneListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(OrderDetails updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Runs the permission request through the hosting PermissionsActivity; any other context makes
     * the request a silent no-op.
     */
    private class PermissionRequester {

        private PermissionsActivity getActivity() {
            Context context = getContext();
            if (context instanceof PermissionsActivity) {
                return (PermissionsActivity)context;
            }
            return null;
        }

        private void onPermissionResult(Boolean granted) throws Exception {
            // A denial does nothing; a grant reopens the picker, which now passes the permission
            // check.
            if (granted) {
                pickContact();
            }
        }

        private void requestPermission() {
            PermissionsActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Runs the request on the io scheduler and delivers the result on the main thread,
            // where the picker can be started; errors are only logged.
            disposable = activity.requestContactsPermission()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(granted -> onPermissionResult(granted), e -> Logger.getInstance().logException(e));
        }
    }

}
