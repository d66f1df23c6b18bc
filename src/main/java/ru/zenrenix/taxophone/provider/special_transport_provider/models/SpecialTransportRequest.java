/*
 * Wraps the list of machines chosen for a request and answers whether any was chosen.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The machines of the special-transport request being made.
 */
public class SpecialTransportRequest {
    private final List<OrderExtra> transports;

    public SpecialTransportRequest(List<OrderExtra> transports) {
        // A null list becomes an empty one, so hasTransport returns false instead of failing. A
        // given list is kept as is, so later changes to it show in hasTransport.
        this.transports = transports != null ? transports : new ArrayList<>();
    }

    public boolean hasTransport() {
        return !transports.isEmpty();
    }
}
