package ru.zenrenix.taxophone.managers.address.distance;

/**
 * Settings for placing geocoded addresses.
 */
public class GeocodeConfig {

    /**
     * A geocoder answer further than this from the searched point is moved back onto it, in
     * metres.
     */
    private static final double THRESHOLD = 100;

    public static double getThreshold() {
        return THRESHOLD;
    }
}
