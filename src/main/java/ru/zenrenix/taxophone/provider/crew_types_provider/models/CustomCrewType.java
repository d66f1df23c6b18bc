package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * A tariff the client assembles itself: its cost depends on the options set on it with
 * setOptions before the cost is looked up.
 */
public class CustomCrewType extends CrewType {

    public CustomCrewType() {
        fake = true;
    }
}
