/*
 * Holds one order as the get_order_state reply describes it, with Gson mapping JSON keys onto
 * fields. Several fields have names unlike their keys: source_time fills scheduledTime, addresses
 * fills stops, attribute_values fills extraServices and crew_group_id fills carClass. The update
 * time and the track are the only fields with setters, so they are the only ones callers can
 * replace after parsing. Nested objects carry the trip figures (TripInfo), the pay system
 * (PaymentInfo), the automatic card payment and the split of the cost. Missing numeric and boolean
 * keys leave 0 and false.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.core.cancel.models.CancelReason;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * The state of one order as the server reports it (data of get_order_state). Times are server
 * time in yyyyMMddHHmmss. An empty instance (order id 0) stands for "no state".
 */
public class OrderStateData {

    /**
     * A reply without order_id leaves 0 here, the same value that marks an empty "no state"
     * instance.
     */
    @SerializedName("order_id")
    private long orderId;

    @SerializedName("state")
    private String state;

    @SerializedName("state_time")
    private String stateTime;

    @SerializedName("create_time")
    private String createTime;

    /**
     * Filled from source_time, the time the order is set for; preorderTime and the preorder flag
     * come from their own keys.
     */
    @SerializedName("source_time")
    private String scheduledTime;

    @SerializedName("preorder_time")
    private String preorderTime;

    @SerializedName("is_prior")
    private boolean preorder;

    @SerializedName("is_locked")
    private boolean locked;

    @SerializedName("lead_minutes")
    private int leadMinutes;

    @SerializedName("phone")
    private String phone;

    @SerializedName("client_name")
    private String clientName;

    /**
     * Starts as an empty list, so a reply without addresses gives no null; a key sent as JSON null
     * still sets the field to null, and getStops returns the field as it is.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> stops = new ArrayList<>();

    @SerializedName("passengers")
    private int passengers;

    @SerializedName("seat_count")
    private int seatCount;

    @SerializedName("order_note")
    private String orderNote;

    @SerializedName("comment")
    private String comment;

    @SerializedName("remark")
    private String remark;

    /**
     * Each entry carries a requirement id and one value, which ExtraService.findRequirement
     * matches against the requirements catalog. It has the same empty-list default as stops.
     */
    @SerializedName("attribute_values")
    private List<ExtraService> extraServices = new ArrayList<>();

    @SerializedName("cost")
    private double cost;

    @SerializedName("is_fixed_price")
    private boolean fixedPrice;

    @SerializedName("price_info")
    private Address priceInfo;

    /**
     * Named carClass but filled from crew_group_id, so getCarClass returns that group id.
     */
    @SerializedName("crew_group_id")
    private int carClass;

    @SerializedName("crew_type_id")
    private int crewTypeId;

    @SerializedName("route")
    private String route;

    @SerializedName("route_info")
    private CancelReason routeInfo;

    /**
     * Unlike the other times, this is a number rather than a string; it is 0 when the reply has no
     * update_time.
     */
    @SerializedName("update_time")
    private long updateTime;

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("crew")
    private CrewInfo crew;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("trip_info")
    private TripInfo tripInfo = new TripInfo();

    @SerializedName("payment_info")
    private PaymentInfo paymentInfo;

    @SerializedName("payment_type")
    private String paymentType;

    /**
     * Has no default object, so getAutoPayment returns null when the key is missing, as do
     * getPaymentState and getPaymentInfo; only tripInfo has a fallback.
     */
    @SerializedName("auto_payment")
    private AutoPaymentForState autoPayment;

    @SerializedName("payment_state")
    private OrderPaymentState paymentState;

    @SerializedName("card_id")
    private String cardId;

    @SerializedName("hold_sum")
    private double holdSum;

    @SerializedName("total_sum")
    private double totalSum;

    @SerializedName("currency")
    private String currency;

    @SerializedName("card_mask")
    private String cardMask;

    @SerializedName("payment_time")
    private String paymentTime;

    @SerializedName("status_code")
    private int statusCode;

    @SerializedName("status_title")
    private String statusTitle;

    /**
     * Has no initializer, so it stays null until the reply has order_track or setOrderTrack stores
     * a list.
     */
    @SerializedName("order_track")
    private ArrayList<MapPoint> orderTrack;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("flight_number")
    private String flightNumber;

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    public String getStateTime() {
        return stateTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getPreorderTime() {
        return preorderTime;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getLeadMinutes() {
        return leadMinutes;
    }

    public String getPhone() {
        return phone;
    }

    public String getClientName() {
        return clientName;
    }

    public List<AddressAfterCreating> getStops() {
        return stops;
    }

    public int getPassengers() {
        return passengers;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public String getComment() {
        return comment;
    }

    public String getRemark() {
        return remark;
    }

    public List<ExtraService> getExtraServices() {
        return extraServices;
    }

    public double getCost() {
        return cost;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    public Address getPriceInfo() {
        return priceInfo;
    }

    public int getCarClass() {
        return carClass;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getRoute() {
        return route;
    }

    public CancelReason getRouteInfo() {
        return routeInfo;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * A state without its own update time gets one from the local clock put on server time.
     */
    public boolean needsTimeAdjustment() {
        // Zero or negative counts as missing: with no update_time key the field stays 0, and this
        // returns true until setUpdateTime stores a positive value.
        return updateTime <= 0;
    }

    /**
     * The crew's own id when the crew came with the state, otherwise the bare crew id.
     */
    public int getCrewId() {
        // The nested crew object wins over the bare crew_id. With crew_id 12 and a crew whose id
        // is 15, the result is 15; with no crew object it is 12, and 0 when neither came.
        return crew != null ? crew.getId() : crewId;
    }

    public CrewInfo getCrew() {
        return crew;
    }

    /**
     * Returns the same object as getCrew, and both return null when the reply has no crew.
     */
    public CrewInfo getCrewInfo() {
        return crew;
    }

    public String getDriverName() {
        return driverName;
    }

    public TripInfo getTripInfo() {
        // Never null: the field's initializer covers a missing trip_info key, and this fallback
        // covers one sent as null by returning a fresh all-zero TripInfo, which is not stored.
        return tripInfo != null ? tripInfo : new TripInfo();
    }

    public PaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    public OrderPaymentState getPaymentState() {
        return paymentState;
    }

    public String getCardId() {
        return cardId;
    }

    public double getHoldSum() {
        return holdSum;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCardMask() {
        return cardMask;
    }

    public String getPaymentTime() {
        return paymentTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public int getClientId() {
        return clientId;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public ArrayList<MapPoint> getOrderTrack() {
        return orderTrack;
    }

    public void setOrderTrack(ArrayList<MapPoint> orderTrack) {
        this.orderTrack = orderTrack;
    }

    /**
     * Duration in seconds, distance in km and the trip price.
     */
    public static class TripInfo {
        /**
         * Every field here is primitive, so a key missing from trip_info yields 0 or false, the
         * same values the fallback in getTripInfo holds.
         */
        @SerializedName("duration")
        private long duration;

        @SerializedName("distance")
        private double distance;

        @SerializedName("price")
        private double price;

        @SerializedName("is_round_trip")
        private boolean roundTrip;

        @SerializedName("is_discount")
        private boolean discount;

        public long getDuration() {
            return duration;
        }

        public double getDistance() {
            return distance;
        }

        public double getPrice() {
            return price;
        }

        public boolean isRoundTrip() {
            return roundTrip;
        }

        public boolean isDiscount() {
            return discount;
        }
    }

    /**
     * Wraps only the pay_system object of payment_info; the outer getter returns null when
     * payment_info is absent.
     */
    public static class PaymentInfo {
        @SerializedName("pay_system")
        private OrdersHistoryItem.PaySystem paySystem;

        public OrdersHistoryItem.PaySystem getPaySystem() {
            return paySystem;
        }
    }
}
