/*
 * Serializes the catalogue with Gson and stores the JSON string in PreferenceStore under one fixed
 * key, so each save overwrites the one before.
 */
package ru.zenrenix.taxophone.core.settings.storage;

import com.google.gson.Gson;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

/**
 * Keeps the last loaded city/company catalogue on the device.
 */
public final class GroupInfoStorage {
    private static final String GROUP_INFO_KEY = "vtm_group_info";

    private GroupInfoStorage() {
    }

    public static void save(VtmGroupInfo info) {
        PreferenceStore.putString(GROUP_INFO_KEY, new Gson().toJson(info));
    }
}
