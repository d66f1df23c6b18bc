package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of crew types shown together, for example all types of the company or the types of
 * one super group.
 */
public class CrewTypeGroup {

    private final List<CrewType> crewTypes;

    public CrewTypeGroup(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes != null ? new ArrayList<>(crewTypes) : new ArrayList<>();
    }

    public List<CrewType> getCrewTypes() {
        return Collections.unmodifiableList(crewTypes);
    }
}
