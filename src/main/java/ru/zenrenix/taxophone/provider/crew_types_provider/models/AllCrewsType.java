package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The "any tariff" choice made on the client: it stands for all crews, so no crew group is sent
 * for it. Its id -100 marks it in the lists.
 */
public class AllCrewsType extends CrewType {

    public static final int ID = -100;

    public AllCrewsType() {
        id = ID;
        groupId = ID;
        name = TaxophoneApplication.instance().getString(R.string.fake_crew_type_name);
        fake = true;
        addressEditAllowed = true;
        routeEditAllowed = true;
    }
}
