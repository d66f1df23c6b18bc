/*
 * Shows a panel where the user picks a predefined reason for cancelling the order or types their
 * own, then asks the host to cancel it. Reasons load through CancelReasonsListener.loadReasons. On
 * success the list is read from the CancelReasonsRepository singleton and bound to a new adapter.
 * Which reason is chosen is stored on the CancelReason objects themselves, so the adapter, the
 * custom input and submitCancelReason all read the same flags. The cancel button writes the reason
 * onto OrderManager's current order before calling cancelOrder. The result is reported through
 * ViewCloseListener, so refresh has to run after setListener for any reasons to appear.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.cancel.CancelReasonsRepository;
import ru.zenrenix.taxophone.core.cancel.models.CancelReason;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.dialogs.MessageDialog;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.adapters.CancelReasonsAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.ViewDisplay.DisplayState;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.CancelState;

public class CancelReasonsView  extends BaseViewSwapLayout {

    /**
     * Called with true only after a successful cancel and with false when the background dismiss
     * area is tapped.
     */
    public interface ViewCloseListener {

        void onViewClose(boolean wasReasonSelected);
    }

    /**
     * The host does the actual loading and cancelling; each method gets a success callback and an
     * error handler to report back into this view.
     */
    public interface CancelReasonsListener {
        void loadReasons(OrderStatusView.Callback onSuccess, OrderStatusView.ErrorHandler onError);
        void cancelOrder(OrderStatusView.Callback onSuccess, OrderStatusView.ErrorHandler onError);
    }


    private CancelReasonsAdapter reasonsAdapter;

    /**
     * Null until the first successful load; the selection methods return early while it is null.
     */
    private List<CancelReason> reasons;

    private RecyclerView reasonsRecycler;
    private EditText customReasonInput;
    private FooterButtonView closeButton;
    private TabLayout reasonsTabs;

    private ViewCloseListener closeListener;
    private CancelReasonsListener listener;

    /**
     * Only stored and handed back to the host through the getters and setters; this class does not
     * branch on either value.
     */
    private CancelState cancelState;
    private DisplayState displayState;

    public CancelReasonsView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Runs as the success callback of loadReasons, so each refresh builds a fresh adapter over the
     * repository's current list and attaches it again.
     */
    private void fetchAndShowReasons() {
        reasons = CancelReasonsRepository.getInstance().getReasons();
        setupAdapter();
        setupRecyclerView();
    }

    /**
     * Load errors are only logged, so the list keeps whatever it showed before; with no listener
     * nothing is requested at all.
     */
    private void requestReasons() {
        if (null != listener) {
            listener.loadReasons(this::fetchAndShowReasons,
                    (err) -> Logger.getInstance().logException(err));
        }
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_cancel_reason_list,
                this, true);
        reasonsRecycler = root.findViewById(R.id.cancel_reasons_recycler);
        customReasonInput = root.findViewById(R.id.custom_cancel_reason);
        closeButton = root.findViewById(R.id.cancel_reasons_close_button);
        reasonsTabs = root.findViewById(R.id.reasons_tabs);
        // Returning true consumes every touch before TabLayout handles it.
        reasonsTabs.setOnTouchListener((v, event) -> {
            // prevent tab view tapping
            return true;
        });

        setupTabs();
        setupCustomReasonInput();
        setupCancelButton();
        setupDismissClick();

        // Starts as HIDDEN until the host changes it through setDisplayState.
        this.displayState = DisplayState.HIDDEN;

    }

    private void setupDismissClick() {
        findViewById(R.id.clickable).setOnClickListener(this::onDismissClicked);
    }

    /**
     * On ACTION_DOWN, passing -1 clears every predefined selection because no index equals -1, and
     * it restores the input's normal text colour. Returning false lets the EditText still handle
     * the touch to take focus and place the cursor.
     */
    private boolean onCustomInputTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setSelectedOrderCancelReason(-1);
            customReasonInput.setTextColor(getResources().getColor(R.color.secondary_text_color));
            view.performClick();
        }

        return false;
    }

    private void setupAdapter() {
        reasonsAdapter = new CancelReasonsAdapter(getContext());
        reasonsAdapter.setOnReasonSelectedListener(this::setSelectedOrderCancelReason);
        reasonsAdapter.setReasons(reasons);
    }

    private void setupCustomReasonInput() {
        customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        customReasonInput.setOnTouchListener(this::onCustomInputTouch);
    }

    private void setupRecyclerView() {
        reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        if (reasonsAdapter != null) {
            reasonsRecycler.setAdapter(reasonsAdapter);
            reasonsAdapter.notifyDataChanged();
        }
    }

    private void setupCancelButton() {
        closeButton.setText(R.string.available_crews_status_cancel_order_dialog_title);
        closeButton.setOnClickListener(this::onCancelButtonClicked);
    }

    private void setupTabs() {
        TabLayout.Tab tab = reasonsTabs.newTab();
        tab.setText(R.string.order_cancel_reason_title);
        reasonsTabs.addTab(tab);
    }

    /**
     * Marks only the reason at index as selected; for example, index 2 in a list of five leaves
     * items 0, 1, 3 and 4 unselected. Any index other than -1 also drops focus from the custom
     * input and greys its text, so the custom text is visibly not the chosen reason.
     */
    private void setSelectedOrderCancelReason(int index) {
        if (reasons == null) {
            return;
        }

        int size = reasons.size();
        for (int i = 0; i < size; ++i) {
            CancelReason reason = reasons.get(i);

            boolean isNewSelectedReason = i == index;
            reason.setSelected(isNewSelectedReason);
        }

        if (index != -1) {
            customReasonInput.clearFocus();
            customReasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }

        reasonsAdapter.setReasons(reasons);
        reasonsAdapter.notifyDataChanged();
        hideSoftKeyboard(customReasonInput);
    }

    /**
     * The button shows progress until onCancelCompleted or onCancelFailed turns it off. The reason
     * is written to the order before the cancel request starts.
     */
    private void onCancelButtonClicked(View view) {
        closeButton.setInProgress(true);
        submitCancelReason();
        requestCancelOrder();

        hideSoftKeyboard(customReasonInput);
    }

    private void onDismissClicked(View view) {
        if (closeListener != null)
            closeListener.onViewClose(false);
    }

    /**
     * A selected predefined reason takes priority; otherwise the trimmed custom text is wrapped in
     * a new CancelReason. For example, "  late  " becomes "late", while text made only of spaces
     * leaves the order unchanged, as does having no current order.
     */
    private void submitCancelReason() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        CancelReason reason = getSelectedReason();
        if (reason != null && reason.isSelected()) {
            order.setRouteInfo(reason);
            return;
        }

        String reasonText = customReasonInput.getText().toString().trim();
        if (!TextUtils.isEmpty(reasonText)) {
            reason = new CancelReason();
            reason.setReason(reasonText);
            order.setRouteInfo(reason);
        }
    }

    /**
     * Returns the first reason flagged as selected, or null when nothing is loaded or selected.
     */
    private CancelReason getSelectedReason() {
        if (reasons == null) {
            return null;
        }

        for (CancelReason reason : reasons) {
            if (reason.isSelected()) {
                return reason;
            }
        }

        return null;
    }

    private void requestCancelOrder() {
        if (listener != null) {
            listener.cancelOrder(this::onCancelCompleted, this::onCancelFailed);
        }
    }

    private void onCancelCompleted() {
        closeButton.setInProgress(false);

        if (closeListener != null)
            closeListener.onViewClose(true);
    }

    /**
     * The view stays open because closeListener is not called, so the user can try again after the
     * dialog.
     */
    private void onCancelFailed(Throwable error) {
        closeButton.setInProgress(false);

        Logger.getInstance().logException(error);

        showUnableToCancelDialog();
    }

    private void showUnableToCancelDialog() {
        MessageDialog dialog = new MessageDialog();

        Context context = getContext();

        dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setButtonText(context.getString(R.string.app_ok));

        // The dialog needs the activity's fragment manager, so it is shown only when the context
        // is a DialogActivity and otherwise nothing appears.
        if (context instanceof DialogActivity) {
            DialogActivity activity = (DialogActivity) context;
            dialog.show(activity.getSupportFragmentManager(), null, activity);
        }
    }

    public CancelState getCancelState() {
        return cancelState;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public void refresh() {
        refreshView();
    }

    /**
     * Each refresh asks the listener to load the reasons again.
     */
    @Override
    protected void refreshView() {
        requestReasons();
    }

    /**
     * Hides the keyboard before the view leaves the window, so it does not stay open over whatever
     * replaces the panel.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideSoftKeyboard(customReasonInput);

        super.onDetachedFromWindow();
    }

    public void setCancelState(CancelState cancelState) {
        this.cancelState = cancelState;
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setListener(CancelReasonsListener listener) {
        this.listener = listener;
    }

    public void setViewCloseListener(ViewCloseListener listener) {
        this.closeListener = listener;
    }
}
