/*
 * Menu page that holds a client-type selector and a payment options list, and passes their
 * callbacks on to one host listener. Each callback from the list, the referral field or the
 * client-type selector becomes a null-checked call to one PaymentOptionsMenuListener method.
 * requestPaymentOptions loads client types on the io scheduler and handles the result on the main
 * thread. Its Disposable lives in a single field, so a new request, pausePage or detaching cancels
 * the previous load. refreshView re-reads the options and shows the client-type button only while
 * ClientInfoProvider reports client types.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import io.reactivex.disposables.Disposable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.order_edit_state.PaymentScreen;

public class PaymentOptionsMenuView extends MenuBaseView implements PaymentOptionsListView.PaymentOptionsListener,
        ReferralEditTextView.ReferralListener, ClientTypeHorizontalListView.Listener {

    private ClientTypeHorizontalListView clientTypeButton;
    private PaymentOptionsListView paymentOptionsList;

    /**
     * Holds the one client type load in flight. requestPaymentOptions replaces it and
     * disposeSubscription cancels it.
     */
    private Disposable subscription;
    private PaymentOptionsMenuListener listener;

    public PaymentOptionsMenuView(Context context) {
        super(context);
        initViews();
    }

    private void disposeSubscription() {
        // The field is set to null only when the subscription was still active. An
        // already-finished one stays referenced until the next request overwrites it.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    private void initViews() {
        // Because attachToRoot is true, inflate returns this view, so later lookups search the
        // inflated layout.
        final View mainView = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);

        // Binding must come first, because both setup methods below dereference the bound fields.
        bindViews(mainView);

        setupClientTypeButton();
        setupPaymentOptionsList();
    }

    private void bindViews(View mainView) {
        clientTypeButton = mainView.findViewById(R.id.client_type_button);
        paymentOptionsList = mainView.findViewById(R.id.payment_options_list);

        paymentOptionsList.setViewState(PaymentScreen.MAIN_SCREEN);
    }

    /**
     * The loaded list is not read. Its arrival only tells the listener, then ends the loading state
     * requestPaymentOptions put the options list in (rebuilding it would request the clients again).
     */
    private void onPaymentOptionsLoaded(List<?> paymentOptionsList) throws Exception {
        if (listener != null) {
            listener.onOptionsCleared();
        }

        this.paymentOptionsList.onOptionsDialogClosed();
    }

    private void resetPaymentOptions() {
        // Works on the shared PaymentOptions from PaymentManager, which is null before any options
        // exist. Bonus use is switched off and the sum set to 0.0.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            paymentOptions.setUseBonuses(false);
            paymentOptions.setBonusSum(0.0);
        }
    }

    private void setClientTypeButtonVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        clientTypeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupClientTypeButton() {
        clientTypeButton.setSelectable(true);
        // Registering this view routes the selector's onUserSelected back to this class.
        clientTypeButton.setListener(this);
    }

    private void setupPaymentOptionsList() {
        paymentOptionsList.setViewState(PaymentScreen.MAIN_SCREEN);
        paymentOptionsList.setListener(this);
    }

    @Override
    public void onTouchDown() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public void onPaymentOptionsUpdated() {
    }

    @Override
    public void onAddCardCancelled() {
        if (listener != null) {
            listener.onDialogOpened();
        }
    }

    @Override
    public void onUserSelected() {
        // Bonuses are reset before refreshView, so the list redraws without them. The host hears
        // onConfirmed only after the view is current.
        resetPaymentOptions();

        refreshView();

        if (listener != null) {
            listener.onConfirmed();
        }
    }

    @Override
    public void refreshView() {
        paymentOptionsList.refreshOptions();
        // Visibility is decided again on every refresh, from whether client types exist at that
        // moment.
        setClientTypeButtonVisibility(ClientInfoProvider.getInstance().hasClientTypes());
    }

    @Override
    public void initView() {
        // clientTypeButton is null until bindViews has run, so a call made before that does
        // nothing.
        if (clientTypeButton != null) {
            clientTypeButton.unsubscribe();
        }
    }

    /**
     * Stops a pending client type load while the page is paused, as detaching does.
     */
    public void pausePage() {
        disposeSubscription();
    }

    public void loadPaymentOptions() {
        // Starts the options list's add-card flow. No options are fetched here.
        paymentOptionsList.startAddCardFlow();
    }

    @Override
    public void onBonusApplied() {
        if (listener != null) {
            listener.onFailed();
        }
    }

    public boolean isPaymentOptionsVisible() {
        // The result is the options list's hasSelectionChanged value.
        return paymentOptionsList.hasSelectionChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending load first, so its callbacks cannot touch this view after it leaves
        // the window.
        disposeSubscription();
        super.onDetachedFromWindow();
    }

    @Override
    public void onBonusOpened() {
        if (listener != null) {
            listener.onRequested();
        }
    }

    /**
     * The listener and the options list are notified before the load starts. Load failures go to
     * Logger.logException and end the options list's loading state.
     */
    public void requestPaymentOptions() {
        if (listener != null) {
            listener.onOptionsRefreshed();
        }

        // Puts the options list into its loading state. Both the success path and the error path
        // end it through onOptionsDialogClosed.
        paymentOptionsList.onPaymentInfoChanged();

        // Disposing the earlier load means only the latest request reaches onPaymentOptionsLoaded.
        disposeSubscription();
        // The load runs on the io scheduler. Results come back on the main thread because both
        // handlers touch views.
        subscription = ClientInfoProvider.getInstance().loadClientTypes()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsLoaded, error -> {
                    Logger.getInstance().logException(error);
                    paymentOptionsList.onOptionsDialogClosed();
                });
    }

    public void setListener(PaymentOptionsMenuListener hostListener) {
        this.listener = hostListener;
    }

    @Override
    public void onTouchUp() {
        if (listener != null) {
            listener.onTimeout();
        }
    }

    @Override
    public void onReferralOpened() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onPaymentOptionsChanged() {
        if (listener != null) {
            listener.onFailed();
        }
    }

    /**
     * onFailed is reached from both onBonusApplied and onPaymentOptionsChanged. Each other method
     * is called from exactly one method of this view.
     */
    public interface PaymentOptionsMenuListener {

        void onSelectionChanged();

        void onDialogOpened();

        void onOptionsCleared();

        void onConfirmed();

        void onOptionsRefreshed();

        void onTimeout();

        void onRequested();

        void onClosed();

        void onFailed();
    }
}
