package ru.zenrenix.taxophone.core.cancel.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * A cancel reason from the server list or typed by the client. The order keeps the chosen one as
 * its route info, together with the route points the server reported for it.
 */
public class CancelReason {

    @SerializedName("reason")
    private String reason;

    @SerializedName("points")
    private List<MapPoint> points;

    private transient boolean selected;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<MapPoint> getPoints() {
        return points;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
