package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The order options available now (for the selected crew type), as the requirements manager
 * publishes them after each load.
 */
public class RequirementGroup {

    private final List<Requirement> requirements;

    public RequirementGroup(List<Requirement> requirements) {
        this.requirements = requirements != null ? new ArrayList<>(requirements) : new ArrayList<>();
    }

    public List<Requirement> getRequirements() {
        return Collections.unmodifiableList(requirements);
    }
}
