package ru.zenrenix.taxophone.core.address.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.address.provider.AddressProvider;

/**
 * An address as the search shows it: a result of the geocoder, a known address, or typed text.
 */
public class AddressModel {

    private final String title;

    private final String subtitle;

    private String entrance;

    private final String house;

    /**
     * Text after the opening bracket of a 2GIS title, e.g. the building name.
     */
    private String titleSuffix;

    private final double latitude;

    private final double longitude;

    private Integer priority;

    private boolean favorite;

    private String note;

    private boolean onlyCoordinates;

    private final AddressProvider.ProviderType providerType;

    public AddressModel(String title, String subtitle, String house, double latitude, double longitude,
                        AddressProvider.ProviderType providerType) {
        this.title = title;
        this.subtitle = subtitle;
        this.house = house;
        this.latitude = latitude;
        this.longitude = longitude;
        this.providerType = providerType;
        if (providerType == AddressProvider.ProviderType.DOUBLE_GIS && title != null && title.contains("(")) {
            titleSuffix = title.substring(title.indexOf('(') + 1).replace(")", "").trim();
        }
    }

    public AddressModel(AddressBeforeCreating address) {
        this(address.getTitle(), address.getSubtitle(), null, address.getLatitude(), address.getLongitude(),
                AddressProvider.ProviderType.HISTORY);
        this.entrance = address.getEntrance();
        this.priority = address.getPriority();
        this.favorite = address.isFavorite();
        this.note = address.getNote();
        this.onlyCoordinates = address.isCoordinatesOnly();
    }

    /**
     * Text typed by the user, without a position yet.
     */
    public AddressModel(String text) {
        this(text, null, null, 0, 0, AddressProvider.ProviderType.TEXT);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getHouse() {
        return house;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Integer getPriority() {
        return priority;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getNote() {
        return note;
    }

    public AddressProvider.ProviderType getProviderType() {
        return providerType;
    }

    /**
     * The address has a position.
     */
    public boolean isCoordinatesAddress() {
        return latitude != 0 || longitude != 0;
    }

    /**
     * The title is made of the street and the house number.
     */
    public boolean hasComposedTitle() {
        return !TextUtils.isEmpty(house) && title != null && title.contains(house);
    }

    /**
     * Only a position is known, no address text.
     */
    public boolean isOnlyCoordinates() {
        return onlyCoordinates;
    }
}
