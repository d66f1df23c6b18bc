/*
 * Models one taxi order on the client side. It is built from the server's order-state data and
 * then enriched with values only the app keeps, such as the chosen calculation, crew ids,
 * locations and map options. Static methods return fixed lists of server state strings for callers
 * to test an order's state against, while the instance predicates read the state, payment and time
 * fields directly. Times arrive as server-time strings in yyyyMMddHHmmss form and go through
 * DateFormatter before they are compared with the device clock.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.cancel.models.CancelReason;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ExtraService;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class Order implements OrderItem, Comparable<Order> {
    private long orderId;
    private String phone;
    private String clientName;
    private int passengers;
    private double price;
    private String driverName;
    // Starts as an empty list and is filled through addCrewId, which skips nulls and repeats, and
    // setCrewIds, which replaces the whole contents.
    private List<Integer> crewIds = new ArrayList<>();
    private int carClass;
    private int crewTypeId;
    private int seatCount;
    // Holds the same server value as scheduledTime; the constructor fills both from
    // getScheduledTime.
    private String preorderTime;
    private double distance;
    private long duration;
    private boolean isDiscount;
    private boolean isRoundTrip;
    private boolean isPreorder;
    private long updateTime;
    private String createTime;
    private String scheduledTime;
    private String state;
    private boolean isLocked;
    private int leadMinutes;
    private String remark;
    private String comment;

    // Null when no crew is assigned; hasCrew tests exactly this field.
    private Crew crew;
    private CrewInfo crewInfo;

    // Route points in order: index 0 is the pickup, the last entry is the destination, and
    // anything between is an intermediate stop.
    private List<AddressAfterCreating> stops = new ArrayList<>();
    private List<ExtraService> extraServices;
    private Location destinationLocation;
    private Location currentLocation;

    // OrderCache sets this from OrderManager.isOrderEditable each time it rebuilds its order list.
    private boolean editable;

    // Filled from the state data in the constructor and replaced by setCalculation; OrderCache
    // carries it over to the refreshed copy of the selected order.
    private Address priceInfo;

    private List<OrderChoice> services;
    // Map options that OrderCache copies to the selected order across list refreshes.
    private MapPoint[] options;
    private OrdersHistoryItem.PaySystem paySystem;
    private CancelReason routeInfo;
    private boolean fixedPrice;
    private int clientId;
    private String flightNumber;
    private String paymentType;
    // Set by OrderManager.setOrderEditable; cleared once a preliminary route has been applied.
    private boolean routeOutdated;

    public Order() {

    }

    // Copies the server snapshot field by field, so getTripInfo must not return null, since four
    // trip values are read from it. The crew is wrapped in a new Crew only when present, and
    // paySystem stays null without payment info. Fields the state data lacks, such as crewIds,
    // locations, services, options and the editable flag, keep their defaults until callers such
    // as OrderCache set them.
    public Order(OrderStateData orderStateData) {
        this();

        orderId = orderStateData.getOrderId();
        preorderTime = orderStateData.getScheduledTime();
        createTime = orderStateData.getCreateTime();
        scheduledTime = orderStateData.getScheduledTime();
        isPreorder = orderStateData.isPreorder();
        isLocked = orderStateData.isLocked();
        orderStateData.getStateTime();
        duration = orderStateData.getTripInfo().getDuration();
        distance = orderStateData.getTripInfo().getDistance();
        phone = orderStateData.getPhone();
        state = orderStateData.getState();
        clientName = orderStateData.getClientName();
        stops = orderStateData.getStops();
        passengers = orderStateData.getPassengers();
        crew = orderStateData.getCrew() == null ? null : new Crew(orderStateData.getCrew());
        leadMinutes = orderStateData.getLeadMinutes();
        orderStateData.getPreorderTime();
        orderStateData.getOrderNote();
        extraServices = orderStateData.getExtraServices();
        remark = orderStateData.getRemark();
        orderStateData.getCost();
        carClass = orderStateData.getCarClass();
        crewTypeId = orderStateData.getCrewTypeId();
        crewInfo = orderStateData.getCrewInfo();
        orderStateData.getRoute();
        seatCount = orderStateData.getSeatCount();
        updateTime = orderStateData.getUpdateTime();
        fixedPrice = orderStateData.isFixedPrice();
        priceInfo = orderStateData.getPriceInfo();
        price = orderStateData.getTripInfo().getPrice();
        isRoundTrip = orderStateData.getTripInfo().isRoundTrip();
        isDiscount = orderStateData.getTripInfo().isDiscount();
        comment = orderStateData.getComment();
        driverName = orderStateData.getDriverName();
        clientId = orderStateData.getClientId();
        flightNumber = orderStateData.getFlightNumber();
        paymentType = orderStateData.getPaymentType();

        if (orderStateData.getPaymentInfo() != null)
            paySystem = orderStateData.getPaymentInfo().getPaySystem();
    }

    // Each status method builds a fresh unmodifiable list on every call, so a caller that tries to
    // add to it gets UnsupportedOperationException.
    public static List<String> getCompletedStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }});
    }

    // A subset of getActiveStatuses holding only new and in_queue.
    public static List<String> getPendingStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
        }});
    }

    // The same six states as getPreArrivalStatuses, in a different order.
    public static List<String> getActiveStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("moving_to_source_address");
            add("client_inside");
        }});
    }

    public static List<String> getPreArrivalStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("client_inside");
            add("moving_to_source_address");
        }});
    }

    // The active states plus the two payment states calc_completed and pay_type_defined.
    public static List<String> getOpenStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("moving_to_source_address");
            add("pay_type_defined");
        }});
    }

    // Unlike getInProgressStatuses, this list leaves out moving_to_source_address.
    public static List<String> getCrewAssignedStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_assigned");
            add("crew_at_place");
            add("client_inside");
        }});
    }

    // The only list with waiting_confirm; it also holds driver_refused, which getCompletedStatuses
    // lists too.
    public static List<String> getAwaitingStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("crew_at_place");
            add("waiting_confirm");
            add("driver_refused");
        }});
    }

    public static List<String> getInProgressStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_assigned");
            add("crew_at_place");
            add("moving_to_source_address");
            add("client_inside");
        }});
    }

    public List<OrderChoice> getServicesList() {
        return services;
    }

    public MapPoint[] getOptions() {
        return options;
    }

    public void setOptions(MapPoint[] options) {
        this.options = options;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public CancelReason getRouteInfo() {
        return routeInfo;
    }

    // The text of the cancel reason kept as route info; null when none was chosen.
    public String getCancelReason() {
        return routeInfo != null ? routeInfo.getReason() : null;
    }

    // True until a calculation has been set on the order.
    public boolean needsCalculation() {
        return priceInfo == null;
    }

    public String getComment() {
        return comment;
    }

    public List<Integer> getCrewIds() {
        return crewIds;
    }

    public List<ExtraService> getExtraServices() {
        return extraServices;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getDriverName() {
        return driverName;
    }

    public Location getDestinationLocation() {
        return destinationLocation;
    }

    public String getState() {
        return state;
    }

    // Drops the first and last stops: with four stops [A, B, C, D], the loop runs for i = 1 and 2
    // and returns [B, C]. Two or fewer stops give an empty list, never null.
    public List<AddressAfterCreating> getIntermediateStops() {
        final List<AddressAfterCreating> intermediateStops = new ArrayList<>();
        if (stops != null && stops.size() > 2) {
            final int lastIndex = stops.size() - 1;
            for (int i = 1; i < lastIndex; i++) {
                intermediateStops.add(stops.get(i));
            }
        }
        return intermediateStops;
    }

    @Nullable
    public String getArrivalTimeText() {
        // Measures the gap in milliseconds from now, converted to server time, to the preorder
        // time. Above one minute it shows whole minutes rounded down, so 150000 ms gives 2. One
        // minute or less, including a time already past, gives the arrive-now text.
        if (!TextUtils.isEmpty(preorderTime)) {
            final long diff = DateUtils.parseDate(preorderTime).getTime() - DateFormatter.getInstance().toServerTime(new Date()).getTime();
            if (diff > 60 * 1000) {
                final long minutesCount = diff / (60 * 1000);
                return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, minutesCount);
            } else {
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        } else {
            return null;
        }
    }

    @Nullable
    public String getPreorderTime() {
        return preorderTime;
    }

    public double getPrice() {
        return price;
    }

    public double getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    public boolean isPaidByCard() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.CARD;
    }

    public boolean hasCrew() {
        return crew != null;
    }

    // Looks the crew's id up in crewIds, not in the assigned crew field.
    public boolean containsCrew(Crew crew) {
        return crew != null && crewIds.contains(crew.getId());
    }

    public boolean isPaidByGooglePay() {
        return paySystem != null && (paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY);
    }

    public boolean isEditable() {
        return editable;
    }

    public int getClientId() {
        return clientId;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    // Cashless is the "cashless" payment type (the client's account), apart from card payment.
    public boolean isCashless() {
        return "cashless".equals(paymentType);
    }

    // The scheduled time (server time, yyyyMMddHHmmss) in local time; null when missing or
    // unparseable.
    @Nullable
    public Date getOrderTime() {
        if (TextUtils.isEmpty(scheduledTime)) {
            return null;
        }
        try {
            return DateFormatter.getInstance()
                    .toLocalTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(scheduledTime));
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isRouteOutdated() {
        return routeOutdated;
    }

    public void setRouteOutdated(boolean routeOutdated) {
        this.routeOutdated = routeOutdated;
    }

    // calc_completed, pay_type_defined and finished count as payment stage; aborted does not,
    // unlike in getCompletedStatuses.
    public boolean isPaymentStage() {
        return "calc_completed".equals(state) ||
                "pay_type_defined".equals(state) ||
                "finished".equals(state);
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    @Override
    public long getOrderId() {
        return orderId;
    }

    // Due once the device clock passes the scheduled time minus leadMinutes: a preorder scheduled
    // for 12:30 local with leadMinutes 15 becomes due after 12:15. Non-preorders and unparseable
    // times give false.
    public boolean isPreorderDue() {
        if (!isPreorder) {
            return false;
        }
        try {
            final SimpleDateFormat simpleFormatter =
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            final Date scheduledTime = DateFormatter.getInstance()
                    .toLocalTime(simpleFormatter.parse(getScheduledTime()));
            final Calendar time = Calendar.getInstance();
            time.setTime(scheduledTime);
            time.add(Calendar.MINUTE, leadMinutes * -1);
            return Calendar.getInstance().after(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isCalcCompleted() {
        return "calc_completed".equals(state);
    }

    public boolean isAborted() {
        return "aborted".equals(state);
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public boolean isPayTypeDefined() {
        return "pay_type_defined".equals(state);
    }

    public boolean isLockedState() {
        return isLocked;
    }

    // Uses strict less-than, so a gap of exactly 60000 ms is not soon here, while
    // getArrivalTimeText already shows the arrive-now text at that gap. Past times give a negative
    // diff and count as soon.
    public boolean isArrivalSoon() {
        final long diff = DateUtils.parseDate(preorderTime).getTime() - DateFormatter.getInstance().toServerTime(new Date()).getTime();
        return diff < 60 * 1000;
    }

    @Override
    public OrderItem.ItemType getType() {
        return OrderItem.ItemType.CREATED;
    }

    public boolean isRoundTrip() {
        return isRoundTrip;
    }

    @Override
    public int compareTo(@NonNull Order o) {

        // обычные заказы идут раньше предзаказов, внутри группы сортировка по времени

        if (!(this.isPreorder) && o.isPreorder) {
            return -1;
        }

        if (this.isPreorder && !(o.isPreorder)) {
            return 1;
        }

        // Regular orders are keyed by createTime and preorders by scheduledTime, both parsed with
        // the same pattern; a parse failure returns 0, so the pair compares equal.
        final SimpleDateFormat simpleFormatter =
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            if (!this.isPreorder && !(o.isPreorder)) {
                return simpleFormatter.parse(createTime).compareTo(
                        simpleFormatter.parse(o.getCreateTime()));
            }

            if (this.isPreorder && o.isPreorder) {
                return simpleFormatter.parse(this.scheduledTime).compareTo(
                        simpleFormatter.parse(o.getScheduledTime()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean isDiscount() {
        return isDiscount;
    }

    // Ignores null crews and ids already present, so repeated calls with the same crew keep a
    // single entry.
    public void addCrewId(@Nullable Crew crew) {
        if (crew != null && !crewIds.contains(crew.getId())) {
            crewIds.add(crew.getId());
        }
    }

    public String getClientName() {
        return clientName;
    }

    public void setStops(List<AddressAfterCreating> stops) {
        this.stops = stops;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public List<AddressAfterCreating> getStops() {
        return stops;
    }

    public void setCalculation(Address priceInfo) {
        this.priceInfo = priceInfo;
    }

    public Crew getCrew() {
        return crew;
    }

    public void setServices(List<OrderChoice> services) {
        this.services = services;
    }

    public int getCarClass() {
        return carClass;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getRemark() {
        return remark;
    }

    public void setRouteInfo(CancelReason routeInfo) {
        this.routeInfo = routeInfo;
    }

    public String getPhone() {
        return phone;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    // Copies the elements into the order's own list rather than keeping the caller's list; null or
    // empty input leaves crewIds empty.
    public void setCrewIds(List<Integer> crewIds) {
        if (this.crewIds == null) {
            this.crewIds = new ArrayList<>();
        } else {
            this.crewIds.clear();
        }
        if (crewIds != null && !crewIds.isEmpty()) {
            this.crewIds.addAll(crewIds);
        }
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setDestinationLocation(Location destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public int getPassengers() {
        return passengers;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    @Nullable
    public AddressAfterCreating getSourceStop() {
        // Index 0 is returned even when it is the only stop.
        if (stops != null && stops.size() > 0) {
            return stops.get(0);
        } else {
            return null;
        }
    }

    public Address getPriceInfo() {
        return priceInfo;
    }

    @Nullable
    public AddressAfterCreating getDestinationStop() {
        // Needs at least two stops, so a one-stop order has a source but no destination; otherwise
        // it returns the last entry, the same one getIntermediateStops leaves out.
        if (stops != null && stops.size() > 1) {
            return stops.get(stops.size() - 1);
        } else {
            return null;
        }
    }
}
