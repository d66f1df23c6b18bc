package ru.zenrenix.taxophone.screens.history;

import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;

/**
 * A map with the driver position sent in a chat of a past order.
 */
public class DriverCoordsFragment extends OrderTrackFragment {

    /**
     * Shows the position now, or once the map exists when the fragment is not shown yet.
     */
    public void showDriverCoords() {
        showTrack();
    }

    @Override
    protected MarkersDisplayType markersDisplayType() {
        return MarkersDisplayType.DRIVER_LOCATION;
    }
}
