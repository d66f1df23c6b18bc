package ru.zenrenix.taxophone.core.state;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Completable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.core.order.data.OrderStateLoader;
import ru.zenrenix.taxophone.core.order.data.TaxiCallerApi;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * The order history as the screens share it: the list of past orders (also kept on the device),
 * the selected one, the items whose details are loaded, the crews met in it, and the last driver
 * position sent in a chat. It also copies a past order into the order being prepared and formats
 * history dates and numbers.
 */
public class AppState {
    private static final String HISTORY_KEY = "orders_history";
    private static final String SERVER_TIME_FORMAT = "yyyyMMddHHmmss";

    private static AppState instance;

    private final List<OrdersHistoryItem> items = new CopyOnWriteArrayList<>();
    private final Map<Long, OrdersHistoryItem> loadedItems = new ConcurrentHashMap<>();
    private final Map<Integer, Crew> crews = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    private OrdersHistoryItem selectedItem;
    private Location positionLocation;
    private boolean returnTrip;

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Loads the history from the backend (get_orders_history), keeps it as the shared list and on
     * the device, and returns the list.
     */
    public Single<List<OrdersHistoryItem>> loadHistory() {
        return Single.fromCallable(() -> {
            JsonElement data = TaxiCallerApi.Client.execute(TaxiCallerApi.Client.get()
                    .getOrdersHistory(AuthManager.getInstance().getPhoneNumber(),
                            GroupManager.getInstance().getActiveSectionName()));
            List<OrdersHistoryItem> loaded = null;
            if (data.isJsonObject() && data.getAsJsonObject().has("orders")) {
                loaded = gson.fromJson(data.getAsJsonObject().get("orders"),
                        new TypeToken<ArrayList<OrdersHistoryItem>>() {}.getType());
            }
            setItems(loaded != null ? loaded : new ArrayList<>());
            saveItems(items);
            return items;
        });
    }

    /**
     * The shared list itself, so screens holding it see later changes. Before any load it holds
     * what was kept on the device.
     */
    public synchronized List<OrdersHistoryItem> getItems() {
        if (items.isEmpty()) {
            List<OrdersHistoryItem> saved = readSavedItems();
            if (saved != null) {
                items.addAll(saved);
            }
        }
        return items;
    }

    public List<OrdersHistoryItem> getOrdersHistory() {
        return getItems();
    }

    /**
     * Replaces the contents of the shared list; passing the shared list itself keeps it.
     */
    public synchronized void setItems(List<OrdersHistoryItem> newItems) {
        if (newItems == items) {
            return;
        }
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
    }

    public void saveItems(List<OrdersHistoryItem> list) {
        PreferenceStore.putString(HISTORY_KEY, gson.toJson(list != null ? list : new ArrayList<>()));
    }

    private List<OrdersHistoryItem> readSavedItems() {
        String saved = PreferenceStore.getString(HISTORY_KEY);
        if (TextUtils.isEmpty(saved)) {
            return null;
        }
        try {
            return gson.fromJson(saved, new TypeToken<ArrayList<OrdersHistoryItem>>() {}.getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Asks the backend to drop the order from the client's history.
     */
    public Completable removeOrder(OrdersHistoryItem item) {
        return Completable.fromAction(() -> TaxiCallerApi.Client.execute(TaxiCallerApi.Client.get()
                .deleteOrderFromHistory(TaxiCallerApi.Client.body(
                        "phone", AuthManager.getInstance().getPhoneNumber(),
                        "tm_key", GroupManager.getInstance().getActiveSectionName(),
                        "order_id", item.getOrderId()))));
    }

    /**
     * Drops the item from the list kept on the device and from the loaded details.
     */
    public Single<Boolean> deleteFromStorage(OrdersHistoryItem item) {
        return Single.fromCallable(() -> {
            if (item != null) {
                loadedItems.remove(item.getOrderId());
                List<OrdersHistoryItem> saved = readSavedItems();
                if (saved != null) {
                    List<OrdersHistoryItem> kept = new ArrayList<>();
                    for (OrdersHistoryItem savedItem : saved) {
                        if (savedItem.getOrderId() != item.getOrderId()) {
                            kept.add(savedItem);
                        }
                    }
                    saveItems(kept);
                }
            }
            return true;
        });
    }

    /**
     * Forgets the crew. An order without crew (null) has nothing to forget.
     */
    public Single<Boolean> deleteFromStorage(Crew crew) {
        return Single.fromCallable(() -> {
            if (crew != null) {
                crews.remove(crew.getId());
            }
            return true;
        });
    }

    /**
     * The order's state from the backend. A state the backend does not have comes as an empty
     * state (order id 0).
     */
    public Single<OrderStateData> loadOrderState(OrdersHistoryItem item) {
        return OrderStateLoader.loadOrderState(String.valueOf(item.getOrderId()))
                .onErrorReturnItem(new OrderStateData());
    }

    public Single<OrderStateData> mergeOrderState(OrderStateData state, OrdersHistoryItem item) {
        return Single.fromCallable(() -> {
            item.mergeState(state);
            return state;
        });
    }

    public void cacheItem(OrdersHistoryItem item) {
        if (item != null) {
            loadedItems.put(item.getOrderId(), item);
        }
    }

    public void evict(OrdersHistoryItem item) {
        if (item != null) {
            loadedItems.remove(item.getOrderId());
        }
    }

    public void evict(Crew crew) {
        if (crew != null) {
            crews.remove(crew.getId());
        }
    }

    public void putCrew(Crew crew) {
        if (crew != null) {
            crews.put(crew.getId(), crew);
        }
    }

    /**
     * The kept crew with the same id, or null.
     */
    public Crew findCrew(Crew crew) {
        return crew != null ? crews.get(crew.getId()) : null;
    }

    public boolean hasCrew(Crew crew) {
        return crew != null && crews.containsKey(crew.getId());
    }

    public void setSelectedItem(OrdersHistoryItem item) {
        selectedItem = item;
    }

    public OrdersHistoryItem getHistoryItem() {
        return selectedItem;
    }

    /**
     * The driver position last sent as a chat message.
     */
    public void setLocation(Location location) {
        positionLocation = location;
    }

    public Location getPositionLocation() {
        return positionLocation;
    }

    public void clear() {
        items.clear();
        loadedItems.clear();
        crews.clear();
        selectedItem = null;
        positionLocation = null;
    }

    /**
     * Starts a new order draft from the past order: repeated as it was, with its crew asked for
     * again (repeatCrew), or else as the return trip.
     */
    public void restoreOrder(OrdersHistoryItem item, boolean repeatCrew) {
        OrderManager orderManager = OrderManager.getInstance();
        orderManager.resetDraft();
        orderManager.setSelectedCrew(repeatCrew ? item.getAssignedCrew() : null);
        returnTrip = !repeatCrew;
    }

    /**
     * Departure, stops and arrival of the past order become the draft's route, in reverse order
     * for the return trip.
     */
    public void restoreAddresses(OrdersHistoryItem item) {
        List<AddressAfterCreating> past = new ArrayList<>();
        if (item.getDepartureAddress() != null) {
            past.add(item.getDepartureAddress());
        }
        past.addAll(item.getStopsAddress());
        if (item.getArrivalAddress() != null) {
            past.add(item.getArrivalAddress());
        }
        List<AddressBeforeCreating> route = new ArrayList<>();
        for (AddressAfterCreating address : past) {
            route.add(returnTrip ? 0 : route.size(), new AddressBeforeCreating(address));
        }
        OrderManager orderManager = OrderManager.getInstance();
        orderManager.getOrderDraft().setAddresses(route);
        if (!route.isEmpty()) {
            orderManager.setDepartureAddress(route.get(0));
            orderManager.setArrivalAddress(route.get(route.size() - 1));
        }
    }

    /**
     * The requirements saved for the order's tariff are selected again.
     */
    public void restoreOptions(OrdersHistoryItem item) {
        CrewType tariff = item.getCrewGroup();
        if (tariff != null) {
            RequirementsManager.getInstance().restoreRequirements(tariff);
        }
    }

    public void restoreTariff(OrdersHistoryItem item) {
        CrewType tariff = item.getCrewGroup();
        if (tariff != null) {
            CrewManager.getInstance().setSelectedCrewType(tariff);
        }
    }

    public void restoreComment(OrdersHistoryItem item) {
        OrderManager.getInstance().setDraftComment(item.getComment());
    }

    /**
     * Google Pay and a known card are chosen again; anything else falls back to cash.
     */
    public void restorePayment(OrdersHistoryItem item) {
        if (item.isGooglePayUsed()) {
            PaymentManager.getInstance().getPaymentOptions().setPaymentGpay();
        } else if (item.isCardPayUsed() && !TextUtils.isEmpty(item.getCardId())) {
            PaymentManager.getInstance().getPaymentOptions().setPaymentCard(item.getCardId());
        } else {
            PaymentManager.getInstance().getPaymentOptions().setPaymentCash();
        }
    }

    /**
     * Server option: whether an arrival address without coordinates may be used.
     */
    public boolean isUnrecognizedArrivalAllowed() {
        return CostEstimateRepository.getInstance().getBoolean("allow_unrecognized_arrival_address");
    }

    public boolean isUnrecognizedDepartureAllowed() {
        return CostEstimateRepository.getInstance().getBoolean("allow_unrecognized_departure_address");
    }

    /**
     * Parses a server time (yyyyMMddHHmmss); null when it is missing or not a time.
     */
    public Date parseDate(String serverTime) {
        if (TextUtils.isEmpty(serverTime)) {
            return null;
        }
        try {
            return new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US).parse(serverTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Date and time in the app's language, e.g. "12.03.2024, 14:05"; null for null.
     */
    public String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        Locale locale = LocaleProvider.getInstance().getLocale();
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(date);
    }

    /**
     * The driver's name, else first and last name; null without crew or name.
     */
    public String getCrewName(OrdersHistoryItem item) {
        Crew crew = item != null ? item.getAssignedCrew() : null;
        if (crew == null) {
            return null;
        }
        if (!TextUtils.isEmpty(crew.getName())) {
            return crew.getName();
        }
        String fullName = ((crew.getFirstName() != null ? crew.getFirstName() : "") + " "
                + (crew.getLastName() != null ? crew.getLastName() : "")).trim();
        return fullName.isEmpty() ? null : fullName;
    }

    public String getOrderIdText(Order order) {
        return formatOrderNumber(order.getOrderId());
    }

    public String getOrderNumber(OrdersHistoryItem item) {
        return formatOrderNumber(item.getOrderId());
    }

    private String formatOrderNumber(long orderId) {
        return TaxophoneApplication.instance().getString(R.string.special_transport_state_view_header_id,
                String.valueOf(orderId));
    }

    /**
     * Orders are headed by the day they were created: the key is that day (yyyyMMdd), or "" for
     * an unknown time.
     */
    public String getStatusKey(String createTime) {
        return createTime != null && createTime.length() >= 8 ? createTime.substring(0, 8) : "";
    }

    /**
     * The day of a key in the app's language, e.g. "March 12, 2024"; "" for an unknown day.
     */
    public String getStatusText(String key) {
        try {
            Date day = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(key);
            return DateFormat.getDateInstance(DateFormat.LONG, LocaleProvider.getInstance().getLocale()).format(day);
        } catch (ParseException e) {
            return "";
        }
    }
}
