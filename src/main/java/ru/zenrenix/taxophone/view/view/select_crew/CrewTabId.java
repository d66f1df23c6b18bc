package ru.zenrenix.taxophone.view.view.select_crew;

/**
 * Ids of the crew list tabs on the main menu: the tab's index, also used (as text) for its tag.
 */
public final class CrewTabId {
    public static final int NEAREST = 0;
    public static final int MOST_RATED = 1;
    public static final int FAVORITE = 2;

    private CrewTabId() {
    }
}
