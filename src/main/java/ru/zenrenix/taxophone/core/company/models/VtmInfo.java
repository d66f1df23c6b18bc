package ru.zenrenix.taxophone.core.company.models;

/**
 * What is known of the company of a section.
 */
public class VtmInfo {
    private final TmInfo tmInfo;

    public VtmInfo(TmInfo tmInfo) {
        this.tmInfo = tmInfo;
    }

    public TmInfo getTmInfo() {
        return tmInfo;
    }
}
