package ru.zenrenix.taxophone.core.company.models;

/**
 * The name the taxi company goes by.
 */
public class TmInfo {
    private final String name;

    public TmInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
