package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.reactivex.processors.PublishProcessor;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * The order the user composes on the main screen. Stops are counted like arrivals: stop 0 is the
 * first address after the departure. A request id is set while the order is being sent; until
 * then the draft is "new" and may be edited.
 */
public class OrderDraft extends Order2 {

    private transient Crew crew;
    private UUID requestId;
    private boolean flagged;
    private final transient PublishProcessor<Boolean> changes = PublishProcessor.create();

    public OrderDraft() {
        addresses.add(new AddressBeforeCreating());
    }

    @Override
    protected void onChanged() {
        changes.onNext(true);
    }

    public PublishProcessor<Boolean> observeChanges() {
        return changes;
    }

    public AddressBeforeCreating getDepartureAddress() {
        return getDeparture();
    }

    public AddressBeforeCreating getStartAddress() {
        return getDeparture();
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        if (addresses.isEmpty()) {
            addresses.add(address);
        } else {
            addresses.set(0, address);
        }
        onChanged();
    }

    public AddressBeforeCreating getArrivalAddress() {
        return getArrival();
    }

    public AddressBeforeCreating getFinishAddress() {
        return getArrival();
    }

    /**
     * All addresses in route order, the departure and the arrival included.
     */
    public List<AddressBeforeCreating> getStops() {
        return addresses;
    }

    public AddressBeforeCreating getStopAddress(int stopIndex) {
        return getStop(stopIndex);
    }

    /**
     * Replaces the stop with this index; the index just past the last stop appends one.
     */
    public void setStopAddress(AddressBeforeCreating address, int stopIndex) {
        setAddress(stopIndex + 1, address);
    }

    /**
     * Replaces the address at this list position (0 is the departure); the position just past
     * the end appends it.
     */
    public void setAddress(int index, AddressBeforeCreating address) {
        if (index < 0 || index > addresses.size()) {
            return;
        }
        if (index == addresses.size()) {
            addresses.add(address);
        } else {
            addresses.set(index, address);
        }
        onChanged();
    }

    public void setAddresses(List<AddressBeforeCreating> list) {
        addresses = list != null ? new ArrayList<>(list) : new ArrayList<>();
        onChanged();
    }

    public int getAddressCount() {
        return addresses.size();
    }

    public int getArrivalsCount() {
        return Math.max(addresses.size() - 1, 0);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Crew getCrew() {
        return crew;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
        onChanged();
    }

    public boolean isSourceTimeNow() {
        return now;
    }

    public boolean isPreorder() {
        return !now;
    }

    /**
     * The time to send: the chosen time of a pre-order, or the current time.
     */
    public Date getSourceTime() {
        return !now && date != null ? date : new Date();
    }

    public Date getOrderTime() {
        return date;
    }

    public void setOrderTime(Date time) {
        setDate(time);
    }

    public Address getAddressInfo() {
        return addressInfo;
    }

    public void setAddressInfo(Address addressInfo) {
        this.addressInfo = addressInfo;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public boolean isReadOnly() {
        return requestId != null;
    }

    public String getStatus() {
        return requestId == null ? "new" : "sending";
    }

    public void setOrderFlag(boolean flag) {
        flagged = flag;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Starts over from the departure: the other addresses, the time, comment, flight number and
     * crew are dropped.
     */
    public void reset() {
        AddressBeforeCreating departure = getDeparture();
        addresses = new ArrayList<>();
        addresses.add(departure != null ? departure : new AddressBeforeCreating());
        date = null;
        now = true;
        comment = null;
        flightNumber = null;
        crew = null;
        requestId = null;
        onChanged();
    }
}
