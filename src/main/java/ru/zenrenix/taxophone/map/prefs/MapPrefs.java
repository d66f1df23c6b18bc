package ru.zenrenix.taxophone.map.prefs;

import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * Static accessors that read by key from CostEstimateRepository on every call, with nothing cached
 * here. The key strings must match those the values are stored under.
 */
public class MapPrefs {

    public static String getCustomMapSource() {
        return CostEstimateRepository.getInstance().getString("custom_map_source");
    }

    public static int getZoom() {
        return CostEstimateRepository.getInstance().getInt("map_zoom");
    }

    public static String getLatitude() {
        return CostEstimateRepository.getInstance().getString("map_latitude");
    }

    public static String getLongitude() {
        return CostEstimateRepository.getInstance().getString("map_longitude");
    }

    public static int getMapType() {
        return CostEstimateRepository.getInstance().getInt("map_type");
    }

    public static int getMaxZoom() {
        return CostEstimateRepository.getInstance().getInt("map_max_zoom");
    }

    public static int getMinZoom() {
        return CostEstimateRepository.getInstance().getInt("map_min_zoom");
    }

    public static int getTaxiServiceRadius() {
        return CostEstimateRepository.getInstance().getInt("radius_of_taxi_service");
    }

    public static boolean isZoomLimitsEnabled() {
        return CostEstimateRepository.getInstance().getBoolean("use_map_zoom_limits");
    }
}
