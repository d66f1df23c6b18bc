/*
 * Keeps one shared manager for the customer's taxi orders: the draft being composed, the selected
 * placed order in OrderCache, a details snapshot of that order, the preliminary cost info and a
 * number of screen flags. Draft edits go into OrderDraft, and createOrder sends it, saves its
 * addresses, selects the new order and logs analytics. observeOrder turns each server state into
 * an Order through buildOrder, which carries photos, services, prices and map data over from the
 * previously selected order before caching it. Preliminary info, route and first details changes
 * reach listeners through PublishSubjects, so a late subscriber sees only later values. Chat, fee
 * and flag calls go to a ChatRepository once the selected order has a positive id, and much of the
 * rest passes straight through to OrderSettings, OrderIdStorage or other managers.
 */
package ru.zenrenix.taxophone.di3;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.referrer.InstallReferrerInfo;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.order.data.CardHandler;
import ru.zenrenix.taxophone.core.order.data.ChatRepository;
import ru.zenrenix.taxophone.core.order.data.ContactPhoneReader;
import ru.zenrenix.taxophone.core.order.data.HoldInfo;
import ru.zenrenix.taxophone.core.order.data.OrderApi;
import ru.zenrenix.taxophone.core.order.data.OrderHelper;
import ru.zenrenix.taxophone.core.order.data.OrderHistoryRepository;
import ru.zenrenix.taxophone.core.order.data.OrderStateLoader;
import ru.zenrenix.taxophone.core.order.data.PreliminaryCostLoader;
import ru.zenrenix.taxophone.core.order.data.RouteCache;
import ru.zenrenix.taxophone.core.order.data.TokenEncoder;
import ru.zenrenix.taxophone.core.order.data.UpdateSender;
import ru.zenrenix.taxophone.core.order.data.storage.DraftStorage;
import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.core.order.data.storage.OrderSettings;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.DraftOrderItem;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderChoice;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderFactory;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.Locatable;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class OrderManager {

    /**
     * Read without the lock in getInstance, so it is volatile to make a fully built manager
     * visible to other threads.
     */
    private static volatile OrderManager instance;
    /**
     * Snapshot of the selected order, built by syncOrderState or set from outside. setOrderState
     * announces it on orderStateSubject only when it replaces null.
     */
    private OrderDetails orderState;

    /**
     * Created lazily by getRouteCache and replaced by setRouteFromResponse. clearRouteCache drops
     * it, so the next read starts an empty cache.
     */
    private RouteCache routeCache;

    /**
     * Static so they survive destroy(). stashPendingAddresses fills pendingAddresses, and the next
     * constructor moves the value into its new draft and clears it.
     */
    private static List<AddressBeforeCreating> pendingAddresses;
    private static AddressBeforeCreating pendingAddress;
    private static Address pendingPrice;

    /**
     * A PublishSubject keeps no value, so a subscriber gets only what is emitted after it
     * subscribes. setPreliminaryInfo feeds the first two subjects and setOrderState feeds
     * orderStateSubject.
     */
    private final PublishSubject<MapPoint[]> routesSubject = PublishSubject.create();
    private final PublishSubject<OrderPreliminaryInfo> preliminaryInfoSubject = PublishSubject.create();
    private final PublishSubject<OrderDetails> orderStateSubject = PublishSubject.create();
    private final PublishSubject<Boolean> canCreateSubject = PublishSubject.create();
    /**
     * Holds the crew photo loads started by loadCrewImage. clearDisposables and release dispose
     * them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Starts as an empty draft. setOrderDraft and restoreDraftFromFactory replace it, and
     * setOrderDraft accepts null, which is why several readers check it first.
     */
    private OrderDraft orderDraft = new OrderDraft();
    /**
     * Taken once from OrderCache.getInstance() when the manager is built. It holds the placed
     * orders and the selected one, which getCurrentOrder and most order methods read.
     */
    private final OrderCache orderHolder = OrderCache.getInstance();

    private final OrderApi orderApi = new OrderApi();
    /**
     * Not final, because resetOrderRepository swaps in a new ChatRepository. Lambdas read this
     * field when they run, so they use whichever repository is current at that moment.
     */
    private ChatRepository orderRepository = new ChatRepository();
    private final CardHandler cardHandler = new CardHandler();
    private final OrderHistoryRepository historyRepository = new OrderHistoryRepository();

    private boolean promoActive;
    private boolean hasActiveRequest;
    private boolean needsRefresh;
    private boolean timeRequired;
    private boolean busy;
    private boolean paused;
    /**
     * failCount counts buildOrder calls in a row whose state had no route points, and
     * lastAttemptOk records the latest call. isFailedAtLeastOnce and isFailedThreeTimes read both
     * fields.
     */
    private int failCount;
    private boolean lastAttemptOk;
    private long lastUpdateTime;

    private OrderPreliminaryInfo preliminaryInfo;
    private String timeText;
    private boolean trackingActive;

    private AddressBeforeCreating departureAddress;
    private AddressBeforeCreating arrivalAddress;

    /**
     * Error texts rebuilt by isArrivalValid and isFormValid. An empty text means the last check
     * passed or has not run yet.
     */
    private String arrivalError = "";
    private String departureError = "";

    /**
     * Created on demand by getHoldInfo and filled by updateHoldInfo. persistDraft writes it out
     * and then clears it.
     */
    private HoldInfo holdInfo;
    /**
     * The last order state seen by handleOrderStatus. isWaitingConfirm, isNotFinished,
     * isAwaitingOrder and isOrderConfirmed read it, so it changes only when observeOrder emits.
     */
    private String orderStatus;

    /**
     * Stays -1 until setSelectedIndex is called. The arrival, stop and order index getters all
     * return it.
     */
    private int selectedIndex = -1;

    /**
     * Called only from getInstance. Stashed addresses go into the fresh draft, and the stashed
     * price is applied only when there were addresses to restore. Each static is cleared after
     * use, so a later instance does not apply it again.
     */
    private OrderManager() {

        if (pendingAddresses != null && !pendingAddresses.isEmpty()) {

            orderDraft.setAddresses(pendingAddresses);

            pendingAddresses = null;

            if (pendingPrice != null) {

                orderDraft.setAddressInfo(pendingPrice);

                pendingPrice = null;
            }
        }

        if (pendingAddress != null) {

            orderDraft.setDepartureAddress(pendingAddress);

            pendingAddress = null;
        }
    }

    /**
     * Double-checked locking. The unlocked check skips the monitor once an instance exists, and
     * the second check inside the lock stops two threads that both saw null from each building a
     * manager.
     */
    public static OrderManager getInstance() {

        if (instance == null) {

            synchronized (OrderManager.class) {

                if (instance == null) {

                    instance = new OrderManager();
                }
            }
        }

        return instance;
    }

    /**
     * Clears the selection in the order cache, then drops the instance. The next getInstance call
     * builds a new manager, which takes any addresses stashed by stashPendingAddresses.
     */
    public void destroy() {

        clearOrderSelection();
        instance = null;
    }

    /**
     * The selected order is read when the Completable is subscribed, not when it is built.
     */
    public io.reactivex.Completable updateOrderAsync() {

        return io.reactivex.Completable.fromAction(() -> {

            orderApi.updateOrder(orderHolder.getSelectedOrder());
        });
    }

    /**
     * Login and group id are read now, when the Single is built. The repository call runs on
     * subscription, on the subscriber's thread.
     */
    public Single<List<ChatMessage>> fetchMessagesRx(long waitSeconds) {

        String phone = AuthManager.getInstance().getLogin();
        String groups = GroupManager.getInstance().getGroupId();

        return Single.fromCallable(() -> orderRepository.loadMessages(phone, groups, waitSeconds));
    }

    /**
     * After POLL_DELAY_MS and then every POLL_PERIOD_MS, each tick calls pollWaitTime, which reads
     * login, group and selected order afresh. An exception there ends the stream with an error.
     */
    public io.reactivex.Flowable<Long> observeWaitTime(long timeoutSec) {

        return io.reactivex.Flowable.interval(ChatRepository.POLL_DELAY_MS, ChatRepository.POLL_PERIOD_MS, TimeUnit.MILLISECONDS)
                .map(tick -> pollWaitTime(timeoutSec, tick));
    }

    public boolean isRequestAllowed() {

        return orderApi.isRequestAllowed();
    }

    /**
     * The selection is checked here, when the method is called, and a missing one yields a
     * Completable that fails with IOException. The action reads the selected order again when it
     * is subscribed.
     */
    public io.reactivex.Completable saveOrderAsync() {

        OrderCache cache = orderHolder;
        if (cache.getSelectedOrder() == null) {
            return io.reactivex.Observable.error(new IOException()).ignoreElements();
        }

        return io.reactivex.Completable.fromAction(() -> {

            OrderCache innerCache = orderHolder;
            orderApi.saveOrder(innerCache.getSelectedOrder());
        });
    }

    /**
     * Does nothing without a selected order, or while its id is not positive, that is, before the
     * server has assigned one.
     */
    public void pushOrderUpdate(long timestamp) {

        Order order = getCurrentOrder();
        if (order == null) return;

        long orderId = order.getOrderId();
        if (orderId <= 0) return;

        String groups = GroupManager.getInstance().getGroupId();

        orderRepository.pushOrderUpdate(timestamp, orderId, groups);
    }

    /**
     * Uses the same guard as pushOrderUpdate: the repository is called only for a selected order
     * with a positive id, and the group id is read on every call.
     */
    public void markMessageDelivered(long messageId) {

        Order order = getCurrentOrder();
        if (order != null && order.getOrderId() > 0L) {
            String groups = GroupManager.getInstance().getGroupId();
            orderRepository.markMessageDelivered(messageId, order.getOrderId(), groups);
        }
    }

    /**
     * Follows the same rule as markMessageDelivered. Without a created order the call is skipped
     * silently.
     */
    public void markChatOpened() {

        Order order = getCurrentOrder();
        if (order != null && order.getOrderId() > 0L) {
            String groups = GroupManager.getInstance().getGroupId();
            orderRepository.markChatOpened(order.getOrderId(), groups);
        }
    }

    public void markChatClosed() {

        Order order = getCurrentOrder();
        if (order != null && order.getOrderId() > 0L) {
            String groups = GroupManager.getInstance().getGroupId();
            orderRepository.markChatClosed(order.getOrderId(), groups);
        }
    }

    public void markMessagesRead() {

        Order order = getCurrentOrder();
        if (order != null && order.getOrderId() > 0L) {
            String groups = GroupManager.getInstance().getGroupId();
            orderRepository.markMessagesRead(order.getOrderId(), groups);
        }
    }

    /**
     * Login and group are fixed now. The order id is read inside sendChatMessage when the Single
     * runs, and it is -1 with no selected order.
     */
    public Single<Boolean> sendMessage(ChatMessage message) {

        String phone = AuthManager.getInstance().getLogin();
        String groups = GroupManager.getInstance().getGroupId();

        return Single.fromCallable(() -> sendChatMessage(phone, groups, message));
    }

    public boolean hasStoredValue(String key) {

        return OrderIdStorage.hasValue(key);
    }

    /**
     * Writes the selected order's route-outdated flag. hasIncompleteRoute reads this flag, and
     * buildOrder carries it to the next state. Nothing happens without a selected order.
     */
    public void setOrderEditable(boolean state) {

        Order current = getCurrentOrder();
        if (current != null) {
            current.setRouteOutdated(state);
        }
    }

    /**
     * Stores the route as the selected order's options. getOrderOptions and getRoutePoints read
     * them back, and buildOrder copies them to each new state.
     */
    public void setRoutePoints(MapPoint[] points) {

        Order current = getCurrentOrder();
        if (current != null) {
            current.setOptions(points);
        }
    }

    public void storeString(String value) {
        OrderIdStorage.storeString(value);
    }

    /**
     * Puts a fresh random UUID on the draft as its request id. clearDraftUuid sets it back to
     * null.
     */
    public void regenerateDraftId() {
        OrderDraft draft = orderDraft;
        if (draft != null) {
            draft.setRequestId(UUID.randomUUID());
        }
    }

    /**
     * Returns null before any preliminary info has arrived.
     */
    public MapPoint[] getPreliminaryOptions() {

        OrderPreliminaryInfo prelim = preliminaryInfo;
        return prelim != null ? prelim.getRoutePoints() : null;
    }

    /**
     * Returns false if either order is null, so OrderHelper.isSameRoute is only called with two
     * orders.
     */
    public boolean isSameRoute(Order am, Order candidate) {

        if (am == null || candidate == null) {
            return false;
        }

        return OrderHelper.isSameRoute(am, candidate);
    }

    public void storeOrderId(long id) {
        OrderIdStorage.storeOrderId(id);
    }

    public boolean containsStoredValue(String key) {

        return OrderIdStorage.containsValue(key);
    }

    /**
     * Each rule getter asks OrderSettings again on every call, and nothing is cached in this
     * manager.
     */
    public int ruleQ() {

        return OrderSettings.ruleQ();
    }

    public boolean ruleI() {

        return OrderSettings.ruleI();
    }

    public void storeExtraValue(String value) {
        OrderIdStorage.storeExtraValue(value);
    }

    public int ruleR() {

        return OrderSettings.ruleR();
    }

    /**
     * Rebuilds orderState from the selected order, and buildOrder calls it after each stored
     * state. The extras list is copied, so later changes to the order's list do not show in the
     * snapshot. Source-time-now is set to the inverse of the preorder flag.
     */
    public void syncOrderState() {

        Order am = getCurrentOrder();
        if (am == null) return;

        OrderDetails snapshot = new OrderDetails(am.getOrderId());
        snapshot.setOrder(am);

        if (am.getExtraServices() != null && !am.getExtraServices().isEmpty()) {
            snapshot.setExtras(new ArrayList<>(am.getExtraServices()));
        }

        snapshot.setOrderTime(am.getOrderTime());
        snapshot.setComment(am.getComment());
        snapshot.setCrewGroupId(am.getCarClass());
        snapshot.setPreorder(am.isPreorder());
        snapshot.setBankCard(am.isPaidByCard());
        snapshot.setCashless(am.isCashless());
        snapshot.setFlightNumber(am.getFlightNumber());
        snapshot.setSourceTimeNow(!am.isPreorder());
        snapshot.setAddressInfo(am.getPriceInfo());
        // A phone to dial typed for this order and not saved yet outlives the next order state.
        if (orderState != null && orderState.getOrderId() == am.getOrderId() && orderState.getPhone() != null) {
            snapshot.setPhone(orderState.getPhone());
        }

        // setOrderState emits only when orderState was null, so after the first sync the snapshot
        // is replaced without an emission.
        setOrderState(snapshot);
    }

    /**
     * Subscribers hear only the change from null to a value. Replacing one value with another, or
     * setting null, updates the field without emitting. After clearOrderState, the next value is
     * emitted again.
     */
    public void setOrderState(OrderDetails details) {

        if (orderState == null && details != null) {
            orderState = details;
            orderStateSubject.onNext(details);
        } else {
            orderState = details;
        }
    }

    /**
     * Sets the selected order's services to null, so hasChoice then returns false and addChoice
     * starts a new list.
     */
    public void clearOrderOptions() {

        Order am = getCurrentOrder();
        if (am != null) {
            am.setServices(null);
        }
    }

    /**
     * Returns the crew picked in the draft, not the crew on the placed order, and null when there
     * is no draft.
     */
    public Crew getSelectedCrew() {
        return orderDraft != null ? orderDraft.getCrew() : null;
    }

    /**
     * True when the selected order's state is in Order.getCrewAssignedStatuses(). False without a
     * selected order.
     */
    public boolean isCancellable() {

        Order am = getCurrentOrder();
        if (am == null) return false;

        List<String> stopStatuses = Order.getCrewAssignedStatuses();
        return stopStatuses.contains(am.getState());
    }

    /**
     * Unlike getSelectedCrew, this read does not check the draft for null.
     */
    public String getOrderPhone() {
        return orderDraft.getPhone();
    }

    /**
     * Returns the negation of OrderSettings.ruleU(). isArrivalAddressEnabled negates it again.
     */
    public boolean isRuleUOff() {

        return !OrderSettings.ruleU();
    }

    public boolean ruleL() {

        return OrderSettings.ruleL();
    }

    /**
     * Saves the draft, the selected crew type, its requirements and the payment choices as a
     * template in OrderFactory. This happens only when at least one order is cached and the
     * selected crew type is not excluded from templates. restoreDraftFromFactory and
     * getDraftFromCache read the template back.
     */
    public void prepareOrderCreation() {

        if (orderHolder.getAllOrders().size() > 0) {
            CrewType type = CrewManager.getInstance().getSelectedCrewType();
            if (type != null && !type.isExcludedFromTemplate()) {
                OrderFactory.getInstance()
                        .setDraft(orderDraft)
                        .setCrewType(type)
                        .setRequirements(RequirementsManager.getInstance().getSelectedRequirementIds(type))
                        .setPaymentType(PaymentManager.getInstance().getPaymentOptions().getPaymentType())
                        .setCardId(PaymentManager.getInstance().getPaymentOptions().getPaymentCardId())
                        .setBonusUsed(PaymentManager.getInstance().getPaymentOptions().isAutoPaymentEnabled());
            }
        }
    }

    public void setPaused(boolean val) {
        paused = val;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isTimeRequiredFlag() {
        return timeRequired;
    }

    public void setTimeRequired(boolean required) {
        timeRequired = required;
    }

    /**
     * Returns 0 without a selected order or before the order has a positive id. Otherwise the
     * repository call runs on the calling thread.
     */
    public long getOrderFee() {

        Order current = getCurrentOrder();
        if (current == null || current.getOrderId() <= 0L) {
            return 0L;
        }

        String groups = GroupManager.getInstance().getGroupId();

        return orderRepository.getOrderFee(current.getOrderId(), groups);
    }

    /**
     * After selecting, switches the active client info to the selected order's client when the
     * provider knows that client. It stops early if selectOrder left nothing selected.
     */
    public void selectOrderAndSync(long orderId) {

        orderHolder.selectOrder(orderId);

        ClientInfoProvider infoProvider = ClientInfoProvider.getInstance();
        OrderCache holder = orderHolder;

        if (holder.getSelectedOrder() == null) return;

        int clientId = holder.getSelectedOrder().getClientId();
        if (!infoProvider.hasClient(clientId)) return;

        ClientInfo info = infoProvider.getClient(clientId);
        if (info != null) {
            infoProvider.setClientInfo(info);
        }
    }

    public void clearDraftUuid() {
        if (orderDraft != null) {
            orderDraft.setRequestId(null);
        }
    }

    /**
     * The selected order decides first, and the draft is consulted only without one. Without
     * either, the result is false. It goes through getInstance(), so it reads the singleton rather
     * than this object.
     */
    public boolean isPreorderState() {

        Order current = getInstance().getCurrentOrder();
        if (current != null) {
            return current.isPreorder();
        }

        OrderDraft draft = getInstance().getOrderDraft();
        if (draft != null) {
            return draft.isPreorder();
        }

        return false;
    }

    /**
     * Returns the cache's list as it is, not a copy.
     */
    public List<Order> getOrders() {
        return orderHolder.getAllOrders();
    }

    /**
     * False without a selected order; otherwise Order.containsCrew decides.
     */
    public boolean containsCrew(Crew crew) {

        if (getCurrentOrder() != null) {
            return getCurrentOrder().containsCrew(crew);
        }

        return false;
    }

    /**
     * UpdateSender.send runs on subscription with the type and content given here.
     */
    public io.reactivex.Completable sendUpdate(int updateType, String content) {

        return io.reactivex.Completable.fromAction(() -> {

            UpdateSender.send(updateType, content);
        });
    }

    public String getComment() {
        return orderDraft.getComment();
    }

    /**
     * Returns null without a selected order.
     */
    public Location getDestinationLocation() {

        return getCurrentOrder() != null
                ? getCurrentOrder().getDestinationLocation()
                : null;
    }

    /**
     * Login and group are read now, while the order id is read when the Single runs, giving -1
     * without a selected order.
     */
    public Single<Long> fetchWaitTimeSingle(long timeout) {

        String phone = AuthManager.getInstance().getLogin();
        String groups = GroupManager.getInstance().getGroupId();

        return Single.fromCallable(() -> orderRepository.loadLastMessageId(phone, groups,
                getCurrentOrder() != null ? getCurrentOrder().getOrderId() : -1L, timeout));
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    /**
     * Compares orderStatus, as set by handleOrderStatus, with the literal waiting_confirm. A null
     * status gives false.
     */
    public boolean isWaitingConfirm() {

        return getOrderStatus() != null
                && getOrderStatus().equals("waiting_confirm");
    }

    /**
     * The route points load on subscription, through requestOrderServices.
     */
    public Single<ArrayList<MapPoint>> getOrderServicesRx(long orderId) {

        return Single.fromCallable(() -> requestOrderServices(orderId));
    }

    public boolean ruleLowerJ2() {

        return OrderSettings.ruleLowerJ2();
    }

    public void storeValue(String value) {

        OrderIdStorage.storeValue(value);
    }

    public Location getCurrentLocation() {

        return getCurrentOrder() != null ? getCurrentOrder().getCurrentLocation() : null;
    }

    public int getOrderCount() {
        return orderHolder.getAllOrders().size();
    }

    /**
     * Uses a raw List so it can serve as an RxJava map function. Any Throwable from storeOrders is
     * rethrown unchecked, so the stream ends with the original exception.
     */
    public List storeOrdersUnchecked(List orders) {
        try {
            storeOrders(orders);
            return orders;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Uses a price of 0.0 when nothing is selected, rounded by NumberFormats before it is
     * formatted.
     */
    public String getFormattedCost() {
        return NumberFormats.formatPrice(NumberFormats.roundPrice(orderHolder.getSelectedOrder() != null
                ? orderHolder.getSelectedOrder().getPrice()
                : 0.0));
    }

    /**
     * Splits the selected order's duration in seconds into whole hours and the minutes left over;
     * leftover seconds are dropped. For 3725 s, hours = 1 and minutes = 62 - 60 = 2, so the
     * hours-and-minutes string is used. For 1500 s, hours is 0 and the minutes-only string shows
     * 25.
     */
    public String getDurationText() {

        long secs = orderHolder.getSelectedOrder() != null ? orderHolder.getSelectedOrder().getDuration() : 0L;

        long hours = TimeUnit.SECONDS.toHours(secs);
        long minutes = TimeUnit.SECONDS.toMinutes(secs) - TimeUnit.SECONDS.toHours(secs) * 60L;

        Context ctx = TaxophoneApplication.instance();

        if (hours == 0L) {
            return ctx.getString(R.string.time_minutes_abbr, minutes);
        }

        return ctx.getString(
                R.string.time_hours_minutes_abbr,
                hours,
                minutes
        );
    }

    public void setOrderFlag(boolean flag) {
        OrderDraft draft = orderDraft;
        if (draft != null) {
            draft.setOrderFlag(flag);
        }
    }

    /**
     * Keeps the address in this manager's own field as well as in the draft.
     * isSourceAddressPending reads the field, not the draft.
     */
    public void setDepartureAddress(AddressBeforeCreating address) {
        departureAddress = address;
        setDraftDeparture(address); // the order is made from the draft
    }

    /**
     * Order of precedence: the selected order's price info, then the draft's address info, then
     * Address.EMPTY.
     */
    public Address getPriceAddress() {

        if (getCurrentOrder() != null) {
            return getCurrentOrder().getPriceInfo();
        }

        if (getOrderDraft() != null) {
            return getOrderDraft().getAddressInfo();
        }

        return Address.EMPTY;
    }

    /**
     * No null check on the draft here.
     */
    public void setDraftPhone(String phone) {
        orderDraft.setPhone(phone);
    }

    public AddressBeforeCreating getDraftStartAddress() {

        OrderDraft draft = orderDraft;
        return draft != null ? draft.getDepartureAddress() : null;
    }

    /**
     * Returns the processor of the current draft. After setOrderDraft replaces the draft, earlier
     * subscribers stay on the old draft's processor.
     */
    public io.reactivex.processors.PublishProcessor<Boolean> observeDraft() {
        return orderDraft.observeChanges();
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public Order getCurrentOrder() {

        return orderHolder.getSelectedOrder();
    }

    /**
     * Only stores the field. Unlike setDepartureAddress, it does not touch the draft.
     */
    public void setArrivalAddress(AddressBeforeCreating address) {
        arrivalAddress = address;
    }

    public boolean hasSelectedOrder() {

        return orderHolder.getSelectedOrder() != null;
    }

    public int ruleS() {

        return OrderSettings.ruleS();
    }

    /**
     * Returns 0 without a selected order.
     */
    public long getCurrentOrderId() {

        Order current = getCurrentOrder();
        return current != null ? current.getOrderId() : 0L;
    }

    public void clearOrderSelection() {

        orderHolder.clearSelection();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public String getDepartureError() {
        return departureError;
    }

    /**
     * Sends the whole draft with the given phone. createOrder calls it inside fromCallable, so it
     * runs on the subscriber's thread.
     */
    private OrderForCreatingResponse createOrderRequest(String phone) throws Exception {
        return orderApi.createOrder(phone, orderDraft);
    }

    /**
     * Loads on the calling thread and may throw IOException. getOrderServicesRx and loadTrack wrap
     * the same API call for subscription.
     */
    public List<MapPoint> fetchOrderServices(long orderId) throws IOException {
        return orderApi.loadRoutePoints(orderId);
    }

    /**
     * The first non-null value is stored and emitted on both subjects. For later values, routes
     * are emitted only if the route point arrays differ by Arrays.equals, element by element. The
     * info subject emits only if equals() reports a change. Null is stored without any emission.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo info) {

        OrderPreliminaryInfo previous = this.preliminaryInfo;

        if (previous == null && info != null) {

            this.preliminaryInfo = info;
            routesSubject.onNext(info.getRoutePoints());
            preliminaryInfoSubject.onNext(info);
            return;
        }

        // previous is non-null whenever info is here, because the first branch returns otherwise.
        if (info != null && !Arrays.equals(previous.getRoutePoints(), info.getRoutePoints())) {

            routesSubject.onNext(info.getRoutePoints());
        }

        if (this.preliminaryInfo != null && info != null && !this.preliminaryInfo.equals(info)) {

            preliminaryInfoSubject.onNext(info);
        }

        this.preliminaryInfo = info;
    }

    public boolean ruleLowerJ() {

        return OrderSettings.ruleLowerJ();
    }

    /**
     * With a details snapshot, the API judges the snapshot's request key. Without one, the answer
     * falls back to isSyncNeeded().
     */
    public boolean isOrderAllowed() {

        OrderDetails details = orderState;

        return details != null
                ? orderApi.isOrderAllowed(details.getRequestKey())
                : isSyncNeeded();
    }

    /**
     * Returns 0 without a selected order or one whose id is not yet positive. Otherwise the
     * repository answers on the calling thread.
     */
    public long getOrderTime() {

        Order order = getCurrentOrder();
        if (order == null) return 0L;

        if (order.getOrderId() > 0L) {
            String groups = GroupManager.getInstance().getGroupId();
            return orderRepository.getOrderTime(order.getOrderId(), groups);
        }

        return 0L;
    }

    public boolean isRefreshNeeded() {
        return needsRefresh;
    }

    public void storeSecondaryValue(String value) {

        OrderIdStorage.storeSecondaryValue(value);
    }

    public boolean isMinimalOrder() {

        return orderApi.isMinimalOrder();
    }

    public MapPoint[] getOrderOptions() {

        Order current = getCurrentOrder();
        return current != null ? current.getOptions() : null;
    }

    /**
     * Disposes the crew photo loads so far. The composite stays usable, so later loads can still
     * be added.
     */
    public void clearDisposables() {
        disposables.clear();
    }

    /**
     * Exact match on the driver_refused state of the selected order. A null state gives false.
     */
    public boolean isDriverRefused() {

        Order current = getCurrentOrder();
        if (current == null) return false;

        String state = current.getState();
        return state != null && state.equals("driver_refused");
    }

    /**
     * Returns the selected order's own services list, not a copy, so changes made through
     * addChoice and removeChoice show in it.
     */
    public List<OrderChoice> getOrderServices() {

        return getCurrentOrder() != null
                ? getCurrentOrder().getServicesList()
                : null;
    }

    /**
     * Checks both ends of the draft against the settings rules, the payment options and the crew
     * type. The first failing end or ends are named in departureError.
     */
    public boolean isFormValid() {

        boolean emptyAllowed = ruleL();
        boolean withoutCoordinatesAllowed = ruleN();
        boolean arrivalOptional = ruleLowerA();

        AddressBeforeCreating startAddress = orderDraft.getDepartureAddress();
        boolean arrivalRequired = PaymentManager.getInstance().isArrivalAddressRequired();

        boolean hasDeparture;
        // Departure counts as present when empty addresses are allowed and it is missing or
        // untitled, when addresses without coordinates are allowed and it has a title, or when it
        // has coordinates. && binds before ||. The second term reads a title only when
        // startAddress is non-null, because otherwise the first term would have been true.
        if (emptyAllowed && startAddress == null
                || emptyAllowed && TextUtils.isEmpty(startAddress.getTitle())
                || withoutCoordinatesAllowed && startAddress != null && !startAddress.hasCoordinates()
                && !TextUtils.isEmpty(startAddress.getTitle())
                || startAddress != null && startAddress.hasCoordinates()) {

            hasDeparture = true;
        } else {
            hasDeparture = false;
        }

        AddressBeforeCreating endAddress = orderDraft.getArrivalAddress();

        boolean hasArrival;
        // With ruleX on, arrival fails when it is missing or lacks coordinates. Two cases excuse
        // it: empty addresses are allowed and it is missing or untitled, or coordinate-less
        // addresses are allowed and it has a title. Example: ruleX on, the other two rules off and
        // no arrival give hasArrival false. With ruleX off, arrival fails only when it is not
        // optional and a present arrival has no coordinates.
        if (ruleX()
                ? (!emptyAllowed || endAddress != null)
                && (!emptyAllowed || !TextUtils.isEmpty(endAddress.getTitle()))
                && (!withoutCoordinatesAllowed || endAddress == null || endAddress.hasCoordinates()
                || TextUtils.isEmpty(endAddress.getTitle()))
                && (endAddress == null || !endAddress.hasCoordinates())
                : !arrivalOptional && endAddress != null && !endAddress.hasCoordinates()) {

            hasArrival = false;
        } else {
            hasArrival = true;
        }

        // Reset before the checks below append to it, so it reflects this call alone. Both address
        // strings are appended when both ends fail, departure first.
        departureError = "";

        // A crew type that needs no arrival overrides the result above and the payment rule below.
        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        boolean disableArrival = crewType != null && crewType.isArrivalNotRequired();

        if (disableArrival) {
            hasArrival = true;
        }

        // Payment options can demand a complete arrival. A missing, coordinate-less or untitled
        // arrival then fails, whatever the settings rules decided.
        if ((endAddress == null || !endAddress.hasCoordinates()
                || TextUtils.isEmpty(endAddress.getTitle()))
                && arrivalRequired && !disableArrival) {

            hasArrival = false;
        }

        if (!hasDeparture) {
            departureError += TaxophoneApplication.instance()
                    .getString(R.string.departure_address);
        }

        if (!hasArrival) {
            departureError += TaxophoneApplication.instance()
                    .getString(R.string.arrival_address);
        }

        return hasDeparture && hasArrival;
    }

    /**
     * With address validation off, the result is true and arrivalError keeps its old text.
     * Otherwise departure needs coordinates, and arrival fails only when ruleX is on, arrival
     * lacks coordinates and the crew type does need an arrival.
     */
    public boolean isArrivalValid() {

        if (!OrderSettings.isAddressValidationEnabled()) {
            return true;
        }

        AddressBeforeCreating startAddress = orderDraft.getDepartureAddress();
        boolean hasDeparture = startAddress != null && startAddress.hasCoordinates();

        AddressBeforeCreating endAddress = orderDraft.getArrivalAddress();
        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        boolean arrivalNotRequired = crewType != null && crewType.isArrivalNotRequired();

        boolean hasArrival = !(ruleX()
                && (endAddress == null || !endAddress.hasCoordinates())
                && !arrivalNotRequired);

        arrivalError = "";

        if (!hasDeparture) {
            arrivalError += TaxophoneApplication.instance()
                    .getString(R.string.departure_address);
        }

        if (!hasArrival) {
            arrivalError += TaxophoneApplication.instance()
                    .getString(R.string.arrival_address);
        }

        return hasDeparture && hasArrival;
    }

    /**
     * 100 is the fallback only when the repository field is null.
     */
    public int getRequestLimit() {

        ChatRepository repo = orderRepository;
        return repo != null ? repo.getMessageLimit() : 100;
    }

    public void clearHoldInfo() {
        holdInfo = null;
    }

    /**
     * Returns -1 without a selected order, which keeps it apart from a real update time of 0.
     */
    public long getOrderUpdateTime() {

        Order current = getCurrentOrder();
        return current != null ? current.getUpdateTime() : -1L;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * True when an order is selected and it is not in its payment stage. No selected order gives
     * false.
     */
    public boolean hasUnpaidOrder() {

        return orderHolder.getSelectedOrder() != null
                && !orderHolder.getSelectedOrder().isPaymentStage();
    }

    /**
     * Copies stops from the details snapshot onto the selected order. A null stops list leaves the
     * order's stops as they were.
     */
    public void applyOrderStops() {

        Order current = getCurrentOrder();
        if (orderState == null || current == null) return;

        if (orderState.getStops() != null) {
            current.setStops(orderState.getStops());
        }
    }

    public void setNeedsRefresh(boolean state) {
        needsRefresh = state;
    }

    /**
     * Sets the crew on the placed order only; the draft's crew is not changed.
     */
    public void addCrew(Crew crew) {

        if (getCurrentOrder() != null) {
            getCurrentOrder().setCrew(crew);
        }
    }

    public boolean isPromoFlag() {
        return promoActive;
    }

    public void setTimeText(String text) {
        timeText = text;
    }

    public boolean isRequestPending() {
        return orderApi.isRequestPending();
    }

    /**
     * Without the multi-order rule, orders load only when none is selected. With it, they load
     * while fewer orders are locked than ruleS allows. Example: ruleS 3 with 2 locked orders gives
     * true, and 3 locked orders give false.
     */
    public boolean shouldLoadOrders() {

        boolean missingOrder = !ruleLowerF()
                && getCurrentOrder() == null;

        boolean canLoadMore = ruleLowerF()
                && getLockedOrderCount() < ruleS();

        return missingOrder || canLoadMore;
    }

    /**
     * Selected choices come first, then available ones. The result is a read-only copy, so callers
     * cannot change OrderHelper's lists through it.
     */
    public List<OrderChoice> getAllOrderServices() {

        List<OrderChoice> selected = OrderHelper.getSelectedChoices();
        List<OrderChoice> available = OrderHelper.getAvailableChoices();

        List<OrderChoice> result = new ArrayList<>(selected.size() + available.size());

        result.addAll(selected);
        result.addAll(available);

        return Collections.unmodifiableList(result);
    }

    /**
     * A read-only view over OrderHelper's list, so later changes to that list show through it.
     */
    public List<OrderChoice> getSelectedServices() {
        return Collections.unmodifiableList(OrderHelper.getSelectedChoices());
    }

    public boolean hasSingleOrder() {
        return orderHolder.getAllOrders().size() == 1;
    }

    public boolean ruleH() {

        return OrderSettings.ruleH();
    }

    /**
     * Unauthorized callers get an IOException error stream. The stored id collection is turned
     * into text with its square brackets removed, so a standard collection that prints as [5, 7]
     * is sent as 5, 7.
     */
    public io.reactivex.Flowable<List<OrderStateData>> loadOrderStates() {

        if (!AuthManager.getInstance().isAuthorized()) {
            return io.reactivex.Flowable.error(new IOException());
        }

        String raw = OrderIdStorage.getOrderIds().toString();
        String cleaned = raw.replaceAll("[\\[\\]]", "");

        return historyRepository.observeOrderStates(cleaned);
    }

    /**
     * Uses the same id string as loadOrderStates. Each emitted state list updates the cache, and
     * the whole cached list is emitted, not only the changed orders.
     */
    public io.reactivex.Flowable<List<Order>> loadOrders() {

        if (!AuthManager.getInstance().isAuthorized()) {
            return io.reactivex.Flowable.error(new IOException());
        }

        String raw = OrderIdStorage.getOrderIds().toString();
        String cleaned = raw.replaceAll("[\\[\\]]", "");

        return historyRepository.observeOrderStates(cleaned).map(list -> refreshOrders(list));
    }

    /**
     * Creates and keeps a HoldInfo when none is set, so updateHoldInfo and callers get an object
     * to fill.
     */
    public HoldInfo getHoldInfo() {

        if (holdInfo == null) {
            holdInfo = new HoldInfo();
        }

        return holdInfo;
    }

    /**
     * Ignored without a selected order. buildOrder carries the location on to later states.
     */
    public void setCurrentLocation(Location location) {

        if (getCurrentOrder() != null) {
            getCurrentOrder().setCurrentLocation(location);
        }
    }

    /**
     * Drops only the route points. The rest of the preliminary info stays, and nothing is emitted
     * on routesSubject.
     */
    public void clearPreliminaryRoute() {

        OrderPreliminaryInfo info = preliminaryInfo;
        if (info != null) {
            info.setRoutePoints(null);
        }
    }

    public Single<OrderStateData> fetchOrderState(String orderId) {

        return OrderStateLoader.loadOrderState(orderId);
    }

    public Single<OrderStateData> reloadOrderState(String orderId) {

        return OrderStateLoader.reloadOrderState(orderId);
    }

    /**
     * Both finished and aborted count. No selected order or a null state gives false.
     */
    public boolean isFinished() {

        Order current = getCurrentOrder();
        if (current == null) return false;

        String status = current.getState();
        return status != null
                && (status.equals("finished")
                || status.equals("aborted"));
    }

    /**
     * Ignored when the repository field is null.
     */
    public void setRepositoryMode(ChatView.WorkMode mode) {

        ChatRepository repository = orderRepository;
        if (repository != null) {
            repository.setWorkMode(mode);
        }
    }

    public boolean ruleA() {

        return OrderSettings.ruleA();
    }

    public AddressBeforeCreating getDraftEndAddress() {

        OrderDraft draft = orderDraft;
        return draft != null ? draft.getArrivalAddress() : null;
    }

    public boolean ruleX() {

        return OrderSettings.ruleX();
    }

    /**
     * Returns the subject itself, so holders can also emit into it.
     */
    public PublishSubject<MapPoint[]> getRoutesSubject() {
        return routesSubject;
    }

    /**
     * For each state from OrderStateLoader, buildOrder merges and caches it, a crew photo load may
     * start, and then the status is handled. handleOrderStatus sees the order that buildOrder
     * returned, which is the cache's selected order.
     */
    public io.reactivex.Flowable<Order> observeOrder() {

        return OrderStateLoader.observeOrderStates()
                .map(this::buildOrder)
                .doOnNext(this::loadCrewImage)
                .doOnNext(this::handleOrderStatus);
    }

    /**
     * Rethrows failures unchecked so handleCreated can run inside an RxJava map; the response
     * passes through unchanged.
     */
    public OrderForCreatingResponse handleCreatedUnchecked(boolean hasOptions, OrderForCreatingResponse response) {
        try {
            handleCreated(hasOptions, response);
            return response;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    public boolean ruleLowerA() {

        return OrderSettings.ruleLowerA();
    }

    /**
     * Wraps cacheState for use in fromCallable. The state comes back unchanged after the API
     * stores it.
     */
    public OrderStateData cacheStateUnchecked(OrderStateData state) {
        try {
            cacheState(state);
            return state;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    private OrderStateData cacheState(OrderStateData state) throws Exception {
        orderApi.saveOrderState(state);
        return state;
    }

    public boolean isDraftFlag() {

        OrderDraft draft = orderDraft;
        return draft != null && draft.isFlagged();
    }

    public boolean isFlightNumberEnabled() {
        return OrderSettings.isFlightNumberEnabled();
    }

    public void setHoldInfo(HoldInfo info) {
        holdInfo = info;
    }

    /**
     * Saves the draft with the current hold info, which may be null, then drops the hold info so
     * the next draft starts without it.
     */
    public void persistDraft() {

        DraftStorage.save(orderDraft, holdInfo);

        clearHoldInfo();
    }

    public boolean isBusy() {
        return busy;
    }

    public PublishSubject<Boolean> getCanCreateSubject() {
        return canCreateSubject;
    }

    public List<OrderChoice> getAvailableServices() {
        return Collections.unmodifiableList(OrderHelper.getAvailableChoices());
    }

    public void clearOrderFactory() {

        OrderFactory.getInstance().clear();
    }

    /**
     * Returns the draft OrderFactory holds, as set by prepareOrderCreation or by
     * resetOrderFactory.
     */
    public OrderDraft getSavedDraft() {
        return OrderFactory.getInstance().getDraft();
    }

    /**
     * Both methods return early with no selected order. keepOrderId and storeOrderId are different
     * OrderIdStorage calls on the same id.
     */
    public void storeCurrentOrderId() {

        if (orderHolder.getSelectedOrder() == null) {
            return;
        }

        long orderId = orderHolder.getSelectedOrder().getOrderId();
        OrderIdStorage.keepOrderId(orderId);
    }

    public void storeSelectedOrderId() {

        if (orderHolder.getSelectedOrder() == null) {
            return;
        }

        OrderIdStorage.storeOrderId(orderHolder.getSelectedOrder().getOrderId());
    }

    public void setBusy(boolean val) {
        busy = val;
    }

    public String getArrivalError() {
        return arrivalError;
    }

    public boolean hasOrders() {

        return orderHolder.getAllOrders().size() != 0;
    }

    public void clearOrderState() {
        orderState = null;
    }

    /**
     * The phone is read from the contact URI when the Single runs. On success, applyOrderImage
     * writes it into the draft, prefixed and formatted.
     */
    public Single<String> handleLink(Uri uri) {

        return Single.fromCallable(() -> ContactPhoneReader.readPhone(uri))
                .doOnSuccess(this::applyOrderImage);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * A null status gives false. Any other status except finished gives true, aborted included.
     */
    public boolean isNotFinished() {

        String status = orderStatus;
        return status != null
                && !status.equals("finished");
    }

    public AddressBeforeCreating getDepartureAddress() {
        return departureAddress;
    }

    /**
     * True when the route is flagged outdated, or when the first two stops have coordinates but
     * the order has no route options yet. Example: two located stops and an empty options array
     * give true, and a single stop gives false unless the order is flagged.
     */
    public boolean hasIncompleteRoute() {

        Order current = getCurrentOrder();
        if (current == null) return false;

        boolean featureEnabled = current.isRouteOutdated();
        List<AddressAfterCreating> addresses = current.getStops();
        MapPoint[] options = current.getOptions();

        boolean noOptions = options == null || options.length == 0;

        return featureEnabled
                || (addresses != null
                && addresses.size() > 1
                && addresses.get(0).hasCoordinates()
                && addresses.get(1).hasCoordinates()
                && noOptions);
    }

    /**
     * Builds from the response and the draft, starting from the current cache (created if absent),
     * and keeps the result as the new cache.
     */
    public void setRouteFromResponse(OrderForCreatingResponse response) {
        routeCache = OrderHelper.buildRouteCache(response, orderDraft, getRouteCache());
    }

    /**
     * The new departure takes the entrance of the draft's current departure, or null when there is
     * none, so a typed entrance survives picking a new point. The argument is changed in place
     * before it replaces the departure.
     */
    public void applyDepartureEntrance(AddressBeforeCreating departure) {

        OrderDraft draft = orderDraft;
        if (draft == null) return;

        AddressBeforeCreating current = draft.getDepartureAddress();
        departure.setEntrance(current != null ? current.getEntrance() : null);

        orderDraft.setDepartureAddress(departure);
    }

    public void setDraftDeparture(AddressBeforeCreating departure) {

        OrderDraft draft = orderDraft;
        if (draft != null) {
            draft.setDepartureAddress(departure);
        }
    }

    public OrderDraft getOrderDraft() {
        return orderDraft;
    }

    /**
     * False without a snapshot. Otherwise it needs getProperties() to return a list.
     */
    public boolean hasRequirement(OrderDetails.Property property) {
        OrderDetails details = orderState;
        return details != null && details.getProperties().contains(property);
    }

    /**
     * With details, the request is built from the snapshot: no route is asked for and the bonus
     * flag is left unset. With null details, it falls back to requestPreliminaryCost, which builds
     * the request from the draft and the current payment options.
     */
    public Single<OrderPreliminaryInfo> requestPreliminaryInfo(OrderDetails details) {
        if (details != null) {
            OrderPreliminaryCostRequest req = new OrderPreliminaryCostRequest();
            req.setAddresses(details.getAddresses());
            req.setSourceTimeIsNow(!details.isPreorder());
            req.setOrderTime(details.getOrderTime());
            req.setComment(details.getComment());
            req.setCrewGroupId(details.getCrewGroupId());
            req.setPromoCode(ReferralManager.getInstance().getPromoCode());
            req.setNeedRoute(false);
            req.setClientUseBankCard(details.isBankCard());
            req.setCashless(details.isCashless());
            req.setCrewGroupsIds(CrewManager.getInstance().getCrewGroupIds());
            final ClientInfo ci =
                    ClientInfoProvider.getInstance().getClientInfo();
            // The client id is null when no client info is loaded.
            req.setClientId(ci != null ? Integer.valueOf(ci.getId()) : null);
            return Single.fromCallable(() -> PreliminaryCostLoader.load(req, details));
        }
        return requestPreliminaryCost();
    }

    public boolean ruleC() {

        return OrderSettings.ruleC();
    }

    public OrderDetails getOrderState() {
        return orderState;
    }

    public boolean ruleD() {

        return OrderSettings.ruleD();
    }

    /**
     * The request is built now, on the calling thread, so later draft edits are not in it. The
     * load runs on subscription.
     */
    public Single<OrderPreliminaryInfo> requestPreliminaryCost() {

        OrderPreliminaryCostRequest req = buildPreliminaryRequest();

        return Single.fromCallable(() -> PreliminaryCostLoader.load(req, null));
    }

    private OrderPreliminaryCostRequest buildPreliminaryRequest() {

        OrderPreliminaryCostRequest req = new OrderPreliminaryCostRequest();

        req.setAddresses(orderDraft.getAddresses());
        req.setSourceTimeIsNow(orderDraft.isSourceTimeNow());
        req.setOrderTime(orderDraft.getOrderTime());
        req.setComment(orderDraft.getComment());

        CrewType type = CrewManager.getInstance().getSelectedCrewType();
        // -1 is sent when no crew type is selected.
        req.setCrewGroupId(Integer.valueOf(type == null ? -1 : type.getGroupId().intValue()));

        req.setClientUseBonus(PaymentManager.getInstance().getPaymentOptions().isAutoPaymentEnabled());
        // Google Pay counts as bank card payment for the cost request.
        req.setClientUseBankCard(
                PaymentManager.getInstance().getPaymentOptions().isCardPayment()
                        || PaymentManager.getInstance().getPaymentOptions().isGpayPayment());

        req.setPromoCode(ReferralManager.getInstance().getPromoCode());
        req.setNeedRoute(needsRoute());
        req.setCrewGroupsIds(CrewManager.getInstance().getCrewGroupIds());
        req.setCashless(PaymentManager.getInstance().getPaymentOptions().isCashlessPayment());

        final ClientInfo ci = ClientInfoProvider.getInstance().getClientInfo();
        req.setClientId(ci != null ? Integer.valueOf(ci.getId()) : null);

        return req;
    }

    /**
     * Does nothing with the value.
     */
    public void onRequestFinished(boolean value) {
    }

    public void setPriceFilled(boolean filled) {
    }

    /**
     * Checks the draft's crew, not the placed order's crew.
     */
    public boolean hasSelectedCrew() {
        return null != orderDraft && orderDraft.getCrew() != null;
    }

    public boolean ruleF() {

        return OrderSettings.ruleF();
    }

    public AddressBeforeCreating getArrivalAddress() {
        return arrivalAddress;
    }

    /**
     * Checks the departure's entrance, not its title. It is true when the draft has no departure
     * or the departure's entrance is empty.
     */
    public boolean isStartAddressEmpty() {

        return orderDraft.getDepartureAddress() == null
                || TextUtils.isEmpty(orderDraft.getDepartureAddress().getEntrance());
    }

    /**
     * Needs both a selected order and ruleLowerJ2; then the state must be one of
     * Order.getPendingStatuses().
     */
    public boolean isOrderInBucket() {

        Order am = getCurrentOrder();

        if (am != null && OrderSettings.ruleLowerJ2()) {

            String state = am.getState();
            List<String> bucketStatuses = Order.getPendingStatuses();

            return bucketStatuses.contains(state);
        }

        return false;
    }

    public boolean isInProgress() {

        Order am = getCurrentOrder();

        return am != null && OrderSettings.ruleLowerJ2()
                && Order.getActiveStatuses().contains(am.getState());
    }

    public boolean ruleLowerH() {

        return OrderSettings.ruleLowerH();
    }

    public boolean ruleN() {

        return OrderSettings.ruleN();
    }

    public boolean ruleW() {

        return OrderSettings.ruleW();
    }

    public boolean ruleT() {

        return OrderSettings.ruleT();
    }

    public boolean ruleLowerC() {

        return OrderSettings.ruleLowerC();
    }

    public boolean ruleLowerD() {

        return OrderSettings.ruleLowerD();
    }

    public boolean ruleLowerE() {

        return OrderSettings.ruleLowerE();
    }

    public boolean ruleLowerG() {

        return OrderSettings.ruleLowerG();
    }

    /**
     * Parses the comma-separated ids from OrderSettings. Example: the text 12, 34a,,x yields the
     * tokens 12, 34a and x, and the result is [12, 34]. Null or empty text gives an empty list.
     */
    public List<Long> getSavedOrderIds() {

        String raw = OrderSettings.getOrderIdsString();
        List<Long> result = new ArrayList<>();

        if (raw == null || raw.isEmpty()) return result;

        StringTokenizer tokenizer = new StringTokenizer(raw, ",");

        while (tokenizer.hasMoreElements()) {

            String token = tokenizer.nextToken();
            String trimmed = token.trim();
            // Every non-digit is removed, so 34a becomes 34, and a token such as x becomes empty
            // and is skipped. StringTokenizer already skips the empty token between two commas.
            trimmed = trimmed.replaceAll("\\D", "");

            if (!trimmed.isEmpty()) {
                try {
                    long parsed = Long.parseLong(trimmed);
                    result.add(parsed);
                } catch (NumberFormatException e) {
                    Logger.getInstance().logException(e);
                }
            }
        }

        return result;
    }

    public boolean isPaymentStage() {
        return orderHolder.getSelectedOrder() != null
                && orderHolder.getSelectedOrder().isPaymentStage();
    }

    public boolean isRequestActive() {
        return hasActiveRequest;
    }

    public void setRequestActive(boolean active) {
        hasActiveRequest = active;
    }

    /**
     * Reads the stored ids when called. On subscription it loads their states, adjusts their
     * update times on the io scheduler and stores them in the cache, and the Completable ends when
     * storing is done. Unauthorized callers get an IOException error.
     */
    public io.reactivex.Completable loadHistory() {

        Logger.getInstance().debugWithTag(OrderManager.class, "LOADING", "I started");

        if (!AuthManager.getInstance().isAuthorized()) {
            return io.reactivex.Observable.error(new IOException()).ignoreElements();
        }

        String raw = OrderIdStorage.getOrderIds()
                .toString()
                .replaceAll("[\\[\\]]", "");

        return Single.fromCallable(() -> fetchOrderStates(raw))
                .flatMap(list -> loadStatesAsSingle(list))
                .map(this::storeOrdersUnchecked)
                .ignoreElement();
    }

    /**
     * Counts the cache's locked orders; shouldLoadOrders compares this count with ruleS.
     */
    public int getLockedOrderCount() {
        return orderHolder.getLockedOrders().size();
    }

    /**
     * Turns one server state into the selected order. Payment options are updated from it, then a
     * new Order is filled with data taken from the previously selected order and the draft, and
     * stored in the cache. Hold info, the details snapshot and the fail count follow. A null state
     * changes nothing and returns the current selection.
     */
    private Order buildOrder(OrderStateData data) throws Exception {

        if (data != null) {
            // Payment options follow the state's payment type, auto payment and card before
            // anything else, so the later steps and the callers see them updated.
            PaymentManager.getInstance().getPaymentOptions().updateFromState(
                    data.getPaymentType(),
                    data.getAutoPayment(),
                    data.getCardId()
            );
            // The cost and its split between the ways of paying, as the backend counts them.
            if (data.getPaymentState() != null) {
                PaymentManager.getInstance().getPaymentOptions().applyOrderState(data.getPaymentState(), data.getAutoPayment(), data.getPaymentType());
            }

            Order order = new Order(data);

            Order previous = orderHolder.getSelectedOrder();
            order.setEditable(isOrderEditable(previous, order)); // as OrderCache.updateOrders sets it
            String title = null;
            // Starts as the photo of the previous order's crew. Here phone holds a crew photo and
            // title holds a car photo.
            String phone = previous != null
                    && orderHolder.getSelectedOrder().getCrew() != null
                    ? orderHolder.getSelectedOrder().getCrew().getPhoto()
                    : null;

            // Rejected crew ids of the previous order are copied into a new list, so the new order
            // does not share the old list.
            List previousRejects = orderHolder.getSelectedOrder() != null
                    && orderHolder.getSelectedOrder().getCrewIds() != null
                    && !orderHolder.getSelectedOrder().getCrewIds().isEmpty()
                    ? new ArrayList<>(orderHolder.getSelectedOrder().getCrewIds())
                    : null;

            // Once the previous order has left state new, photos come from the crew picked in the
            // draft. The crew photo and info are set when the crew id matches, and the car photo
            // when the car id matches.
            if (orderHolder.getSelectedOrder() != null
                    && orderHolder.getSelectedOrder().getState() != null
                    && !orderHolder.getSelectedOrder().getState().equals("new")) {

                Crew selected = getInstance().getSelectedCrew();

                if (selected != null) {
                    title = selected.getCarPhoto();
                    phone = selected.getPhoto();
                }

                if (order.getCrew() != null
                        && selected != null
                        && selected.getId() == order.getCrew().getId()) {

                    order.getCrew().setPhoto(phone);
                    order.getCrew().setInfo(data.getCrewInfo());
                }

                if (order.getCrew() != null
                        && selected != null
                        && selected.getCarId() == order.getCrew().getCarId()) {

                    order.getCrew().setCarPhoto(title);
                }
            }

            if (previousRejects != null && !previousRejects.isEmpty()) {
                order.setCrewIds(previousRejects);
            }

            // Services of the previously selected order are carried over whenever it has a list.
            List<OrderChoice> options = getInstance().getOrderServices();
            if (options != null) {
                order.setServices(options);
            }

            // The price calculation is carried over first, and clearChangedAddress then drops it
            // again if the departure moved.
            attachPaymentInfo(order);
            clearChangedAddress(getCurrentOrder(), order);

            Location geoLocation = getCurrentLocation();
            if (geoLocation != null
                    && geoLocation.getLongitude() != 0.0
                    && geoLocation.getLongitude() != 0.0) {

                order.setCurrentLocation(geoLocation);
            }

            // Route options and the outdated flag come from the previous order, so a state update
            // keeps the drawn route.
            if (getCurrentOrder() != null) {
                order.setOptions(getCurrentOrder().getOptions());
                order.setRouteOutdated(getCurrentOrder().isRouteOutdated());
            }

            Location destination = getDestinationLocation();
            if (destination != null
                    && destination.getLongitude() != 0.0
                    && destination.getLongitude() != 0.0) {

                order.setDestinationLocation(destination);
            }

            copyRouteInfo(getInstance().getCurrentOrder(), order);

            // The steps above read the previously selected order, so they must run before putOrder
            // stores the new one.
            orderHolder.putOrder(order);

            updateHoldInfo(data);
            // Hold info and the details snapshot are refreshed after the new order is stored.
            syncOrderState();

            // A state without route points counts as a failed attempt. Three such states in a row
            // make isFailedThreeTimes true, and a state with points resets the count.
            boolean hasRoute = data.getRouteInfo() != null
                    && data.getRouteInfo().getPoints() != null
                    && !data.getRouteInfo().getPoints().isEmpty();

            updateFailCount(hasRoute);
        }

        // Returns the cache's selection after putOrder, not the local order.
        return orderHolder.getSelectedOrder();
    }

    /**
     * Reuses a known price for the new order: the previous order's price when its source stop
     * matches, otherwise the draft's when its departure matches. sameAddress treats addresses
     * without coordinates as matching.
     */
    private void attachPaymentInfo(Order am) {

        Order current = getCurrentOrder();
        OrderDraft draft = getOrderDraft();

        if (current != null
                && current.getPriceInfo() != null
                && sameAddress(current.getSourceStop(), am.getSourceStop())) {

            am.setCalculation(current.getPriceInfo());

        } else if (draft != null
                && draft.getAddressInfo() != null
                && sameAddress(draft.getDepartureAddress(), am.getSourceStop())) {

            am.setCalculation(draft.getAddressInfo());
        }
    }

    /**
     * Runs only when the crew has no photo yet. The photo is loaded square at one dimension,
     * errors are only logged, and the disposable is kept so clearDisposables can stop the load.
     */
    private void loadCrewImage(Order order) throws Exception {

        if (order.getCrew() != null && order.getCrew().getPhoto() == null) {

            io.reactivex.disposables.Disposable task = CrewCache.getInstance()
                    .loadPhotoAsync(
                            order.getCrew(),
                            Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)),
                            Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)))
                    .subscribe(() -> {
                    }, error -> Logger.getInstance().logException(error));

            disposables.add(task);
        }
    }

    /**
     * A change means a non-null status that differs from the last one. It is tracked in analytics,
     * and client info is reloaded when the order belongs to a client other than the loaded one.
     * The status is stored even when null, so after a null status the next non-null one counts as
     * a change.
     */
    private void handleOrderStatus(Order order) throws Exception {

        if (order != null) {
            String status = order.getState();

            boolean changed = status != null
                    && !status.equals(orderStatus);

            if (changed) {
                AnalyticsTracker.getInstance().onOrderStatusChanged();

                ClientInfoProvider infoProvider = ClientInfoProvider.getInstance();
                ClientInfo clientInfo = infoProvider.getClientInfo();
                if (clientInfo != null
                        && order.getClientId() != clientInfo.getId()) {
                    infoProvider.reload();
                }
            }

            orderStatus = status;

            String message = "Получены данные по статусу заказа: " + status;

            Logger.getInstance().debug(OrderManager.class, message);
        }
    }

    /**
     * Call before destroy(), so the next constructor moves these addresses into its new draft. It
     * calls getInstance, so it creates a manager if there is none.
     */
    public static void stashPendingAddresses() {
        if (OrderManager.getInstance().getOrderDraft() != null) {
            pendingAddresses = OrderManager.getInstance().getOrderDraft().getAddresses();
        }
    }

    /**
     * Static, with the manager passed in, so it can serve as a mapping step. The same object comes
     * back after adjustAddresses.
     */
    public static OrderStateData prepareState(OrderManager manager, OrderStateData data) {
        manager.adjustAddresses(data);
        return data;
    }

    private List<OrderStateData> fetchOrderStates(String raw) throws Exception {
        return historyRepository.loadOrders(raw);
    }

    /**
     * Keeps only the entries whose id matches a known requirement. Example: a source of
     * [{"id":1},{"id":5},null] with known requirement ids 1 and 2 gives [{"id":1}]. The source
     * comes back as is when it is null or empty, or when the requirement list is null.
     */
    private JsonArray filterRequirements(JsonArray source) {

        List<Requirement> requirements =
                RequirementsManager.getInstance().getRequirements(Boolean.FALSE);

        if (source == null || source.size() <= 0 || requirements == null) {
            return source;
        }

        JsonArray filtered = new JsonArray();
        int count = source.size();

        for (int i = 0; i < count; i++) {

            JsonElement element = source.get(i);
            if (element == null || element.isJsonNull()) {
                continue;
            }

            // Each element must be a JSON object, or getAsJsonObject throws. An element without an
            // id is dropped.
            JsonElement idField = element.getAsJsonObject().get("id");
            if (idField == null) {
                continue;
            }

            // The id is compared as an int with each known requirement's id. The first match keeps
            // the element and stops the inner loop, so each element is added at most once.
            int reqId = idField.getAsInt();

            for (Requirement req : requirements) {
                if (req != null && req.getRequirementId() == reqId) {
                    filtered.add(element);
                    break;
                }
            }
        }

        return filtered;
    }

    /**
     * States are mapped one by one on the io scheduler and collected back into a list in their
     * original order.
     */
    private SingleSource<List<OrderStateData>> loadStatesAsSingle(List<OrderStateData> list) throws Exception {

        return io.reactivex.Flowable.fromIterable(list)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(state -> prepareState(this, state))
                .toList();
    }

    /**
     * If both the old and the new source stop have coordinates and they differ in latitude or
     * longitude after rounding to 6 decimals, the carried price is dropped. Example: 55.7512341
     * and 55.7512344 both round to 55.751234 and keep the price, while 55.751234 and 55.751240
     * drop it.
     */
    private void clearChangedAddress(Order source, Order target) {

        if (source != null) {

            AddressAfterCreating oldAddress = source.getSourceStop();
            AddressAfterCreating newAddress = target.getSourceStop();

            if (oldAddress != null && oldAddress.hasCoordinates()
                    && newAddress != null && newAddress.hasCoordinates()

                    && (NumberUtils.round(oldAddress.getLatitude(), 6)
                    != NumberUtils.round(newAddress.getLatitude(), 6)

                    || NumberUtils.round(oldAddress.getLongitude(), 6)
                    != NumberUtils.round(newAddress.getLongitude(), 6))) {

                target.setCalculation(null);
            }
        }
    }

    public boolean ruleLowerF() {

        return OrderSettings.ruleLowerF();
    }

    public boolean ruleV() {

        return OrderSettings.ruleV();
    }

    /**
     * Empty input leaves the draft phone alone. Otherwise the phone prefix is joined with the
     * normalized number and formatted before it replaces the draft phone; url holds that joined
     * text.
     */
    private void applyOrderImage(String raw) throws Exception {

        if (!TextUtils.isEmpty(raw)) {

            AuthManager auth = AuthManager.getInstance();

            String url = auth.getPhonePrefix() + auth.normalizePhone(raw);

            OrderDraft draft = this.orderDraft;

            if (draft != null) {
                String resolved = auth.formatPhone(url);
                draft.setPhone(resolved);
            }
        }
    }

    private boolean needsRoute() {

        return orderApi.isRouteNeeded();
    }

    /**
     * Unlike fetchMessagesRx, login and group are read again on every tick, and each tick calls
     * loadMessages with the same waitTime. An error ends the stream.
     */
    public io.reactivex.Flowable<List<ChatMessage>> observeMessages(long waitTime) {

        return io.reactivex.Flowable.interval(
                        ChatRepository.POLL_DELAY_MS,
                        ChatRepository.POLL_PERIOD_MS,
                        TimeUnit.MILLISECONDS)
                .map(duration -> {

                    String phone = AuthManager.getInstance().getLogin();
                    String groups = GroupManager.getInstance().getGroupId();

                    return orderRepository.loadMessages(phone, groups, waitTime);
                });
    }

    public void setTrackingActive(boolean active) {
        trackingActive = active;
    }

    public boolean isTrackingActive() {
        return trackingActive;
    }

    /**
     * A null or empty state gives false.
     */
    public boolean isCompletedStatus() {

        Order order = getCurrentOrder();
        if (order == null) return false;

        String current = order.getState();

        return !TextUtils.isEmpty(current)
                && Order.getCompletedStatuses().contains(current);
    }

    public boolean ruleY() {

        return OrderSettings.ruleY();
    }

    /**
     * Without a stored text, the server time of one minute ago is formatted.
     */
    public String getTimeText() {

        if (timeText == null) {
            return DateUtils.formatTime(getRecentThreshold());
        }

        timeText = TokenEncoder.encode(timeText);
        return timeText;
    }

    /**
     * Copies the OrderFactory template back. The template draft itself becomes the live draft, and
     * crew type and requirements are restored for every client. Payment choices depend on the kind
     * of client, as below. Nothing happens without a template.
     */
    public void restoreDraftFromFactory() {

        OrderDraft source = OrderFactory.getInstance().getDraft();

        if (source == null) return;

        setOrderDraft(source);

        ClientInfoProvider infoProvider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = infoProvider.getClientInfo();

        CrewManager.getInstance().setSelectedCrewType(OrderFactory.getInstance().getCrewType());

        RequirementsManager.getInstance().setSelectedRequirements(OrderFactory.getInstance().getRequirements());

        // Entity clients take from the template their bonus use, their payment type and, for card
        // payment with a card id, the card.
        if (clientInfo != null && clientInfo.isEntity()) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            options.setAutoPaymentEnabled(OrderFactory.getInstance().isBonusUsed());
        }

        if (clientInfo != null && clientInfo.isEntity()) {

            String rawPayment = OrderFactory.getInstance().getPaymentType();
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

            options.setPaymentType(rawPayment);

            String cardId = OrderFactory.getInstance().getCardId();

            if ("card".equals(rawPayment) && !TextUtils.isEmpty(cardId)) {
                options.setPaymentCard(cardId);
            }

        } else if (clientInfo != null && clientInfo.isIndividual()) {

            // For individual clients, cash and gPay set only the type, and card also sets the
            // card. Any other stored type returns before the type is set, and cashless-only setups
            // force cashless instead. Example: a stored card type with card id c1 sets card c1,
            // then type card.
            String rawPayment = OrderFactory.getInstance().getPaymentType();

            if (!PaymentManager.getInstance().isCashlessOnly()) {

                if (!rawPayment.equals("cash")) {
                    if (rawPayment.equals("card")) {
                        String cardId = OrderFactory.getInstance().getCardId();
                        PaymentManager.getInstance().getPaymentOptions().setPaymentCard(cardId);
                    } else if (!rawPayment.equals("gPay")) {
                        return;
                    }
                }

                PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
                options.setPaymentType(rawPayment);

            } else {
                PaymentManager.getInstance().getPaymentOptions().setPaymentType("cashless");
            }
        }
    }

    public Single<OrderStateData> loadOrderState(OrderStateData source) {
        return Single.fromCallable(() -> cacheStateUnchecked(source));
    }

    /**
     * Fills hold info only when the state carries auto payment with a non-empty hold status. The
     * status id is the status code as text, and PaymentManager picks the display text from id and
     * title.
     */
    private void updateHoldInfo(OrderStateData data) {

        if (data != null) {

            AutoPaymentForState payment = data.getAutoPayment();

            if (payment != null
                    && !TextUtils.isEmpty(payment.getHoldStatus())) {
                HoldInfo holdInfo = getHoldInfo();

                holdInfo.setHoldSum(data.getHoldSum());
                holdInfo.setTotalSum(data.getTotalSum());
                holdInfo.setCrewInfo(data.getCrewInfo());
                holdInfo.setCurrency(data.getCurrency());
                holdInfo.setCardMask(data.getCardMask());
                holdInfo.setPaymentTime(data.getPaymentTime());

                String statusId = String.valueOf(data.getStatusCode());
                String statusTitle = data.getStatusTitle();

                holdInfo.setStatusText(PaymentManager.getInstance().getHoldStatusText(statusId, statusTitle));
                holdInfo.setStatusId(statusId);
                holdInfo.setStatusTitle(statusTitle);
            }
        }
    }

    public void setDestinationLocationFrom(Location location) {

        if (getCurrentOrder() != null) {
            getCurrentOrder().setDestinationLocation(location);
        }
    }

    /**
     * Only states that ask for it get an update time computed by DateFormatter. The object is
     * changed in place.
     */
    private OrderStateData adjustAddresses(OrderStateData data) {

        if (data.needsTimeAdjustment()) {

            long updateTime = DateFormatter
                    .getInstance()
                    .getUpdateTime(data);

            data.setUpdateTime(updateTime);
        }

        return data;
    }

    public boolean isAwaitingOrder() {

        return getOrderStatus() != null
                && Order.getAwaitingStatuses().contains(getOrderStatus());
    }

    /**
     * Trims the comment; null stays null.
     */
    public void setDraftComment(String comment) {

        orderDraft.setComment(comment != null ? comment.trim() : null);
    }

    /**
     * cardHandler.check runs on subscription. When it returns true, the draft's crew is put on the
     * selected order.
     */
    public Single<Boolean> checkCrewAssignment() {

        return Single.fromCallable(cardHandler::check).doOnSuccess(selected -> setCrewFromDraft(selected));
    }

    private void setCrewFromDraft(Boolean selected) throws Exception {

        OrderCache cache = orderHolder;
        if (cache.getSelectedOrder() != null && selected) {
            cache.getSelectedOrder().setCrew(orderDraft.getCrew());
        }
    }

    /**
     * The choice is added only once. A missing list is created with it, and an existing list gets
     * it only if it is not already contained by equals.
     */
    public void addChoice(OrderChoice choice) {

        Order am = getCurrentOrder();
        if (am == null || choice == null) {
            return;
        }

        List<OrderChoice> current = am.getServicesList();

        if (current == null) {
            current = new ArrayList<>();
            current.add(choice);

            am.setServices(current);
        }

        if (!current.contains(choice)) {
            current.add(choice);
        }
    }

    /**
     * False without an order, a choice or a list; otherwise list membership by equals.
     */
    public boolean hasChoice(OrderChoice choice) {

        Order am = getCurrentOrder();
        if (am != null && choice != null) {
            List<OrderChoice> current = am.getServicesList();
            if (current != null) {
                return current.contains(choice);
            }
        }

        return false;
    }

    /**
     * Removes the first equal element from the order's own list.
     */
    public void removeChoice(OrderChoice choice) {

        Order am = getCurrentOrder();
        if (am != null && choice != null) {
            List<OrderChoice> current = am.getServicesList();
            if (current != null) {
                current.remove(choice);
            }
        }
    }

    /**
     * Returns the negation of OrderSettings.isLinked(). It gates the friend-order analytics and
     * isOtherPhoneEnabled.
     */
    public boolean isNotLinked() {
        return !OrderSettings.isLinked();
    }

    public PublishSubject<OrderDetails> getOrderStateSubject() {
        return orderStateSubject;
    }

    /**
     * Puts returned route points on the selected order, then calls setOrderEditable(false), which
     * clears its route-outdated flag even when the result is null.
     */
    private OrderPreliminaryInfo applyPreliminaryInfo(OrderPreliminaryInfo result) throws Exception {
        if (result != null) {
            setRoutePoints(result.getRoutePoints());
        }
        setOrderEditable(false);
        return result;
    }

    public OrderPreliminaryInfo applyPreliminaryInfoUnchecked(OrderPreliminaryInfo result) {
        try {
            applyPreliminaryInfo(result);
            return result;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    private OrderPreliminaryInfo fetchPreliminaryInfo(String phone, String groups) throws Exception {
        return orderApi.loadPreliminaryInfo(phone, groups);
    }

    public boolean isSyncRequired() {
        return orderApi.isSyncRequired();
    }

    /**
     * Replaces the draft without copying. Null is accepted, and draft readers without a null check
     * would then throw.
     */
    public void setOrderDraft(OrderDraft orderDraft) {
        this.orderDraft = orderDraft;
    }

    /**
     * Success resets the run to zero and a failure adds one. Example: three failures give 3, and
     * one success then gives 0.
     */
    private void updateFailCount(boolean success) {
        if (success) {
            failCount = 0;
        } else {
            ++failCount;
        }
        lastAttemptOk = success;
    }

    public void setLastUpdateTime(long val) {
        lastUpdateTime = val;
    }

    /**
     * Login and group are captured now. The load runs on subscription, and its result is applied
     * to the selected order before it is emitted.
     */
    public Single<OrderPreliminaryInfo> fetchPreliminaryInfoRx() {

        String phone = AuthManager.getInstance().getLogin();
        String groups = GroupManager.getInstance().getGroupId();

        return Single.fromCallable(() -> fetchPreliminaryInfo(phone, groups))
                .map(this::applyPreliminaryInfoUnchecked);
    }

    /**
     * Singles and Flowables built earlier read the field when they run, so they pick up the new
     * repository.
     */
    public void resetOrderRepository() {
        orderRepository = new ChatRepository();
    }

    /**
     * Needs the repository to report the order open and the selected order to be paid by card.
     */
    public boolean isCardAllowed() {

        Order current = orderHolder.getSelectedOrder();

        return isOrderOpen()
                && current != null
                && current.isPaidByCard();
    }

    public void setPromoActive(boolean active) {
        promoActive = active;
    }

    public boolean ruleLowerB() {

        return OrderSettings.ruleLowerB();
    }

    /**
     * On subscription, the steps are: send the draft, save its addresses through AddressManager,
     * handle the created order, then refresh client info for a pending referral. hasOrders is
     * computed now, before this order exists, and marks the new one as a multi order in analytics.
     */
    public Single<OrderForCreatingResponse> createOrder() {

        String phone = AuthManager.getInstance().getLogin();
        boolean hasOrders = getOrders() != null && !getOrders().isEmpty();

        return Single.fromCallable(() -> createOrderRequest(phone))
                .flatMap(response -> resolveAddresses(response))
                .map(response -> handleCreatedUnchecked(hasOrders, response))
                .map(OrderManager::applyReferralCheck);
    }

    /**
     * Acts only on a successful response with an id; any other response passes through untouched.
     * On success the new order becomes the selection and its id is stored. Promo, payment,
     * analytics, referral and crew updates follow, with updateBonusUsage running before
     * sendOrderAnalytics.
     */
    private OrderForCreatingResponse handleCreated(boolean hasOptions, OrderForCreatingResponse response) throws Exception {

        if (response.isSuccess() && response.getOrderId() != null) {

            orderHolder.selectOrder(response.getOrderId());

            OrderIdStorage.addOrderId(response.getOrderId());

            ReferralManager.getInstance()
                    .clearPromoCode();

            PaymentManager.getInstance()
                    .onOrderCreated();

            AnalyticsTracker.getInstance()
                    .trackOrderCreated();

            AnalyticsTracker.getInstance()
                    .trackOrderCount();

            AnalyticsTracker.getInstance()
                    .trackOrderSession();

            AnalyticsTracker.getInstance()
                    .trackOrderConversion();

            if (isReferralWithoutCode()) {

                ReferralManager.getInstance()
                        .applyReferral();
            }

            // Starts crew updates unless the cache already reports them running, so they are not
            // started twice.
            if (!CrewCache.getInstance().isUpdating()) {
                CrewCache.getInstance()
                        .startUpdates();
            }

            updateBonusUsage();

            sendOrderAnalytics(hasOptions);
        }

        return response;
    }

    /**
     * Refreshes client info when referrals are on and a referral is applied but not yet confirmed.
     * Failed responses pass through unchanged.
     */
    static OrderForCreatingResponse applyReferralCheck(OrderForCreatingResponse response) throws Exception {
        if (response.isSuccess() && ReferralManager.getInstance().isReferralEnabled()) {
            if (ReferralManager.getInstance().isReferralApplied() && !ReferralManager.getInstance().isReferralConfirmed()) {
                ClientInfoProvider.getInstance().refresh();
            }
        }
        return response;
    }

    /**
     * False without a selected order that has a positive id. Otherwise the repository answers for
     * that order and group.
     */
    public boolean checkOrderFlag() {

        Order current = getCurrentOrder();
        if (current == null || current.getOrderId() <= 0L) {
            return false;
        }

        String groups = GroupManager.getInstance().getGroupId();

        return orderRepository.checkOrderFlag(current.getOrderId(), groups);
    }

    public void setOrderFlagRemote(boolean flag) {

        Order current = getCurrentOrder();
        if (current == null || current.getOrderId() <= 0L) return;

        String groups = GroupManager.getInstance().getGroupId();

        orderRepository.setOrderFlag(current.getOrderId(), groups, flag);
    }

    /**
     * Puts a null draft into OrderFactory, which restoreDraftFromFactory and getDraftFromCache
     * then treat as no template.
     */
    public void resetOrderFactory() {

        OrderFactory.getInstance().setDraft(null);
    }

    /**
     * Restores the default pre-order time, an empty departure address and no comment. The other
     * addresses, crew and phone stay.
     */
    public void resetDraft() {

        if (orderDraft != null) {
            Date time = MenuSelectPreOrderView.PreOrderTime.getDefault().getTime();
            orderDraft.setOrderTime(time);
            orderDraft.setDepartureAddress(new AddressBeforeCreating());
            orderDraft.setComment(null);
        }
    }

    public void refreshCurrentOrder() {

        OrderCache holder = this.orderHolder;
        if (holder.getSelectedOrder() != null) holder.putOrder(holder.getSelectedOrder());
    }

    /**
     * With no selected order, a debug line is logged and the Completable completes at once.
     * Otherwise the delete runs on subscription for the order selected then.
     */
    public io.reactivex.Completable deleteOrder() {

        if (orderHolder.getSelectedOrder() == null) {
            Logger.getInstance().debug(OrderManager.class, "Не удалось удалить заказ, так как его нет");
            return io.reactivex.Observable.empty().ignoreElements();
        }

        return io.reactivex.Completable.fromAction(() -> orderApi.deleteOrder(orderHolder.getSelectedOrder()));
    }

    /**
     * An empty string stands for a missing order or crew.
     */
    public String getCrewDescription() {

        Order current = getCurrentOrder();
        if (current == null) {
            return "";
        }

        Crew crew = current.getCrew();
        if (crew == null) {
            return "";
        }

        return crew.getDescription();
    }

    /**
     * With no selected order the id is 0 and the request still goes out with 0. Only a missing or
     * empty group id makes it return null. It runs on the calling thread.
     */
    public String loadOrderData() {

        String orderId = String.valueOf(getOrderId());
        String groups = GroupManager.getInstance().getGroupId();

        if (!orderId.isEmpty() && groups != null && !groups.isEmpty()) {
            return orderApi.loadOrderData(orderId, groups);
        }

        return null;
    }

    public void sendOrderInfo() {

        String orderId = String.valueOf(getOrderId());
        String groups = GroupManager.getInstance().getGroupId();

        if (!orderId.isEmpty() && groups != null && !groups.isEmpty()) {
            orderApi.sendOrderInfo(orderId, groups);
        }
    }

    public PublishSubject<OrderPreliminaryInfo> getPreliminaryInfoSubject() {
        return preliminaryInfoSubject;
    }

    /**
     * The order JSON is loaded now, on the calling thread. Parsing and the requirements update
     * happen on subscription.
     */
    public Single<OrderDetails.Data> fetchOrderDetails() {
        JsonObject el = orderApi.loadOrderJson(getOrderId());
        return Single.fromCallable(() -> parseDetails(el))
                .map(res -> parseDetailsUnchecked(el, res));
    }

    private OrderDetails.Data parseDetails(JsonObject el) throws Exception {
        return orderApi.parseOrderDetails(el);
    }

    /**
     * Returns 0 when nothing is selected.
     */
    private long getOrderId() {
        final Order ca = getCurrentOrder();
        return ca != null ? ca.getOrderId() : 0L;
    }

    public OrderDetails.Data parseDetailsUnchecked(JsonObject element, OrderDetails.Data response) {
        try {
            applyRequirements(element, response);
            return response;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * When the JSON has a requirements array, the entries matching known requirements are saved
     * for this order as JSON text. The parsed response is returned unchanged.
     */
    private OrderDetails.Data applyRequirements(JsonObject element, OrderDetails.Data response) throws Exception {
        if (element != null) {
            JsonElement el = element.get("requirements");
            if (el != null && el.isJsonArray()) {
                JsonArray arr = el.getAsJsonArray();
                if (arr != null) {
                    updateRequirements(filterRequirements(arr).toString());
                }
            }
        }
        return response;
    }

    /**
     * Logs one event for each fact of the new order: codes applied, bonus, way of payment, a phone
     * other than the login's, a comment, a flight number and requirements. Then it logs
     * on_create_order with the referral source and first launch.
     */
    private void sendOrderAnalytics(boolean multiOrder) {
        if (!ReferralManager.getInstance().getReferralCode().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("referral_code", ReferralManager.getInstance().getReferralCode());
            AnalyticsTracker.getInstance().logEvent("on_ref_code_apply", bundle);
        }
        if (!ReferralManager.getInstance().getPromoCode().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("promo_code", ReferralManager.getInstance().getPromoCode());
            AnalyticsTracker.getInstance().logEvent("on_promo_code_apply", bundle);
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.getPaymentOptions().isAutoPaymentEnabled()) {
            AnalyticsTracker.getInstance().logEvent("on_bonus_apply", new Bundle());
        }
        String bankCard = paymentManager.getPaymentOptions().getPaymentCardId();
        // Card payment counts only with a non-empty card id that the API accepts, and Google Pay
        // only when PaymentManager reports it available.
        boolean useBankCard = paymentManager.getPaymentOptions().isCardPayment() && !TextUtils.isEmpty(bankCard) && orderApi.isCardValid(bankCard);
        boolean useGPay = paymentManager.getPaymentOptions().isGpayPayment() && paymentManager.isGooglePayAvailable();
        boolean useCash = paymentManager.getPaymentOptions().isCashPayment();
        boolean useCashless = paymentManager.getPaymentOptions().isCashlessPayment();
        if (useBankCard) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_card", new Bundle());
        }
        if (useGPay) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_gpay", new Bundle());
            AnalyticsTracker.getInstance().trackGooglePayOrder();
        }
        if (useCash) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_cash", new Bundle());
        }
        if (useCashless) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_cashless", new Bundle());
        }
        if (orderDraft != null) {
            String authPhone = AuthManager.getInstance().getPhoneNumber();
            // A different phone counts only when the other-phone option is on.
            if (isNotLinked() && orderDraft.getPhone() != null && !orderDraft.getPhone().equals(authPhone)) {
                AnalyticsTracker.getInstance().logEvent("on_friend_order", new Bundle());
            }
            if (ruleLowerBModule() && orderDraft.getComment() != null && !orderDraft.getComment().isEmpty()) {
                AnalyticsTracker.getInstance().logEvent("on_comment_order", new Bundle());
            }
            if (isFlightNumberEnabled() && orderDraft.getFlightNumber() != null && !orderDraft.getFlightNumber().isEmpty()) {
                AnalyticsTracker.getInstance().logEvent("on_flight_number_fill", new Bundle());
            }
        }
        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        List<Requirement> selectedRequirements = RequirementsManager.getInstance().getSelectedRequirements(crewType, true, true);
        if (selectedRequirements != null && !selectedRequirements.isEmpty()) {
            AnalyticsTracker.getInstance().logEvent("on_requirements_select", new Bundle());
        }
        InstallReferrerInfo referralInfo = AuthManager.getInstance().getInstallReferrer();
        String referralCodeOrPhone = AuthManager.getInstance().getReferralCode();
        Bundle bundle = new Bundle();
        // Referral source, in order of precedence: a valid install referrer code, then the auth
        // referral code, otherwise the text null.
        if (referralInfo != null && referralInfo.isValid()) {
            bundle.putString("referral_code", referralInfo.getCode());
        } else if (!TextUtils.isEmpty(referralCodeOrPhone)) {
            bundle.putString("referral_code", referralCodeOrPhone);
        } else {
            bundle.putString("referral_code", "null");
        }
        bundle.putString("first_launch", AuthManager.getInstance().isFirstLaunch() ? "true" : "false");

        AnalyticsTracker.getInstance().logEvent("on_create_order", bundle);

        if (multiOrder) {
            AnalyticsTracker.getInstance().logEvent("on_create_multi_order", new Bundle());
        }

        if (!ReferralManager.getInstance().getPromoCode().isEmpty()) {
            AnalyticsTracker.getInstance().trackPromoOrder();
        }

        ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = clientInfoProvider.getClientInfo();

        // A referral order is logged when client info and a referral source both exist. It also
        // needs either an unused invite code with a referral code set, or a non-empty auth
        // referral code.
        if (clientInfo != null && (referralInfo != null && referralInfo.isValid() || !TextUtils.isEmpty(referralCodeOrPhone))) {
            String referralCode = ReferralManager.getInstance().getReferralCode();
            if (!clientInfo.isInviteReferralCodeUsed() && referralCode != null && !referralCode.isEmpty()
                    || !TextUtils.isEmpty(referralCodeOrPhone)) {
                Bundle refBundle = new Bundle();
                if (AuthManager.getInstance().isFirstLaunch()) {
                    refBundle.putString("first_launch", "true");
                } else {
                    refBundle.putString("first_launch", "false");
                }
                AnalyticsTracker.getInstance().logEvent("on_create_referral_order", refBundle);
            }
        }
    }

    /**
     * True when a referral code is known but none has been applied yet.
     */
    private boolean isReferralWithoutCode() {
        ReferralManager referralManager = ReferralManager.getInstance();
        return TextUtils.isEmpty(referralManager.getAppliedReferralCode()) && !TextUtils.isEmpty(referralManager.getReferralCode());
    }

    /**
     * The request is built once, now, so every poll uses the draft as it was at this call. defer
     * gives each subscriber its own interval, first after intervalSeconds and then every 60
     * seconds. Example: intervalSeconds 5 polls at 5, 65 and 125 seconds.
     */
    public io.reactivex.Flowable<OrderPreliminaryInfo> pollPreliminaryInfo(long intervalSeconds) {

        OrderPreliminaryCostRequest request = buildPreliminaryRequest();

        return io.reactivex.Flowable.defer(() ->
                io.reactivex.Flowable.interval(intervalSeconds, 60L, TimeUnit.SECONDS)
                        .map(i -> PreliminaryCostLoader.load(request, null))
        );
    }

    /**
     * Uses the same gating as isOrderInBucket, but tests the pre-arrival statuses.
     */
    public boolean isPreArrival() {

        Order am = getCurrentOrder();

        if (am != null && OrderSettings.ruleLowerJ2()) {

            String state = am.getState();
            List<String> preArrivalStatuses = Order.getPreArrivalStatuses();

            return preArrivalStatuses.contains(state);
        }

        return false;
    }

    public boolean isSyncEnabled() {

        return orderApi.isSyncEnabled();
    }

    /**
     * Returns the whole cache after the update, not only the orders in source.
     */
    private List<Order> refreshOrders(List<OrderStateData> source) throws Exception {
        orderHolder.updateOrders(source);
        return orderHolder.getAllOrders();
    }

    /**
     * Stops when the group id is missing or empty. With no selected order the id sent is 0.
     */
    public void updateRequirements(String raw) {

        String orderId = String.valueOf(getOrderId());
        String groups = GroupManager.getInstance().getGroupId();

        if (orderId.isEmpty() || groups == null || groups.isEmpty()) {
            return;
        }

        orderApi.saveRequirements(raw, orderId, groups);
    }

    /**
     * True after three or more state updates in a row without route points; one update with points
     * clears it.
     */
    public boolean isFailedThreeTimes() {
        return !lastAttemptOk && failCount >= 3;
    }

    private void copyRouteInfo(Order source, Order target) {
        TokenEncoder.copyOrderInfo(source, target);
    }

    /**
     * Null on either side never matches. If either side lacks coordinates, the two count as the
     * same, so only two located addresses can differ. They match when latitude and longitude agree
     * after rounding to 6 decimals.
     */
    private boolean sameAddress(Locatable left, Locatable right) {

        if (left == null || right == null) {
            return false;
        }

        if (left.hasCoordinates() && right.hasCoordinates()) {

            return NumberUtils.round(left.getLatitude(), 6)
                    == NumberUtils.round(right.getLatitude(), 6)

                    && NumberUtils.round(left.getLongitude(), 6)
                    == NumberUtils.round(right.getLongitude(), 6);
        }

        return true;
    }

    public boolean ruleLowerBModule() {

        return OrderSettings.ruleLowerBModule();
    }

    /**
     * True after at least one failed update since the last success.
     */
    public boolean isFailedAtLeastOnce() {
        return !lastAttemptOk && failCount >= 1;
    }

    /**
     * Raw list: whatever element type the caller passes goes to the cache.
     */
    private List storeOrders(List orders) throws Exception {
        orderHolder.updateOrders(orders);
        return orders;
    }

    /**
     * No selected order gives false.
     */
    public boolean isOpenStatus() {

        Order am = getCurrentOrder();

        return am != null
                && Order.getOpenStatuses().contains(am.getState());
    }

    /**
     * Called on each tick of observeWaitTime. The order id is -1 with no selected order.
     */
    private Long pollWaitTime(long timeout, Long tick) throws Exception {

        return orderRepository.loadLastMessageId(AuthManager.getInstance().getLogin(),
                GroupManager.getInstance().getGroupId(),
                getCurrentOrder() != null ? getCurrentOrder().getOrderId() : -1L, timeout);
    }

    private ArrayList<MapPoint> requestOrderServices(long orderId) throws Exception {

        return orderApi.loadRoutePoints(orderId);
    }

    /**
     * Answered by the chat repository, not by the order's state.
     */
    public boolean isOrderOpen() {

        return orderRepository.isOrderOpen();
    }

    /**
     * Saves the draft's addresses. AddressManager supplies the Single that carries the response
     * on.
     */
    private SingleSource<OrderForCreatingResponse> resolveAddresses(OrderForCreatingResponse response) throws Exception {
        return AddressManager.getInstance().saveAddresses(orderDraft.getAddresses(), response);
    }

    public boolean isSyncNeeded() {
        return orderApi.isSyncNeeded();
    }

    /**
     * Returns 0 without a selected order.
     */
    public int getSeatCount() {

        return getCurrentOrder() != null
                ? getCurrentOrder().getSeatCount()
                : 0;
    }

    public void setSelectedCrew(Crew crew) {
        if (orderDraft != null) {
            orderDraft.setCrew(crew);
        }
    }

    public void setDraftAddressAt(int index, AddressBeforeCreating address) {
        OrderDraft draft = this.orderDraft;
        if (draft != null) {
            draft.setAddress(index, address);
        }
    }

    /**
     * Calendar field 13 is Calendar.SECOND, so this is the server time one minute ago.
     */
    private Date getRecentThreshold() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateFormatter.getInstance().toServerTime(new Date()));
        calendar.add(13, -60);
        return calendar.getTime();
    }

    private Boolean sendChatMessage(String phone, String groupId, ChatMessage message) throws Exception {

        long orderId = getCurrentOrder() != null ? getCurrentOrder().getOrderId() : -1L;

        return orderRepository.sendMessage(phone, groupId, message, orderId);
    }

    public void clearRouteCache() {
        routeCache = null;
    }

    /**
     * Resets the bonus when auto payment is on, then compares the bonus amount, read after the
     * reset, with the client's fresh balance. Use counts as max when auto payment is on and the
     * amount is 0 or equals the balance. Example: 150 and 150 log on_bonus_use_max, while 100 and
     * 150 log on_bonus_use_manual.
     */
    private void updateBonusUsage() {

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (options != null && options.isAutoPaymentEnabled()) {
            PaymentManager.getInstance().resetBonus();
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo != null) {

            double currentBonus = PaymentManager.getInstance().getBonusAmount();
            double freshBonus = clientInfo.getBonusBalance();

            boolean allowed = options != null
                    && options.isAutoPaymentEnabled()
                    && (currentBonus == 0.0 || currentBonus == freshBonus);

            PaymentManager.getInstance().setMaxBonusUsed(allowed);

            AnalyticsTracker analytics = AnalyticsTracker.getInstance();

            Bundle params = new Bundle();
            String event = allowed ? "on_bonus_use_max" : "on_bonus_use_manual";

            analytics.logEvent(event, params);
        }
    }

    /**
     * Created on first use, so callers get a cache to work with.
     */
    public RouteCache getRouteCache() {
        if (routeCache == null) {
            routeCache = new RouteCache();
        }
        return routeCache;
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets the compiler infer T as RuntimeException at call sites, so
        // checked exceptions escape without a throws clause. The return type exists only so
        // callers can write throw rethrowUnchecked(e).
        throw (T) thrown;
    }

    // Update type under which sendOrderFeedback() sends the rating and comment.
    private static final int UPDATE_TYPE_FEEDBACK = 3;

    // State kept for the screens that read it back later.
    private AddressBeforeCreating pendingMapAddress;
    private AddressBeforeCreating referralAddress;
    private MenuSelectPreOrderView.PreOrderTime preOrderTime;
    private ChatMessage draftMessage;
    /**
     * Set by setEditedOrder. isEditingOrder treats any non-null value as editing.
     */
    private Order editedOrder;
    private long lastSeenId;
    private long lastReadId;
    /**
     * Set by setCurrentOrderId from needsCrewSelection, and also settable directly.
     */
    private boolean crewSelectionPending;
    private boolean crewSelectedManually;
    private boolean routePending;
    private boolean pendingReset;
    private boolean bottomOffsetSuppressed;
    private boolean recalculationNeeded;
    private boolean updateNeeded;
    private boolean crewUpdateNeeded;
    private boolean typeUpdateNeeded;
    private boolean preOrderOnly;
    private boolean orderChanged;

    /**
     * The route being edited on the main screen: its source is the draft's departure, and a new
     * destination is appended after the draft's addresses.
     */
    public class Route {

        /**
         * Reads the draft's departure on every call, not a copy taken when the Route was made.
         */
        public AddressBeforeCreating getSource() {
            return getDraftStartAddress();
        }

        /**
         * Copies the draft's addresses into a new list, appends the address and sets the list
         * back, so the list the draft held before is not changed.
         */
        public void addDestination(AddressBeforeCreating address) {

            List<AddressBeforeCreating> addresses = new ArrayList<>();
            if (orderDraft.getAddresses() != null) {
                addresses.addAll(orderDraft.getAddresses());
            }
            addresses.add(address);
            orderDraft.setAddresses(addresses);
        }
    }

    /**
     * Returns a new inner Route on each call; it reads the manager's draft when used.
     */
    public Route getRoute() {
        return new Route();
    }

    public OrderDraft getOrder() {
        return getOrderDraft();
    }

    public OrderDraft getPendingOrder() {
        return getOrderDraft();
    }

    public Order getCreatedOrder() {
        return getCurrentOrder();
    }

    public String getCreatedOrderState() {
        return getOrderStatus();
    }

    public OrderDetails getOrderDetails() {
        return getOrderState();
    }

    public void setOrderDetails(OrderDetails details) {
        setOrderState(details);
    }

    /**
     * The route of one order, loaded from the backend on the calling thread.
     */
    public List<MapPoint> getOrderDetails(long orderId) throws IOException {
        return fetchOrderServices(orderId);
    }

    /**
     * Same as fetchOrderState. getOrderState() with no argument returns the details snapshot
     * instead.
     */
    public Single<OrderStateData> getOrderState(String orderId) {
        return fetchOrderState(orderId);
    }

    public Single<OrderStateData> loadOrderStateById(String orderId) {
        return reloadOrderState(orderId);
    }

    public io.reactivex.Flowable<Order> observeOrderUpdates() {
        return observeOrder();
    }

    public Single<ArrayList<MapPoint>> loadTrack(long orderId) {
        return getOrderServicesRx(orderId);
    }

    /**
     * Loads the route of the state's order and puts it on the state as its track.
     */
    public Single<OrderStateData> attachOrderTrack(OrderStateData state) {

        // The state object is changed in place and becomes the Single's value once the track
        // loads.
        return getOrderServicesRx(state.getOrderId()).map(track -> {
            state.setOrderTrack(track);
            return state;
        });
    }

    /**
     * Copies the bundle list into an ArrayList.
     */
    public Single<ArrayList<BundleDetails>> loadOrderDetails(long bundleId) {

        return SpecialTransportOrderManager.getInstance().observeBundleOrders(bundleId)
                .map(ArrayList::new);
    }

    /**
     * Rating and comment go to the backend as one order update with the JSON fields an
     * OrderFeedback is read from.
     */
    public io.reactivex.Completable sendOrderFeedback(int rating, String comment) {

        // The order id is 0 without a selected order.
        JsonObject feedback = new JsonObject();
        feedback.addProperty("order_id", getCurrentOrderId());
        feedback.addProperty("rating", rating);
        feedback.addProperty("comment", comment);

        return sendUpdate(UPDATE_TYPE_FEEDBACK, feedback.toString());
    }

    public void setCurrentOrderId(long orderId) {
        selectOrderAndSync(orderId);
        crewSelectionPending = needsCrewSelection(); // an open order is shown on its crew / status screen
    }

    public void resetCurrentOrder() {
        clearOrderSelection();
    }

    public void resetOrder() {
        clearOrderSelection();
    }

    public void resetOrderState() {
        clearOrderState();
    }

    public void refreshOrderState() {
        refreshCurrentOrder();
    }

    public void release() {
        clearDisposables();
    }

    public int getOrdersCount() {
        return getOrderCount();
    }

    /**
     * Returns the same count as getOrderCount, which counts every cached order.
     */
    public int getActiveOrdersCount() {
        return getOrderCount();
    }

    public int getHistoryCount() {
        return getOrderCount();
    }

    public boolean hasMultipleOrders() {
        return getOrderCount() > 1;
    }

    /**
     * The maximum comes from ruleS.
     */
    public int getMaxOrdersCount() {
        return ruleS();
    }

    public int getHistoryLimit() {
        return getMaxOrdersCount();
    }

    public boolean isLimitEnabled() {
        return ruleLowerF();
    }

    public boolean isMultipleOrdersAllowed() {
        return ruleLowerF();
    }

    /**
     * Compares all cached orders with ruleS. Example: ruleS 2 with 2 cached orders gives false.
     */
    public boolean canCreateOrder() {
        return getOrderCount() < getMaxOrdersCount();
    }

    public boolean isOrderingAllowed() {
        return canCreateOrder();
    }

    public boolean hasActiveOrder() {
        return hasSelectedOrder();
    }

    public boolean hasDisplayedOrder() {
        return hasActiveOrder();
    }

    public boolean isActiveOrder() {
        return hasSelectedOrder();
    }

    public boolean isOrderActive() {
        return hasSelectedOrder();
    }

    /**
     * Any cached order counts as locking the profile.
     */
    public boolean isProfileLocked() {
        return hasOrders();
    }

    /**
     * True once the selected order carries a state from the server, unlike the placeholder that
     * selecting an unknown id leaves in the cache.
     */
    public boolean isOrderLoaded() {

        Order current = getCurrentOrder();
        return current != null && current.getState() != null;
    }

    public boolean isOrderClosed() {
        return isFinished();
    }

    public boolean isOrderFinished() {
        return isFinished();
    }

    public boolean needsCrewSelection() {
        return isOpenStatus();
    }

    public boolean needsPaymentFinish() {
        return isPaymentStage();
    }

    /**
     * A positive id means the server has assigned one.
     */
    public boolean isOrderCreated() {
        return getCurrentOrderId() > 0L;
    }

    /**
     * True for any known status other than waiting_confirm.
     */
    public boolean isOrderConfirmed() {
        return getOrderStatus() != null && !isWaitingConfirm();
    }

    public boolean isCancelAvailable() {
        return isCancellable();
    }

    /**
     * Chat, call requests and isChatEnabled all follow the repository's open flag.
     */
    public boolean isChatAvailable() {
        return isOrderOpen();
    }

    public boolean isChatEnabled() {
        return isOrderOpen();
    }

    public boolean isCallRequestAvailable() {
        return isOrderOpen();
    }

    /**
     * The order is editable while the server says so for the selected order.
     */
    public boolean isOrderEditable() {

        Order current = getCurrentOrder();
        return current != null && current.isEditable();
    }

    /**
     * An order is editable while it is open and order editing is on. The previously selected order
     * is not looked at.
     */
    public boolean isOrderEditable(Order previous, Order order) {

        return order != null && canEditOrder() && Order.getOpenStatuses().contains(order.getState());
    }

    /**
     * The main menu edits an order: a copy of a placed one, or the draft of the next one, which the
     * full menu takes through its steps (tariff, requirements, payment, time) before creating it.
     */
    public boolean isEditingOrder() {
        return editedOrder != null || orderDraft != null;
    }

    public void setEditedOrder(Order order) {
        editedOrder = order;
    }

    /**
     * Fixed price on the selected order; false without one.
     */
    public boolean isExactPrice() {

        Order current = getCurrentOrder();
        return current != null && current.isFixedPrice();
    }

    public boolean isPreOrder() {
        return isPreorderState();
    }

    public boolean isPreOrderMode() {
        return isPreorderState();
    }

    public boolean isRegularOrderMode() {
        return !isPreorderState();
    }

    /**
     * Order creation progress is kept in the busy flag.
     */
    public boolean isOrderCreating() {
        return isBusy();
    }

    public void setCreatingOrder(boolean creating) {
        setBusy(creating);
    }

    /**
     * Afk is kept in the paused flag.
     */
    public boolean isAfk() {
        return isPaused();
    }

    public void setAfk(boolean afk) {
        setPaused(afk);
    }

    public boolean isCrewSelectionPending() {
        return crewSelectionPending;
    }

    public void setCrewSelectionPending(boolean pending) {
        crewSelectionPending = pending;
    }

    public void setOrderChanged(boolean changed) {
        orderChanged = changed;
    }

    public void prepareOrder() {
        prepareOrderCreation();
    }

    public void prepareNewOrder() {
        restoreDraftFromFactory();
    }

    /**
     * Clears only the factory's draft, not the live draft.
     */
    public void clearDraft() {
        resetOrderFactory();
    }

    /**
     * The draft saved by prepareOrderCreation() as a row of the orders list, or null without one.
     */
    public DraftOrderItem getDraftFromCache() {

        OrderDraft draft = getSavedDraft();
        if (draft == null) {
            return null;
        }

        CrewType type = OrderFactory.getInstance().getCrewType();
        // Uses -1 when no crew type or no group id is stored.
        int carClassId = type != null && type.getGroupId() != null ? type.getGroupId().intValue() : -1;

        // Built from the factory's draft: departure, stops, arrival and the car class id.
        return new DraftOrderItem(draft.getDepartureAddress(), draft.getStops(), draft.getArrivalAddress(), carClassId);
    }

    // Addresses of the draft.

    public AddressBeforeCreating getSourceAddress() {
        return getDraftStartAddress();
    }

    public AddressBeforeCreating getStartAddress() {
        return getDraftStartAddress();
    }

    public AddressBeforeCreating getDestinationAddress() {
        return getDraftEndAddress();
    }

    public void setStartAddress(AddressBeforeCreating address) {
        setDraftDeparture(address);
    }

    public void setMapAddress(AddressBeforeCreating address) {
        setDraftDeparture(address);
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        setDraftAddressAt(index, address);
    }

    public AddressBeforeCreating getPendingAddress() {
        return pendingMapAddress;
    }

    public void setPendingAddress(AddressBeforeCreating address) {
        pendingMapAddress = address;
    }

    public AddressBeforeCreating getReferralAddress() {
        return referralAddress;
    }

    public void setReferralAddress(AddressBeforeCreating address) {
        referralAddress = address;
    }

    public void setInitialAddress(AddressBeforeCreating address) {
        setReferralAddress(address);
    }

    public boolean isSourceAddressPending() {
        // Looks at the manager's departureAddress field set by setDepartureAddress, not at the
        // draft.
        return getDepartureAddress() != null;
    }

    public boolean hasDestination() {

        AddressBeforeCreating destination = getDraftEndAddress();
        // A destination that exists but is empty does not count.
        return destination != null && !destination.isEmpty();
    }

    /**
     * True when a stop between departure and destination is missing or empty.
     */
    public boolean hasEmptyStops() {

        // Example: stops [A, empty] give true, and no stops list gives false.
        List<AddressBeforeCreating> stops = orderDraft != null ? orderDraft.getStops() : null;
        if (stops == null) {
            return false;
        }

        for (AddressBeforeCreating stop : stops) {
            if (stop == null || stop.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when an address of the draft has a title but no coordinates yet.
     */
    public boolean isRouteIncomplete() {

        List<AddressBeforeCreating> addresses = orderDraft != null ? orderDraft.getAddresses() : null;
        if (addresses == null) {
            return false;
        }

        for (AddressBeforeCreating address : addresses) {
            // An empty address does not count, even without coordinates.
            if (address != null && !address.isEmpty() && !address.hasCoordinates()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps only the departure of the draft.
     */
    public void clearArrivalAddresses() {

        if (orderDraft == null) return;

        // With no departure, the draft ends up with an empty list.
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        if (orderDraft.getDepartureAddress() != null) {
            addresses.add(orderDraft.getDepartureAddress());
        }
        orderDraft.setAddresses(addresses);
    }

    public boolean checkAddressesFilled() {
        return isArrivalValid();
    }

    /**
     * The arrival, stop and order index all share selectedIndex.
     */
    public int getSelectedArrivalIndex() {
        return getSelectedIndex();
    }

    public void setSelectedArrivalIndex(int index) {
        setSelectedIndex(index);
    }

    public int getStopIndex() {
        return getSelectedIndex();
    }

    public int getOrderIndex() {
        return getSelectedIndex();
    }

    public boolean isRoutePending() {
        return routePending;
    }

    public void setRoutePending(boolean pending) {
        routePending = pending;
    }

    /**
     * The route of the selected order, or the one of the preliminary cost before an order exists.
     */
    public MapPoint[] getRoutePoints() {
        return getCurrentOrder() != null ? getOrderOptions() : getPreliminaryOptions();
    }

    public Location getLastLocation() {
        return getCurrentLocation();
    }

    public void setLastLocation(Location location) {
        setCurrentLocation(location);
    }

    /**
     * Returns the phone typed into the draft.
     */
    public String getPhoneToDial() {
        return getOrderPhone();
    }

    public void setPhone(String phone) {
        setDraftPhone(phone);
    }

    public void setCallBackPhone(String phone) {
        setDraftPhone(phone);
    }

    public void setComment(String comment) {
        setDraftComment(comment);
    }

    public void setOrderComment(String comment) {
        setDraftComment(comment);
    }

    /**
     * Created on first use from the default pre-order time.
     */
    public MenuSelectPreOrderView.PreOrderTime getPreOrderTime() {

        if (preOrderTime == null) {
            preOrderTime = MenuSelectPreOrderView.PreOrderTime.getDefault();
        }

        return preOrderTime;
    }

    public void setPreOrderOnly(boolean only) {
        preOrderOnly = only;
    }

    public void setNeedRecalculation(boolean needed) {
        recalculationNeeded = needed;
    }

    public void setNeedUpdate(boolean needed) {
        updateNeeded = needed;
    }

    public void setNeedsCrewUpdate(boolean needed) {
        crewUpdateNeeded = needed;
    }

    public void setNeedsTypeUpdate(boolean needed) {
        typeUpdateNeeded = needed;
    }

    /**
     * hide() wraps the subject, so subscribers cannot cast it back and emit.
     */
    public io.reactivex.Observable<OrderPreliminaryInfo> getPreliminaryInfoObservable() {
        return preliminaryInfoSubject.hide();
    }

    public String getTripTime() {
        return getDurationText();
    }

    public String getTripDistance() {

        Order current = getCurrentOrder();
        // One decimal in the device locale, so 12.34 shows as 12.3 or 12,3. Uses 0.0 without a
        // selected order.
        return String.format(Locale.getDefault(), "%.1f", current != null ? current.getDistance() : 0.0);
    }

    // Crews.

    public void applySelectedCrew() {
        // Moves the draft's crew onto the selected order, if there is one.
        addCrew(getSelectedCrew());
    }

    public boolean isCrewAssigned(Crew crew) {
        return containsCrew(crew);
    }

    /**
     * Same test as isCrewAssigned: the crew is on the selected order.
     */
    public boolean isCrewUnavailable(Crew crew) {
        return containsCrew(crew);
    }

    public boolean isShowingCrew() {
        return hasSelectedCrew();
    }

    public boolean shouldSelectFirstCrew() {
        return !hasSelectedCrew();
    }

    /**
     * The order's crew is hidden until the order reaches a status with an assigned crew.
     */
    public boolean isCrewHidden() {

        Order current = getCurrentOrder();
        return current == null || !Order.getCrewAssignedStatuses().contains(current.getState());
    }

    public boolean shouldDimOrderCrew() {
        // Both follow isAwaitingOrder, which reads the last status from observeOrder.
        return isAwaitingOrder();
    }

    public boolean isOrderHidden() {
        return isAwaitingOrder();
    }

    public boolean isCrewSearchActive() {
        // True when an order is selected but the draft has no crew.
        return hasSelectedOrder() && !hasSelectedCrew();
    }

    public boolean isCrewFixed() {
        return crewSelectedManually;
    }

    public void setCrewSelectedManually(boolean manually) {
        crewSelectedManually = manually;
    }

    public void stopCrewsUpdate() {
        CrewManager.getInstance().stopSearch();
    }

    public List<CrewType> getOrderCrewTypes() {
        return CrewManager.getInstance().getOrderCrewTypes();
    }

    /**
     * Returns the group ids CrewManager reports, which are also sent in cost requests.
     */
    public List<Integer> getSelectedCrewTypeIds() {
        return CrewManager.getInstance().getCrewGroupIds();
    }

    /**
     * The same lookup sendOrderAnalytics uses for the requirements event.
     */
    public List<Requirement> getSelectedOptions() {

        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        return RequirementsManager.getInstance().getSelectedRequirements(crewType, true, true);
    }

    public boolean isCrewFilterAllowed() {

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isUseCrewGroupsFilter();
    }

    // Choices of the finished order.

    public boolean isChoiceSelected(OrderChoice choice) {
        return hasChoice(choice);
    }

    public void removeService(OrderChoice choice) {
        removeChoice(choice);
    }

    /**
     * Low ratings show the selected choices, and high ratings the available ones.
     */
    public List<OrderChoice> getLowRatingChoices() {
        return getSelectedServices();
    }

    public List<OrderChoice> getHighRatingChoices() {
        return getAvailableServices();
    }

    public void resetOrderOptions() {
        clearOrderOptions();
    }

    // Payment.

    public boolean isBonusMode() {

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        return options != null && options.isAutoPaymentEnabled();
    }

    public boolean hasBonusOption() {

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isBonusAvailable();
    }

    public boolean isConfirmationRequired() {
        return isBonusMode();
    }

    public boolean isConfirmationAvailable() {
        return hasBonusOption();
    }

    public void resetBonuses() {
        PaymentManager.getInstance().resetBonus();
    }

    public String getPaymentMode() {

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        return options != null ? options.getPaymentType() : null;
    }

    /**
     * Same as getPriceAddress.
     */
    public Address getPaymentMethod() {
        return getPriceAddress();
    }

    /**
     * The id of the client the app acts for, or null without client info.
     */
    public String getAccountId() {

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        // The client id as decimal text.
        return clientInfo != null ? String.valueOf(clientInfo.getId()) : null;
    }

    public boolean hasMarketingCampaign() {
        return isPromoFlag();
    }

    public boolean canOrder() {
        return isOrderAllowed();
    }

    public boolean isDestinationCityAvailable() {
        return isRequestAllowed();
    }

    public boolean isPriceLoading() {
        return isRequestActive();
    }

    public boolean isCostCalculationBlocked() {
        return isRequestPending();
    }

    // Chat.

    public Single<List<ChatMessage>> fetchHistory(long orderId) {
        return fetchMessagesRx(0); // the chat stored so far, read at once without waiting for new lines
    }

    public io.reactivex.Flowable<List<ChatMessage>> fetchStatePage(long orderId) {
        return observeMessages(ChatRepository.POLL_PERIOD_MS / 1000); // for the selected order, each poll waits a period
    }

    public io.reactivex.Flowable<Long> fetchHistoryPage(long orderId) {
        return observeWaitTime(ChatRepository.POLL_PERIOD_MS / 1000); // for the selected order, as fetchStatePage
    }

    /**
     * The id is stored on subscription, not when the method is called.
     */
    public Single<Long> saveLastSeenId(long messageId) {
        return Single.fromCallable(() -> {
            setLastSeenId(messageId);
            return messageId;
        });
    }

    /**
     * Returns 100 when the repository field is null.
     */
    public int getHistoryPageSize() {
        return getRequestLimit();
    }

    public void setChatWorkMode(ChatView.WorkMode mode) {
        setRepositoryMode(mode);
    }

    public long getLastSeenId() {
        return lastSeenId;
    }

    public void setLastSeenId(long id) {
        lastSeenId = id;
    }

    public long getLastReadId() {
        return lastReadId;
    }

    public void setLastReadId(long id) {
        lastReadId = id;
    }

    public void setDraftMessage(ChatMessage message) {
        draftMessage = message;
    }

    // Order ids kept on the device.

    public void saveOrderId(String orderId) {
        storeString(orderId);
    }

    public boolean isOrderStored(String orderId) {
        return hasStoredValue(orderId);
    }

    public void cacheOrderId(String orderId) {
        storeValue(orderId);
    }

    public boolean isOrderAwaitingCrew(String orderId) {
        return containsStoredValue(orderId);
    }

    public void removeSavedOrder(String orderId) {
        // Throws NumberFormatException for text that is not a long.
        OrderIdStorage.removeOrderId(Long.parseLong(orderId));
    }

    // Settings of the taxi service.

    public boolean isFullMode() {
        // Fast mode is the negation of full mode; both read ruleF.
        return ruleF();
    }

    public boolean isFastMode() {
        return !ruleF();
    }

    public boolean isPreOrderAvailable() {
        return ruleA();
    }

    public boolean isPreOrderEnabled() {
        return ruleA();
    }

    public boolean isCostVisible() {
        return ruleC();
    }

    public boolean isCostShown() {
        return ruleC();
    }

    public boolean isTotalSumVisible() {
        return ruleC();
    }

    public boolean isPriceFormatEnabled() {
        return ruleLowerC();
    }

    public boolean isPriceFormattingEnabled() {
        return ruleLowerC();
    }

    public boolean isFullPriceMode() {
        return ruleLowerC();
    }

    public boolean isCurrencyFormatEnabled() {
        return ruleLowerC();
    }

    public boolean isCostInTime() {
        return ruleD();
    }

    public boolean isPlainCostMode() {
        return ruleLowerD();
    }

    public boolean isPreliminaryCostEnabled() {
        return ruleLowerE();
    }

    public boolean isPreliminaryCostAllowed() {
        return ruleLowerE();
    }

    public boolean isCostEstimationEnabled() {
        return ruleLowerE();
    }

    public boolean isSuperGroupsEnabled() {
        return ruleLowerG();
    }

    public boolean isGroupMode() {
        return ruleLowerG();
    }

    public boolean isGroupSelectionEnabled() {
        return ruleLowerG();
    }

    public boolean isCrewTypesListEnabled() {
        return ruleT();
    }

    public boolean isEntranceEnabled() {
        return ruleLowerH();
    }

    public boolean isEntranceRequired() {
        return ruleH();
    }

    public boolean isShortcutsEnabled() {
        return ruleW();
    }

    public boolean isCrewListAllowed() {
        return ruleI();
    }

    public boolean isCrewListHidden() {
        return !ruleI();
    }

    public boolean isSingleCrewMode() {
        return !ruleI();
    }

    public boolean isCrewsCheckEnabled() {
        return ruleLowerJ();
    }

    /**
     * The double negation ends at ruleU itself.
     */
    public boolean isArrivalAddressEnabled() {
        return !isRuleUOff();
    }

    public boolean isHoldingAppState() {
        return isArrivalAddressEnabled();
    }

    public boolean isDestinationMandatory() {
        return ruleX();
    }

    public boolean isAddressValidationEnabled() {
        return OrderSettings.isAddressValidationEnabled();
    }

    /**
     * ruleY also decides whether buildOrder marks a state as editable.
     */
    public boolean canEditOrder() {
        return ruleY();
    }

    public boolean canEditTrack() {
        return ruleV();
    }

    public boolean canEditTrackWithoutCrew() {

        Order current = getCurrentOrder();
        // No selected order counts as having no crew.
        return canEditTrack() && (current == null || current.getCrew() == null);
    }

    public boolean isAddressEditEnabled() {
        return ruleV();
    }

    public boolean isAddressEditingAllowed() {
        return ruleV();
    }

    public boolean isAddressEditable() {
        return ruleV();
    }

    public boolean isMultipleStopsAllowed() {
        return ruleLowerB();
    }

    public boolean isStopsEnabled() {
        return ruleLowerB();
    }

    public boolean canAddArrivalAddress() {
        return ruleLowerB();
    }

    public boolean isCommentEnabled() {
        return ruleLowerBModule();
    }

    public boolean hasCommentOption() {
        return ruleLowerBModule();
    }

    public boolean isOtherPhoneEnabled() {
        return isNotLinked();
    }

    public boolean isFlightNumberAvailable() {
        return isFlightNumberEnabled();
    }

    public boolean isFlightRequired() {
        // A flight number is required only for a preorder while the feature is on.
        return isFlightNumberEnabled() && isPreorderState();
    }

    public boolean hasExtraOptions() {
        return isFlightNumberEnabled() || isOtherPhoneEnabled();
    }

    // Panels of the main screen.

    public boolean isAdditionalGroupEnabled() {
        // Editing mode or a non-empty destination turns on the extra panel.
        return isEditingOrder() || hasDestination();
    }

    public boolean isAdditionalGroupUpdatable() {
        return isAdditionalGroupEnabled();
    }

    public boolean hasBottomOffset() {
        return isAdditionalGroupEnabled();
    }

    public boolean isPendingReset() {
        return pendingReset;
    }

    public void setPendingReset(boolean reset) {
        pendingReset = reset;
    }

    public boolean isBottomOffsetSuppressed() {
        return bottomOffsetSuppressed;
    }

    public void setBottomOffsetSuppressed(boolean suppressed) {
        bottomOffsetSuppressed = suppressed;
    }
}
