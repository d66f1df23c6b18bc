/*
 * Models a past order from the history list, filled by Gson, and lets the order's state answer be
 * laid over it later. mergeState overwrites only the fields that the state really carries. It then
 * marks the item as having full details. The transient track and detailsLoaded flag are never read
 * from JSON and change only through mergeState or setOrderTrack. Departure, arrival and stops are
 * all cut from the single addresses list. The crew type is looked up in the CrewManager singleton
 * by crewGroupId each time it is asked for.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ExtraService;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderFeedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * One past order of the history list (get_orders_history). The route is one address list: the
 * first entry is the departure, the last the arrival and those between are stops. The full
 * details are there once the order's state has been merged in (isDetailsLoaded).
 */
public class OrdersHistoryItem {

    /**
     * A "pay_system" string that matches none of these leaves paySystem null, as does a missing
     * key, and then none of the isXxxUsed checks is true.
     */
    public enum PaySystem {
        @SerializedName("card")
        CARD,
        @SerializedName("google_pay")
        GOOGLE_PAY,
        @SerializedName("apple_pay")
        APPLE_PAY
    }

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("create_time")
    private String createTime;

    @SerializedName("finish_time")
    private String finishTimeIso;

    @SerializedName("client_inside_time")
    private String clientInsideTime;

    @SerializedName("moving_to_source_address_time")
    private String movingSourceAddressTime;

    /**
     * Starts as an empty list when the key is absent, but the getters still check for null before
     * reading it.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();

    @SerializedName("total_sum")
    private double totalSum;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("crew")
    private Crew assignedCrew;

    /**
     * Stays 0 when the answer has no group; mergeState likewise treats a carClass of 0 as no
     * value.
     */
    @SerializedName("crew_group_id")
    private int crewGroupId;

    @SerializedName("feedback")
    private OrderFeedback feedback;

    @SerializedName("requirements")
    private List<String> requirementsList;

    @SerializedName("payment_options")
    private OrderHistoryPaymentOptions paymentOptions;

    @SerializedName("details")
    private HistoryItemDetails historyItemDetails;

    @SerializedName("pay_system")
    private PaySystem paySystem;

    @SerializedName("comment")
    private String comment;

    @SerializedName("card_id")
    private String cardId;

    /**
     * Transient fields are skipped by Gson, so the track is null until mergeState or setOrderTrack
     * supplies one.
     */
    private transient ArrayList<MapPoint> orderTrack;
    private transient boolean detailsLoaded;

    /**
     * The first order requirement whose id is the requirement's id, or null.
     */
    public static ExtraService getTheSameRequirementForState(List<ExtraService> services, Requirement requirement) {
        if (services == null || requirement == null) {
            return null;
        }
        for (ExtraService service : services) {
            // The scan returns the first match, so if several services share an id, the later ones
            // are never seen.
            if (service != null && service.getId() == requirement.getRequirementId()) {
                return service;
            }
        }
        return null;
    }

    /**
     * Takes what the order state knows over the list data: route, crew, tariff, client, sum and
     * payment kind, then counts the details as loaded. A state with order id 0 found nothing and
     * changes nothing.
     */
    public void mergeState(OrderStateData state) {
        if (state == null || state.getOrderId() == 0) {
            return;
        }
        // The whole address list is replaced only by a non-empty stop list, and it is copied, so
        // an empty or missing route in the state keeps the history addresses.
        if (state.getStops() != null && !state.getStops().isEmpty()) {
            addresses = new ArrayList<>(state.getStops());
        }
        if (state.getCrew() != null) {
            assignedCrew = new Crew(state.getCrew());
        }
        // Zero counts as no value here and for the total sum, so a real sum of 0 cannot replace
        // one from the list: a list sum of 350 with a state sum of 0 stays 350.
        if (state.getCarClass() != 0) {
            crewGroupId = state.getCarClass();
        }
        if (state.getClientName() != null) {
            clientName = state.getClientName();
        }
        if (state.getTotalSum() != 0) {
            totalSum = state.getTotalSum();
        }
        if (state.getComment() != null) {
            comment = state.getComment();
        }
        if (state.getCardId() != null) {
            cardId = state.getCardId();
        }
        if (state.getPaymentInfo() != null && state.getPaymentInfo().getPaySystem() != null) {
            paySystem = state.getPaymentInfo().getPaySystem();
        }
        // This must run after crewGroupId and assignedCrew are merged, so that the built details
        // carry the merged tariff and car. Details already present from the list are kept as they
        // were.
        if (historyItemDetails == null) {
            historyItemDetails = new HistoryItemDetails(crewGroupId,
                    assignedCrew != null ? assignedCrew.getCarInfo() : null);
        }
        if (state.getOrderTrack() != null && !state.getOrderTrack().isEmpty()) {
            orderTrack = state.getOrderTrack();
        }
        // Set even when the state changed no field, as long as its order id was not 0.
        detailsLoaded = true;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFinishTimeIso() {
        return finishTimeIso;
    }

    public String getClientInsideTime() {
        return clientInsideTime;
    }

    public String getMovingSourceAddressTime() {
        return movingSourceAddressTime;
    }

    public AddressAfterCreating getDepartureAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    /**
     * Needs at least two addresses; the arrival is always the last one.
     */
    public AddressAfterCreating getArrivalAddress() {
        // With one address, the departure exists but the arrival is null, because the single entry
        // counts only as the departure.
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /**
     * The addresses between departure and arrival; never null.
     */
    public List<AddressAfterCreating> getStopsAddress() {
        // With four addresses, subList(1, 3) gives the entries at indices 1 and 2. The result is a
        // new list, so changing it leaves the route untouched.
        if (addresses == null || addresses.size() < 3) {
            return new ArrayList<>();
        }
        return new ArrayList<>(addresses.subList(1, addresses.size() - 1));
    }

    public double getTotalSum() {
        return totalSum;
    }

    public String getClientName() {
        return clientName;
    }

    public Crew getAssignedCrew() {
        return assignedCrew;
    }

    public CrewType getCrewGroup() {
        for (CrewType type : CrewManager.getInstance().getCrewTypes()) {
            // The null check comes first because unboxing a null group id for the comparison would
            // throw. If no type matches, for example when crewGroupId is 0 and no type has that
            // group, the method returns null.
            if (type.getGroupId() != null && type.getGroupId() == crewGroupId) {
                return type;
            }
        }
        return null;
    }

    public OrderFeedback getFeedback() {
        return feedback;
    }

    public List<String> getRequirementsList() {
        return requirementsList;
    }

    public OrderHistoryPaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public HistoryItemDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    public String getComment() {
        return comment;
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * At most one of the three checks is true, because all of them compare the single paySystem
     * field.
     */
    public boolean isCardPayUsed() {
        return paySystem == PaySystem.CARD;
    }

    public boolean isGooglePayUsed() {
        return paySystem == PaySystem.GOOGLE_PAY;
    }

    public boolean isApplePayUsed() {
        return paySystem == PaySystem.APPLE_PAY;
    }

    public ArrayList<MapPoint> getOrderTrack() {
        return orderTrack;
    }

    public void setOrderTrack(ArrayList<MapPoint> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }
}
