package ru.zenrenix.taxophone.view.view.markers.styles;

import java.util.Comparator;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewEvent;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;

/**
 * Look and drawing order of map markers.
 */
public class MarkerStyles {

    /**
     * Icon of a crew whose marker names none.
     */
    public static int defaultStyle() {
        return R.drawable.ic_driver;
    }

    /**
     * Drawing order: routes first, then crews by the time of their first track point (so the
     * staggered starts never wait a negative time), then the other markers, which end on top.
     */
    public static Comparator<MapEvent> comparator() {
        return (first, second) -> Integer.compare(rank(first), rank(second)) != 0
                ? Integer.compare(rank(first), rank(second))
                : Long.compare(firstEventTime(first), firstEventTime(second));
    }

    private static int rank(MapEvent event) {
        if (!event.isMarker()) {
            return 0;
        }
        return event.getId() != null && event.getId() >= 0 ? 1 : 2;
    }

    private static long firstEventTime(MapEvent event) {
        CrewEvent first = event.getEventsQueue().peek();
        return first != null ? first.getTime().getTimeInMillis() : 0;
    }
}
