package ru.zenrenix.taxophone.core.locale;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Single;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.locale.models.Language;

/**
 * The language the app is shown in: the one the user chose, or the device's language. The choice
 * is kept in its own preferences file, because it is read while the application context is still
 * being attached.
 */
public class LocaleProvider {
    private static final String PREFS_NAME = "locale_settings";
    private static final String LANGUAGE_KEY = "AppLanguage";
    /**
     * The app's own language, used for texts that have no translation.
     */
    private static final String DEFAULT_LANGUAGE = "ru";
    private static final String[] LANGUAGES = {"ru", "en", "tg", "tt"};

    private static LocaleProvider instance;

    private String languageCode;
    private boolean loaded;

    public static LocaleProvider getInstance() {
        if (instance == null) {
            instance = new LocaleProvider();
        }
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void load(Context context) {
        if (!loaded && context != null) {
            languageCode = preferences(context).getString(LANGUAGE_KEY, null);
            loaded = true;
        }
    }

    private String getChosenCode() {
        load(TaxophoneApplication.instance());
        return languageCode;
    }

    /**
     * The chosen language, or the device's language when none is chosen.
     */
    public Locale getLocale() {
        String code = getChosenCode();
        return TextUtils.isEmpty(code) ? getSystemLocale() : new Locale(code);
    }

    public Locale getDateLocale() {
        return getLocale();
    }

    public Locale getNumberLocale() {
        return getLocale();
    }

    public String getLanguageCode() {
        return getLocale().getLanguage();
    }

    /**
     * The language code now in force, for comparing with the one an activity was built with.
     */
    public String getCurrentLocale(Activity activity) {
        return getLanguageCode();
    }

    private Locale getSystemLocale() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * The system language first, then the app's default language and the other languages it
     * ships, each in its own name.
     */
    public Single<List<Language>> getLanguages() {
        return Single.fromCallable(() -> {
            List<Language> languages = new ArrayList<>();
            languages.add(new Language(getSystemLocale().getLanguage(), Language.LocaleMode.SYSTEM));
            for (String code : LANGUAGES) {
                languages.add(new Language(code, code.equals(DEFAULT_LANGUAGE)
                        ? Language.LocaleMode.DEFAULT : Language.LocaleMode.REGULAR));
            }
            return languages;
        });
    }

    public boolean hasLocaleModes() {
        return true;
    }

    public boolean isCurrentLanguage(Language language) {
        String code = getChosenCode();
        if (language.getMode() == Language.LocaleMode.SYSTEM) {
            return TextUtils.isEmpty(code);
        }
        return language.getCode().equals(code);
    }

    /**
     * Choosing the system language drops the stored choice.
     */
    public void setLanguage(Language language) {
        String code = language.getMode() == Language.LocaleMode.SYSTEM ? null : language.getCode();
        languageCode = code;
        loaded = true;
        preferences(TaxophoneApplication.instance()).edit().putString(LANGUAGE_KEY, code).apply();
        update();
    }

    /**
     * A context whose resources use the app's language.
     */
    public Context wrapContext(Context context) {
        load(context);
        Locale locale = TextUtils.isEmpty(languageCode) ? getSystemLocale() : new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        } else {
            configuration.locale = locale;
        }
        return context.createConfigurationContext(configuration);
    }

    /**
     * True when the activity's resources are not in the app's language.
     */
    public boolean needsUpdate(Activity activity) {
        Locale applied = activity.getResources().getConfiguration().locale;
        return applied == null || !applied.getLanguage().equals(getLanguageCode());
    }

    /**
     * Puts the application's resources into the app's language.
     */
    @SuppressWarnings("deprecation")
    public void update() {
        Locale locale = getLocale();
        Locale.setDefault(locale);
        Resources resources = TaxophoneApplication.instance().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
