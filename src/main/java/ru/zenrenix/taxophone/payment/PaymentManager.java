/*
 * Keeps the app's payment state in one process-wide instance and connects it to the payment
 * server, the Google Pay client and per-order caches. A mutable PaymentOptions holds the chosen
 * payment type and amounts, and most flags and formatters either read it or pass straight through
 * to static configuration helpers. Most network calls come back as lazy Rx Singles, Observables or
 * Flowables that do their work only when subscribed. startPayment and loadPaymentList start at
 * once and publish into ReplaySubjects, which are read through getOrderResultSubject and
 * getCardsLoadedSubject. pollPaymentUntilDone keeps the cached payment id in step with the server
 * status, and getOrderCode and hasActivePayment read that id. The bonus chosen while ordering is
 * held in PaymentOptions and bonusMaxUsage, and onOrderCreated copies it into the order fields.
 */
package ru.zenrenix.taxophone.payment;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.modules.payment.core.PaymentFeatures;
import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.modules.payment.core.api.PaymentTokenApi;
import ru.zenrenix.taxophone.payment.cache.PaymentCache;
import ru.zenrenix.taxophone.payment.cache.PaymentConfig;
import ru.zenrenix.taxophone.payment.cache.PaymentFlags;
import ru.zenrenix.taxophone.payment.cache.PaymentStorage;
import ru.zenrenix.taxophone.payment.network.AmountFormatter;
import ru.zenrenix.taxophone.payment.network.PaymentApiClient;
import ru.zenrenix.taxophone.payment.network.PaymentMethods;
import ru.zenrenix.taxophone.payment.network.PaymentRequests;
import ru.zenrenix.taxophone.payment.wallet.GatewayConfig;
import ru.zenrenix.taxophone.payment.wallet.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentStatus;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;

public class PaymentManager {

    /**
     * Volatile so that double-checked locking in getInstance never hands out a partly built
     * manager; reset() sets it back to null.
     */
    private static volatile PaymentManager instance;

    private PaymentOptions paymentOptions;
    private final PaymentsClient paymentsClient;
    private final GooglePayRequestBuilder paymentState;
    /**
     * Raised by loadPaymentList and lowered in onLoadFinished. If waitForCards throws,
     * onLoadFinished never runs and the flag stays true.
     */
    private boolean paymentsLoading;
    /**
     * Static, so its value outlives reset(): a manager built after a reset sees whatever was last
     * passed to setCardAvailable.
     */
    private static boolean cardAvailable;
    private String startAddress;
    private String endAddress;
    private String note;
    /**
     * Set when startPayment begins and cleared in onPaymentConfirmed, whether the card was
     * confirmed or not.
     */
    private boolean transactionInProgress;
    private final PublishSubject<Boolean> cardsSubject = PublishSubject.create();
    /**
     * Null until the first loadPaymentList, which puts a new subject here on every call.
     */
    private ReplaySubject<Boolean> paymentsLoadingSubject;
    /**
     * Read by processCardList when the card list arrives, so the value that counts is the one in
     * place when the request finishes, not when it was built.
     */
    private boolean forceRefresh;
    private ReplaySubject<Boolean> paymentResultSubject;
    /**
     * The max flag of the bonus chosen while the order is being made (its amount is the options'
     * bonus sum, 0 meaning "as much as possible"), and the bonus of the created order, -1 while
     * none is set.
     */
    private boolean bonusMaxUsage;
    /**
     * Any value above -1, including 0, counts as a set bonus in hasOrderBonus.
     */
    private double orderBonusValue = -1;
    private boolean orderBonusMaxUsage;

    private PaymentManager() {
        paymentOptions = new PaymentOptions();
        // The gateway config goes into the builder before the PaymentsClient is created from it,
        // and both fields keep these objects for the life of the instance.
        paymentState = new GooglePayRequestBuilder();
        paymentState.setGatewayConfig(createGateParams());
        paymentsClient = paymentState.createPaymentsClient();
    }

    public static PaymentManager getInstance() {
        // Only the first check runs unlocked; the second, inside the lock, stops two threads that
        // both saw null from building two managers.
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    private void clearPaymentOptions() {
        paymentOptions.clearPaymentSettings();
    }

    private String getMerchantId() {
        return PaymentConfig.getMerchantId();
    }

    private void saveOptionsIfNeeded() {
        // Both switches depend on what PaymentOptions currently reports, so the same call can
        // leave different settings depending on state.
        if (paymentOptions.isCashlessNCash()) {
            paymentOptions.setPaymentCashless();
        }
    }

    private String getGatewayId() {
        return PaymentConfig.getGatewayId();
    }

    private GpayTransaction saveTransaction(GpayTransaction transaction) throws Exception {
        //сохранение транзакции Google Pay
        if (paymentOptions.isGpayPayment() && transaction != null) {
            paymentOptions.setGpayTransaction(transaction);
            // Unlike Gson's default, which skips transient and static fields, final fields are
            // left out of the cached JSON as well.
            String transactionString = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                            Modifier.STATIC)
                    .create().toJson(transaction);
            logTransaction(transactionString);
        }
        return transaction;
    }

    private void logTransaction(String transactionString) {
        PaymentCache.saveGpayTransaction(transactionString);
    }

    private void saveOptionsIfActive() {
        if (isEntityMode()) {
            paymentOptions.setPaymentCashless();
        }
    }

    private GatewayConfig createGateParams() {
        return new GatewayConfig(this.getMerchantId(), this.getGatewayId(), null);
    }

    private Boolean onPaymentConfirmed(SavedCard cardDef, Boolean confirmed) throws Exception {
        // Cleared before the check, so an unconfirmed card also ends the transaction flag.
        transactionInProgress = false;
        // The IOException travels down the Rx chain and reaches the result subject as onError, so
        // subscribers see an error instead of false.
        if (!confirmed) throw new IOException();
        PaymentStorage.saveCard(cardDef);
        // The saved card's id is passed on as the key for clearing the selected card id.
        recordPaymentId(cardDef.getId());
        notifyOrderInfos();
        return true;
    }

    private static SavedCard checkSavedCard(SavedCard card) throws Exception {
        // A null card from bindCard becomes an IOException and so an error of the Single;
        // otherwise the card is added to the bound cards before it is returned.
        if (card == null) {
            throw new IOException();
        }
        PaymentStorage.addBoundCard(card);
        return card;
    }

    private static PaymentStatus handlePaymentStatus(Order order, PaymentStatus status) throws Exception {
        // Error statuses leave the cache alone. A pending status stores its payment id under the
        // order, which makes hasActivePayment true. A completed one removes both the id and the
        // in-progress mark for that order.
        if (!status.isError()) {
            if (!status.isCompleted()) {
                PaymentCache.saveCachedPaymentId(order.getOrderId(), status.getPaymentId());
            } else {
                PaymentCache.clearCachedPaymentId(order.getOrderId());
                PaymentCache.clearCardPaymentInProgress(order.getOrderId());
            }
        }
        return status;
    }

    private static CardBinding checkCardBinding(CardBinding binding) throws Exception {
        // A null binding becomes an IOException, which the Single reports as an error.
        if (binding == null) {
            throw new IOException();
        }
        return binding;
    }

    private PaymentCard getFirstPaymentMethod() {
        return PaymentMethods.getFirstPaymentCard();
    }

    private PaymentMethod getSecondPaymentMethod() {
        return PaymentMethods.getSecondPaymentMethod();
    }

    private PaymentMethod getThirdPaymentMethod() {
        return PaymentMethods.getThirdPaymentMethod();
    }

    private PaymentCard getFourthPaymentMethod() {
        return PaymentMethods.getFourthPaymentCard();
    }

    /**
     * The flag is raised and a new result subject is created on every call. getOrderResultSubject
     * returns null until the first call, and earlier subscribers keep the previous subject. The
     * subject replays the result to the list, which subscribes after the request has started.
     */
    public void startPayment(SavedCard cardDef) {
        // The flag is raised before the request starts, so isTransactionInProgress is true at once
        // when this returns.
        transactionInProgress = true;
        paymentResultSubject = ReplaySubject.create();
        // subscribe() here starts the call right away on the io scheduler; confirmCard gets only
        // the card id, and the result is mapped through onPaymentConfirmed on the same scheduler.
        Observable.fromCallable(() -> PaymentApi.confirmCard(cardDef.getId()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(state -> onPaymentConfirmed(cardDef, state))
                .subscribe(paymentResultSubject);
    }

    public boolean isPaymentsLoading() {
        return paymentsLoading;
    }

    public void notifyOrderDone(Order order) {
        if (order == null) return;
        PaymentCache.clearCardPaymentInProgress(order.getOrderId());
    }

    public void clearStoredPayments() {
        PaymentStorage.clearCards();
    }

    public boolean isTransactionInProgress() {
        return transactionInProgress;
    }

    public Single<Boolean> loadFirstPaymentMethod() {
        // The card is picked when this method is called; loading it waits for subscription. A true
        // result clears the Google Pay transaction cached for the current order.
        PaymentCard pm = getFirstPaymentMethod();
        return Single.fromCallable(() -> PaymentMethods.loadPaymentCard(pm))
                .map(this::updateOrderSafely);
    }

    public boolean isApplicationMode() {
        // Both mode checks are exact, case-sensitive comparisons against the configured mode
        // value.
        return PaymentConfig.getPaymentModeValue().equals("application");
    }

    public void reset() {
        // Holders of the old reference keep the old manager; the next getInstance builds a new one
        // with a fresh PaymentsClient and fresh options.
        PaymentManager.this.resetOptions();
        instance = null;
    }

    public boolean isWebformMode() {
        return PaymentConfig.getPaymentModeValue().equals("webform");
    }

    public void resetAll() {
        // The order matters: the entity-mode step runs after the settings are cleared, so in
        // entity mode cashless is the last type set.
        this.saveOptionsIfNeeded();
        this.clearPaymentOptions();
        this.saveOptionsIfActive();
    }

    public void resetOptions() {
        // Replaces the whole options object; earlier callers of getPaymentOptions keep the old
        // instance.
        paymentOptions = new PaymentOptions();
    }

    public boolean isOrderFlagSet() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        if (o != null) {
            // The order id is passed as a string here, while the other per-order cache calls take
            // it as a number.
            return PaymentCache.isBonusesSelected(String.valueOf(o.getOrderId()));
        } else {
            return false;
        }
    }

    public void clearPaymentState() {
        this.clearPaymentOptions();
    }

    public Single<SavedCard> getPaymentForCard(CardForGate cardForGate, String client_info_id) {
        // bindCard runs only on subscription; a null result turns into an error through
        // checkSavedCard.
        return Single.fromCallable(() -> PaymentApi.bindCard(cardForGate, client_info_id))
                .map(PaymentManager::checkSavedCard);
    }

    public boolean isPaymentAllowed() {
        if (paymentOptions != null) {
            // Needs both the configured card switch and a payable amount in the current options.
            return isCardEnabled() && paymentOptions.hasPayableAmount();
        }
        return false;
    }

    public PublishSubject<Boolean> getCardsSubject() {
        return cardsSubject;
    }

    /**
     * Метод сохранения суммы оплаты
     */
    public io.reactivex.Completable savePaymentAmounts(double orderAmount, double serviceFeeAmount, double bonusTipPercent, double cashAmount, boolean useCashless) {
        // Runs on this call, before the request is built, so the options are changed even if the
        // Completable is never subscribed.
        fixZeroAmounts();
        // The options are written only after updateAmounts returns normally; a failed request
        // leaves them unchanged.
        return io.reactivex.Completable.fromAction(() -> PaymentRequests.updateAmounts(orderAmount, serviceFeeAmount, bonusTipPercent, cashAmount, useCashless))
                .doOnComplete(() -> {
                    applyAmounts(serviceFeeAmount, bonusTipPercent, cashAmount, orderAmount);
                });
    }

    private void applyAmounts(double orderAmount, double serviceFeeAmount, double bonusTipPercent, double cashTipValue) throws Exception {
        // The first argument goes to the cash amount, the second to cashless, the third to the
        // card amount and the fourth to the limit.
        this.paymentOptions.setCashAmount(orderAmount);
        this.paymentOptions.setCashlessAmount(serviceFeeAmount);
        this.paymentOptions.setCardAmount(bonusTipPercent);
        this.paymentOptions.setLimitAmount(cashTipValue);
    }

    public String getPaymentLabel() {
        return PaymentConfig.getPaymentLabelText();
    }

    public io.reactivex.Completable updatePaymentAmounts(boolean oldState) {
        // Amounts are fixed and read now, so the request sends these values even if the options
        // change before subscription.
        fixZeroAmounts();
        final double tlimit = paymentOptions.getLimitAmount();
        final double tcash = paymentOptions.getCashAmount();
        final double tcashless = paymentOptions.getCashlessAmount();
        final double tcard = paymentOptions.getCardAmount();
        // Sent in the order limit, cash, cashless, card, followed by the given flag.
        return io.reactivex.Completable.fromAction(() -> PaymentRequests.updateAmounts(tlimit, tcash, tcashless, tcard, oldState));
    }

    private void fixZeroAmounts() {
        // For card or Google Pay with no card amount, the cash amount moves to the card first; for
        // example card 0 and cash 500 become card 500 and cash 0.
        if (paymentOptions.getCardAmount() == 0 && (paymentOptions.isCardPayment() || paymentOptions.isGpayPayment()) && paymentOptions.getCashAmount() > 0) {
            paymentOptions.setCardAmount(paymentOptions.getCashAmount());
            paymentOptions.setCashAmount(0);
        } else if (paymentOptions.getCardAmount() == 0 && (paymentOptions.isCardPayment() || paymentOptions.isGpayPayment()) && paymentOptions.getCashlessAmount() > 0) {
            paymentOptions.setCardAmount(paymentOptions.getCashlessAmount());
            paymentOptions.setCashlessAmount(0);
        }
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getAmountScale() {
        // The scale depends on the configured payment tag.
        return AmountFormatter.getScale(PaymentConfig.getPaymentTag());
    }

    public void updateDiscountFlag(boolean enabled) {
        Order o = OrderManager.getInstance().getCurrentOrder();
        if (o != null) {
            // Stored per current order; with no current order the call does nothing.
            PaymentCache.setBonusOptionMax(o.getOrderId(), enabled);
        }
    }

    public boolean hasCardPayment() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        if (o != null) {
            return PaymentCache.isBonusOptionMax(o.getOrderId());
        } else {
            return false;
        }
    }

    public GpayTransaction saveTransactionSafely(GpayTransaction transaction) {
        try {
            // Checked exceptions thrown by saveTransaction are rethrown unchanged through
            // sneakyThrow, so this can be used in an Rx map that takes no checked exceptions.
            saveTransaction(transaction);
            return transaction;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void markPaymentUsed() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        if (o != null) {
            PaymentCache.markBonusOrderFinished(o.getOrderId());
        }
    }

    public double getOptionsAmount() {
        if (paymentOptions != null) return paymentOptions.getLimitAmount();
        return 0.0;
    }

    public void setOptionsAmount(double amount) {
        if (paymentOptions != null) paymentOptions.setLimitAmount(amount);
    }

    public double getAmountLimit() {
        return PaymentFlags.getAmountLimit();
    }

    public void markOrderCompleted() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        if (o != null) {
            PaymentCache.markOrderWithBonus(o.getOrderId());
        }
    }

    public String getOrderCode(long orderId) {
        // Null or empty when no pending status has been cached for the order; hasActivePayment
        // relies on this.
        String token = PaymentCache.getCachedPaymentId(orderId);
        return token;
    }

    public void setForceRefresh(boolean force) {
        forceRefresh = force;
    }

    public String getPaymentToken() {
        return PaymentConfig.getPaymentTokenKey();
    }

    public void markOrderConfirmed(Order order) {
        if (order == null) return;
        PaymentCache.setCardPaymentInProgress(order.getOrderId());
    }

    public int getAmountPrecision() {
        return PaymentConfig.getMinorScale();
    }

    public List<SavedCard> getCardList() {
        List<SavedCard> cards = PaymentStorage.getCards();
        // A null from storage gives a new empty list, which is not written back to storage.
        if (cards == null) cards = new ArrayList<>();
        return cards;
    }

    public Boolean updateOrderSafely(Boolean result) {
        try {
            // Same rethrow pattern as saveTransactionSafely; the result passes through unchanged.
            onOrderUpdated(result);
            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private Boolean onOrderUpdated(Boolean result) throws Exception {
        // Only a true result clears the current order's Google Pay transaction; false or a missing
        // current order leaves the cache as it is.
        if (result) {
            Order o = OrderManager.getInstance().getCurrentOrder();
            if (o != null) {
                recordOrderPayment(String.valueOf(o.getOrderId()));
            }
        }
        return result;
    }

    public void limitAmount(double limit) {
        if (paymentOptions != null) {
            // The stored value is capped at the total; for example limit 300 with total 200 stores
            // 200.
            paymentOptions.setTipPercent(Math.min(limit, paymentOptions.getTotalAmount()));
        }
    }

    public int getPaymentCount() {
        return PaymentStorage.getCardCount();
    }

    public void setCardAvailable(boolean available) {
        cardAvailable = available;
    }

    private void recordPaymentId(String orderId) {
        PaymentCache.clearSelectedCardId(orderId);
    }

    public double getCommissionRate() {
        return PaymentFlags.getCommissionRate();
    }

    public void clampOptionsAmount() {
        if (paymentOptions != null) {
            // The same cap, with the options' own limit amount as input.
            paymentOptions.setTipPercent(Math.min(paymentOptions.getLimitAmount(), paymentOptions.getTotalAmount()));
        }
    }

    public String getCurrencySymbol() {
        return PaymentFlags.getCurrencySymbol();
    }

    public void updateOrderCardFlag(boolean enabled) {
        Order o = OrderManager.getInstance().getCurrentOrder();
        if (o != null) {
            // The current order serves only as a guard; the flag is stored without its id.
            PaymentCache.setBonusesSelected(enabled);
        }
    }

    public double getMinimalAmount() {
        return PaymentFlags.getMinimalAmount();
    }

    public void setOptionsFlag(boolean isActiveOrder) {
        if (paymentOptions != null) {
            paymentOptions.setAutoPaymentEnabled(isActiveOrder);
        }
    }

    public double getMaxAmount() {
        if (paymentOptions != null) {
            // Bounded by the total; for example 150 against a total of 100 returns 100.
            return Math.min(paymentOptions.getTipPercent(), paymentOptions.getTotalAmount());
        }
        return 0;
    }

    public boolean isPaymentSelectionEnabled() {
        return PaymentFeatures.isPaymentSelectionEnabled();
    }

    public String getPaymentMode() {
        return PaymentConfig.getPaymentMode();
    }

    public boolean isPaymentPromptEnabled() {
        return PaymentFeatures.isPaymentPromptEnabled();
    }

    public String getPaymentSuffix() {
        return PaymentConfig.getPaymentSuffixValue();
    }

    public boolean isCalcCompletedOrder() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        // Needs the feature switch and a current order whose state is exactly "calc_completed".
        return PaymentFeatures.isCalcCompletedFeature() && (o != null) && "calc_completed".equals(o.getState());
    }

    public boolean isPaymentSupported() {
        return PaymentConfig.isPaymentEnabled();
    }

    public String getCurrencyFormat() {
        return PaymentConfig.getCurrencyFormatValue();
    }

    public boolean isPaymentNoticeEnabled() {
        return PaymentFeatures.isPaymentNoticeEnabled();
    }

    public void updatePaymentOptions() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        if (paymentOptions != null && clientInfo != null) {
            double totalAmount = paymentOptions.getTotalAmount();
            boolean auto = paymentOptions.isAutoPaymentEnabled();
            double cost = paymentOptions.getLimitAmount();
            double bonusOutMax = clientInfo.getMaxBonusAvailable();
            // Only with auto payment on; otherwise the per-order discount flag is left as it was.
            if (auto) {
                // Exact double comparison: total 200 with limit 200, or with 200 max bonus, sets
                // the flag; 199.99 against 200 clears it.
                boolean canPay = ((totalAmount == cost) || (totalAmount == bonusOutMax));
                updateDiscountFlag(canPay);
            }
        }
    }

    public ReplaySubject<Boolean> getOrderResultSubject() {
        return paymentResultSubject;
    }

    public boolean isPaymentConfirmationEnabled() {
        return PaymentFeatures.isPaymentConfirmationEnabled();
    }

    public boolean isCardEnabled() {
        return PaymentConfig.isCardEnabled();
    }

    public double applyLimit(double totalAmount) {
        if ((paymentOptions != null) && (totalAmount > 0)) {
            return paymentOptions.getRemainingAfterDiscount(totalAmount);
        }
        return totalAmount;
    }

    public Single<CardBinding> fetchCardBinding(CardForGate cardForGate) {
        return Single.fromCallable(() -> PaymentApi.requestBinding(cardForGate))
                .map(PaymentManager::checkCardBinding);
    }

    public boolean isPaymentSettingEnabled() {
        return PaymentConfig.isPaymentSettingEnabled();
    }

    public String getPaymentTag() {
        return PaymentConfig.getPaymentTag();
    }

    public boolean hasOptionsFlag() {
        if (paymentOptions != null) {
            return paymentOptions.hasTwoCompanyPoints();
        } else {
            return false;
        }
    }

    public String formatAmount(double amount) {
        return String.format(LocaleProvider.getInstance().getLocale(),
                getPaymentSuffix(), amount);
    }

    /**
     * Where the cost is shown in time, amounts count minutes: 90 gives "1 h 30 min", 45 gives
     * "45 min".
     */
    public String convertMoneyToTime(double amount) {
        // Rounds half up before picking the format: 59.5 becomes 60 and takes the hours branch
        // with 1 and 0.
        long minutes = Math.round(amount);
        android.content.Context context = ru.zenrenix.taxophone.TaxophoneApplication.instance();
        if (minutes < 60) {
            return context.getString(ru.zenrenix.taxophone.R.string.time_minutes_abbr, minutes);
        }
        return context.getString(ru.zenrenix.taxophone.R.string.time_hours_minutes_abbr, minutes / 60, minutes % 60);
    }

    public Single<Boolean> loadSecondPaymentMethod() {
        // The card comes from getFourthPaymentMethod when this is called; unlike
        // loadFirstPaymentMethod, the result does not pass through updateOrderSafely.
        PaymentCard cardDef = getFourthPaymentMethod();
        return Single.fromCallable(() -> PaymentMethods.loadCard(cardDef));
    }

    public boolean canUsePaymentCard() {
        boolean authorized = AuthManager.getInstance().hasStoredToken();
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        PaymentManager paymentManager = PaymentManager.getInstance();
        // A missing client counts as an individual, so only a loaded non-individual client blocks
        // card use. The other checks go through getInstance, not this object.
        return authorized
                && paymentManager.isPaymentSupported()
                && paymentManager.isCardAvailable()
                && ((clientInfo == null) || (clientInfo.getType() == ClientInfo.ClientType.INDIVIDUAL));
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public boolean isPaymentOptionEnabled() {
        return PaymentConfig.isPaymentOptionEnabled();
    }

    public boolean isCommissionEnabled() {
        return PaymentFlags.isCommissionEnabled();
    }

    public boolean needsPaymentSetup() {
        // Card payment outside test mode; this call fails if the options are null.
        return getPaymentOptions().isCardPayment()
                && !PaymentConfig.isTestMode();
    }

    public boolean isCardMethodAvailable() {
        return PaymentFlags.isPaymentSupported();
    }

    public GooglePayRequestBuilder getPaymentState() {
        return paymentState;
    }

    public boolean hasOrderFilter() {
        return PaymentConfig.isOrderFilterEnabled();
    }

    public boolean isEntityMode() {
        return PaymentFlags.isEntityMode();
    }

    public boolean isSelectedLocal() {
        // Local selection counts here only in test mode; isOptionsLocal is the same check outside
        // test mode.
        return paymentOptions.isLocalSelected() && PaymentConfig.isTestMode();
    }

    public boolean isNotSandbox() {
        return !PaymentConfig.isSandbox();
    }

    public boolean isOptionsLocal() {
        return paymentOptions.isLocalSelected() && !PaymentConfig.isTestMode();
    }

    public Observable<PaymentStatus> fetchPaymentStatus(final String cachedToken) {
        // defer makes the status request run again on each subscription, on the subscribing
        // thread; only the emission waits three seconds, on RxJava's computation scheduler.
        return Observable.defer(() -> Observable.just(PaymentApiClient.getPaymentStatus(cachedToken)))
                .delay(3000, TimeUnit.MILLISECONDS);
    }

    public Single<PaymentStatus> fetchPaymentRx(Order o, boolean force) {
        // The first fetch runs on subscription, and its status is passed to
        // PaymentApiClient.pollPaymentStatus, whose Single becomes the result.
        return Single.fromCallable(() -> PaymentApiClient.fetchPaymentForOrder(o, force))
                .flatMap(PaymentApiClient::pollPaymentStatus);
    }

    public boolean hasTransactionCode() {
        return paymentOptions.isGpayPayment() && !PaymentConfig.isSandboxFlag();
    }

    public Single<PaymentStatus> fetchPaymentObservable(Order o, boolean requestToken) {
        return Single.fromCallable(() -> PaymentApiClient.fetchPaymentForOrder(o, requestToken));
    }

    public io.reactivex.Flowable<PaymentStatus> pollPaymentStatus(Order o, boolean force) {
        // The first tick comes at once and then one every three seconds, on the computation
        // scheduler; the stream never completes, so the subscriber has to dispose it, and an
        // exception from the fetch ends it.
        return io.reactivex.Flowable.defer(() -> io.reactivex.Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .map((tick) -> PaymentApiClient.fetchPaymentForOrder(o, force))
        );
    }

    public io.reactivex.Flowable<PaymentStatus> pollPaymentUntilDone(Order order) {
        // Polls like pollPaymentStatus, always with the flag set to true, and updates the cache on
        // each status. A completed status does not stop the polling; the subscriber must do that.
        return io.reactivex.Flowable.defer(() -> io.reactivex.Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .map((tick) ->
                        PaymentApiClient.fetchPaymentForOrder(order, true))
                .map(status -> handlePaymentStatus(order, status))
        );
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public void recordOrderPayment(String orderId) {
        PaymentCache.clearGpayTransaction(orderId);
    }

    public String getCardDisplayName(String tag, String orderId) {
        return PaymentCache.findSelectedCardId(tag, orderId);
    }

    public void onOrderChanged(String orderId) {
        // The cache data is cleared before the id is parsed, so it is gone even when parsing
        // fails.
        PaymentCache.clearOrderPaymentData(orderId);
        try {
            // A non-numeric id throws NumberFormatException on the first parse; it is logged and
            // none of the three clears runs.
            deleteOrderById(Long.parseLong(orderId));
            updateOrderById(Long.parseLong(orderId));
            cancelOrderById(Long.parseLong(orderId));
        } catch (Throwable t) {
            Logger.getInstance().logException(t);
        }
    }

    public Double getOptionsAmountObject() {
        return paymentOptions.getTotalAmount();
    }

    public Single<String> fetchTokenSync() {
        return Single.fromCallable(PaymentTokenApi::fetchToken);
    }

    public void updateOrderById(long orderId) {
        PaymentCache.clearBonusOptionMax(orderId);
    }

    public double getTotalAmount() {
        // Total plus tip; the boxed total from getOptionsAmountObject is unboxed here.
        return getOptionsAmountObject() + paymentOptions.getTipAmount();
    }

    public Single<List<SavedCard>> fetchCardList(boolean allCards) {
        // processCardList runs after the fetch and reads the filter, mode and forceRefresh at that
        // time.
        return Single.fromCallable(() -> PaymentApi.fetchCards(allCards))
                .map(list -> processCardList(list));
    }

    private List processCardList(List list) throws Exception {
        if (list == null) {
            list = new ArrayList<>();
        }
        // With the order filter off, every fetched card is dropped and the payment type goes to
        // cash, or to cashless in entity mode.
        if (!hasOrderFilter()) {
            list.clear();
            if (!isEntityMode()) {
                paymentOptions.setPaymentCash();
            } else {
                paymentOptions.setPaymentCashless();
            }
        } else if (list.isEmpty() && !forceRefresh) {
            if (!isEntityMode()) {
                paymentOptions.setPaymentCash();
            } else {
                paymentOptions.setPaymentCashless();
            }
        }
        // The list is stored even when it was emptied above, which replaces any cards stored
        // earlier.
        PaymentStorage.saveCards(list);
        return list;
    }

    public void cancelOrderById(long orderId) {
        PaymentCache.clearBonusOrderFinished(orderId);
    }

    public ReplaySubject<Boolean> getCardsLoadedSubject() {
        return paymentsLoadingSubject;
    }


    public void loadPaymentList() {
        paymentsLoading = true;
        paymentsLoadingSubject = ReplaySubject.create();
        // The stored card count is read before the request, so waitForCards compares against the
        // count at start; 40_000L is passed with it.
        final int current = PaymentStorage.getCardCount();
        Observable.fromCallable(() -> PaymentApi.waitForCards(current, 40_000L))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(list -> onLoadFinished(list))
                .subscribe(paymentsLoadingSubject);
    }

    private Boolean onLoadFinished(Pair<List<SavedCard>, Boolean> arg) throws Exception {
        List<SavedCard> cards = arg.first;
        boolean empty;
        // A null second value counts as false.
        if (arg.second != null) empty = arg.second;
        else empty = false;
        // Lowered before the null check, so a null card list still ends loading and then fails the
        // subject with an IOException.
        paymentsLoading = false;
        if (cards == null) throw new IOException();
        // Cards are stored only when the second value is true, and that value is what the subject
        // receives.
        if (empty) {
            PaymentStorage.saveCards(cards);
        }
        return empty;
    }

    public void deleteOrderById(long orderId) {
        PaymentCache.clearOrderWithBonus(orderId);
    }

    public boolean shouldSaveOptions() {
        return paymentOptions.isGpayPayment() && !isSandboxFlag();
    }

    public boolean needsCardBinding() {
        boolean loaded = ClientInfoProvider.getInstance().isLoaded();
        // False until client info has loaded and a current client exists; then it needs the config
        // switch, an entity client type and entity mode together.
        if (!loaded) return false;
        ClientInfo info = ClientInfoProvider.getInstance().getCurrentClient();
        if (info == null) return false;
        return PaymentConfig.isCardBindingEnabled()
                && (info.getType() == ClientInfo.ClientType.ENTITY) && isEntityMode();
    }

    public Single<PaymentStatus> fetchPaymentByCode(String bookingToken, String orderId) {
        // Confirms by booking token and order id on subscription, then continues with
        // PaymentApiClient.pollPaymentStatus for that status.
        return Single.fromCallable(() -> PaymentApiClient.confirmPayment(bookingToken, orderId))
                .flatMap(PaymentApiClient::pollPaymentStatus);
    }

    public boolean isSandboxFlag() {
        return PaymentConfig.isSandboxFlag();
    }

    private void notifyOrderInfos() {
        // Nothing is cleared before clients have loaded or when the list is null or empty;
        // otherwise every loaded client's selected payment type is cleared.
        if (!ClientInfoProvider.getInstance().isLoaded()) return;
        List<ClientInfo> newClients = ClientInfoProvider.getInstance().getClients();
        if (newClients == null || newClients.isEmpty()) return;
        for (ClientInfo info : newClients) {
            PaymentCache.clearSelectedPaymentType(info.getId());
        }
    }

    public boolean isCardEnabledNow() {
        // Turned off whenever auto payment is on, whatever the configuration says.
        return PaymentConfig.isCardEnabledInConfig()
                && isCardMethodAvailable()
                && !paymentOptions.isAutoPaymentEnabled();
    }

    public String formatPrice(double amount) {
        return AmountFormatter.format(amount);
    }

    public boolean hasOrderCardOrder() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        if (o != null) {
            return PaymentCache.isBonusOrderFinished(o.getOrderId());
        } else {
            return false;
        }
    }

    public boolean isCardMethodEnabled() {
        // With cards enabled in config the commission flag decides; without it,
        // isCardMethodAvailable does. In both cases PaymentFlags.isPaymentSupported must also be
        // true.
        return ((PaymentConfig.isCardEnabledInConfig()) ? isCommissionEnabled() : isCardMethodAvailable())
                && PaymentFlags.isPaymentSupported();
    }

    public boolean checkOrderEnabled() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        if (o != null) {
            return PaymentCache.isOrderWithBonus(o.getOrderId());
        } else {
            return false;
        }
    }

    public boolean hasSelectedTaxiOrder() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        // Entity mode, a cashless payment and a current client must all hold.
        return isEntityMode() && this.paymentOptions.isCashlessPayment() && (client != null);
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public Single<PaymentStatus> fetchQuote(String bookingToken, double overpayment) {
        return Single.fromCallable(() ->
                PaymentApiClient.createPayment(bookingToken, overpayment)
        );
    }

    public boolean checkOrderCardPaid(Order order) {
        if (order != null) {
            return PaymentCache.isCardPaymentInProgress(order.getOrderId());
        } else {
            return false;
        }
    }

    public io.reactivex.Flowable<PaymentStatus> pollQuote(String bookingToken, double overpayment) {
        // defer keeps createPaymentV2 from running before subscription, and each subscription
        // makes one call and emits one status.
        return io.reactivex.Flowable.defer(() ->
                io.reactivex.Flowable.just(PaymentApiClient.createPaymentV2(bookingToken, overpayment))
        );
    }

    public boolean isNotAllowed() {
        // True only with no test-mode local selection, neither Google Pay nor card chosen, and
        // cards allowed by the flags.
        return !isSelectedLocal()
                && !paymentOptions.isGpayPayment()
                && !paymentOptions.isCardPayment()
                && PaymentFlags.isCardAllowed();
    }

    public void resetOptionsFlag() {
        paymentOptions.resetPaymentSettings();
    }

    public Single<GpayTransaction> fetchGpayTransaction() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        // Which method is used depends on whether there is a current order when this is called:
        // the second without one, the third with one.
        final PaymentMethod pm = o == null ? getSecondPaymentMethod() : getThirdPaymentMethod();
        return Single.fromCallable(() ->
                PaymentMethods.getGpayTransaction(pm))
                .map(this::saveTransactionSafely
                );
    }

    public boolean isCardAvailable() {
        return cardAvailable;
    }

    public void markOrderPaidById(long orderId) {
        PaymentCache.clearCachedPaymentId(orderId);
    }

    // пробрасывает проверяемое исключение без его объявления
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is not checked at runtime, so a checked exception
        // leaves without being declared. The RuntimeException return type only lets callers write
        // "throw sneakyThrow(e)"; the method never returns.
        throw (T) thrown;
    }

    static void applyPaymentStatus(Order order, PaymentStatus status) throws Exception {
        handlePaymentStatus(order, status);
    }

    public GooglePayRequestBuilder getGpayRequestBuilder() {
        return paymentState;
    }

    public PaymentOptions getPaymentSettings() {
        return paymentOptions;
    }

    public List<SavedCard> getSavedCards() {
        return getCardList();
    }

    public int getMaxCardCount() {
        return PaymentConfig.getMaxCardCount();
    }

    /**
     * The current order has a payment that is not settled yet.
     */
    public boolean hasActivePayment() {
        Order o = OrderManager.getInstance().getCurrentOrder();
        // getOrderCode reads the payment id that pollPaymentUntilDone caches while a status is
        // pending and removes on completion.
        return o != null && !TextUtils.isEmpty(getOrderCode(o.getOrderId()));
    }

    /**
     * Google Pay is offered by the company and the device reported it ready to pay.
     */
    public boolean isGooglePayAvailable() {
        // Both the company-side flag and the static cardAvailable flag set through
        // setCardAvailable must be true.
        return isCardMethodAvailable() && isCardAvailable();
    }

    public boolean isPaymentSelectionAvailable() {
        return isPaymentSelectionEnabled();
    }

    public boolean isPaymentAvailable() {
        return isPaymentSelectionAvailable();
    }

    public boolean isEnabled() {
        return isPaymentSelectionAvailable();
    }

    public boolean isPaymentInfoEnabled() {
        return isPaymentOptionEnabled();
    }

    public boolean isBalanceEnabled() {
        ClientInfo info = ClientInfoProvider.getInstance().getCurrentClient();
        // False when there is no current client.
        return info != null && info.isTaxophoneCanViewBalance();
    }

    public boolean isCashlessOnly() {
        return isEntityMode() && PaymentFlags.isCashlessPreferred();
    }

    /**
     * A card or Google Pay payment needs the destination when the company asks for it.
     */
    public boolean isArrivalAddressRequired() {
        // The feature check runs only when card or Google Pay is the chosen type.
        return paymentOptions != null && (paymentOptions.isCardPayment() || paymentOptions.isGpayPayment())
                && PaymentFeatures.isEnabled("arrival_required");
    }

    /**
     * Discounts by bonuses or codes are shown to clients who may use them.
     */
    public boolean isDiscountEnabled() {
        ClientInfo info = ClientInfoProvider.getInstance().getCurrentClient();
        // Any one of bonuses, promo codes or referral codes is enough; there must be a current
        // client.
        return info != null && (info.isBonusAvailable() || info.isPromoCodesUsable() || info.isReferralCodesUsable());
    }

    public boolean isLimitEnabled() {
        return isDiscountEnabled();
    }

    public double getDiscountedCost(double cost) {
        return applyLimit(cost);
    }

    public boolean isFeatureA() {
        return PaymentFeatures.isEnabled("a");
    }

    public boolean isFeatureB() {
        return PaymentFeatures.isEnabled("b");
    }

    public boolean isFeatureC() {
        return PaymentFeatures.isEnabled("c");
    }

    public boolean isFeatureD() {
        return PaymentFeatures.isEnabled("d");
    }

    public boolean isFeatureF() {
        return PaymentFeatures.isEnabled("f");
    }

    /**
     * The server's title of the hold status, or its id when there is none.
     */
    public String getHoldStatusText(String statusId, String statusTitle) {
        // Uses the id when the title is null or empty.
        return TextUtils.isEmpty(statusTitle) ? statusId : statusTitle;
    }

    public int getMoneyDecimalDigits() {
        return getAmountPrecision();
    }

    /**
     * A bare amount with the currency precision, e.g. "%.2f".
     */
    public String getMoneyFormat() {
        // The precision is put into a format pattern: precision 0 gives "%.0f".
        return "%." + getMoneyDecimalDigits() + "f";
    }

    public String getFloatFormat() {
        String format = CostEstimateRepository.getInstance().getString("float_format");
        // A configured "float_format" takes priority; when it is missing or empty, the
        // currency-precision pattern is used.
        return TextUtils.isEmpty(format) ? getMoneyFormat() : format;
    }

    /**
     * An amount with its currency, e.g. "%.0f ₽".
     */
    public String getSumFormat() {
        return getCurrencyFormat();
    }

    public String formatSum(double amount) {
        // The configured format is applied with the app's current locale, so the decimal separator
        // follows that locale.
        return String.format(LocaleProvider.getInstance().getLocale(), getSumFormat(), amount);
    }

    public String formatCost(double cost) {
        return formatSum(cost);
    }

    /**
     * Bonus points carry no currency.
     */
    public String formatBonusCost(double cost) {
        // Formats with the bare precision pattern, so with precision 2 the value 12.5 prints as
        // "12.50" in a locale that uses a dot.
        return String.format(LocaleProvider.getInstance().getLocale(), getMoneyFormat(), cost);
    }

    public String formatPlainCost(double cost) {
        return formatBonusCost(cost);
    }

    public double getBonusValue() {
        return getOptionsAmount();
    }

    /**
     * The options' bonus sum, which the price and the order's amounts take.
     */
    public void setBonusValue(double value) {
        // Writes the options' limit amount, which getOptionsAmount and getBonusValue return.
        setOptionsAmount(value);
    }

    public double getBonusAmount() {
        return getBonusValue();
    }

    public void setBonusMaxUsage(boolean maxUsage) {
        bonusMaxUsage = maxUsage;
    }

    public void setMaxBonusUsed(boolean used) {
        setBonusMaxUsage(used);
    }

    public double getOrderBonusValue() {
        return orderBonusValue;
    }

    public void setOrderBonusValue(double value) {
        orderBonusValue = value;
    }

    public boolean isOrderBonusMaxUsage() {
        return orderBonusMaxUsage;
    }

    public void setOrderBonusMaxUsage(boolean maxUsage) {
        orderBonusMaxUsage = maxUsage;
    }

    /**
     * Kept per order in the payment cache, like the discount flag.
     */
    public void setOrderBonusMaxApplied(boolean applied) {
        updateDiscountFlag(applied);
    }

    public boolean hasOrderBonus() {
        // A value of 0 counts as set; only -1 with no max usage means there is no order bonus.
        return orderBonusValue > -1 || orderBonusMaxUsage;
    }

    /**
     * The bonus chosen while ordering passes to the created order, when bonuses are on.
     */
    public void onOrderCreated() {
        boolean bonuses = paymentOptions != null && paymentOptions.isAutoPaymentEnabled();
        // For example, with auto payment on, a bonus of 150 and max usage chosen, the order gets
        // 150 and max usage true; with it off, it gets -1 and false.
        orderBonusValue = bonuses ? getBonusValue() : -1;
        orderBonusMaxUsage = bonuses && bonusMaxUsage;
    }

    /**
     * Clears the bonus chosen for the next order; a created order keeps its own.
     */
    public void resetBonus() {
        // The order fields are not touched, and the bonus sum is reset through the limit amount.
        bonusMaxUsage = false;
        setBonusValue(0);
        if (paymentOptions != null) {
            paymentOptions.setBonusUsed(false);
        }
    }
}
