/*
 * Holds the shared state of the special-transport ordering flow in one lazily created singleton.
 * It builds RxJava streams that fetch bundles, bundle orders, services, statuses and order details
 * from SpecialTransportApi and OrderRequests. Many stream methods first require a stored auth
 * token and client special-transport access, failing with an IOException otherwise. They capture
 * the phone number and active section name at call time, and the network call runs only on
 * subscription. Map and doOnSuccess steps write results back into fields such as bundleOrders,
 * currentBundle, selectedOrder, services and currentOrder, so the getters reflect the last
 * completed request. bundleId ties together bundle creation, the 10-second polling streams and the
 * lookup of currentBundle.
 */
package ru.zenrenix.taxophone.specialtransport.orders;

import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.core.network.retry.RetryPolicy;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.core.specialtransport.data.OrderBundleHelper;
import ru.zenrenix.taxophone.core.specialtransport.data.OrderRequests;
import ru.zenrenix.taxophone.core.specialtransport.data.SpecialTransportApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderExtra;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderInfo;

public class SpecialTransportOrderManager {
    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile SpecialTransportOrderManager instance;

    /**
     * Maps each bundle to its orders. The field is replaced by the helper's merge result on every
     * bundle fetch and by resetBundles, so a reference obtained from getBundleOrderMap or
     * getBundles can go stale.
     */
    private ConcurrentHashMap<OrderBundle, List<BundleDetails>> bundleOrders;
    /**
     * Emits only from setCurrentOrder and only when canSaveOrder passes; as a PublishSubject it
     * gives each subscriber just the emissions made after it subscribed.
     */
    private final PublishSubject<OrderDetails> orderSubject;
    private OrderBundle currentBundle;
    private List<BundleDetails> orders;
    private List<OrderInfo> orderStatuses;
    private OrderDetails currentOrder;
    private List<OrderParams> services;
    private BundleDetails previousOrder;
    private OrderParams selectedService;
    private OrderInfo selectedStatus;
    private BundleDetails selectedOrder;
    private boolean reset;
    /**
     * True when the last removeExtra or addCrewType left the extras list empty; setCurrentOrder
     * then empties the extras of the next loaded order so the user's removal survives a reload.
     */
    private boolean extrasEmpty;
    /**
     * Zero means no bundle. It is set from a successful creation response and read by polling,
     * findBundle, requestCallback and observeBundleUpdates.
     */
    private long bundleId;
    /**
     * Cleared by resetOrderState after a bundle is created; getPendingRequest returns a request
     * only while this is true.
     */
    private boolean pending;
    private boolean active;
    private final SpecialTransportApi api;
    /**
     * Used only to supply the retry count for the order status request.
     */
    private final RetryPolicy retryPolicy;

    public static SpecialTransportOrderManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (SpecialTransportOrderManager.class) {
                if (instance == null) {
                    instance = new SpecialTransportOrderManager();
                }
            }
        }
        return instance;
    }

    private SpecialTransportOrderManager() {
        this.reset = false;
        this.orderSubject = PublishSubject.create();
        this.bundleOrders = new ConcurrentHashMap<>();
        this.api = new SpecialTransportApi();
        this.retryPolicy = new RetryPolicy();
    }

    public PublishSubject<OrderDetails> getOrderSubject() {
        return this.orderSubject;
    }

    private void setCurrentOrder(OrderDetails order) throws Exception {
        // The emission happens before the field is assigned, so a subscriber that reads
        // getCurrentOrder synchronously inside onNext still sees the previous order.
        if (this.canSaveOrder(order)) {
            this.orderSubject.onNext(order);
        }

        this.currentOrder = order;
        // getExtras must return a non-null list here.
        if (this.extrasEmpty) {
            this.currentOrder.getExtras().clear();
        }
    }

    public void clearCurrentOrder() {
        // Resetting extrasEmpty as well lets the next loaded order keep the extras sent by the
        // server.
        this.currentOrder = null;
        this.extrasEmpty = false;
    }

    /**
     * Map step of observeBundleOrders: stores the list under the given bundle id, then re-resolves
     * selectedOrder against currentBundle. The input list is returned unchanged.
     */
    private List<BundleDetails> setBundleOrders(long selectedBundleId, List<BundleDetails> orders) throws Exception {
        OrderBundleHelper.putBundleOrders(orders, this.bundleOrders, selectedBundleId);
        this.selectedOrder = OrderBundleHelper.findSelectedOrder(this.bundleOrders, this.currentBundle, this.selectedOrder);
        return orders;
    }

    public OrderDetails getCurrentOrder() {
        return this.currentOrder;
    }

    public void removeExtra(OrderExtra extra) {
        // List.remove drops only the first equal element. Even with a null extra the flag is
        // recomputed, so removing the only extra sets extrasEmpty to true.
        if (this.currentOrder != null) {
            List<OrderExtra> extras = this.currentOrder.getExtras();
            if (extra != null) {
                extras.remove(extra);
            }
            this.extrasEmpty = extras.isEmpty();
        }
    }

    public boolean isReset() {
        return this.reset;
    }

    public void setReset(boolean isReset) {
        this.reset = isReset;
    }

    public long getBundleId() {
        return this.bundleId;
    }

    public void setBundleId(long bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * Caches the fetched list; getServicesStream then answers from this cache while it is
     * non-empty.
     */
    private List<OrderParams> setServices(List<OrderParams> services) throws Exception {
        this.services = services;
        return services;
    }

    public BundleDetails getSelectedOrder() {
        return this.selectedOrder;
    }

    public void setPreviousOrder(BundleDetails order) {
        this.previousOrder = order;
    }

    public void setSelectedOrder(BundleDetails order) {
        this.selectedOrder = order;
    }

    public boolean isPending() {
        return this.pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Turning the mode off drops the chosen service. Turning it on resets the shared order
        // draft, discarding what was entered there.
        if (!active) {
            this.selectedService = null;
        } else {
            OrderManager.getInstance().getOrderDraft().reset();
        }
    }

    public void clearExtras() {
        // Entries stay in the list with value and option nulled, so the list size and extrasEmpty
        // are unchanged.
        if (this.currentOrder != null) {
            for (OrderExtra extra : this.currentOrder.getExtras()) {
                if (extra != null) {
                    extra.value = null;
                    extra.option = null;
                }
            }
        }
    }

    public OrderParams getSelectedService() {
        return this.selectedService;
    }

    public void setSelectedService(OrderParams selectedService) {
        this.selectedService = selectedService;
    }

    public void clearSelectedService() {
        this.selectedService = null;
    }

    public List<OrderInfo> getOrderStatuses() {
        return this.orderStatuses;
    }

    public OrderInfo getSelectedStatus() {
        return this.selectedStatus;
    }

    public void setSelectedStatus(OrderInfo status) {
        this.selectedStatus = status;
    }

    /**
     * Caches the list that observeOrderStatuses returns without a request while it is non-empty.
     */
    private List<OrderInfo> setStatuses(List<OrderInfo> statuses) throws Exception {
        this.orderStatuses = statuses;
        return statuses;
    }

    public OrderBundle getCurrentBundle() {
        return this.currentBundle;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        this.currentBundle = bundle;
    }

    public void setBundleAddress(Address address) {
        if (this.currentBundle != null) {
            this.currentBundle.setAddress(address);
        }
    }

    public Address getBundleAddress() {
        if (this.currentBundle != null) {
            return this.currentBundle.getAddress();
        }
        return null;
    }

    public BundleDetails getPreviousOrder() {
        return this.previousOrder;
    }

    public List<BundleDetails> getOrders() {
        return this.orders;
    }

    public OrderParams findServiceForBundle(OrderBundle bundle) {
        // Matches by id with ==, and the first match wins. Returns null for a null bundle or while
        // services are not loaded.
        if (bundle != null && this.services != null && !this.services.isEmpty()) {
            for (OrderParams service : this.services) {
                if (service != null && service.getId() == bundle.getServiceId()) {
                    return service;
                }
            }
        }

        return null;
    }

    public List<OrderParams> getServicesFiltered() {
        // Filters the cached list against the client's allowed service ids.
        return this.filterServices(this.services);
    }

    /**
     * Map step of getBundleOrders: it fills the orders field only and leaves the bundleOrders map
     * untouched.
     */
    private List<BundleDetails> setOrderList(List<BundleDetails> orders) throws Exception {
        this.orders = orders;
        return orders;
    }

    public void clearStatuses() {
        // Clears the status-screen data together; the bundle map, currentBundle and the service
        // cache stay as they are.
        this.orderStatuses = null;
        this.previousOrder = null;
        this.selectedStatus = null;
        this.orders = null;
    }

    /**
     * Сброс выбранного бандла; список услуг передаётся помощнику для сброса.
     */
    public void resetBundle() {
        // With bundleId at 0, later bundle fetches look up id 0 when they re-resolve
        // currentBundle. The services list itself stays cached and is handed to the helper.
        this.bundleId = 0L;
        this.selectedOrder = null;
        this.currentBundle = null;
        this.selectedService = null;
        this.reset = true;
        OrderBundleHelper.resetServices(this.services);
    }

    public boolean isSpecialTransportAvailable() {
        // Synchronous check that does not look at the auth token; returns false while client info
        // is not loaded.
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return false;
        }

        return clientInfo.hasSpecialTransportAccess() && CrewManager.getInstance().isAvailable();
    }

    public io.reactivex.Completable cancelBundle() {
        // selectedOrder is read when the Completable is subscribed, not when this method is
        // called.
        return io.reactivex.Completable.fromAction(this::cancelRemote);
    }

    private void cancelRemote() throws Exception {
        this.api.cancelOrder(this.selectedOrder);
    }

    /**
     * Проверка доступности заказов.
     */
    public io.reactivex.Single<Boolean> checkAvailability() {
        // The gates run when the method is called and are delivered as an error Single rather than
        // thrown.
        if (!AuthManager.getInstance().hasStoredToken()) {
            return io.reactivex.Single.error(new IOException("authorized users only"));
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.hasSpecialTransportAccess()) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        // Captured now, so a section switch after this call does not change the request.
        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        // With no subscribeOn, the API call blocks the subscribing thread.
        return io.reactivex.Single.fromCallable(() -> this.checkOrderAvailable(phoneNumber, sectionName));
    }

    private Boolean checkOrderAvailable(String phoneNumber, String sectionName) throws Exception {
        return this.api.checkOrderAvailable(phoneNumber, sectionName);
    }

    /**
     * Создание заказа.
     */
    public io.reactivex.Single<CreateOrderBundleResponse> createOrder() {
        if (!AuthManager.getInstance().hasStoredToken()) {
            return io.reactivex.Single.error(new IOException("authorized users only"));
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.hasSpecialTransportAccess()) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        // The current order must first be loaded through getCurrentOrderStream.
        if (this.currentOrder == null) {
            return io.reactivex.Single.error(new IOException("parameter error"));
        }

        if (this.currentOrder.hasAttributeError()) {
            // The attribute error text is embedded between ^^^ markers in the exception message.
            return io.reactivex.Single.error(new IOException(String.format("attr error ^^^%s^^^", this.currentOrder.getAttributeError())));
        }

        String stationId = AuthManager.getInstance().getPhoneNumber();
        // The same draft object goes to the create request and to the AddressManager step.
        OrderDraft tempOrder = OrderManager.getInstance().getOrderDraft();

        // Create request, then AddressManager receives the response together with the draft's
        // addresses and returns its own Single, then onOrderCreated stores the bundle id. If any
        // step fails, onOrderCreated is skipped and bundleId is unchanged.
        return io.reactivex.Single.fromCallable(() -> this.sendCreateBundle(stationId, tempOrder)).flatMap(response -> AddressManager.getInstance().handleOrderBundleCreated(tempOrder.getAddresses(), response)).map(this::onOrderCreated);
    }

    private CreateOrderBundleResponse sendCreateBundle(String stationId, OrderDraft tempOrder) throws Exception {
        // currentOrder is read at subscription time, so clearing it between call and subscribe
        // makes the API receive null.
        return this.api.createOrderBundle(stationId, tempOrder, this.currentOrder);
    }

    private CreateOrderBundleResponse onOrderCreated(CreateOrderBundleResponse response) throws Exception {
        // For example, a success with id 42 sets bundleId to 42 and clears the service and order
        // state. A success with id 0 changes nothing, and the response still reaches the caller to
        // inspect.
        if (response.isResultSuccess() && response.getOrderBundleId() > 0) {
            this.bundleId = response.getOrderBundleId();
            this.selectedService = null;
            this.resetOrderState();
        }

        return response;
    }

    /**
     * Получение списка пакетов заказов.
     */
    public io.reactivex.Single<Map<OrderBundle, List<BundleDetails>>> getBundleMapStream() {
        if (!AuthManager.getInstance().hasStoredToken()) {
            return io.reactivex.Single.error(new IOException("authorized users only"));
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.hasSpecialTransportAccess()) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        // The fetched list is merged into the bundle map by storeBundles before the caller sees
        // it.
        return io.reactivex.Single.fromCallable(() -> this.fetchBundlesList(phoneNumber, sectionName)).map(this::storeBundles);
    }

    private List<OrderBundle> fetchBundlesList(String phoneNumber, String sectionName) throws Exception {
        return this.api.getOrderBundles(phoneNumber, sectionName);
    }

    private Map<OrderBundle, List<BundleDetails>> storeBundles(List<OrderBundle> bundles) throws Exception {
        // The helper's map replaces the field. currentBundle is then looked up again by bundleId
        // so that it matches a key of the merged map.
        this.bundleOrders = OrderBundleHelper.mergeBundles(bundles, this.bundleOrders);
        this.currentBundle = OrderBundleHelper.findBundle(this.bundleId, this.bundleOrders);
        return this.bundleOrders;
    }

    public List<BundleDetails> getCurrentBundleOrders() {
        // Never returns null. When an entry exists, the stored list itself is returned, so changes
        // made by the caller alter the cached entry.
        if (this.bundleOrders.isEmpty()) {
            return new ArrayList<>();
        }

        if (this.currentBundle == null) {
            return new ArrayList<>();
        }

        List<BundleDetails> orders = this.bundleOrders.get(this.currentBundle);
        return orders == null ? new ArrayList<>() : orders;
    }

    public ConcurrentHashMap<OrderBundle, List<BundleDetails>> getBundleOrderMap() {
        return this.bundleOrders;
    }

    public int getBundleCount() {
        // The field is assigned in the constructor and then only from helper results, so the null
        // check guards only against a null merge result.
        return this.bundleOrders != null ? this.bundleOrders.size() : 0;
    }

    /**
     * Получение заказов для выбранного бандла.
     */
    public io.reactivex.Single<List<BundleDetails>> getBundleOrders(long bundleId) {
        // Zero and negative ids fail before any request. This method has no auth or access gate.
        if (bundleId <= 0) {
            return io.reactivex.Single.error(new IllegalArgumentException("empty bundle id error"));
        }

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        // The result lands in the orders field, not in the bundleOrders map.
        return io.reactivex.Single.fromCallable(() -> this.fetchOrdersForBundle(bundleId, phoneNumber, sectionName)).map(this::setOrderList);
    }

    private List<BundleDetails> fetchOrdersForBundle(long bundleId, String phoneNumber, String sectionName) throws Exception {
        return this.api.getBundleOrders(bundleId, phoneNumber, sectionName);
    }

    /**
     * Получение данных по заказу.
     */
    public io.reactivex.Single<OrderDetails> getCurrentOrderStream() {
        if (!AuthManager.getInstance().hasStoredToken()) {
            return io.reactivex.Single.error(new IOException("authorized users only"));
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.hasSpecialTransportAccess()) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        // doOnSuccess stores the order and may emit it on orderSubject. An exception thrown there
        // reaches the subscriber as an error.
        return io.reactivex.Single.fromCallable(() -> OrderRequests.getOrder(phoneNumber, sectionName)).doOnSuccess(order -> this.setCurrentOrder(order));
    }

    public io.reactivex.Single<List<OrderParams>> getServicesStream() {
        if (!AuthManager.getInstance().hasStoredToken()) {
            return io.reactivex.Single.error(new IOException("authorized users only"));
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.hasSpecialTransportAccess()) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        // An empty cached list counts as not cached, so it triggers a fresh request.
        if (this.services != null && !this.services.isEmpty()) {
            return io.reactivex.Single.just(this.services);
        }

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        return io.reactivex.Single.fromCallable(() -> OrderRequests.getServices(phoneNumber, sectionName)).map(this::setServices);
    }

    public io.reactivex.Single<List<OrderInfo>> observeOrderStatuses() {
        if (!AuthManager.getInstance().hasStoredToken()) {
            return io.reactivex.Single.error(new IOException("authorized users only"));
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.hasSpecialTransportAccess()) {
            return io.reactivex.Single.error(new IOException("access restricted"));
        }

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();

        // The cache check comes after the gates and after the phone and section are read.
        if (this.orderStatuses != null && !this.orderStatuses.isEmpty()) {
            return io.reactivex.Single.just(this.orderStatuses);
        }

        return io.reactivex.Single.fromCallable(() -> this.fetchOrderStatuses(phoneNumber, sectionName)).map(this::setStatuses);
    }

    private List<OrderInfo> fetchOrderStatuses(String phoneNumber, String sectionName) throws Exception {
        return this.api.getOrderStatuses(this.getRetryCount(), phoneNumber, sectionName);
    }

    /**
     * Подписка на заказы текущего бандла.
     * Каждые 10 секунд новый запрос.
     */
    public io.reactivex.Flowable<List<BundleDetails>> observeCurrentBundleOrders() {
        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        // The first tick fires immediately, then one every 10000 ms on RxJava's computation
        // scheduler. Each tick makes a blocking API call there, and an exception in either map
        // ends the Flowable with no retry.
        return io.reactivex.Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> this.loadCurrentBundleOrders(phoneNumber, sectionName, tick))
                .map(this::updateCurrentBundleOrders);
    }

    /**
     * The tick value is ignored. bundleId is read on every poll, so changing it redirects the next
     * request, while the phone and section stay as captured.
     */
    private List<BundleDetails> loadCurrentBundleOrders(String phoneNumber, String sectionName, Long ignored) throws Exception {
        return this.api.getBundleOrders(this.bundleId, phoneNumber, sectionName);
    }

    private List<BundleDetails> updateCurrentBundleOrders(List<BundleDetails> orders) throws Exception {
        // Same steps as setBundleOrders, keyed by the current bundleId.
        OrderBundleHelper.putBundleOrders(orders, this.bundleOrders, this.bundleId);
        this.selectedOrder = OrderBundleHelper.findSelectedOrder(this.bundleOrders, this.currentBundle, this.selectedOrder);
        return orders;
    }

    /**
     * Оставляет только услуги, доступные клиенту; перебирается сохранённый список услуг.
     */
    public List<OrderParams> filterServices(List<OrderParams> allServices) {
        List<Integer> serviceIds;

        // The input is returned as-is, possibly null, unless client info exists, the input is
        // non-empty and the allowed-id list is non-empty. For example, allowed ids 2 and 5 with
        // services 1, 2 and 5 give 2 and 5.
        List<OrderParams> result = allServices;
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            serviceIds = clientInfo.getServiceIds();
            if (allServices != null && !allServices.isEmpty() && !serviceIds.isEmpty()) {
                result = new ArrayList<>();
                for (OrderParams s : this.services) {
                    if (s != null && serviceIds.contains(s.getId())) {
                        result.add(s);
                    }
                }
            }
        }

        return result;
    }

    public OrderParams findSelectedService() {
        // Same search as findServiceForBundle applied to currentBundle.
        if (this.currentBundle != null && this.services != null && !this.services.isEmpty()) {
            for (OrderParams service : this.services) {
                if (service != null && service.getId() == this.currentBundle.getServiceId()) {
                    return service;
                }
            }
        }

        return null;
    }

    public void addCrewType(int crewTypeId) {
        if (this.currentOrder != null) {
            List<OrderExtra> extras = this.currentOrder.getExtras();
            // An unknown crew type id adds nothing but still recomputes extrasEmpty; a successful
            // add makes it false.
            CrewType crewType = this.getCrewType(crewTypeId);
            if (crewType != null) {
                extras.add(new OrderExtra(crewType));
            }

            this.extrasEmpty = extras.isEmpty();
        }
    }

    private CrewType getCrewType(int crewTypeId) {
        return OrderBundleHelper.findCrewType(crewTypeId);
    }

    private boolean canSaveOrder(OrderDetails order) {
        // Delegates with the shared order draft and the currently selected service.
        return OrderBundleHelper.canSaveOrder(order, OrderManager.getInstance().getOrderDraft(), this.selectedService);
    }

    private void resetOrderState() {
        // Leaves bundleId and the bundle fields untouched, so a newly stored bundle id survives.
        this.selectedService = null;
        this.extrasEmpty = false;
        this.currentOrder = null;
        this.pending = false;
    }

    private int getRetryCount() {
        return this.retryPolicy.getRetryCount();
    }

    /**
     * Подписка на список пакетов заказов.
     * Каждые 10 секунд новый запрос.
     */
    public io.reactivex.Flowable<List<OrderBundle>> observeOrderBundles() {
        if (!AuthManager.getInstance().hasStoredToken()) {
            // The same gates as the Single streams, delivered as an error Flowable.
            return io.reactivex.Flowable.error(new IOException("authorized users only"));
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return io.reactivex.Flowable.error(new IOException("access restricted"));
        }

        if (!clientInfo.hasSpecialTransportAccess()) {
            return io.reactivex.Flowable.error(new IOException("access restricted"));
        }

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        // Polls the bundle list on the same schedule as observeCurrentBundleOrders and re-resolves
        // currentBundle on every tick.
        return io.reactivex.Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> this.loadOrderBundles(phoneNumber, sectionName, tick))
                .map(this::updateBundles);
    }

    private List<OrderBundle> loadOrderBundles(String phoneNumber, String sectionName, Long ignored) throws Exception {
        return this.api.getOrderBundles(phoneNumber, sectionName);
    }

    private List<OrderBundle> updateBundles(List<OrderBundle> bundles) throws Exception {
        this.bundleOrders = OrderBundleHelper.mergeBundles(bundles, this.bundleOrders);
        this.currentBundle = OrderBundleHelper.findBundle(this.bundleId, this.bundleOrders);
        // A copy of the current keys; ConcurrentHashMap gives no particular order.
        return new ArrayList<>(this.bundleOrders.keySet());
    }

    public io.reactivex.Single<List<BundleDetails>> observeBundleOrders(long selectedBundleId) {
        // Like getBundleOrders, but the result is stored in the bundleOrders map through
        // setBundleOrders instead of the orders field.
        if (selectedBundleId <= 0) {
            return io.reactivex.Single.error(new IllegalArgumentException("empty bundle id error"));
        }

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        return io.reactivex.Single.fromCallable(() -> this.fetchOrdersForBundleId(selectedBundleId, phoneNumber, sectionName)).map(orders -> this.setBundleOrders(selectedBundleId, orders));
    }

    private List<BundleDetails> fetchOrdersForBundleId(long selectedBundleId, String phoneNumber, String sectionName) throws Exception {
        return this.api.getBundleOrders(selectedBundleId, phoneNumber, sectionName);
    }

    public void removeCurrentBundle() {
        // currentBundle must be non-null when an order is selected, because
        // ConcurrentHashMap.remove throws NullPointerException for a null key.
        if (this.selectedOrder != null) {
            this.bundleOrders.remove(this.currentBundle);
        }
    }

    public boolean isSpecialTransportMode() {
        // Both mode queries just report the active flag.
        return isActive();
    }

    public boolean isSpecialTransportOrder() {
        return isActive();
    }

    /**
     * Switching the mode on when it is already on leaves the order draft as the user filled it.
     */
    public void setSpecialTransportModeEnabled(boolean enabled) {
        // Disabling always calls setActive(false). Enabling calls setActive(true), which resets
        // the draft, only when the mode was off.
        if (!enabled || !this.active) {
            setActive(enabled);
        }
    }

    public OrderDetails getOrderDetails() {
        return getCurrentOrder();
    }

    /**
     * Machines are being added to the request (the pending state).
     */
    public void setAddingTransport(boolean adding) {
        setPending(adding);
    }

    public SpecialTransportRequest getRequest() {
        // With no current order the request gets null extras; otherwise it gets the order's own
        // extras list.
        return new SpecialTransportRequest(this.currentOrder != null ? this.currentOrder.getExtras() : null);
    }

    /**
     * The request while machines are being added to it, otherwise null.
     */
    public SpecialTransportRequest getPendingRequest() {
        return this.pending ? getRequest() : null;
    }

    public boolean isServiceAvailable() {
        return this.selectedService != null;
    }

    public Map<OrderBundle, List<BundleDetails>> getBundles() {
        return this.bundleOrders;
    }

    /**
     * Bundles still in work.
     */
    public int getActiveOrdersCount() {
        int count = 0;
        // For example, three bundles with one archived give 2. Only the map present at call time
        // is counted.
        for (OrderBundle bundle : this.bundleOrders.keySet()) {
            if (!bundle.isArchived()) {
                count++;
            }
        }
        return count;
    }

    public void clearCurrentBundle() {
        // Unlike resetBundle, this leaves selectedService, the reset flag and the services cache
        // as they are.
        this.currentBundle = null;
        this.bundleId = 0L;
        this.selectedOrder = null;
    }

    public void resetBundles() {
        // Code holding the old map keeps its contents; only this manager switches to the empty
        // one.
        this.bundleOrders = new ConcurrentHashMap<>();
        this.orders = null;
    }

    public io.reactivex.Single<Map<OrderBundle, List<BundleDetails>>> loadBundles() {
        return getBundleMapStream();
    }

    public io.reactivex.Single<List<Long>> loadBundleIds() {
        // Runs the full gated fetch and merge, then returns just the ids of the merged keys in map
        // iteration order.
        return getBundleMapStream().map(bundles -> {
            List<Long> ids = new ArrayList<>();
            for (OrderBundle bundle : bundles.keySet()) {
                ids.add(bundle.getId());
            }
            return ids;
        });
    }

    public io.reactivex.Single<List<BundleDetails>> observeBundleUpdates() {
        // bundleId is read now, so with no bundle the Single fails with IllegalArgumentException.
        return observeBundleOrders(this.bundleId);
    }

    public io.reactivex.Flowable<List<BundleDetails>> refreshBundleOrders() {
        // Returns the polling stream, so this refreshes every 10 seconds rather than once.
        return observeCurrentBundleOrders();
    }

    /**
     * Cancels every order of the current bundle; true once all are cancelled.
     */
    public io.reactivex.Single<Boolean> cancelCurrentBundle() {
        // The order list is copied at call time, so orders loaded later are not cancelled. Null
        // and closed orders are skipped. A failed cancel ends the Single with an error and leaves
        // the remaining orders untouched.
        List<BundleDetails> bundleOrders = new ArrayList<>(getCurrentBundleOrders());
        return io.reactivex.Single.fromCallable(() -> {
            for (BundleDetails order : bundleOrders) {
                if (order != null && !order.isClosed()) {
                    this.api.cancelOrder(order);
                }
            }
            return true;
        });
    }

    /**
     * Asks the dispatcher to call the client back about the current bundle.
     */
    public io.reactivex.Completable requestCallback() {
        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String sectionName = GroupManager.getInstance().getActiveSectionName();
        // Captured now, so a later resetBundle or clearCurrentBundle does not change which bundle
        // the callback concerns.
        long currentBundleId = this.bundleId;
        return io.reactivex.Completable.fromAction(() -> this.api.requestCallback(phoneNumber, sectionName, currentBundleId));
    }

    void onBundleOrdersLoaded(long selectedBundleId, List<BundleDetails> orders) {
        // Package-level callback with the same effect as setBundleOrders, minus the return value.
        OrderBundleHelper.putBundleOrders(orders, this.bundleOrders, selectedBundleId);
        this.selectedOrder = OrderBundleHelper.findSelectedOrder(this.bundleOrders, this.currentBundle, this.selectedOrder);
    }

    void onBundlesPolled(List<OrderBundle> bundles) {
        // Package-level counterpart of updateBundles without the key list copy.
        this.bundleOrders = OrderBundleHelper.mergeBundles(bundles, this.bundleOrders);
        this.currentBundle = OrderBundleHelper.findBundle(this.bundleId, this.bundleOrders);
    }

    void onOrderStatusesLoaded(List<OrderInfo> statuses) {
        this.orderStatuses = statuses;
    }

    void onOrdersLoaded(List<BundleDetails> orders) {
        this.orders = orders;
    }

    void onServicesLoaded(List<OrderParams> services) {
        this.services = services;
    }

    void onBundleCreated(CreateOrderBundleResponse response) {
        // resetOrderState already nulls selectedService, so the result matches onOrderCreated.
        if (response.isResultSuccess() && response.getOrderBundleId() > 0) {
            this.bundleId = response.getOrderBundleId();
            this.resetOrderState();
        }
    }
}
