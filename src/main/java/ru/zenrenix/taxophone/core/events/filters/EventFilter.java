package ru.zenrenix.taxophone.core.events.filters;

import ru.zenrenix.taxophone.core.client_data.events.OrderCurrentState;

/**
 * Predicates for event streams.
 */
public class EventFilter {

    private EventFilter() {
    }

    /**
     * An order state event counts only when it carries cost information.
     */
    public static boolean isValid(OrderCurrentState event) {
        return event != null && event.getInfo() != null;
    }
}
