package ru.zenrenix.taxophone.core.company;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.reactivex.Single;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.company.models.CompanyCacheEntry;
import ru.zenrenix.taxophone.core.company.models.CompanyDetails;
import ru.zenrenix.taxophone.core.order.data.TaxiCallerApi;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.core.utils.validation.ValidationUtils;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.utils.PhoneUtils;

/**
 * The taxi company of a section (get_taxi_info): its card, phones, tariffs and privacy policy
 * texts. Each section's details are kept on the device with the section's taxi_info_timestamp and
 * fetched again when the catalogue carries a newer timestamp.
 */
public class TaxiCompanyProvider {
    private static final String CACHE_KEY = "taxi_info_";

    private static TaxiCompanyProvider instance;

    private final Gson gson = new Gson();

    public static TaxiCompanyProvider getInstance() {
        if (instance == null) {
            instance = new TaxiCompanyProvider();
        }
        return instance;
    }

    /**
     * True when nothing is cached for the section or the cache is older than the section's
     * taxi_info_timestamp.
     */
    public static boolean needsUpdate(CompanyCacheEntry entry, TmKeyInfo section) {
        if (entry == null || entry.getDetails() == null) {
            return true;
        }
        return section != null && entry.getTimestamp() < section.getTaxiInfoTimestamp();
    }

    /**
     * What is kept for the section (the active one for null); an entry without details when
     * nothing is.
     */
    public CompanyCacheEntry getCachedEntry(TmKeyInfo section) {
        String tmKey = resolveKey(section);
        String saved = tmKey != null ? PreferenceStore.getString(CACHE_KEY + tmKey) : null;
        if (!TextUtils.isEmpty(saved)) {
            try {
                CompanyCacheEntry entry = gson.fromJson(saved, CompanyCacheEntry.class);
                if (entry != null) {
                    return entry;
                }
            } catch (RuntimeException ignored) {
                // An unreadable entry counts as nothing cached.
            }
        }
        return new CompanyCacheEntry();
    }

    /**
     * Records how the section's cache was last validated.
     */
    public void updateStatus(ValidationUtils.Status status, TmKeyInfo section) {
        String tmKey = resolveKey(section);
        if (tmKey == null) {
            return;
        }
        CompanyCacheEntry entry = getCachedEntry(section);
        entry.setStatus(status != null ? status.name() : null);
        PreferenceStore.putString(CACHE_KEY + tmKey, gson.toJson(entry));
    }

    /**
     * Loads the company of the section with this tm_key and keeps it.
     */
    public Single<CompanyCacheEntry> fetchCompany(String tmKey) {
        return Single.fromCallable(() -> {
            JsonElement data = TaxiCallerApi.Client.execute(TaxiCallerApi.Client.get().getTaxiInfo(tmKey));
            CompanyDetails details = gson.fromJson(data, CompanyDetails.class);
            TmKeyInfo section = findSection(tmKey);
            CompanyCacheEntry entry = new CompanyCacheEntry(
                    section != null ? section.getTaxiInfoTimestamp() : System.currentTimeMillis(), details);
            PreferenceStore.putString(CACHE_KEY + tmKey, gson.toJson(entry));
            return entry;
        });
    }

    private TmKeyInfo findSection(String tmKey) {
        for (TmKeyInfo section : GroupManager.getInstance().getSections()) {
            if (tmKey != null && tmKey.equals(section.getTmKey())) {
                return section;
            }
        }
        return null;
    }

    private String resolveKey(TmKeyInfo section) {
        if (section != null) {
            return section.getTmKey();
        }
        return GroupManager.getInstance().getActiveSectionName();
    }

    private CompanyDetails getActiveDetails() {
        return getCachedEntry(null).getDetails();
    }

    /**
     * The company's first phone number (its dispatcher), or null.
     */
    public String getPhone() {
        CompanyDetails details = getActiveDetails();
        if (details == null || TextUtils.isEmpty(details.getPhones())) {
            return null;
        }
        String[] phones = PhoneUtils.splitPhoneNumbers(details.getPhones());
        return phones.length > 0 ? phones[0] : null;
    }

    public String getPhoneNumber() {
        return getPhone();
    }

    public String getDispatcherPhone() {
        return getPhone();
    }

    public String getAdditionalPhone() {
        CompanyDetails details = getActiveDetails();
        return details != null ? details.getAdditionalPhone() : null;
    }

    public String getPrivacyPolicy() {
        CompanyDetails details = getActiveDetails();
        return details != null ? details.getPrivacyPolicy() : null;
    }

    /**
     * The section's tariffs text; null when none is kept.
     */
    public String getTariffsText(TmKeyInfo section) {
        CompanyDetails details = getCachedEntry(section).getDetails();
        return details != null ? details.getTariffs() : null;
    }

    /**
     * The signed-in client's token; empty when nobody is signed in.
     */
    public String getToken() {
        return AuthManager.getInstance().getPhoneNumber();
    }
}
