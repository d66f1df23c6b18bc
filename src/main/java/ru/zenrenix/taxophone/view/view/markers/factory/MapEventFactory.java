/*
 * Turns crews, order addresses, route points and road events into MapEvent objects for the maps to
 * draw, with static methods and no shared state. Every crew event is made by the private
 * createCrewEvent, which places a driver icon at the crew's coordinates and, when animated, hands
 * over the crew's track queue; the public methods differ in whether the crew is animated and
 * highlighted. buildMarkerList is the common path for lists: crews first, then address events, and
 * both createCrewEvents and createAvailableCrewEvents reach it with animation on and no addresses.
 */
package ru.zenrenix.taxophone.view.view.markers.factory;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.markers.styles.MarkerStyles;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapCameraView;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * Builds the map objects for crews, addresses, routes and road events.
 */
public class MapEventFactory {

    public static List<MapEvent> createRoadEvents(List<RoadEvent> roadEvents) {
        List<MapEvent> events = new ArrayList<>();
        if (roadEvents != null) {
            for (RoadEvent roadEvent : roadEvents) {
                // Null entries are skipped, so the result holds only real events.
                if (roadEvent == null) {
                    continue;
                }
                // Every road event shares ROAD_EVENT_ID, so they are told apart by the id that
                // setRoadEvent stores, along with the start and end times.
                MapEvent event = new MapEvent(MapEvent.ROAD_EVENT_ID,
                        new LatLng(roadEvent.getLatitude(), roadEvent.getLongitude()), R.drawable.ic_order_cancel);
                event.setRoadEvent(roadEvent.getId(), roadEvent.getStartTime(), roadEvent.getEndTime());
                events.add(event);
            }
        }
        return events;
    }

    /**
     * The crew of the current order, drawn highlighted.
     */
    public static MapEvent createOrderedCrewEvent(Crew crew) {
        // Animated, so the crew of the current order keeps moving along its track.
        MapEvent event = createCrewEvent(crew, true);
        event.setSelected(true);
        return event;
    }

    public static MapEvent createRouteEvent(MapPoint[] points) {
        // A MapCameraView reports isMarker false, so MarkerStyles ranks it 0 and the route is
        // drawn below all markers.
        return new MapCameraView(points);
    }

    /**
     * null for an entry without an address.
     */
    public static MapEvent createAddressEvent(AddressEntry entry) {
        if (entry == null || entry.address == null) {
            return null;
        }
        LatLng position = new LatLng(entry.address.getLatitude(), entry.address.getLongitude());
        // Only kinds 0 and 2 have their own ids; 1, 3, 4 and any other value get ARRIVAL_ID and
        // the arrival icon, e.g. kind 3 (history list) is drawn like a plain arrival.
        switch (entry.kind) {
            case 0:
                return new MapEvent(MapEvent.DEPARTURE_ID, position, R.drawable.ic_departure);
            case 2:
                return new MapEvent(MapEvent.STOP_ID, position, R.drawable.ic_stop);
            default:
                return new MapEvent(MapEvent.ARRIVAL_ID, position, R.drawable.ic_arrival);
        }
    }

    public static List<MapEvent> createCrewEvents(List<Crew> crews) {
        // A null selected crew leaves every crew unselected.
        return createAvailableCrewEvents(crews, null);
    }

    /**
     * Crews (moving along their tracks when animated) and then the addresses. The selected crew is
     * highlighted. The list returned can be added to.
     */
    public static List<MapEvent> buildMarkerList(List<Crew> crews, List<AddressEntry> addresses, Crew selectedCrew,
                                                 boolean animated) {
        List<MapEvent> events = new ArrayList<>();
        if (crews != null) {
            for (Crew crew : crews) {
                // Crews without coordinates get no marker rather than one at a wrong spot.
                if (crew == null || !crew.hasCoordinates()) {
                    continue;
                }
                MapEvent event = createCrewEvent(crew, animated);
                // Only the crew with the same id as selectedCrew is highlighted.
                event.setSelected(selectedCrew != null && selectedCrew.getId() == crew.getId());
                events.add(event);
            }
        }
        // Addresses are appended after all crews; entries without an address give null and are
        // left out.
        if (addresses != null) {
            for (AddressEntry entry : addresses) {
                MapEvent event = createAddressEvent(entry);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    public static List<MapEvent> createAvailableCrewEvents(List<Crew> crews, Crew selectedCrew) {
        return buildMarkerList(crews, null, selectedCrew, true);
    }

    public static MapEvent createSpecialTransportCrewEvent(Crew crew) {
        // Returns null instead of an event when there is no crew or it has no coordinates.
        return crew != null && crew.hasCoordinates() ? createCrewEvent(crew, true) : null;
    }

    /**
     * A crew of an order from the history: it stands where it was, no track.
     */
    public static MapEvent createHistoryCrewEvent(Crew crew) {
        // Not animated, so the event keeps the empty queue a new MapEvent starts with.
        MapEvent event = createCrewEvent(crew, false);
        event.setSelected(true);
        return event;
    }

    /**
     * The crew's own track queue is handed over, so the maps can tell a new track from the one
     * already running.
     */
    private static MapEvent createCrewEvent(Crew crew, boolean animated) {
        // The crew id becomes the event id, so MarkerStyles ranks a non-negative id as a crew.
        MapEvent event = new MapEvent(crew.getId(), new LatLng(crew.getLatitude(), crew.getLongitude()),
                MarkerStyles.defaultStyle());
        if (animated) {
            // setEventsQueue puts an empty queue in place of a null one.
            event.setEventsQueue(crew.getEvents());
        }
        return event;
    }
}
