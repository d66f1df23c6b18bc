package ru.zenrenix.taxophone.utils;

/**
 * Something with a position: addresses, history entries.
 */
public interface Locatable {

    boolean hasCoordinates();

    double getLatitude();

    double getLongitude();
}
