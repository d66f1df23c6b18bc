/*
 * Fetches the city/company catalogue through TaxiCallerApi, maps it with Gson, then marks the
 * saved section and crew as selected before returning it. The call blocks, and a null catalogue or
 * null section list is turned into an IOException.
 */
package ru.zenrenix.taxophone.core.settings.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;

import ru.zenrenix.taxophone.core.order.data.TaxiCallerApi;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

/**
 * Loads the city/company catalogue from the backend (get_vtm_group_info) and marks in it the city
 * and section saved by GroupSelectionStorage.
 */
public final class GroupSourceProvider {

    private GroupSourceProvider() {
    }

    public static VtmGroupInfo load() throws IOException {
        JsonElement data = TaxiCallerApi.Client.execute(TaxiCallerApi.Client.get().getVtmGroupInfo());
        VtmGroupInfo info = new Gson().fromJson(data, VtmGroupInfo.class);
        if (info == null || info.getSections() == null) {
            throw new IOException("empty catalogue");
        }
        int savedCrewId = GroupSelectionStorage.getSavedCrewId();
        String savedSection = GroupSelectionStorage.getSavedSection();
        for (TmKeyInfo section : info.getSections()) {
            if (section == null) {
                continue;
            }
            // Every section's flag is overwritten, so any selection the JSON carried is replaced;
            // a null saved section matches nothing.
            section.setSelected(savedSection != null && savedSection.equals(section.getTmKey()));
            if (section.getCrews() != null) {
                for (VtmCrew crew : section.getCrews()) {
                    if (crew != null) {
                        // 0 stands for no saved crew, so in that case no crew is selected, not
                        // even one whose id is 0.
                        crew.setSelected(savedCrewId != 0 && crew.getCrewId() == savedCrewId);
                    }
                }
            }
        }
        return info;
    }
}
