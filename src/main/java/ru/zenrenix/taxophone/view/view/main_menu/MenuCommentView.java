package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

/**
 * The comment page: one text field for the driver's comment. For an order not yet created the
 * text starts from the draft's comment; for a created order it starts from the details being
 * edited. The host reads the text with getOrderComment and stores it.
 */
public class MenuCommentView extends BaseViewSwapLayout {

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Callbacks of the comment page. Hosts override the ones they need.
     */
    public interface CommentListener {
        // The user finished the comment (Done on the keyboard, or back).
        default void onCommentConfirmed() {
        }

        default void onCommentSaved() {
        }

        // The user started typing; onCommentChanged follows every change.
        default void onCommentEditStarted() {
        }

        default void onCommentChanged() {
        }

        // The page asks the host to load it again from the order.
        default void onCommentUpdateRequested() {
        }
    }

    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private OrderDetails updatedOrder;
    private CommentListener listener;
    private EditText commentEdit;
    private boolean editStarted;
    private boolean filling;

    public MenuCommentView(Context context) {
        this(context, null);
    }

    public MenuCommentView(Context context, AttributeSet attrs) { // as the layouts inflate it
        super(context, attrs);
        initView();
    }

    private void initView() {
        int padding = ScreenUtils.dpToPx(16);
        commentEdit = new EditText(getContext());
        commentEdit.setHint(R.string.finish_order_comment_hint);
        commentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        commentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setPadding(padding, padding, padding, padding);
        commentEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirm();
                return true;
            }
            return false;
        });
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onTextEdited();
            }
        });
        addView(commentEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void onTextEdited() {
        if (filling || listener == null) {
            return;
        }
        if (!editStarted) {
            editStarted = true;
            listener.onCommentEditStarted();
        }
        listener.onCommentChanged();
    }

    private void confirm() {
        releaseFocus();
        if (listener != null) {
            listener.onCommentConfirmed();
            listener.onCommentSaved();
        }
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(OrderDetails updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public OrderDetails getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Fills the field from the draft or from the details being edited.
     */
    public void refresh() {
        String comment = workMode == WorkMode.CREATED_ORDER
                ? (updatedOrder != null ? updatedOrder.getComment() : null)
                : OrderManager.getInstance().getComment();
        filling = true;
        commentEdit.setText(comment != null ? comment : "");
        commentEdit.setSelection(commentEdit.getText().length());
        filling = false;
        editStarted = false;
    }

    /**
     * The typed comment without surrounding spaces.
     */
    public String getOrderComment() {
        return commentEdit.getText().toString().trim();
    }

    public void releaseFocus() {
        commentEdit.clearFocus();
        hideSoftKeyboard(commentEdit);
    }

    /**
     * Back on a shown page finishes the comment, as Done does.
     */
    public boolean handleBack() {
        if (!isShown()) {
            return false;
        }
        confirm();
        return true;
    }
}
