package ru.zenrenix.taxophone.crewloading;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewEvent;

/**
 * List operations on crews. Crews are told apart by id; null lists count as empty and null
 * entries are skipped.
 */
public final class CrewListUtils {
    private static final String STATE_ON_BREAK = "on_break";
    private static final String STATE_FREE = "free";

    private CrewListUtils() {
    }

    /**
     * Crews of source replace the target's crews with the same id; new ones are appended.
     */
    public static void merge(List<Crew> target, List<Crew> source) {
        if (target == null || source == null) {
            return;
        }
        for (Crew crew : source) {
            if (crew == null) {
                continue;
            }
            Integer index = getCrewIndex(target, crew);
            if (index != null) {
                target.set(index, crew);
            } else {
                target.add(crew);
            }
        }
    }

    /**
     * The crews that can be drawn: those with a known position.
     */
    public static List<Crew> prepareCrews(List<Crew> crews) {
        List<Crew> prepared = new ArrayList<>();
        for (Crew crew : getCrews(crews)) {
            if (crew.hasCoordinates()) {
                prepared.add(crew);
            }
        }
        return prepared;
    }

    /**
     * A copy without null entries; never null.
     */
    public static List<Crew> getCrews(List<Crew> crews) {
        List<Crew> result = new ArrayList<>();
        if (crews != null) {
            for (Crew crew : crews) {
                if (crew != null) {
                    result.add(crew);
                }
            }
        }
        return result;
    }

    /**
     * Crews not on a break.
     */
    public static List<Crew> getAvailableCrews(List<Crew> crews) {
        List<Crew> result = new ArrayList<>();
        for (Crew crew : getCrews(crews)) {
            if (!STATE_ON_BREAK.equals(crew.getState())) {
                result.add(crew);
            }
        }
        return result;
    }

    /**
     * Available crews with a known position.
     */
    public static List<Crew> getActiveCrews(List<Crew> crews) {
        return prepareCrews(getAvailableCrews(crews));
    }

    /**
     * With onlyFree, crews that are not free are left out; with withPosition, crews without a
     * position are.
     */
    public static List<Crew> filterCrews(List<Crew> crews, boolean onlyFree, boolean withPosition) {
        List<Crew> result = new ArrayList<>();
        for (Crew crew : getCrews(crews)) {
            if ((!onlyFree || STATE_FREE.equals(crew.getState())) && (!withPosition || crew.hasCoordinates())) {
                result.add(crew);
            }
        }
        return result;
    }

    public static Crew getFirstCrew(List<Crew> crews) {
        List<Crew> list = getCrews(crews);
        return list.isEmpty() ? null : list.get(0);
    }

    public static Crew getCrewAt(List<Crew> crews, int index) {
        return crews != null && index >= 0 && index < crews.size() ? crews.get(index) : null;
    }

    public static boolean containsCrew(List<Crew> crews, Crew crew) {
        return getCrewIndex(crews, crew) != null;
    }

    /**
     * Position of the crew with the same id, or null.
     */
    public static Integer getCrewIndex(List<Crew> crews, Crew crew) {
        if (crews == null || crew == null) {
            return null;
        }
        for (int i = 0; i < crews.size(); i++) {
            Crew current = crews.get(i);
            if (current != null && current.getId() == crew.getId()) {
                return i;
            }
        }
        return null;
    }

    /**
     * The same crew ids in the same order. Two null lists are the same; a null and an empty list
     * are not.
     */
    public static boolean isSameCrews(List<Crew> first, List<Crew> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            Crew a = first.get(i);
            Crew b = second.get(i);
            if (a == null ? b != null : b == null || a.getId() != b.getId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Crew ids joined with commas, e.g. "12,15".
     */
    public static String toCrewsString(List<Crew> crews) {
        List<String> ids = new ArrayList<>();
        for (Crew crew : getCrews(crews)) {
            ids.add(String.valueOf(crew.getId()));
        }
        return TextUtils.join(",", ids);
    }

    /**
     * Keeps only the newest track event, the one the crew's marker is drawn at.
     */
    public static void processQueue(Queue<CrewEvent> queue) {
        if (queue == null) {
            return;
        }
        while (queue.size() > 1) {
            queue.poll();
        }
    }
}
