package ru.zenrenix.taxophone.api.zenrenix.helpers;

/**
 * Names of the company API requests (the last path segment under the base URL) that need to be
 * known outside their client: ServiceAddressInterceptor sends the two address lookups to the
 * address host when that override is on.
 */
public final class TaxophoneApiParamsKeeper {
    private static final String ADDRESSES_IN_RADIUS_REQUEST = "get_addresses_in_radius";
    private static final String ADDRESSES_LIKE_REQUEST = "get_addresses_like";

    private TaxophoneApiParamsKeeper() {
    }

    /** Reverse geocoding: the addresses around a point. */
    public static String getAddressesInRadiusRequest() {
        return ADDRESSES_IN_RADIUS_REQUEST;
    }

    /** Address search by the text typed. */
    public static String getAddressesLikeRequest() {
        return ADDRESSES_LIKE_REQUEST;
    }
}
