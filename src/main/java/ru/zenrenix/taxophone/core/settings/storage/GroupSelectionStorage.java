package ru.zenrenix.taxophone.core.settings.storage;

import android.text.TextUtils;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;

/**
 * Remembers the city (crew id) and the company section (tm_key) the user chose, so a newly loaded
 * catalogue can mark them again.
 */
public final class GroupSelectionStorage {
    private static final String CREW_KEY = "selected_vtm_crew_id";
    private static final String SECTION_KEY = "selected_vtm_section";

    private GroupSelectionStorage() {
    }

    public static void saveCrew(VtmCrew crew) {
        PreferenceStore.putInt(CREW_KEY, crew.getCrewId());
    }

    public static void saveSection(TmKeyInfo section) {
        PreferenceStore.putString(SECTION_KEY, section.getTmKey());
    }

    /**
     * The saved city id; 0 when none is saved.
     */
    public static int getSavedCrewId() {
        return PreferenceStore.getInt(CREW_KEY);
    }

    public static String getSavedSection() {
        return PreferenceStore.getString(SECTION_KEY);
    }

    /**
     * The company still has to be chosen (or picked automatically) while no section is saved.
     */
    public static boolean isAutoSelectEnabled() {
        return TextUtils.isEmpty(getSavedSection());
    }
}
