/*
 * Runs the screen shown after a ride: it puts either a payment-options view or a completion view
 * into one content container, and drives payment from it. Order updates arrive through the chain
 * built in subscribeOrders, which maps each order, filters it with isReadyToFinish, fetches a
 * payment status and passes the result to handlePaymentResult, the common sink for every payment
 * chain. Card and Google Pay charges are reactive chains through PaymentManager that run on the io
 * scheduler and report on the main thread. Boolean fields hold shared state: they make dialogs
 * appear once and track whether a charge is running. Every subscription also goes into
 * compositeDisposable, which onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.PaymentData;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.CancelledWarningDialog;
import ru.zenrenix.taxophone.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.dialogs.PaymentInfoDialog;
import ru.zenrenix.taxophone.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.analytics.events.referrer.InstallReferrerInfo;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentStatus;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

/**
 * Serves as the listener for its payment-options view, completion view, card-auth dialog and
 * rate-app dialog, so user actions in those components come back as the callback methods below.
 */
public class FinishOrderActivity extends PaymentBaseActivity implements FinishOrderPaymentOptionsView.PaymentStateListener,
                                                                        FinishOrderCompletionView.CompletionListener,
                                                                        CardAuthDialog.CardAuthListener, RateAppDialog.RateAppListener {
    /**
     * Intent extra key. Its boolean decides whether onCreate calls resumeReadyFlow at once; when
     * the extra is absent, getBoolean gives false.
     */
    private static final String EXTRA_READY_TO_PROCESS_STATE = "readyToProcessState";
    /**
     * Payment id used by loadPaymentOrder and applyPromoCode. startPayment sets it from an
     * existing order code, and handlePaymentAction sets it from an auth-required status.
     */
    private String orderPaymentId;
    /**
     * Starts true, and while it is true showPaymentFailureDialog returns early. Only the
     * payment-type-changed dialog's button (declineRetry) sets it false, and the failure dialog's
     * own button sets it back.
     */
    private boolean retryAllowed = true;
    /**
     * Keeps the payment-failure toast to one per attempt. startPayment and startCardPayment reset
     * it when a new charge begins.
     */
    private boolean errorShown;
    private boolean cardAuthShown;
    /**
     * Set by showRateAppDialog and never cleared, so this activity instance shows the rate-app
     * dialog at most once.
     */
    private boolean rateAppShown;
    /**
     * Set when referral sharing opens. onResume reads it to offer the rate-app dialog once the
     * user comes back.
     */
    private boolean referralShown;
    private ProgressDialog progressDialog;
    /**
     * True from the start of a charge until onPaymentSuccess or onPaymentError. While it is true,
     * handleOrderUpdate and showPaymentFailureDialog leave the progress dialog up and hold back
     * the failure toast.
     */
    private boolean paymentInProgress;
    /**
     * Enables the card branch of isReadyToFinish, so order updates trigger payment fetches. It is
     * set when a charge starts and cleared on every onResume.
     */
    private boolean paymentRequested;

    /**
     * While this is true, onConnectionRestored polls the payment status again through
     * subscribePaymentStatus. Each terminal path in handlePaymentResult or onPaymentError clears
     * it.
     */
    private boolean awaitingPayment;

    private boolean readyToProcess;
    /**
     * Computed once in onCreate by updatePendingFinish. showPaymentOptions consumes it to log
     * analytics, and scheduleReadyFlag raises it again.
     */
    private boolean pendingFinish;

    /**
     * Set after the payment-type-changed dialog has been shown. It also gates
     * showPaymentFailureDialog.
     */
    private boolean holdConfirmShown;

    private boolean cancelOrderDialogShown;
    /**
     * Only handleOrderState sets this, on the first order update it processes, so that handler's
     * setup block runs once.
     */
    private boolean initialized;

    /**
     * Holds every subscription, so clearDisposables cancels them all. clear() leaves the container
     * usable for later adds, unlike dispose().
     */
    private final io.reactivex.disposables.CompositeDisposable compositeDisposable = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Saved-card charge from startPayment. It is kept separately, and also in the composite, so it
     * can be disposed on its own.
     */
    private io.reactivex.disposables.Disposable paymentDisposable;
    /**
     * Google Pay charge from startCardPayment.
     */
    private io.reactivex.disposables.Disposable gpayDisposable;
    /**
     * Order-update stream from subscribeOrders. subscribeOrders checks it to avoid subscribing
     * twice.
     */
    private io.reactivex.disposables.Disposable ordersDisposable;
    /**
     * Status polling started by subscribeOrderPaymentIfNeeded or subscribePaymentStatus. The
     * second of these overwrites the handle if both run.
     */
    private io.reactivex.disposables.Disposable pendingDisposable;

    private TopBarView topBarView;
    private FinishOrderPaymentOptionsView paymentOptionsView;
    private FinishOrderCompletionView completionView;

    /**
     * Handler and runnable for the delayed setReady call. They are kept so cancelDelayedReady can
     * remove the runnable in onDestroy.
     */
    private Handler delayHandler;
    private Runnable delayRunnable;

    private static final String TAG_CARD_AUTH_DIALOG = "CARD_AUTH_DIALOG_TAG";
    private static final String TAG_RATE_APP_DIALOG = "RATE_APP_DIALOG_TAG";

    /**
     * Request code checked in onActivityResult for the payment-auth result. RESULT_OK reloads the
     * payment status.
     */
    private static final int REQUEST_CODE_PAYMENT_AUTH = 525;

    /**
     * Request code checked in onActivityResult for the add-card result. RESULT_OK resets the
     * payment options view.
     */
    private static final int REQUEST_CODE_ADD_CARD_FINISH_ORDER = 421;

    /**
     * Opens the screen with the extra false, so onCreate skips resumeReadyFlow and screen
     * selection waits for order handling.
     */
    public static void startWithoutProcessing(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(EXTRA_READY_TO_PROCESS_STATE, false);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with the extra true, so onCreate chooses the screen and checks payment
     * state straight away.
     */
    public static void startWithProcessing(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(EXTRA_READY_TO_PROCESS_STATE, true);
        context.startActivity(intent);
    }

    /**
     * The order of steps matters. pendingFinish must be computed before any showPaymentOptions
     * call can consume it. Extras must be read before readyToProcess is tested. The progress
     * dialog must exist before subscribeOrders and resumeReadyFlow, whose paths show and dismiss
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        updatePendingFinish();
        readIntentExtras();
        setupTopBar();
        createProgressDialog();
        subscribeOrders();

        if (readyToProcess) {
            resumeReadyFlow();
        }

        if (PushManager.getInstance().handleClientNews()) {
            NewsActivity.launch(this, true, -1, -1, false);
        }
        // If resumeReadyFlow has already created the options view, loadCards refreshes it before
        // fetching cards.
        loadCards();
    }

    @Override
    protected void onDestroy() {
        clearDisposables();
        cancelDelayedReady();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the connectivity receiver is registered only
        // while the screen is resumed.
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turns off the card branch of isReadyToFinish after the user returns, until a new charge
        // sets the flag again.
        paymentRequested = false;
        redirectIfLoggedIn();
        registerConnectivityReceiver();
        // Covers the return from referral sharing. openReferralSharing set referralShown, and the
        // rate dialog is offered once if ReferralManager reports the referral as shown.
        if (referralShown
                && !rateAppShown
                && ReferralManager.getInstance().isReferralShown()) {
            showRateAppDialog();
        }
        reportScreenView();
    }

    /**
     * Both a null intent and null extras leave readyToProcess at its default of false.
     */
    private void readIntentExtras() {
        Intent intents = getIntent();
        if (intents != null) {
            Bundle extras = intents.getExtras();
            if (extras != null) {
                readyToProcess = extras.getBoolean(EXTRA_READY_TO_PROCESS_STATE);
            }
        }
    }

    /**
     * One non-cancelable progress dialog is shared by every payment step, so the user cannot
     * dismiss it in the middle of a charge. Steps check isShowing before showing it again.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    /**
     * Disposes the Google Pay chain from startCardPayment and drops its handle. It does nothing
     * when there is no handle or the chain is already disposed.
     */
    private void disposeOrderState() {
        io.reactivex.disposables.Disposable disposable = gpayDisposable;
        if (disposable == null || disposable.isDisposed()) {
            return;
        }
        gpayDisposable.dispose();
        gpayDisposable = null;
    }

    /**
     * Disposes the saved-card chain from startPayment and drops its handle. It does nothing when
     * there is no handle or the chain is already disposed.
     */
    private void disposeOrderPayment() {
        io.reactivex.disposables.Disposable disposable = paymentDisposable;
        if (disposable == null || disposable.isDisposed()) {
            return;
        }
        paymentDisposable.dispose();
        paymentDisposable = null;
    }

    /**
     * Stops status polling and drops its handle, so a later poll can store a fresh one.
     */
    private void disposePendingPayment() {
        io.reactivex.disposables.Disposable disposable = pendingDisposable;
        if (disposable == null || disposable.isDisposed()) {
            return;
        }
        pendingDisposable.dispose();
        pendingDisposable = null;
    }

    /**
     * Stops the order-update stream. Clearing the handle lets subscribeOrders subscribe again.
     */
    private void disposeOrders() {
        io.reactivex.disposables.Disposable disposable = ordersDisposable;
        if (disposable == null || disposable.isDisposed()) {
            return;
        }
        ordersDisposable.dispose();
        ordersDisposable = null;
    }

    /**
     * Removes the pending setReady call and nulls both fields, so a second call does nothing.
     */
    private void cancelDelayedReady() {
        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);
            delayHandler = null;
            delayRunnable = null;
        }
    }

    private void clearDisposables() {
        compositeDisposable.clear();
    }

    /**
     * The bar starts hidden. onBonusMenuShown reveals it, and a click on it closes the bonus menu
     * through hidePaymentOptions.
     */
    private void setupTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.setTitleBold();
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.setVisibility(View.GONE);
    }

    /**
     * refreshView is needed for the new title to appear.
     */
    private void setTitleRes(int resId) {
        topBarView.setTitle(getString(resId));
        topBarView.refreshView();
    }

    /**
     * Creates the options view once. Later calls to showPaymentOptions put the same instance, with
     * its state, back into the container.
     */
    private void ensurePaymentOptionsView() {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    /**
     * Used only from onCreate, before any order update has set initialized. It chooses the screen,
     * then checks whether to settle the order now.
     */
    private void resumeReadyFlow() {
        if (!initialized) {
            prepareOrder();
        }
        checkPaymentState();
    }

    private void hideViews() {
        // Refreshes rather than hides: each view is updated only when it exists and passes the ViewCompat.isLaidOut
        // check. This runs on every order update.
        if (paymentOptionsView != null && ViewCompat.isLaidOut(paymentOptionsView)) {
            paymentOptionsView.refreshView();
        }
        if (paymentOptionsView != null && ViewCompat.isLaidOut(paymentOptionsView)) {
            paymentOptionsView.refreshStatistics();
        }
        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            completionView.refreshStatistics();
        }
    }

    /**
     * Sets pendingFinish true only if a current order, a PaymentManager and payment options all
     * exist, no payment setup is needed and there is no transaction code. For a bonus payment with
     * an active payment, it skips the cash, corporate and terminal checks. For example, a card
     * payment with no code and no setup gives true, and cash gives false.
     */
    private void updatePendingFinish() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            pendingFinish = false;
            return;
        }
        PaymentManager manager = PaymentManager.getInstance();
        if (manager == null) {
            pendingFinish = false;
            return;
        }
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            pendingFinish = false;
            return;
        } else if (options.isBonusSelected() && manager.hasActivePayment()) {
            pendingFinish = !manager.needsPaymentSetup() && !manager.hasTransactionCode();
            return;
        }
        if (options.isCashPayment()) {
            pendingFinish = false;
            return;
        } else if (options.isCorporatePayment()) {
            pendingFinish = false;
            return;
        } else if (options.isTerminalPayment()) {
            pendingFinish = false;
            return;
        } else if (manager.needsPaymentSetup()) {
            pendingFinish = false;
            return;
        } else if (manager.hasTransactionCode()) {
            pendingFinish = false;
            return;
        }
        pendingFinish = true;
    }

    private void setReady() {
        pendingFinish = true;
    }

    // Raises the pending flag again after a short delay
    private void scheduleReadyFlag() {
        delayRunnable = this::setReady;
        delayHandler = new Handler();
        delayHandler.postDelayed(delayRunnable, 500L);
    }

    /**
     * Picks the first screen. If the order is unfinished and has a transaction code or needs
     * setup, options are shown. Otherwise completion is shown when the order is finished, has a
     * card order, or meets the feature-C condition; in all other cases options are shown. For
     * example, a finished order with a code skips the first branch and shows completion.
     */
    private void prepareOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Clamps and refreshes the options first, because every check below reads them.
        paymentManager.clampOptionsAmount();
        paymentManager.updatePaymentOptions();

        if (paymentManager.isPaymentAllowed()) {
            paymentManager.markOrderCompleted();
        }

        if (!OrderManager.getInstance().isFinished()) {
            if ((paymentManager.hasTransactionCode())
                || paymentManager.needsPaymentSetup()) {
                showPaymentOptions();
                return;
            }
        }

        if ((paymentManager.isFeatureC() && !paymentManager.isPaymentAllowed() && paymentManager.hasActivePayment())
            || (paymentManager.hasOrderCardOrder())
            || OrderManager.getInstance().isFinished()) {
            showCompletion();
        } else {
            showPaymentOptions();
        }
    }

    /**
     * Charges through Google Pay. The amount is the card amount, else the order amount, else cost
     * minus bonus. For example, card 0, order 0, cost 500 and bonus 120 give 380. Only statuses
     * that pass fromResponse go on to fetch the Google Pay transaction, quote with its card id,
     * and poll until done. Each status goes to handlePaymentResult, and errors go to onOrderError.
     */
    private void startCardPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager manager = PaymentManager.getInstance();
        double amount = 0D;
        PaymentOptions options = manager.getPaymentOptions();
        if (options.getCardAmount() > 0D) {
            amount = options.getCardAmount();
        } else if (options.getOrderAmount() > 0D) {
            amount = options.getOrderAmount();
        } else {
            amount = options.getCost() - options.getBonusAmount();
        }
        progressDialog.show();
        // Effectively final copy of amount, which the lambda below needs because amount is
        // reassigned.
        double payAmount = amount;
        gpayDisposable = manager.fetchPaymentObservable(order, false)
                .toFlowable()
                .filter(PaymentStatus::fromResponse)
                .flatMap(status -> manager.fetchGpayTransaction().toFlowable())
                .flatMap(transaction -> manager.pollQuote(transaction.getCardId(), payAmount))
                .flatMap(status -> manager.pollPaymentUntilDone(order))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onOrderError);
        compositeDisposable.add(gpayDisposable);
        // These flags are set after subscribe. Results are observed on the main thread, so the
        // first callback cannot run until this method has returned.
        errorShown = false;
        paymentInProgress = true;
        paymentRequested = true;
        awaitingPayment = true;
    }

    /**
     * Ignores the error while offline. In that case onConnectionLost has already disposed the
     * chains, and onConnectionRestored can poll again. When online, it clears the Google Pay
     * transaction and records the order before the common error handling.
     */
    private void onOrderError(Throwable t) throws Exception {
        boolean networkAvailable = isNetworkAvailable();
        if (networkAvailable) {
            clearOrderAssignment();
            onPaymentError(t);
        }
    }

    /**
     * Common sink for status results. A null status returns to options, with the failure dialog,
     * and stops the charge chains. Otherwise the status is handled as the first matching case
     * among: first auth request, decline with an unchanged payment type, failure, or confirmation.
     * Whatever the case, a parsable amount is stored as the tip, so "12.5" becomes 12.5 and "abc"
     * is ignored.
     */
    private void handlePaymentResult(PaymentStatus paymentStatus) {
        if (paymentStatus == null) {
            resetPaymentFailure();
            disposeOrderPayment();
            disposeOrderState();
            return;
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        // The auth dialog or web form opens only once per payment attempt. onPaymentConfirmed resets
        // cardAuthShown before a new card payment.
        if (paymentStatus.isAuthRequired() && !cardAuthShown) {
            cardAuthShown = true;
            handlePaymentAction(paymentStatus);
        } else if (paymentStatus.isDeclined() && !options.isPaymentTypeChanged()) {
            options.setGpayTransaction(null);
            requestOrderPayment();
            disposeOrderPayment();
            disposeOrderState();
            disposePendingPayment();
            awaitingPayment = false;
            paymentManager.notifyOrderDone(order);
        } else if (paymentStatus.isFailed()) {
            resetPaymentFailure();
            disposeOrderPayment();
            disposeOrderState();
            disposePendingPayment();
            awaitingPayment = false;
            paymentManager.notifyOrderDone(order);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!errorShown) {
                errorShown = true;
                showPaymentError();
            }
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            clearOrderAssignment();
        } else if (paymentStatus.isConfirmed()) {
            paymentManager.markOrderConfirmed(order);
        }
        // Runs after every non-null status, including one that opened auth.
        String amount = paymentStatus.getAmount();
        if (!TextUtils.isEmpty(amount)) {
            try {
                double parsed = Double.parseDouble(amount);
                options.setTipAmount(parsed);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private void showPaymentError() {
        Toast.makeText(this, R.string.finish_order_activity_payment_failure, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns to the options screen. The failure dialog then appears only when its flag conditions
     * hold.
     */
    private void resetPaymentFailure() {
        showPaymentOptions();
        showPaymentFailureDialog();
    }

    /**
     * Does nothing offline. Online, it stops both charge chains, logs the error and shows the
     * toast once. It then marks the order paid by id and notifies that the order is done, and
     * re-enables paying.
     */
    private void onPaymentError(Throwable t) {
        boolean networkAvailable = isNetworkAvailable();
        if (networkAvailable) {
            disposeOrderPayment();
            disposeOrderState();
            progressDialog.dismiss();
            Logger.getInstance().logException(t);
            if (!errorShown) {
                errorShown = true;
                showPaymentError();
            }
            refreshOrderState();
            paymentInProgress = false;
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            awaitingPayment = false;
        }
    }

    /**
     * Shows the dialog only when holdConfirmShown is true and retryAllowed is false, meaning after
     * the type-changed dialog was acknowledged. Its button sets retryAllowed back to true. The
     * type-changed dialog appears once per instance, so this dialog can appear at most once too.
     */
    private void showPaymentFailureDialog() {
        if (progressDialog.isShowing() && !paymentInProgress) {
            progressDialog.dismiss();
        }
        if (!holdConfirmShown) {
            return;
        }
        if (retryAllowed) {
            return;
        }
        PaymentInfoDialog dialog = new PaymentInfoDialog();
        dialog.setTitle(R.string.finish_order_activity_payment_failure_title);
        dialog.setMessage(R.string.finish_order_activity_payment_failure);
        dialog.setButtonText(R.string.available_crews_status_cancel_order_dialog_negative_button);
        dialog.setCancelable(false);
        dialog.setOnPrimaryClick(this::allowRetry);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Returns early once holdConfirmShown is set, so callers must call it before raising that
     * flag, as handleOrderState does.
     */
    private void showPaymentTypeChangedDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (holdConfirmShown) {
            return;
        }
        PaymentInfoDialog dialog = new PaymentInfoDialog();
        dialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        dialog.setMessage(R.string.finish_order_activity_hold_confirm_wait);
        dialog.setButtonText(R.string.app_ok);
        dialog.setCancelable(false);
        dialog.setOnPrimaryClick(this::declineRetry);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void allowRetry() {
        retryAllowed = true;
    }

    private void declineRetry() {
        retryAllowed = false;
    }

    /**
     * Reads the status for orderPaymentId and routes it to handlePaymentResult. It is used after a
     * successful auth result and when the order already has a payment code.
     */
    private void loadPaymentOrder() {
        compositeDisposable.add(PaymentManager.getInstance()
                .fetchPaymentStatus(orderPaymentId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentError));
    }

    /**
     * Charges the saved card. An empty card id only shows the error toast. An existing order code
     * reuses that payment and skips a new charge. The amount is the card amount when positive,
     * else the order amount; a changed payment type forces the order amount. A zero amount with a
     * positive selected bonus, when local or sandbox, also uses the order amount.
     */
    private void startPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        String cardId = options.getCardId();
        if (TextUtils.isEmpty(cardId)) {
            showPaymentError();
            return;
        }
        progressDialog.show();
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Uses 0 as the order id when there is no current order.
        String code = paymentManager.getOrderCode(order != null ? order.getOrderId() : 0);
        if (!TextUtils.isEmpty(code)) {
            orderPaymentId = code;
            loadPaymentOrder();
            return;
        }
        double amount = options.getCardAmount() > 0D ? options.getCardAmount() : options.getOrderAmount();
        if (options.isPaymentTypeChanged()) {
            amount = options.getOrderAmount();
        }
        if (amount == 0D
                && options.isBonusSelected()
            && options.getBonusAmount() > 0D
            && (paymentManager.isSelectedLocal() || paymentManager.isSandboxFlag())) {
            amount = options.getOrderAmount();
        }
        double payAmount = amount;
        paymentDisposable = paymentManager.fetchPaymentObservable(order, false)
                .toFlowable()
                .filter(PaymentStatus::fromResponse)
                .flatMap(status -> paymentManager.pollQuote(cardId, payAmount))
                .flatMap(status -> paymentManager.pollPaymentUntilDone(order))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentError);
        compositeDisposable.add(paymentDisposable);
        paymentRequested = true;
        errorShown = false;
        paymentInProgress = true;
        awaitingPayment = true;
    }

    /**
     * Success callback after onPaymentCalculated saves the amounts. It closes the progress dialog
     * and returns to the options screen.
     */
    private void onPaymentRetry() {
        progressDialog.dismiss();
        showPaymentOptions();
    }

    /**
     * Settles the order with updatePaymentAmounts(true). It completes without a value: success
     * goes to onPaymentSuccess and errors to onCancelError.
     */
    private void requestOrderPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        compositeDisposable.add(paymentManager.updatePaymentAmounts(true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSuccess, this::onCancelError));
    }

    /**
     * Decides whether to settle the order now and whether to show progress. It returns early when
     * payment is allowed with no Google Pay, no code and no feature B. A non-zero distribution
     * amount settles at once. Calc-completed or feature A settles; feature B only shows progress.
     * Otherwise it settles only for a selected bonus with no active payment, not Google Pay, an
     * active order and no card.
     */
    private void checkPaymentState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        if (paymentManager.isPaymentAllowed()
                && !options.isGooglePay()
                && !paymentManager.hasTransactionCode()
                && !paymentManager.isFeatureB()) {
            return;
        }
        if (options.getDistributionAmount() != 0D) {
            requestOrderPayment();
            return;
        }
        if (paymentManager.shouldSaveOptions() && !options.isBonusSelected()) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        if (paymentManager.isSelectedLocal()) {
            return;
        }
        if (options.isGooglePay() && paymentManager.isSandboxFlag()) {
            return;
        }
        if (options.isGooglePay() && !OrderManager.getInstance().isOrderLoaded()) {
            return;
        }
        if (options.isGooglePay() && options.isBonusSelected()) {
            return;
        }
        if (paymentManager.isOptionsLocal()) {
            // For local options, an unfinished order without feature A only shows progress and
            // waits for later updates.
            if (!paymentManager.isFeatureA() && !OrderManager.getInstance().isFinished()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                return;
            }
        }
        if (paymentManager.isCalcCompletedOrder() || paymentManager.isFeatureA()) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else if (paymentManager.isFeatureB()) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            return;
        } else {
            if (!options.isBonusSelected() || paymentManager.hasActivePayment()) {
                return;
            }
            if (options.isGooglePay()) {
                return;
            }
            if (!OrderManager.getInstance().isActiveOrder()) {
                return;
            }
            if (options.isCardPayment()) {
                return;
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        requestOrderPayment();
    }

    /**
     * Runs only when there is a current order. It clears the stored Google Pay transaction and
     * records the order id as a string.
     */
    private void clearOrderAssignment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            paymentManager.getPaymentOptions().setGpayTransaction(null);
            paymentManager.recordOrderPayment(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Marks the current order paid by id, using 0 when there is none, and notifies PaymentManager
     * that it is done.
     */
    private void refreshOrderState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.markOrderPaidById(order != null ? order.getOrderId() : 0);
        paymentManager.notifyOrderDone(order);
    }

    /**
     * Shows completion, which also stops polling and order updates, then clears every remaining
     * subscription and logs payment analytics. paymentInProgress is cleared last.
     */
    private void onPaymentSuccess() {
        progressDialog.dismiss();
        showCompletion();
        Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        refreshOrderState();
        clearDisposables();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.logPaymentFinished();
        tracker.logOrderPaid();
        paymentInProgress = false;
    }

    /**
     * Treats a null throwable, a null message, or the exact message "104" as already settled and
     * shows completion. Any other message shows the toast. The error is logged in both cases.
     */
    private void onCancelError(Throwable t) {
        if (t == null
                || t.getMessage() == null
                || t.getMessage().equals("104")) {
            showCompletion();
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
        Logger.getInstance().logException(t);
    }

    /**
     * Re-fetches the payment for orderPaymentId with the promo code and routes the result to
     * handlePaymentResult.
     */
    private void applyPromoCode(String promo) {
        compositeDisposable.add(PaymentManager.getInstance()
                .fetchPaymentByCode(orderPaymentId, promo)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentError));
    }

    private void reportScreenView() {
        AnalyticsTracker.getInstance().logScreen(this, ActivityNames.finishOrderActivity, getClass(), new Bundle());
    }

    /**
     * Swaps the options view into the container. When pendingFinish is set, analytics are logged
     * and the flag is cleared, then raised again 500 ms later. So repeated calls within 500 ms log
     * only once.
     */
    private void showPaymentOptions() {
        ensurePaymentOptionsView();
        setScreen(R.id.finish_order_content_container, paymentOptionsView);
        if (pendingFinish) {
            pendingFinish = false;
            AnalyticsTracker.getInstance().logPaymentOptionsShown();
            trackPaymentOptionsConfirmOpen();
            scheduleReadyFlag();
        }
    }

    /**
     * Returns early when the completion view is already laid out, and at most offers the rate
     * dialog then. This keeps the one-time completion steps below from repeating.
     */
    private void showCompletion() {
        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            if (!rateAppShown
                    && ReferralManager.getInstance().isReferralShown()
                    && OrderManager.getInstance().isFinished()) {
                showRateAppDialog();
            }
            return;
        }
        completionView = new FinishOrderCompletionView(this);
        completionView.setListener(this);
        setScreen(R.id.finish_order_content_container, completionView);
        // The trip summary: no later order update refreshes it, as the update stream ends below.
        completionView.refreshStatistics();
        // Referral sharing takes priority over the rate dialog when the referral is paid and the
        // order is finished.
        progressDialog.dismiss();
        if (ReferralManager.getInstance().isReferralPaid() && OrderManager.getInstance().isFinished()) {
            openReferralSharing();
        } else if (!rateAppShown && ReferralManager.getInstance().isReferralShown()) {
            showRateAppDialog();
        }
        clearOrderAssignment();
        clearOrderIdentifier();
        trackOrderFinish();
        trackBonusConfirmed();
        // Stops polling and order updates, so nothing switches the screen back after completion.
        disposePendingPayment();
        disposeOrders();

        if (PaymentManager.getInstance().isPaymentAllowed()) {
            PaymentManager.getInstance().markPaymentUsed();
        }
    }

    /**
     * Logs the finished order with its cost. The referral_code is the profile's code when the
     * profile is valid, else the stored phone, else the literal text "null". first_launch comes
     * from isAccountActive as the text "true" or "false". Nothing is logged when options are null.
     */
    private void trackOrderFinish() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble("cost", options.getCost());
            InstallReferrerInfo profile = AuthManager.getInstance().getProfile();
            boolean validProfile = profile != null && profile.isValid();
            if (validProfile) {
                bundle.putString("referral_code", profile.getReferralCode());
                AuthManager.getInstance().clearPending();
            } else if (!TextUtils.isEmpty(AuthManager.getInstance().getStoredPhone())) {
                bundle.putString("referral_code", AuthManager.getInstance().getStoredPhone());
                AuthManager.getInstance().onPause();
            } else {
                bundle.putString("referral_code", "null");
            }
            boolean firstLaunch = AuthManager.getInstance().isAccountActive();
            bundle.putString("first_launch", firstLaunch ? "true" : "false");
            AnalyticsTracker.getInstance().logEvent("on_order_finish", bundle);
            AnalyticsTracker.getInstance().logOrderFinished();
        }
    }

    /**
     * Logs the event only for a positive bonus amount.
     */
    private void trackBonusConfirmed() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null && options.getBonusAmount() > 0) {
            AnalyticsTracker.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    private void trackPaymentOptionsConfirmOpen() {
        AnalyticsTracker.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    private void trackPaymentDistributionOpen() {
        AnalyticsTracker.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    /**
     * Removes the saved order only for a positive id.
     */
    private void clearOrderIdentifier() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getOrderId() > 0) {
            OrderManager.getInstance().removeSavedOrder(String.valueOf(order.getOrderId()));
        }
    }

    @Override
    public void onBackPressed() {
        if (paymentOptionsView != null && paymentOptionsView.isBonusMode()) {
            hidePaymentOptions();
        } else {
            exitCallback = null;
            super.onBackPressed();
        }
    }

    /**
     * Sets referralShown, so onResume can offer the rate dialog after the user returns from
     * sharing.
     */
    private void openReferralSharing() {
        referralShown = true;
        AnalyticsTracker.getInstance().logReferralSharingOpened();
        ReferralCodeSharingActivity.start(this, 0);
    }

    private void onTopBarClick(View view) {
        hidePaymentOptions();
    }

    /**
     * Requires paymentOptionsView to exist. onBackPressed checks this itself, and the top bar that
     * calls onTopBarClick becomes visible only through onBonusMenuShown. Outside bonus mode it
     * does nothing.
     */
    private void hidePaymentOptions() {
        if (paymentOptionsView.isBonusMode()) {
            paymentOptionsView.onBackPressed2();
            topBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the dialog at most once per instance, and only when ReferralManager allows it. Marking
     * the flag before showing blocks a second call.
     */
    private void showRateAppDialog() {
        if (rateAppShown || !ReferralManager.getInstance().canShowRateApp()) {
            return;
        }
        rateAppShown = true;
        RateAppDialog rateAppDialog = new RateAppDialog();
        rateAppDialog.setListener(this);
        rateAppDialog.setCancelable(false);
        rateAppDialog.show(getSupportFragmentManager(), TAG_RATE_APP_DIALOG);
    }

    /**
     * Tries the store app's market URI first, then the web page. If no activity resolves either
     * intent, it shows a short toast.
     */
    public void openPlayStore() {
        PackageManager pm = getPackageManager();
        final String packageName = getPackageName();
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
        if (marketIntent.resolveActivity(pm) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(pm) != null) {
            startActivity(webIntent);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mapping runs on the main thread, because observeOn comes before the map steps. The payment
     * fetch runs on io, and the result returns to the main thread. An error ends the stream and
     * leaves the handle disposed.
     */
    private void subscribeOrders() {
        // A new subscription is made only if none is held or the current one fails the isDisposed() check.
        // onConnectionRestored relies on this to subscribe again.
        if (ordersDisposable == null || ordersDisposable.isDisposed()) {
            ordersDisposable = OrderManager.getInstance()
                    .observeOrderUpdates()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .map((io.reactivex.functions.Function<Order, Order>) new FinishOrderUpdater(this))
                    .map((io.reactivex.functions.Function<Order, Order>) new FinishOrderNotifier(this))
                    .filter(this::isReadyToFinish)
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMapSingle(order -> PaymentManager.getInstance().fetchPaymentRx(order, true))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::handlePaymentResult, this::onPaymentError);
            compositeDisposable.add(ordersDisposable);
        }
    }

    @Override
    protected void onConnectionRestored() {
        if (!isNetworkAvailable()) {
            return;
        }

        subscribeOrders();
        subscribePaymentStatus();
        dismissBonusHint();
    }

    @Override
    protected void onConnectionLost() {
        if (isNetworkAvailable()) {
            return;
        }
        showBonusHintDialog();
        disposeOrderPayment();
        disposeOrderState();
        disposePendingPayment();
    }

    /**
     * Polls only when there is a current order and checkOrderCardPaid is true. Results go through
     * handlePaymentCheck.
     */
    private void subscribeOrderPaymentIfNeeded() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }
        PaymentManager manager = PaymentManager.getInstance();
        if (!manager.checkOrderCardPaid(order)) {
            return;
        }
        pendingDisposable = manager.pollPaymentStatus(order, true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentCheck, this::onPaymentError);
        compositeDisposable.add(pendingDisposable);
    }

    /**
     * Confirmed, auth-required, declined and failed statuses show progress and pass to
     * handlePaymentResult. Any other non-null status closes progress and stops polling. A null
     * status, or one with a null status value, is ignored.
     */
    private void handlePaymentCheck(PaymentStatus paymentStatus) throws Exception {
        if (paymentStatus != null
                && paymentStatus.getStatus() != null) {
            if (paymentStatus.isConfirmed()
                    || paymentStatus.isAuthRequired()
                    || paymentStatus.isDeclined()
                    || paymentStatus.isFailed()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                handlePaymentResult(paymentStatus);
            } else {
                progressDialog.dismiss();
                disposePendingPayment();
            }
        }
    }

    /**
     * Polls only while awaitingPayment is set and an order exists. Unlike
     * subscribeOrderPaymentIfNeeded, results go straight to handlePaymentResult.
     */
    private void subscribePaymentStatus() {
        if (awaitingPayment) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            PaymentManager paymentManager = PaymentManager.getInstance();
            if (order != null) {
                pendingDisposable = paymentManager.pollPaymentStatus(order, true)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::handlePaymentResult, this::onPaymentError);
                compositeDisposable.add(pendingDisposable);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PAYMENT_AUTH) {
            if (resultCode == Activity.RESULT_OK) {
                loadPaymentOrder();
            }
        } else if (requestCode == REQUEST_CODE_ADD_CARD_FINISH_ORDER) {
            if (resultCode == Activity.RESULT_OK) {
                if (paymentOptionsView != null) {
                    paymentOptionsView.resetPaymentOptions();
                }
            }
        } else if (requestCode == 42) {
            // For the Google Pay result, OK stores the card info and, when a token is present,
            // stores it and starts the charge; without a token the pay button is enabled again.
            // Cancel re-enables the button. Other result codes change nothing.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    PaymentData paymentData = PaymentData.getFromIntent(data);
                    String token = extractPaymentToken(paymentData);
                    PaymentManager.getInstance().getPaymentOptions().setGpayCardInfo(parseGpayCardInfo(paymentData));
                    if (paymentData != null && !TextUtils.isEmpty(token)) {
                        PaymentManager.getInstance().getPaymentOptions().setCardToken(token);
                        startCardPayment();
                    } else if (paymentOptionsView != null) {
                        paymentOptionsView.setPayButtonState(true);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setPayButtonState(true);
                    }
                    break;
            }
        }
    }

    @Override
    public void onPaymentCalculated(double bonus, double expense, double portion, double total) {
        progressDialog.show();
        requestCharge(bonus, expense, portion, total, this::onPaymentRetry);
    }

    @Override
    public void onPromoApplied(String code) {
        applyPromoCode(code);
    }

    @Override
    public void onPaymentConfirmed() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options.isCashPayment()
                || options.isCorporatePayment()
                || options.isTerminalPayment()
                || options.isBonusOnlyPayment()) {
            progressDialog.show();
            requestOrderPayment();
        } else if (options.isCardPayment()) {
            cardAuthShown = false;
            startPayment();
        } else if (options.isGooglePay()) {
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(false);
            }
            requestPaymentData();
        }
    }

    @Override
    public void onPaymentOptionsShown() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void onBonusMenuShown() {
        topBarView.setVisibility(View.VISIBLE);
        setTitleRes(R.string.select_payment_options_bonus);
        trackPaymentDistributionOpen();
    }

    @Override
    public void onBonusMenuHidden() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void onBonusConfirmed() {
        topBarView.setVisibility(View.GONE);
    }

    @Override
    public void onCompleted() {
        AnalyticsTracker.getInstance().logOrderCompleted();
        clearDisposables();
        deleteOrder();
        AppRepository.getInstance().clearCache();
        PaymentManager.getInstance().setForceRefresh(true);
        MainActivity.start2(this);
        finish();
    }

    private void deleteOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().cancelOrderById(order.getOrderId());
        }
    }

    @Override
    protected void onGooglePayReady() {
        if (!OrderManager.getInstance().isActiveOrder()) {
            return;
        }
        if (paymentOptionsView == null) {
            ensurePaymentOptionsView();
            showPaymentOptions();
        }
        paymentOptionsView.refreshView();
    }

    @Override
    public void onCancel() {
        AddCardActivity.start(this);
    }

    @Override
    public void onCardAuthCancelled() {
        progressDialog.dismiss();
    }

    @Override
    public void onNotNow() {
        AnalyticsTracker.getInstance().logRateAppAction("not_now");
    }

    @Override
    public void onDoNotAsk() {
        ReferralManager.getInstance().clearCurrent();
        AnalyticsTracker.getInstance().logRateAppAction("do_not_ask");
    }

    @Override
    public void onRateNow() {
        openPlayStore();
        ReferralManager.getInstance().clearCurrent();
        AnalyticsTracker.getInstance().logRateAppAction("rate_now");
    }

    /**
     * Refreshes an existing options view, then fetches cards. The card list itself is unused:
     * success shows the view's options, and failure reloads them and logs.
     */
    private void loadCards() {
        if (paymentOptionsView != null) {
            paymentOptionsView.refreshData();
        }
        compositeDisposable.add(ClientInfoProvider.getInstance()
                .getCards()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCardsLoaded, this::onCardsLoadError));
    }

    private void onCardsLoadError(Throwable t) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.reloadPaymentOptions();
        }
        Logger.getInstance().logException(t);
    }

    private void onCardsLoaded(List cardInfos) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.showPaymentOptions();
        }
    }

    private void onDistributionError(Throwable throwable) throws Exception {
        progressDialog.dismiss();
        Logger.getInstance().logException(throwable);
        Toast.makeText(this, R.string.activity_finish_order_distribution_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves the amounts with the final flag false. On success it calls the given callback, and
     * errors go to onDistributionError.
     */
    private void requestCharge(
            double bonus,
            double expense,
            double portion,
            double total,
            SuccessCallback successListener
    ) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        compositeDisposable.add(paymentManager.savePaymentAmounts(bonus, expense, portion, total, false)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(successListener::onSuccess, this::onDistributionError));
    }

    /**
     * Static bridge that runs handleOrderUpdate and returns the same order, so it fits a map step
     * in a stream.
     */
    public static Order onOrderChanged(FinishOrderActivity activity, Order order) {
        activity.handleOrderUpdate(order);
        return order;
    }

    /**
     * Static bridge that runs handleOrderState and returns the same order unchanged.
     */
    public static Order onOrderProcess(FinishOrderActivity activity, Order order) {
        activity.handleOrderState(order);
        return order;
    }

    /**
     * Ignored when the payment type has changed. A paid order runs onPaymentSuccess. A failed one
     * raises pendingFinish, and closes progress and shows the toast once, only while no charge is
     * running.
     */
    private Order handleOrderUpdate(Order order) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options.isPaid() && !options.isPaymentTypeChanged()) {
            onPaymentSuccess();
        } else if (options.isPaymentFailed() && !options.isPaymentTypeChanged()) {
            pendingFinish = true;
            if (!paymentInProgress) {
                progressDialog.dismiss();
            }
            if (!errorShown && !paymentInProgress) {
                errorShown = true;
                showPaymentError();
            }
        }
        return order;
    }

    /**
     * Lets an update through when setup is needed while awaiting confirmation, or when a card
     * charge was requested. For example, after startPayment every update triggers fetchPaymentRx
     * until onResume clears paymentRequested.
     */
    private boolean isReadyToFinish(Order order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        boolean needsSetup = paymentManager.needsPaymentSetup();
        boolean waitingConfirm = options.isWaitingConfirmation();
        boolean cardPayment = options.isCardPayment();
        return (waitingConfirm && needsSetup) || (cardPayment && paymentRequested);
    }

    /**
     * Fetches a quote only for a card payment with a card id and a positive card amount. The
     * result's amount becomes the tip, and errors are only logged.
     */
    private void applyPendingBonus() {
        PaymentManager manager = PaymentManager.getInstance();
        if (!manager.getPaymentOptions().isCardPayment()) {
            return;
        }
        String cardId = manager.getPaymentOptions().getCardId();
        if (TextUtils.isEmpty(cardId)) {
            return;
        }
        double amount = manager.getPaymentOptions().getCardAmount();
        if (amount <= 0D) {
            return;
        }
        compositeDisposable.add(manager.fetchQuote(cardId, amount)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onQuoteLoaded, throwable -> Logger.getInstance().logException(throwable)));
    }

    private void onQuoteLoaded(PaymentStatus status) throws Exception {
        if (status != null && !TextUtils.isEmpty(status.getAmount())) {
            applyAmount(status);
        }
    }

    /**
     * Parse errors and a null amount are swallowed, leaving the tip unchanged.
     */
    private void applyAmount(PaymentStatus status) {
        try {
            PaymentManager.getInstance().getPaymentOptions().setTipAmount(Double.parseDouble(status.getAmount()));
        } catch (NumberFormatException | NullPointerException ignored) {
        }
    }

    /**
     * Stores the payment id for loadPaymentOrder and applyPromoCode. "amount" opens the card-auth
     * dialog. "web_form" stores the form URL with setNote and opens the auth screen. Any other
     * type shows nothing.
     */
    private void handlePaymentAction(PaymentStatus status) {
        orderPaymentId = status.getPaymentId();
        String authType = status.getAuthType();
        if ("amount".equals(authType)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), TAG_CARD_AUTH_DIALOG);
        } else if ("web_form".equals(authType)) {
            PaymentManager.getInstance().setNote(status.getWebFormUrl());
            PaymentAuthActivity.start(this);
        }
    }

    /**
     * On the first update, it runs the one-time setup in order: bonus quote, screen choice,
     * settlement check, pending poll. Every update refreshes the views. It then checks, in order:
     * a fully bonus-paid card shortcut, the type-changed dialog, completion, a referral check and
     * the aborted-order dialog.
     */
    private Order handleOrderState(Order order) {
        if (!initialized) {
            initialized = true;
            applyPendingBonus();
            prepareOrder();
            checkPaymentState();
            subscribeOrderPaymentIfNeeded();
        }
        hideViews();
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions options = manager.getPaymentOptions();
        if (order.isPayTypeDefined()) {
            double bonusToApply = options.getCardAmount();
            boolean paidByCard = options.isCardPayment();
            double total = options.getCost();
            double currentBonus = options.getBonusAmount();
            // Covers a card payment with no card amount where the bonus equals the cost, for
            // example cost 400 and bonus 400. With feature A it settles, shows completion and
            // stops.
            if (paidByCard && bonusToApply <= 0D && (currentBonus == total)) {
                if (manager.isFeatureA()) {
                    requestOrderPayment();
                    progressDialog.dismiss();
                    showCompletion();
                    return order;
                }
            }
        }
        // Shows the dialog before raising holdConfirmShown, because showPaymentTypeChangedDialog
        // returns once that flag is set.
        if (options.isPaymentTypeChanged() && !holdConfirmShown) {
            showPaymentTypeChangedDialog();
            holdConfirmShown = true;
            showPaymentOptions();
            refreshOrderState();
            return order;
        }
        // Completion needs no bonus selected, a zero bonus amount and no active payment, plus a
        // finished or calc-completed order or a non-zero distribution.
        if (!options.isBonusSelected() && options.getBonusAmount() == 0D && !manager.hasActivePayment()
                && (order.isFinished() || order.isCalcCompleted() || options.getDistributionAmount() != 0D)) {
            showCompletion();
        }
        if (order.isCalcCompleted()) {
            compositeDisposable.add(ClientInfoProvider.getInstance()
                    .getCards()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onReferralCheck, throwable -> Logger.getInstance().logException(throwable)));
        }
        // The aborted-order dialog shows once. It uses the cancel reason when it is not empty, and
        // its confirm leaves through onCompleted.
        if (order.isAborted() && !cancelOrderDialogShown) {
            cancelOrderDialogShown = true;
            CancelledWarningDialog warningDialog = new CancelledWarningDialog();
            String clientName = order.getCancelReason();
            if (!TextUtils.isEmpty(clientName)) {
                warningDialog.setMessage(clientName);
            }
            warningDialog.setListener(this::onCompleted);
            warningDialog.setCancelable(false);
            warningDialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }
        return order;
    }

    /**
     * The card list is ignored. Only the referral-paid state decides whether sharing opens.
     */
    private void onReferralCheck(List list) throws Exception {
        if (ReferralManager.getInstance().isReferralPaid()) {
            openReferralSharing();
        }
    }

    /**
     * No-argument success hook for requestCharge. onPaymentSuccess is its only implementation
     * here.
     */
    private interface SuccessCallback {
        void onSuccess();
    }
}
