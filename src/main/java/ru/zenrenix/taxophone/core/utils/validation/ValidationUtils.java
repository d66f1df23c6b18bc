package ru.zenrenix.taxophone.core.utils.validation;

public class ValidationUtils {
    /**
     * A loaded model (cost estimate, crew types, requirements) is valid; a missing one is not.
     */
    public static boolean isValid(Object model) {
        return model != null;
    }

    /**
     * State of cached data.
     */
    public enum Status {
        CACHE_CHECKED
    }
}
