package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every order option the company has, whatever the crew type, in server order.
 */
public class RequirementsCatalog {

    private final List<Requirement> items;

    public RequirementsCatalog(List<Requirement> items) {
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    public Iterable<Requirement> getItems() {
        return Collections.unmodifiableList(items);
    }
}
