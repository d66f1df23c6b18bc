package ru.zenrenix.taxophone.core.locale.models;

/**
 * A language the app can be shown in: its code ("ru", "en"...) and whether it is an ordinary
 * choice, the app's default language or the device's system language.
 */
public class Language {

    public enum LocaleMode {
        REGULAR,
        DEFAULT,
        SYSTEM
    }

    private final String code;
    private final LocaleMode mode;

    public Language(String code, LocaleMode mode) {
        this.code = code;
        this.mode = mode;
    }

    public String getCode() {
        return code;
    }

    public LocaleMode getMode() {
        return mode;
    }
}
