package ru.zenrenix.taxophone.view.view.crews.sorting;

import java.util.Comparator;

import ru.zenrenix.taxophone.view.view.markers.styles.MarkerStyles;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;

/**
 * Order and default icon of crew markers on the Yandex map; the same rules as MarkerStyles.
 */
public class CrewSorter {

    public static int getDefaultIconType() {
        return MarkerStyles.defaultStyle();
    }

    public static Comparator<MapEvent> getComparator() {
        return MarkerStyles.comparator();
    }
}
