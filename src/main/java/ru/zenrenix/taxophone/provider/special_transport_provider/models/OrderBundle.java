package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderInfo;

/**
 * A special-transport bundle: one request for machines of a service, at the work addresses, from a
 * start date (yyyyMMddHHmmss, server time) for a duration in hours. Bundles are map keys in
 * SpecialTransportOrderManager, so two bundles are equal when their ids are.
 */
@Keep
public class OrderBundle {

    public enum State {
        NEW,
        IN_WORK,
        CLOSED
    }

    @SerializedName("id")
    private long id;

    @SerializedName("service_id")
    private int serviceId;

    @SerializedName("state")
    private String state;

    @SerializedName("state_title")
    private String stateTitle;

    @SerializedName("is_archived")
    private boolean archived;

    @SerializedName("start_date")
    private String startDate;

    @SerializedName("duration")
    private int duration;

    @SerializedName("time_offset")
    private int timeOffset;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();

    @SerializedName("requirements")
    private List<Requirement> requirements = new ArrayList<>();

    /**
     * The time zone of the place of work, filled in by the app.
     */
    private transient Address address;
    private transient Address status;

    public OrderBundle() {
    }

    /**
     * A bundle of the history list, built from its order.
     */
    public OrderBundle(OrderInfo info) {
        id = info.getOrderId();
        serviceId = info.getState() != null ? info.getState().getId() : 0;
        startDate = info.getStartTimeText();
        address = info.getTariff();
        archived = true;
        state = "closed";
        if (info.getFirstStop() != null) {
            addresses.add(info.getFirstStop());
        }
        if (info.getRequirements() != null) {
            requirements = info.getRequirements();
        }
    }

    public long getId() {
        return id;
    }

    public int getServiceId() {
        return serviceId;
    }

    public State getState() {
        if ("in_work".equals(state)) {
            return State.IN_WORK;
        }
        if ("closed".equals(state)) {
            return State.CLOSED;
        }
        return State.NEW;
    }

    public String getStateTitle() {
        return stateTitle != null ? stateTitle : "";
    }

    public boolean isArchived() {
        return archived;
    }

    public String getStartDate() {
        return startDate;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Hours between the place of work and the server.
     */
    public int getTimeOffset() {
        return timeOffset;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Address getStatus() {
        return status;
    }

    public void setStatus(Address status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderBundle && ((OrderBundle) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
