/*
 * Holds one order's data as plain fields filled through setters: id, start and end time as text,
 * passenger count, duration, state, tariff, the stop list and requirements. Times stay as strings
 * and become Calendar values only when read through getStartTime or endTimeText, by way of
 * DateUtils.toCalendar. The first stop doubles as the order's address.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models.order;

import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.utils.DateUtils;

public class OrderInfo {

    private long orderId;
    private String startTimeText;
    private String endTimeText;
    private int passengerCount;
    private int duration;
    private OrderParams state;
    private Address tariff;
    private List<AddressAfterCreating> stops;
    private List<Requirement> requirements;

    /**
     * Returns null rather than throwing when stops was never set or is empty; otherwise it returns
     * the element at index 0, so a list of three stops yields its first.
     */
    public AddressAfterCreating getFirstStop() {
        return stops == null || stops.isEmpty() ? null : stops.get(0);
    }

    public AddressAfterCreating getAddress() {
        return getFirstStop();
    }

    public Address getTariff() {
        return tariff;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Parses the stored end text through DateUtils on every call and caches nothing, so a later
     * setEndTimeText changes the next result.
     */
    public Calendar endTimeText() {
        return DateUtils.toCalendar(endTimeText);
    }

    public long getOrderId() {
        return orderId;
    }

    public OrderParams getState() {
        return state;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Calendar getStartTime() {
        return DateUtils.toCalendar(startTimeText);
    }

    public String getStartTimeText() {
        return startTimeText;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up in
     * getFirstStop.
     */
    public void setStops(List<AddressAfterCreating> stops) {
        this.stops = stops;
    }

    public void setComment(String comment) {
    }

    public void setTariff(Address tariff) {
        this.tariff = tariff;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEndTimeText(String endTimeText) {
        this.endTimeText = endTimeText;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setState(OrderParams state) {
        this.state = state;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setStartTimeText(String startTimeText) {
        this.startTimeText = startTimeText;
    }
}
