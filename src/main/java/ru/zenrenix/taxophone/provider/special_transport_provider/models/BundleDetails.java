package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * One order (one machine) of a special-transport bundle: its state, the crew doing it and the
 * route the crew drove, as [latitude, longitude] pairs.
 */
@Keep
public class BundleDetails {
    private static final String STATE_NEW = "new_order";
    private static final String STATE_ASSIGNED = "driver_assigned";
    private static final String STATE_AT_PLACE = "car_at_place";
    private static final String STATE_IN_WORK = "in_work";
    private static final String STATE_FINISHED = "finished";
    private static final String STATE_ABORTED = "aborted";

    @SerializedName("id")
    private long id;

    @SerializedName("state")
    private String state;

    @SerializedName("status")
    private String status;

    @SerializedName("crew")
    private Crew crew;

    @SerializedName("route")
    private double[][] route;

    private transient MapPoint[] routePoints;
    private transient List<BundleDetails> details;

    /**
     * Text of an order state for the crew view; no state yet reads as a new order.
     */
    public static String getStateText(String state) {
        int text;
        if (STATE_ASSIGNED.equals(state)) {
            text = R.string.special_transport_order_state_assigned;
        } else if (STATE_AT_PLACE.equals(state)) {
            text = R.string.special_transport_order_state_at_place;
        } else if (STATE_IN_WORK.equals(state)) {
            text = R.string.special_transport_order_state_in_work;
        } else if (STATE_FINISHED.equals(state)) {
            text = R.string.special_transport_order_state_finished;
        } else if (STATE_ABORTED.equals(state)) {
            text = R.string.special_transport_order_state_aborted;
        } else {
            text = R.string.special_transport_order_state_new;
        }
        return TaxophoneApplication.instance().getString(text);
    }

    /**
     * Text of the final status of an order in the history; an unknown status reads as finished.
     */
    public static String getStatusText(String status) {
        return getStateText(STATE_ABORTED.equals(status) ? STATE_ABORTED : STATE_FINISHED);
    }

    public long getId() {
        return id;
    }

    public long getOrderId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public boolean isFinished() {
        return STATE_FINISHED.equals(state);
    }

    public boolean isCanceled() {
        return STATE_ABORTED.equals(state);
    }

    public boolean isClosed() {
        return isFinished() || isCanceled();
    }

    public Crew getCrew() {
        return crew;
    }

    /**
     * The route as loaded for the order, or else the one that came with it.
     */
    public MapPoint[] getRoutePoints() {
        if (routePoints != null) {
            return routePoints;
        }
        if (route == null) {
            return null;
        }
        MapPoint[] points = new MapPoint[route.length];
        for (int i = 0; i < route.length; i++) {
            points[i] = new MapPoint(route[i][0], route[i][1]);
        }
        return points;
    }

    public void setRoutePoints(List<MapPoint> points) {
        this.routePoints = points != null ? points.toArray(new MapPoint[0]) : null;
    }

    /**
     * The orders of this order's bundle, as last loaded.
     */
    public void setDetails(List<BundleDetails> details) {
        this.details = details;
    }
}
