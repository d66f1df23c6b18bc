package ru.zenrenix.taxophone.core.address.provider;

/**
 * Where an address came from.
 */
public class AddressProvider {

    public enum ProviderType {
        /** Found by the Yandex geocoder. */
        YANDEX,
        /** Found in the 2GIS catalogue; such titles carry the building name in brackets. */
        DOUBLE_GIS,
        /** Taken from an address the user already has (history, favourites, the order). */
        HISTORY,
        /** Typed by the user and not yet found. */
        TEXT
    }
}
