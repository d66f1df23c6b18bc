package ru.zenrenix.taxophone.crew.cache.data.settings;

import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * The company's server options that shape how crews are offered, shown and rated. A missing
 * option reads as false, 0 or null.
 */
public final class CrewSettings {

    private CrewSettings() {
    }

    private static CostEstimateRepository options() {
        return CostEstimateRepository.getInstance();
    }

    /**
     * How many crews the map expects to show at once; 16 when the option is unset.
     */
    public static int getStateCount() {
        int count = options().getInt("max_crews_on_map");
        return count > 0 ? count : 16;
    }

    /**
     * Crews can be put on the client's black list.
     */
    public static boolean isModeA() {
        return options().getBoolean("use_crews_black_list");
    }

    /**
     * Crews can be kept as favourites (favourite tab and question after a good trip).
     */
    public static boolean isModeB() {
        return options().getBoolean("use_favorite_crews");
    }

    /**
     * Crew ratings are shown.
     */
    public static boolean isModeC() {
        return options().getBoolean("show_crew_rating");
    }

    /**
     * Car photos are shown.
     */
    public static boolean isModeD() {
        return options().getBoolean("show_car_photo");
    }

    /**
     * A placeholder is shown where the driver photo is missing.
     */
    public static boolean isModeE() {
        return options().getBoolean("show_driver_photo_placeholder");
    }

    /**
     * The crew list can be opened from the crew selection buttons.
     */
    public static boolean isModeF() {
        return options().getBoolean("show_crews_list");
    }

    /**
     * Crews are not drawn on the crew selection map.
     */
    public static boolean isModeG() {
        return options().getBoolean("hide_crews_on_map");
    }

    /**
     * The car number is shown.
     */
    public static boolean isModeH() {
        return options().getBoolean("show_car_number");
    }

    /**
     * Only crews that are free are listed.
     */
    public static boolean isModeI() {
        return options().getBoolean("show_only_free_crews");
    }

    public static long getLastUpdateTime() {
        return options().getLong("crews_update_time");
    }

    /**
     * Hint under a good rating for a favourite crew.
     */
    public static String getDeviceModel() {
        return options().getString("favorite_crew_rating_comment");
    }

    /**
     * Hint under a rating below four.
     */
    public static String getDeviceName() {
        return options().getString("low_rating_comment");
    }

    /**
     * Hint under a rating of four or five.
     */
    public static String getAppVersion() {
        return options().getString("high_rating_comment");
    }

    public static int getRetryCount() {
        return options().getInt("crews_request_retry_count");
    }

    /**
     * Crew request timeout in seconds.
     */
    public static long getTimeout() {
        return options().getLong("crews_request_timeout");
    }

    /**
     * The most rated crews tab is offered.
     */
    public static boolean isOnlineMode() {
        return options().getBoolean("use_most_rated_crews");
    }

    /**
     * Which crews the crew requests ask for: 0 all, 1 free only.
     */
    public static int getRequestState() {
        return options().getInt("crews_request_state");
    }
}
