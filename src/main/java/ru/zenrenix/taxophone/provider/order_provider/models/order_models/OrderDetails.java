/*
 * Holds an order while it is edited, together with the special transport request that Gson fills
 * from the server keys. A created order enters through setOrder and setExtras. The route lives in
 * track, is edited by position through the departure, stop and editing-index methods, and comes
 * out as AddressAfterCreating points from getAddresses. The copy constructor gives each edit view
 * its own lists, recalculate derives the crew group from the chosen crew type, and refresh issues
 * a new request key. Only emptyState is transient, so Gson skips it.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ExtraService;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderExtra;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;

/**
 * The details of an order that is being edited: a created order (its route, phone, comment,
 * crew type, time and options), or the special transport request the server prepared (its
 * machines, work types and availability). Edit views work on copies made with the copy
 * constructor and hand them back to the order manager.
 */
public class OrderDetails {

    /**
     * Server time form, year to second without separators; used both to format the pre-order time
     * and to parse the availability time.
     */
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * What the order carries besides its route.
     */
    public enum Property {
        PREORDER,
        BANK_CARD,
        CASHLESS,
        COMMENT,
        FLIGHT_NUMBER
    }

    /**
     * The order data read from the order JSON.
     */
    public static class Data {

        /**
         * Read apart from the outer class: it keeps the requirements as raw JSON and the crew
         * group as an Integer, so an absent key stays null.
         */
        @SerializedName("order_id")
        private long orderId;

        @SerializedName("phone")
        private String phone;

        @SerializedName("comment")
        private String comment;

        @SerializedName("crew_group_id")
        private Integer crewGroupId;

        @SerializedName("requirements")
        private JsonArray requirements;

        public long getOrderId() {
            return orderId;
        }

        public String getPhone() {
            return phone;
        }

        public String getComment() {
            return comment;
        }

        public Integer getCrewGroupId() {
            return crewGroupId;
        }

        public JsonArray getRequirements() {
            return requirements;
        }
    }

    @SerializedName("order_id")
    private long orderId;

    /**
     * Each new instance gets a random key. The copy constructor carries it over and only refresh
     * replaces it, so a copy keeps the source's key until refreshed.
     */
    private String requestKey = UUID.randomUUID().toString();

    @SerializedName("phone")
    private String phone;

    @SerializedName("comment")
    private String comment;

    @SerializedName("crew_type_id")
    private Integer crewTypeId;

    @SerializedName("crew_group_id")
    private Integer crewGroupId;

    /**
     * Serialized as is_prior; it is set only through setPreorder and the copy constructor,
     * independently of orderTime.
     */
    @SerializedName("is_prior")
    private boolean preorder;

    private boolean sourceTimeNow = true;
    /**
     * Kept as a Date and turned into server text only by getPreOrderTime; null means no pre-order
     * time.
     */
    private Date orderTime;
    private boolean bankCard;
    private boolean cashless;
    private String flightNumber;

    @SerializedName("address_info")
    private Address addressInfo;

    // The route being edited, the departure first; initialTrack is the route before editing.
    private List<AddressBeforeCreating> track = new ArrayList<>();
    /**
     * Among the setters, only setOrder replaces it, so route edits made through track never change
     * it.
     */
    private List<AddressBeforeCreating> initialTrack = new ArrayList<>();
    /**
     * Index into track, -1 for none. It is not checked when set, so getEditingAddress
     * bounds-checks it on each read.
     */
    private int editingIndex = -1;

    /**
     * Option states of the order, filled by setExtras from its ExtraService items.
     */
    private List<ExtraService> requirementStates = new ArrayList<>();

    // Special transport request.
    @SerializedName("extras")
    private List<OrderExtra> extras = new ArrayList<>();

    @SerializedName("work_types")
    private List<OrderParams> items = new ArrayList<>();

    @SerializedName("transports")
    private List<Integer> transports = new ArrayList<>();

    @SerializedName("available_transport")
    private List<Integer> availableTransport = new ArrayList<>();

    @SerializedName("is_fake_transport")
    private boolean fakeTransport;

    @SerializedName("transport_selection_enabled")
    private boolean transportSelectionEnabled;

    @SerializedName("is_ready")
    private boolean ready;

    /**
     * Kept as server text; getCalendar parses it on each call.
     */
    @SerializedName("available_time")
    private String timeString;

    @SerializedName("time_zone_offset")
    private int offset;

    @SerializedName("departure_name")
    private String departureName;

    // The server's complaint about the chosen work attributes; empty when they are fine.
    @SerializedName("attribute_error")
    private String attributeError;

    /**
     * Transient, so Gson neither reads nor writes it; only setEmptyState and the copy constructor
     * set it.
     */
    private transient boolean emptyState;

    public OrderDetails() {
    }

    public OrderDetails(long orderId) {
        this.orderId = orderId;
    }

    /**
     * A copy whose lists can be changed without touching the source.
     */
    public OrderDetails(OrderDetails source) {
        orderId = source.orderId;
        requestKey = source.requestKey;
        phone = source.phone;
        comment = source.comment;
        crewTypeId = source.crewTypeId;
        crewGroupId = source.crewGroupId;
        preorder = source.preorder;
        sourceTimeNow = source.sourceTimeNow;
        orderTime = source.orderTime;
        bankCard = source.bankCard;
        cashless = source.cashless;
        flightNumber = source.flightNumber;
        addressInfo = source.addressInfo;
        // The lists are new, but the addresses, extras and other elements in them, and
        // addressInfo, are the same objects as in the source, so changing one of those objects
        // shows in both.
        track = new ArrayList<>(source.track);
        initialTrack = new ArrayList<>(source.initialTrack);
        editingIndex = source.editingIndex;
        requirementStates = new ArrayList<>(source.requirementStates);
        extras = new ArrayList<>(source.extras);
        items = new ArrayList<>(source.items);
        transports = new ArrayList<>(source.transports);
        availableTransport = new ArrayList<>(source.availableTransport);
        fakeTransport = source.fakeTransport;
        transportSelectionEnabled = source.transportSelectionEnabled;
        ready = source.ready;
        timeString = source.timeString;
        offset = source.offset;
        departureName = source.departureName;
        attributeError = source.attributeError;
        // emptyState is copied too, so an emptied request stays emptied in the copy.
        emptyState = source.emptyState;
    }

    /**
     * Takes the route and the crew type of a created order.
     */
    public void setOrder(Order order) {
        // Only the id, phone, crew type and route are taken; the comment, crew group and other
        // fields keep their values. Null stops are skipped.
        orderId = order.getOrderId();
        phone = order.getPhone();
        crewTypeId = order.getCrewTypeId();
        List<AddressBeforeCreating> route = new ArrayList<>();
        if (order.getStops() != null) {
            for (AddressAfterCreating stop : order.getStops()) {
                if (stop != null) {
                    route.add(new AddressBeforeCreating(stop));
                }
            }
        }
        setTrack(route);
        // A second copy, so later edits of track leave the starting route unchanged.
        initialTrack = new ArrayList<>(route);
    }

    public long getOrderId() {
        return orderId;
    }

    public String getRequestKey() {
        return requestKey;
    }

    /**
     * Built fresh from the fields on every call. For example, a preorder with a nonempty comment
     * and no other flags gives {PREORDER, COMMENT}; an empty comment string counts as none.
     */
    public Set<Property> getProperties() {
        Set<Property> properties = EnumSet.noneOf(Property.class);
        if (preorder) {
            properties.add(Property.PREORDER);
        }
        if (bankCard) {
            properties.add(Property.BANK_CARD);
        }
        if (cashless) {
            properties.add(Property.CASHLESS);
        }
        if (comment != null && !comment.isEmpty()) {
            properties.add(Property.COMMENT);
        }
        if (flightNumber != null && !flightNumber.isEmpty()) {
            properties.add(Property.FLIGHT_NUMBER);
        }
        return properties;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCallBackPhone() {
        return phone;
    }

    public void setCallBackPhone(String phone) {
        this.phone = phone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * Sets the crew type id that getCrewType and recalculate read.
     */
    public void setCrewId(Integer crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public CrewType getCrewType() {
        // Resolved through CrewManager on each call rather than stored; a null id returns null
        // without asking it.
        return crewTypeId != null ? CrewManager.getInstance().getCrewType(crewTypeId) : null;
    }

    public Integer getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public boolean isPreOrder() {
        return preorder;
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    public void setSourceTimeNow(boolean now) {
        sourceTimeNow = now;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    /**
     * The pre-order time in the server form yyyyMMddHHmmss, or null.
     */
    public String getPreOrderTime() {
        // Uses a new formatter on each call; orderTime is formatted in the phone's default time
        // zone, because the formatter is given none.
        return orderTime != null ? new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(orderTime) : null;
    }

    public Object getPreOrderAddress() {
        return addressInfo;
    }

    public boolean isBankCard() {
        return bankCard;
    }

    public void setBankCard(boolean bankCard) {
        this.bankCard = bankCard;
    }

    public boolean isCashless() {
        return cashless;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public Address getAddress() {
        return addressInfo;
    }

    public void setAddressInfo(Address addressInfo) {
        this.addressInfo = addressInfo;
    }

    // Route editing.

    public void setTrack(List<AddressBeforeCreating> route) {
        // Copies the given list, so the caller's list is not edited through track; null gives an
        // empty route.
        track = route != null ? new ArrayList<>(route) : new ArrayList<>();
    }

    public List<AddressBeforeCreating> getInitialTrack() {
        return initialTrack;
    }

    public List<AddressAfterCreating> getAddresses() {
        // Converted anew on every call with null entries skipped, so the result can be shorter
        // than getAddressCount, and changes to it do not reach track.
        List<AddressAfterCreating> result = new ArrayList<>();
        for (AddressBeforeCreating address : track) {
            if (address != null) {
                result.add(new AddressAfterCreating(address));
            }
        }
        return result;
    }

    public List<AddressAfterCreating> getStops() {
        return getAddresses();
    }

    public List<AddressAfterCreating> getRoutePoints() {
        return getAddresses();
    }

    public int getAddressCount() {
        // Counts null entries too, unlike getAddresses.
        return track.size();
    }

    public AddressBeforeCreating getDeparture() {
        return track.isEmpty() ? null : track.get(0);
    }

    public AddressBeforeCreating getDepartureAddress() {
        return getDeparture();
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        // On an empty route the address is appended as the departure; otherwise it replaces the
        // first entry.
        if (track.isEmpty()) {
            track.add(address);
        } else {
            track.set(0, address);
        }
    }

    public AddressBeforeCreating getArrival() {
        // Needs at least two addresses; a lone departure has no arrival.
        return track.size() > 1 ? track.get(track.size() - 1) : null;
    }

    public AddressBeforeCreating getArrivalAddress() {
        return getArrival();
    }

    /**
     * The addresses between the departure and the arrival.
     */
    public List<AddressBeforeCreating> getStopAddresses() {
        // With four addresses this returns a new list holding entries 1 and 2; with two or fewer
        // it is empty.
        return track.size() > 2 ? new ArrayList<>(track.subList(1, track.size() - 1)) : new ArrayList<>();
    }

    /**
     * Stop 0 is the first address after the departure.
     */
    public AddressBeforeCreating getStop(int stopIndex) {
        int index = stopIndex + 1;
        // Stop index -1 gives 0 and so null. The departure is never returned here, but the arrival
        // is, as the last stop.
        return index > 0 && index < track.size() ? track.get(index) : null;
    }

    public AddressBeforeCreating getStopAddress(int stopIndex) {
        return getStop(stopIndex);
    }

    public void setStopAddress(AddressBeforeCreating address, int stopIndex) {
        int index = stopIndex + 1;
        // An index equal to the size appends a new arrival, and larger indexes are ignored. For
        // example, a route of 3 with stopIndex 2 gives index 3 and appends. On an empty route,
        // stopIndex -1 gives index 0 and appends the address as the departure.
        if (index == track.size()) {
            track.add(address);
        } else if (index > 0 && index < track.size()) {
            track.set(index, address);
        }
    }

    /**
     * Appends an address to the route; null appends an empty one for the user to fill.
     */
    public void setNewAddress(AddressBeforeCreating address) {
        track.add(address != null ? address : new AddressBeforeCreating());
    }

    public void setEditingIndex(int index) {
        editingIndex = index;
    }

    public AddressBeforeCreating getEditingAddress() {
        // Returns null for -1 or for any index outside the current route, such as after the route
        // has shrunk.
        return editingIndex >= 0 && editingIndex < track.size() ? track.get(editingIndex) : null;
    }

    /**
     * The stop index of the address being edited, or -1 when the departure or nothing is being
     * edited.
     */
    public int getArrivalIndex() {
        // An editingIndex of 2, the second address after the departure, gives stop index 1; 0 and
        // -1 both give -1.
        return editingIndex >= 1 ? editingIndex - 1 : -1;
    }

    /**
     * Applies the chosen crew type: its crew group becomes the order's crew group.
     */
    public void recalculate() {
        // Does nothing when no crew type is set or found. Call it after setCrewId so the crew
        // group matches the chosen type.
        CrewType crewType = getCrewType();
        if (crewType != null) {
            crewGroupId = crewType.getGroupId();
        }
    }

    /**
     * Marks the details as changed, so they are sent again under a new request key.
     */
    public void refresh() {
        // Same UUID scheme as the field's initial value; the previous key is lost.
        requestKey = UUID.randomUUID().toString();
    }

    // Order options.

    public List<ExtraService> getOrderRequirements() {
        return requirementStates;
    }

    public List<ExtraService> getRequirementStates() {
        return requirementStates;
    }

    /**
     * Takes the extras of an order: option states (ExtraService) and machines (OrderExtra).
     */
    public void setExtras(List<?> source) {
        // Both lists are replaced even for a null source, which clears the old extras; items of
        // any other type are dropped.
        extras = new ArrayList<>();
        requirementStates = new ArrayList<>();
        if (source != null) {
            for (Object item : source) {
                if (item instanceof OrderExtra) {
                    extras.add((OrderExtra) item);
                } else if (item instanceof ExtraService) {
                    requirementStates.add((ExtraService) item);
                }
            }
        }
    }

    // Special transport request.

    public List<OrderExtra> getExtras() {
        return extras;
    }

    public List<OrderParams> getItems() {
        return items;
    }

    public List<Integer> getTransports() {
        return transports;
    }

    public List<Integer> getAvailableTransport() {
        return availableTransport;
    }

    public boolean isFakeTransport() {
        return fakeTransport;
    }

    public boolean isTransportSelectionEnabled() {
        return transportSelectionEnabled;
    }

    /**
     * True when the machines can come now; an emptied request is never ready.
     */
    public boolean isReady() {
        // emptyState is set locally and wins over the server's is_ready.
        return ready && !emptyState;
    }

    public void setEmptyState(boolean emptyState) {
        this.emptyState = emptyState;
    }

    /**
     * After the user changed the request: an emptied request offers no machines any more.
     */
    public void notifyChanged() {
        // Only the transport lists are cleared; the work types and extras stay. Without emptyState
        // nothing changes.
        if (emptyState) {
            availableTransport = new ArrayList<>();
            transports = new ArrayList<>();
        }
    }

    public String getTimeString() {
        return timeString;
    }

    public int getOffset() {
        return offset;
    }

    public String getDepartureName() {
        return departureName;
    }

    public boolean hasAttributeError() {
        // Both null and an empty string mean no error.
        return attributeError != null && !attributeError.isEmpty();
    }

    public String getAttributeError() {
        return attributeError;
    }

    /**
     * The time the machines become available, as a new calendar each call.
     */
    public Calendar getCalendar() {
        // Without an availability time this returns the current time. A text that does not parse
        // throws IllegalArgumentException wrapping the ParseException rather than falling back to
        // now.
        Calendar calendar = Calendar.getInstance();
        if (timeString != null) {
            try {
                calendar.setTime(new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).parse(timeString));
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return calendar;
    }
}
