package ru.zenrenix.taxophone.map;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.core.address.AddressStore;
import ru.zenrenix.taxophone.map.prefs.MapPrefs;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * Map configuration read through MapPrefs, with fallbacks for values stored as zero or missing.
 */
public class MapSettings {
    private static MapSettings sInstance;
    /**
     * Held only in memory on this instance. It is neither read from nor written to MapPrefs.
     */
    private boolean customEnabled;

    public static MapSettings getInstance() {
        if (sInstance == null) {
            sInstance = new MapSettings();
        }
        return sInstance;
    }

    public MapProvider getMapProvider() {
        int mapTypeCode = MapPrefs.getMapType();
        // Stored 0 would be NONE. It is replaced by 1 (YANDEX), so this never returns NONE.
        if (mapTypeCode == 0) {
            mapTypeCode = 1;
        }
        return MapProvider.values()[mapTypeCode];
    }

    public String getCustomMapSource() {
        return MapPrefs.getCustomMapSource();
    }

    public int getZoom() {
        int zoom = MapPrefs.getZoom();
        // A stored 0 means no zoom is configured, so 16 is used.
        if (zoom != 0) {
            return zoom;
        }
        return 16;
    }

    public MapPoint createDefaultCamera() {
        MapPoint point = new MapPoint();
        point.setLongitude(getLongitude());
        point.setLatitude(getLatitude());
        return point;
    }

    public double getLatitude() {
        // A missing value gives 0, so the default camera can sit at 0,0. Non-numeric text throws
        // NumberFormatException.
        return MapPrefs.getLatitude() != null ? Double.valueOf(MapPrefs.getLatitude()) : 0;
    }

    public double getLongitude() {
        return MapPrefs.getLongitude() != null ? Double.valueOf(MapPrefs.getLongitude()) : 0;
    }

    public int getMaxZoom() {
        return MapPrefs.getMaxZoom();
    }

    public int getMinZoom() {
        return MapPrefs.getMinZoom();
    }

    /**
     * True when there is no draft or no address, or the address is exactly 0,0. That pair counts
     * as missing before GeoUtils is asked.
     */
    public boolean isOrderLocationMissing() {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        if (order == null) {
            return true;
        }

        AddressBeforeCreating address = order.getDepartureAddress();
        if (address == null) {
            return true;
        }

        if (address.getLatitude() == 0 && address.getLongitude() == 0) {
            return true;
        }

        return GeoUtils.isInvalidLocation(address.getLatitude(), address.getLongitude());
    }

    public boolean isCustomEnabled() {
        return customEnabled;
    }

    public void setCustomEnabled(boolean enabled) {
        customEnabled = enabled;
    }

    /**
     * The departure of the order being made lies in the company's service area; an order without
     * a located departure is not held back.
     */
    public boolean isInServiceArea() {
        AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
        return departure == null || !departure.hasCoordinates() || AddressStore.getInstance()
                .isInServiceArea(new LatLng(departure.getLatitude(), departure.getLongitude()));
    }

    public boolean isZoomLimited() {
        return MapPrefs.isZoomLimitsEnabled();
    }

    public enum MapProvider {
        /*
         *  Order matters: the stored map type is used as an index into values().
         */
        NONE, YANDEX, YANDEX_PUBLIC, OSM, CUSTOM, DOUBLE_GIS, GOOGLE, YANDEX_SATELLITE, GOOGLE_SATELLITE
    }

}
