package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

/**
 * An order as it is composed before it is sent: its addresses (the departure first, then the
 * stops, the last one being the arrival), its time, phone and flight number. The views read it
 * through these members; OrderDraft adds the draft's own ones.
 */
public class Order2 {

    protected List<AddressBeforeCreating> addresses = new ArrayList<>();
    // Null while the order is for now.
    protected Date date;
    protected boolean now = true;
    protected String phone;
    protected String comment;
    protected String flightNumber;
    // The zone the departure lies in; its offset gives the order's time zone.
    protected Address addressInfo;
    protected transient OrderForCreatingResponse result;

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    /**
     * Appends an arrival. A null address appends an empty one, which the user then fills.
     */
    public void addAddress(AddressBeforeCreating address) {
        addresses.add(address != null ? address : new AddressBeforeCreating());
        onChanged();
    }

    /**
     * Removes the arrival with this index (0 is the first address after the departure).
     */
    public void removeAddress(int arrivalIndex) {
        int index = arrivalIndex + 1;
        if (index > 0 && index < addresses.size()) {
            addresses.remove(index);
            onChanged();
        }
    }

    public AddressBeforeCreating getDeparture() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public AddressBeforeCreating getFirstAddress() {
        return getDeparture();
    }

    /**
     * The last address, if there is one besides the departure.
     */
    public AddressBeforeCreating getArrival() {
        return addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    public AddressBeforeCreating getDestinationAddress() {
        return getArrival();
    }

    /**
     * The arrival with this index (0 is the first address after the departure), or null.
     */
    public AddressBeforeCreating getStop(int arrivalIndex) {
        int index = arrivalIndex + 1;
        return index > 0 && index < addresses.size() ? addresses.get(index) : null;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        onChanged();
    }

    public boolean isNow() {
        return now;
    }

    public void setNow(boolean now) {
        this.now = now;
        onChanged();
    }

    public boolean isCurrentTime() {
        return now;
    }

    public boolean isUrgent() {
        return now;
    }

    public boolean isScheduled() {
        return !now;
    }

    /**
     * The time of a pre-order; null for an order for now.
     */
    public Date getPreOrderDate() {
        return now ? null : date;
    }

    public String getCallBackPhone() {
        return phone;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public Address getAddress() {
        return addressInfo;
    }

    /**
     * The time zone of the departure as whole hours from UTC. Without zone info the phone's zone
     * is used.
     */
    public Integer getTimeZone() {
        Address zone = addressInfo != null ? addressInfo : Address.defaultAddress;
        return zone.getOffsetMinutes() / 60;
    }

    /**
     * Keeps the server answer to sending this order; null drops it.
     */
    public void setResult(OrderForCreatingResponse result) {
        this.result = result;
    }

    protected void onChanged() {
    }
}
