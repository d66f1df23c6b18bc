package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Comparator;

/**
 * Newest bundles first: by start date (yyyyMMddHHmmss text, so it sorts as text), then by id.
 * Bundles without a start date come last.
 */
public class BundleComparator implements Comparator<OrderBundle> {

    @Override
    public int compare(OrderBundle first, OrderBundle second) {
        String firstDate = first.getStartDate() != null ? first.getStartDate() : "";
        String secondDate = second.getStartDate() != null ? second.getStartDate() : "";
        int byDate = secondDate.compareTo(firstDate);
        return byDate != 0 ? byDate : Long.compare(second.getId(), first.getId());
    }
}
