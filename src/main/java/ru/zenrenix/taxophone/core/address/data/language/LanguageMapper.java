package ru.zenrenix.taxophone.core.address.data.language;

/**
 * Maps the app language to the lang parameter of the Yandex geocoder.
 */
public class LanguageMapper {

    /**
     * "ru" gives "ru_RU", "uk" "uk_UA", "be" "be_BY", "tr" "tr_TR"; anything else, null included,
     * gives "en_US".
     */
    public static String mapLanguage(String languageCode) {
        if (languageCode == null) {
            return "en_US";
        }
        switch (languageCode.toLowerCase()) {
            case "ru":
                return "ru_RU";
            case "uk":
                return "uk_UA";
            case "be":
                return "be_BY";
            case "tr":
                return "tr_TR";
            default:
                return "en_US";
        }
    }
}
